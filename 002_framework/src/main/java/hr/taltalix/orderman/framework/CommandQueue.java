package hr.taltalix.orderman.framework;

import hr.taltalix.orderman.driver.OmanInstruction;

/**
 * Sends the telegrams of one device to the base station.
 */
public interface CommandQueue {

    void send(int serialNumber, OmanInstruction instruction, int[] data);

    void dispose();
}
