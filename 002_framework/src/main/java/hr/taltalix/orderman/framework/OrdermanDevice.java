/*
 * Holds the state of one Orderman handheld, identified by its serial number, and routes its
 * outgoing instructions and incoming telegrams. Outgoing data goes through send: while the device
 * is open, consecutive data for the same instruction is merged into one buffer. That buffer goes
 * to the CommandQueue only when the instruction changes, the size limit is hit or the last
 * closeDevice runs; when the device is closed, each call goes straight to the queue. Incoming
 * telegrams reach one internal listener on the TelegramReceiverClient, which keeps this device's
 * non-ACK/NAK telegrams and re-fires them to registered OrdermanTelegramListeners. The system
 * mode, key mode and fax setters send their sequences through the same path, so a command queue
 * must be set first.
 */
package hr.taltalix.orderman.framework;

import hr.taltalix.orderman.common.ByteUtilities;
import hr.taltalix.orderman.driver.OmanInstruction;
import hr.taltalix.orderman.driver.Telegram;
import hr.taltalix.orderman.driver.TelegramListener;
import hr.taltalix.orderman.driver.TelegramReceiverClient;
import hr.taltalix.orderman.framework.gui.OmanMenuCard;
import hr.taltalix.orderman.framework.gui.OmanToolbar;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents the Orderman device. It contains members for accessing
 * the device and managing communication and state of the device.
 */
public class OrdermanDevice {

    /**
     * Keys into hardwareOptions; the matching getters read the stored string with Boolean.valueOf,
     * so only a value of "true" (any case) counts as installed.
     */
    public final static String CARD_READER = "cardReaderInstalled";
    public final static String LEGIC_READER_INSTALLED = "legicReaderInstalled";
    public final static String BARCODE_READER = "barcodeReaderInstalled";
    private static final Log LOG = LogFactory.getLog(OrdermanDevice.class);
    private int serialNumber;
    private int firmware;
    private KeyMode keyMode;
    private DeviceRamDrive ramDrive;
    private DeviceTouchScreen touchScreen;
    private TelegramReceiverClient receiver;
    private TelegramListener ordermanTelegramListener;
    private Map<String, String> hardwareOptions;
    private SystemMode systemMode;
    private CommandQueue commandQueue;
    private OmanToolbar toolbar;
    private OmanMenuCard menuCard;
    private EventListenerList listeners;
    /**
     * Nesting depth of openDevice calls; merging is active while it is above zero.
     */
    private int openCount;
    /**
     * Buffered instruction and data waiting to be merged with the next send of the same
     * instruction; null when nothing is buffered.
     */
    private InstructionDataPair mergingRoot;
    private State state;
    //indicates if MCR is enabled

    private boolean mcrEnabled = false;

    /**
     * Translates string, replacing [šđčćž ŠĐČĆŽ] with [sdccz SDCCZ]
     * 
     * @param original string to be translated
     * @return translated string
     */
    public static String translateString(String original) {
        // A null input gives an empty string rather than null, so callers can use the result
        // directly.
        if (original == null) {
            return "";
        }
        // Each letter is replaced separately, so for example "Čaša" becomes "Casa"; other
        // characters pass through unchanged.
        return original.replaceAll("š", "s").replaceAll("đ", "d").replaceAll("č", "c").replaceAll("ć", "c").replaceAll("ž", "z").replaceAll("Š", "S").replaceAll("Đ", "D").replaceAll("Č", "C").replaceAll("Ć", "C").replaceAll("Ž", "Z");
    }

    /**
     * Starts in transparent key mode and WORKING state; the command queue, receiver and toolbar
     * must be set afterwards before sending or disposing.
     */
    public OrdermanDevice() {
        hardwareOptions = new HashMap<String, String>();
        listeners = new EventListenerList();
        keyMode = KeyMode.TRANSPARENT_KEY_MODE;
        state = State.WORKING;
    }

    /**
     * When open, the data is buffered for merging instead of sent, so it reaches the device only
     * at a later send or at the final closeDevice.
     */
    public void send(OmanInstruction instruction, int[] data) {
        if (isOpen()) {
            mergeDataWithPrevious(instruction, data);
        } else {
            commandQueue.send(serialNumber, instruction, data);
        }
    }

    /**
     * Follows exactly the same open/closed routing as send.
     */
    public void sendRacunData(OmanInstruction instruction, int[] data) {
        if (isOpen()) {
            mergeDataWithPrevious(instruction, data);
        } else {
            commandQueue.send(serialNumber, instruction, data);
        }
    }

    /**
     * Merges only consecutive chunks with an equal instruction and a combined length of at most
     * 195 ints. For example, sending A with 3 ints and then A with 4 ints gives one A buffer of 7.
     * A following B first flushes A(7) to the queue and then buffers B.
     */
    private void mergeDataWithPrevious(OmanInstruction instruction, int[] data) {
        if (mergingRoot == null) {
            mergingRoot = new InstructionDataPair(instruction, data);
        } else if (mergingRoot.data.length + data.length <= 195 && mergingRoot.instruction.equals(instruction)) {
            int[] mergedData = new int[mergingRoot.data.length + data.length];
            System.arraycopy(mergingRoot.data, 0, mergedData, 0, mergingRoot.data.length);
            System.arraycopy(data, 0, mergedData, mergingRoot.data.length, data.length);
            mergingRoot.data = mergedData;
        } else {
            // Flushes the old buffer before starting the new one, so the device receives
            // instructions in call order.
            commandQueue.send(serialNumber, mergingRoot.instruction, mergingRoot.data);
            mergingRoot = new InstructionDataPair(instruction, data);
        }
    }


    public boolean isDisposed() {
        return state.equals(State.DISPOSED);
    }

    public boolean isWorking() {
        return state.equals(State.WORKING);
    }

    /**
     * Missing options read as false, because Boolean.valueOf(null) is false.
     */
    public boolean isBluetoothInterfacePresent() {
        return Boolean.valueOf(getHardwareOption("bluetoothInterface"));
    }

    public boolean isCardReaderInstalled() {
        return Boolean.valueOf(getHardwareOption(CARD_READER));
    }

    /**
     * Only stored here; nothing in this class sends anything when it changes.
     */
    public boolean isMCREnabled() {
        return mcrEnabled;
    }

    public void setMCREnabled(boolean enabled) {
        this.mcrEnabled = enabled;
    }

    /**
     * Calls may nest; each must be paired with one closeDevice before the merged data is flushed.
     */
    public void openDevice() {
        openCount++;
        if (LOG.isDebugEnabled()) {
            LOG.debug("Device open: " + serialNumber + " - " + openCount);
        }
    }

    public void closeDevice() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Closing device: " + serialNumber);
        }
        // Only the call that brings the count back to zero flushes; earlier calls just decrement
        // and return.
        openCount--;
        if (openCount > 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Can't close device: " + serialNumber + " Open count = " + openCount);
            }
            return;
        } else if (openCount < 0) {
            openCount = 0;
            throw new IllegalArgumentException("Already closed!");
        }
        if (mergingRoot != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Sending data to device: " + serialNumber);
            }
            // Sends the remaining merged buffer as one command to the queue.
            commandQueue.send(serialNumber, mergingRoot.instruction, mergingRoot.data);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Data sent to device: " + serialNumber);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Can't send data to device: " + serialNumber + "No merging root!");
            }
        }
        // Cleared in both branches, so the next open session starts with an empty buffer.
        mergingRoot = null;
    }

    public boolean isOpen() {
        return openCount > 0;
    }

    public void setHardwareOption(String hardwareOption, String value) {
        hardwareOptions.put(hardwareOption, value);
    }

    public String getHardwareOption(String hardwareOption) {
        return hardwareOptions.get(hardwareOption);
    }

    /**
     * Sets the system mode and sends its flags to the device as a bit field.
     * @param mode
     */
    public void setSystemMode(SystemMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("mode = null");
        }
        this.systemMode = mode;
        // The eight mode flags are packed into one int by ByteUtilities, with keystroke packing as
        // the first flag given and special keycode interpretation as the eighth.
        int telegramData = ByteUtilities.assembleBitsLeastFirst(new boolean[]{
                    mode.isKeystrokePacking(),
                    mode.isExtendedKeystrokeFormat(),
                    mode.isFullscreen(),
                    mode.isUpTo255MacrosExtension(),
                    mode.isMenuCardVisualResponse(),
                    mode.isMenuCardDragSupport(),
                    mode.isTransponderVibrationFeedback(),
                    mode.isSpecialKeycodesInterpretation(),});
        // Goes through send, so while the device is open this command is buffered and may be
        // merged with other ASCII screen data.
        send(OmanInstruction.ASCII_SCREEN_INSTR, new int[]{27, 0x97, telegramData});
    }

    public SystemMode getSystemMode() {
        return systemMode;
    }

    /**
     * The old receiver loses the listener before the new one gets it, so telegrams are never
     * delivered twice.
     */
    public void setReceiver(TelegramReceiverClient receiver) {
        if (receiver == null) {
            throw new IllegalArgumentException("receiver = null");
        }
        if (this.receiver != null) {
            this.receiver.removeTelegramListener(getOrdermanListener());
        }
        this.receiver = receiver;
        receiver.addTelegramListener(getOrdermanListener());
    }

    public static void main(String[] args) {
        System.out.println(new Date());
    }

    /**
     * Created lazily and then reused, so that removeTelegramListener gets the same instance that
     * was added.
     */
    private TelegramListener getOrdermanListener() {
        if (ordermanTelegramListener != null) {
            return ordermanTelegramListener;
        }
        ordermanTelegramListener = new TelegramListener() {

            @Override
            public void telegramReceived(hr.taltalix.orderman.driver.TelegramReceivedEvent evt) {
                Telegram telegram = evt.getTelegram();
                // The receiver is shared by all devices, so telegrams for other serial numbers are
                // skipped.
                if (telegram.getSerialNumber() != serialNumber) {
                    return;
                }
                OmanInstruction instruction = telegram.getInstruction();
                // ACK and NAK are handled by the command queue's own listener, so only real device
                // data is forwarded.
                if (instruction.equals(OmanInstruction.ACK_INSTR) || instruction.equals(OmanInstruction.NAK_INSTR)) {
                    return;
                }

                fireTelegramReceived(telegram);
            }
        };
        return ordermanTelegramListener;
    }

    public boolean containsTelegramListener(OrdermanTelegramListener listener) {
        for (OrdermanTelegramListener currentListener : listeners.getListeners(OrdermanTelegramListener.class)) {
            if (currentListener.equals(listener)) {
                return true;
            }
        }
        return false;
    }

    public void addTelegramListener(OrdermanTelegramListener listener) {
        listeners.add(OrdermanTelegramListener.class, listener);
    }

    public void removeTelegramListener(OrdermanTelegramListener listener) {
        listeners.remove(OrdermanTelegramListener.class, listener);
    }

    private void fireTelegramReceived(Telegram telegram) {
        TelegramReceivedEvent evt = new TelegramReceivedEvent(this, telegram);

        // getListeners returns an array snapshot, so listeners can remove themselves during
        // delivery.
        for (OrdermanTelegramListener listener : listeners.getListeners(OrdermanTelegramListener.class)) {
            listener.telegramReceived(evt);
        }
    }

    /**
     * The state is set to DISPOSED first, so isDisposed reports true while the rest shuts down.
     * This needs the command queue, toolbar and receiver to have been set.
     */
    public void dispose() {
        state = State.DISPOSED;
        commandQueue.dispose();
        toolbar.dispose();
        receiver.removeTelegramListener(getOrdermanListener());
        // Loops over a snapshot array, so removing entries while iterating is allowed.
        for (OrdermanTelegramListener listener : listeners.getListeners(OrdermanTelegramListener.class)) {
            listeners.remove(OrdermanTelegramListener.class, listener);
        }
    }

    public CommandQueue getCommandQueue() {
        return commandQueue;
    }

    public void setCommandQueue(CommandQueue commandQueue) {
        if (commandQueue == null) {
            throw new IllegalArgumentException("sendingStrategy = null");
        }
        this.commandQueue = commandQueue;
    }

    public void setKeyMode(KeyMode keymode) {
        // An unchanged mode returns without sending anything.
        if (keyMode.equals(keymode)) {
            return;
        }
        // Only these two modes send a switch sequence; any other mode is just stored.
        if (keymode.equals(KeyMode.TRANSPARENT_KEY_MODE)) {
            send(OmanInstruction.ASCII_SCREEN_INSTR, new int[]{27, 'R'});
        } else if (keymode.equals(KeyMode.GET_STRING_MODE)) {
            send(OmanInstruction.ASCII_SCREEN_INSTR, new int[]{27, 'S'});
        }
        keyMode = keymode;
    }

    public KeyMode getKeyMode() {
        return keyMode;
    }

    public void setFaxEnabled(boolean faxEnabled) {
        // The last int is 1 to enable fax and 0 to disable it.
        send(OmanInstruction.ASCII_SCREEN_INSTR, new int[]{27, 0x8C, faxEnabled ? 0x01 : 0x00});
    }

    public OmanToolbar getToolbar() {
        return toolbar;
    }

    public void setToolbar(OmanToolbar toolbar) {
        if (toolbar == null) {
            throw new IllegalStateException("toolbar = null");
        }
        this.toolbar = toolbar;
    }

    public OmanMenuCard getMenuCard() {
        return menuCard;
    }

    public void setMenuCard(OmanMenuCard menuCard) {
        if (menuCard == null) {
            throw new IllegalStateException("menuCard = null");
        }
        this.menuCard = menuCard;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getFirmware() {
        return firmware;
    }

    public void setFirmware(int firmware) {
        this.firmware = firmware;
    }

    public DeviceRamDrive getRamDrive() {
        return ramDrive;
    }

    public void setRamDrive(DeviceRamDrive ramDrive) {
        this.ramDrive = ramDrive;
    }

    public DeviceTouchScreen getTouchScreen() {
        return touchScreen;
    }

    public void setTouchScreen(DeviceTouchScreen touchScreen) {
        this.touchScreen = touchScreen;
    }

    /**
     * Two devices are equal when their serial numbers match, whatever their other state; hashCode
     * returns the serial number to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OrdermanDevice device = (OrdermanDevice) o;
        if (serialNumber != device.serialNumber) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return serialNumber;
    }

    /**
     * Mutable holder: data is replaced with a longer merged array as chunks are added.
     */
    private class InstructionDataPair {

        public OmanInstruction instruction;
        public int[] data;

        public InstructionDataPair(OmanInstruction instruction, int[] data) {
            this.instruction = instruction;
            this.data = data;
        }
    }

    public static enum State {

        WORKING,
        DISPOSED;
    }
}
