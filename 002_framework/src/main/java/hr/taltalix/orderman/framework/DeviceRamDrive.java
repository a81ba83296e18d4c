/*
 * A plain holder for a handheld's RAM-drive figures: free and total size, and for three groups of
 * files, a file count and a checksum each. Values are set one at a time and read back unchanged,
 * with no checks or conversion. Its getters match PowerOnIntrospector's, which decodes the same
 * figures from a power-on telegram.
 */
package hr.taltalix.orderman.framework;

/**
 * The figures of a handheld's RAM drive, as its power-on telegram gives them.
 */
public class DeviceRamDrive {

    /**
     * The device this drive belongs to. It is set here but not read by this class.
     */
    private OrdermanDevice orderman;
    /**
     * In PowerOnIntrospector this is four bytes, high byte first. Held as an int, a value of
     * 0x80000000 or more reads as negative.
     */
    private int bytesDiskFree;
    private int bytesDiskSize;
    /**
     * Each file count and checksum below decodes from two bytes in PowerOnIntrospector, so each
     * ranges from 0 to 0xFFFF.
     */
    private int otherFilesFileCount;
    private int otherFilesChecksum;
    private int staticListsFileCount;
    private int staticListsChecksum;
    private int staticMacrosFileCount;
    private int staticMacrosChecksum;

    public void setOrderman(OrdermanDevice orderman) {
        this.orderman = orderman;
    }

    public int getBytesDiskFree() {
        return bytesDiskFree;
    }

    public void setBytesDiskFree(int bytesDiskFree) {
        this.bytesDiskFree = bytesDiskFree;
    }

    public int getBytesDiskSize() {
        return bytesDiskSize;
    }

    public void setBytesDiskSize(int bytesDiskSize) {
        this.bytesDiskSize = bytesDiskSize;
    }

    public int getOtherFilesFileCount() {
        return otherFilesFileCount;
    }

    public void setOtherFilesFileCount(int otherFilesFileCount) {
        this.otherFilesFileCount = otherFilesFileCount;
    }

    public int getOtherFilesChecksum() {
        return otherFilesChecksum;
    }

    public void setOtherFilesChecksum(int otherFilesChecksum) {
        this.otherFilesChecksum = otherFilesChecksum;
    }

    public int getStaticListsFileCount() {
        return staticListsFileCount;
    }

    public void setStaticListsFileCount(int staticListsFileCount) {
        this.staticListsFileCount = staticListsFileCount;
    }

    public int getStaticListsChecksum() {
        return staticListsChecksum;
    }

    public void setStaticListsChecksum(int staticListsChecksum) {
        this.staticListsChecksum = staticListsChecksum;
    }

    public int getStaticMacrosFileCount() {
        return staticMacrosFileCount;
    }

    public void setStaticMacrosFileCount(int staticMacrosFileCount) {
        this.staticMacrosFileCount = staticMacrosFileCount;
    }

    public int getStaticMacrosChecksum() {
        return staticMacrosChecksum;
    }

    public void setStaticMacrosChecksum(int staticMacrosChecksum) {
        this.staticMacrosChecksum = staticMacrosChecksum;
    }
}
