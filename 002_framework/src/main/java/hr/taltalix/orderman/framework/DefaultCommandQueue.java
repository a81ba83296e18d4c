/*
 * Each telegram goes out through the shared sender under its lock, stamped with a telegram number
 * that counts from 0 to 0xFA and then wraps.
 */
package hr.taltalix.orderman.framework;

import hr.taltalix.orderman.driver.OmanInstruction;

/**
 * Transmits each telegram at once and waits for no answer.
 */
public class DefaultCommandQueue extends AbstractCommandQueue {

    private int telNr = -1;

    public void send(int serialNumber, OmanInstruction instruction, int[] data) {
        // Holding the lock keeps reset, the setters and transmit together as one telegram.
        sender.lock();
        try {
            sender.reset();
            sender.setSerial(serialNumber);
            sender.setInstruction(instruction);
            sender.setInstructionData(data);
            sender.setTelegramNumber(getTelNr());
            sender.transmit();
        } finally {
            sender.unlock();
        }
    }

    /**
     * telNr starts at -1, so the first number is 0; once 0xFA has been handed out, the next call
     * resets to -1 and returns 0 again.
     */
    private int getTelNr() {
        if (telNr == 0xFA) {
            telNr = -1;
        }
        return ++telNr;
    }

    public void dispose() {
        sender = null;
        receiver = null;
    }
}
