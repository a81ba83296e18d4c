/*
 * Gives typed getters over a power-on telegram's data array. setTelegram must come first, because
 * every getter but getSerialNumber reads the array it stores. Nothing is cached, so each call
 * decodes again from that array.
 */
package hr.taltalix.orderman.framework;

import hr.taltalix.orderman.common.ByteUtilities;
import hr.taltalix.orderman.driver.Telegram;

import java.util.Arrays;

/**
 * Reads the data of an ORDERMAN_POWER_ON_INSTR telegram: the hardware flags, the firmware and the
 * RAM-drive figures, each value high byte first. The serial number is the telegram's.
 */
public class PowerOnIntrospector {

    private Telegram telegram;
    private int[] data;

    public void setTelegram(Telegram telegram) {
        this.telegram = telegram;
        this.data = telegram.getInstructionData();
    }

    private boolean flag(int bit) {
        // Reads bits of data[0], with bit 0 lowest. For data[0] = 0x05, the barcode and Legic
        // flags are true and the rest false.
        return ((data[0] >> bit) & 1) == 1;
    }

    private int value(int from, int length) {
        // For example, data[1..2] = 01 2C gives 0x012C = 300. copyOfRange pads with zeros past the
        // array's end, so a short array gives zero low bytes rather than an error, unless from
        // itself lies past the end.
        return ByteUtilities.assembleBytes(Arrays.copyOfRange(data, from, from + length));
    }

    public int getSerialNumber() {
        return telegram.getSerialNumber();
    }

    public boolean isBarcodeReaderInstalled() {
        return flag(0);
    }

    public boolean isCardReaderInstalled() {
        return flag(1);
    }

    public boolean isLegicReaderInstalled() {
        return flag(2);
    }

    public boolean isBluetoothInterface() {
        return flag(3);
    }

    public boolean isMaxPoweredOn() {
        return flag(4);
    }

    public boolean isDonPoweredOn() {
        return flag(5);
    }

    /**
     * Fields lie back to back: flags at 0, firmware at 1 and 2, free bytes at 3 to 6, size at 7 to
     * 10, then six two-byte values from 11 to 22. A full data array is therefore 23 bytes.
     */
    public int getFirmware() {
        return value(1, 2);
    }

    public int getBytesDiskFree() {
        return value(3, 4);
    }

    public int getBytesDiskSize() {
        return value(7, 4);
    }

    public int getOtherFilesFileCount() {
        return value(11, 2);
    }

    public int getOtherFilesChecksum() {
        return value(13, 2);
    }

    public int getStaticListsFileCount() {
        return value(15, 2);
    }

    public int getStaticListsChecksum() {
        return value(17, 2);
    }

    public int getStaticMacrosFileCount() {
        return value(19, 2);
    }

    public int getStaticMacrosChecksum() {
        return value(21, 2);
    }
}
