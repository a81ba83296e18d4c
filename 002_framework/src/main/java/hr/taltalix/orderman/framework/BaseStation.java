/*
 * Tracks the handheld devices that report to one base station and turns their power telegrams into
 * listener events. Once setReceiver registers the single, lazily built TelegramListener, each
 * incoming telegram is handled while the sender is locked. A power-on either builds a new
 * OrdermanDevice, stores it by serial number and attaches its RAM drive, touch screen, command
 * queue, menu card and toolbar, or re-sends setup data to a device that is already known. Global
 * listeners hear every power-on and power-off, while listeners registered for one serial are told
 * only when a device is built afresh. Sender and receiver must be set before telegrams arrive,
 * because the handlers and new command queues use them.
 */
package hr.taltalix.orderman.framework;

import gnu.io.CommPort;

import hr.taltalix.orderman.driver.OmanInstruction;
import hr.taltalix.orderman.driver.Telegram;
import hr.taltalix.orderman.driver.TelegramListener;
import hr.taltalix.orderman.driver.TelegramReceivedEvent;
import hr.taltalix.orderman.driver.TelegramReceiverClient;
import hr.taltalix.orderman.driver.TelegramSender;
import hr.taltalix.orderman.framework.gui.OmanMenuCard;
import hr.taltalix.orderman.framework.gui.OmanToolbar;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseStation {

  private static final Log LOG = LogFactory.getLog(BaseStation.class);

  /**
   * Fixed at construction and read only by createCommandQueue, which uses it to choose between a
   * timing-out queue and the default one.
   */
  private final boolean isTimeoutEnabled ;
  private final int timeout;

  private CommPort commPort;
  private TelegramSender sender;
  private TelegramReceiverClient receiver;
  private int baseStationSerial;
  private EventListenerList listeners;

  private TelegramListener telegramListener;
  /**
   * Known devices keyed by serial number. Entries are added on power-on and removed only when a
   * disposed device powers on again, not on power-off.
   */
  private Map<Integer, OrdermanDevice> devices;
  /**
   * Per-serial listener lists. The same listener may appear more than once in a list and is then
   * called once per entry.
   */
  private Map<Integer, List<BaseStationListener>> deviceStateListeners;


  public BaseStation(final boolean isTimeoutEnabled, final int timeout) {
    super();

    this.isTimeoutEnabled = isTimeoutEnabled;
    this.timeout = timeout;

    listeners = new EventListenerList();
    devices = new HashMap<Integer, OrdermanDevice>();
    deviceStateListeners = new HashMap<Integer, List<BaseStationListener>>();
  }

  public void addBaseStationListener(final BaseStationListener listener) {
    listeners.add(BaseStationListener.class, listener);
  }

  public void removeBaseStationListener(final BaseStationListener listener) {
    listeners.remove(BaseStationListener.class, listener);
  }

  public void addOrdermanStateListener(final int serialNumber, final BaseStationListener listener) {
    List<BaseStationListener> list = deviceStateListeners.get(serialNumber);
    // The list is created on first use for a serial.
    if (list == null)
      list = new LinkedList<BaseStationListener>();

    list.add(listener);
    deviceStateListeners.put(serialNumber, list);
  }

  /**
   * List.remove drops only the first occurrence, and a list left empty stays mapped to its serial.
   */
  public void removeOrdermanStateListener(final int serialNumber, final BaseStationListener listener) {
    List<BaseStationListener> list = deviceStateListeners.get(serialNumber);
    if (list == null)
      return;

    list.remove(listener);
  }

  public int getBaseStationSerial() {
    return baseStationSerial;
  }

  public void setBaseStationSerial(final int baseStationSerial) {
    this.baseStationSerial = baseStationSerial;
  }

  public void setSender(final TelegramSender sender) {
    if (sender == null)
      throw new IllegalArgumentException("sender = null");

    this.sender = sender;
  }

  public TelegramSender getSender() {
    return this.sender;
  }

  public void setReceiver(final TelegramReceiverClient receiver) {
    if (receiver == null)
      throw new IllegalArgumentException("receiver = null");

    // Moves the shared telegram listener from the previous receiver to the new one, so it stays
    // registered on one receiver at a time.
    if (this.receiver != null)
      this.receiver.removeTelegramListener(getTelegramListener());

    this.receiver = receiver;

    receiver.addTelegramListener(getTelegramListener());
  }

  public TelegramReceiverClient getReceiver() {
    return this.receiver;
  }

  /**
   * Built once and reused, so setReceiver can remove the very object it registered earlier.
   */
  private TelegramListener getTelegramListener() {
    if (telegramListener != null)
      return telegramListener;

    telegramListener = new TelegramListener() {
      public void telegramReceived(final TelegramReceivedEvent event) {
        final Telegram telegram = event.getTelegram();
        final OmanInstruction instruction = telegram.getInstruction();
        final int serialNumber = telegram.getSerialNumber();

        // Holding the sender lock for the whole handling keeps the setup sends to a device from
        // interleaving with other code that locks the same sender. The finally block releases it
        // even if a step throws.
        sender.lock();
        try {
          // Example: known serial 5 that is not disposed leads to reconnectDevice; known serial 5
          // that is disposed is dropped and rebuilt; unknown serial 7 is built fresh. Instructions
          // other than power-on and power-off are ignored.
          if (OmanInstruction.ORDERMAN_POWER_ON_INSTR.equals(instruction)) {
            if (devices.containsKey(serialNumber)) {
              if (deviceIsDisposed(serialNumber)) {
                devices.remove(serialNumber);
                processPowerOn(telegram);
              }
              else {
                reconnectDevice(serialNumber);
              }
            }
            else {
              processPowerOn(telegram);
            }
          }
          else if (OmanInstruction.ORDERMAN_POWER_OFF_INSTR.equals(instruction)) {
            processPowerOff(serialNumber);
          }
        }
        finally {
          sender.unlock();
        }
      }

      private boolean deviceIsDisposed(final int serialNumber) {
        return devices.get(serialNumber).isDisposed();
      }

      // Re-sends only the toolbar-enable and keyboard data and fires the global power-on event.
      // Per-serial state listeners are not called on this path.
      private void reconnectDevice(final int serialNumber) {
        final OrdermanDevice device = devices.get(serialNumber);
        toolbarEnableInstruction(device);
        initializeKeyboard(device);
        fireDevicePowerOn(device);
      }

      // A power-off for an unknown serial is ignored, and a known device stays in the map.
      private void processPowerOff(final int serialNumber) {
        final OrdermanDevice device = devices.get(serialNumber);
        if (device != null)
          fireDevicePowerOff(device);
      }

      private void processPowerOn(final Telegram telegram) {
        final PowerOnIntrospector introspector = new PowerOnIntrospector();
        introspector.setTelegram(telegram);

        // Every component is attached before the first device.send below, so the device already
        // has its command queue and receiver when these sends run.
        final OrdermanDevice device = createDevice(introspector);

        attachRamDrive(device, introspector);
        attachTouchScreen(device);
        attachCommandQueue(device);
        attachMenuCard(device);
        attachToolbar(device);

        initializeKeyboard(device);

        device.send(OmanInstruction.ASCII_SCREEN_INSTR, new int[]{0x1B, 0x28});

        // MAX wins if both checks are true. A device that matches neither check gets no type
        // option.
        if (introspector.isMaxPoweredOn()) {
          device.setHardwareOption("type", "MAX");
          device.setHardwareOption("bluetoothInterface", String.valueOf(introspector.isBluetoothInterface()));
        }
        else if (introspector.isDonPoweredOn()) {
          device.setHardwareOption("type", "DON");
        }

        // Sets the card reader option again with the same introspector value that createDevice
        // already stored.
        device.setHardwareOption(OrdermanDevice.CARD_READER, String.valueOf(introspector.isCardReaderInstalled()));

        // Stored under the serial that createDevice took from the introspector. Later lookups use
        // the serial in the telegram header.
        devices.put(device.getSerialNumber(), device);

        // Global listeners are told first, then the listeners registered for this serial.
        fireDevicePowerOn(device);
        fireStateListeners(device);
      }
    };

    return telegramListener;
  }

  private void initializeKeyboard(final OrdermanDevice device) {
    // Keyboard setup sequence: ESC 'Q' 'L' followed by the key configuration bytes
    final int[] keyboardData = new int[78];

    keyboardData[0] = 0x1B;
    keyboardData[1] = 0x51;
    keyboardData[2] = 0x4C;

    // Fills indices 3 to 71, 69 values in all. The next loop starts at 73, so index 72 keeps the
    // array default of 0, and indices 73 to 77 take the second value.
    for (int i = 3; i < 72; i++) { keyboardData[i] = 0x6D; }
    for (int i = 73; i < 78; i++) { keyboardData[i] = 0x74; }

    device.send(OmanInstruction.ASCII_SCREEN_INSTR, keyboardData);
  }

  private void attachMenuCard(final OrdermanDevice device) {
    final OmanMenuCard menuCard = new OmanMenuCard();
    menuCard.setOrderman(device);
    device.setMenuCard(menuCard);
  }

  private void attachToolbar(final OrdermanDevice device) {
    final OmanToolbar toolbar = new OmanToolbar();
    toolbar.setOrderman(device);
    device.setToolbar(toolbar);

    toolbarEnableInstruction(device);
  }

  /**
   * Also called on reconnect, so a known device gets this sequence again without a new toolbar
   * object.
   */
  private void toolbarEnableInstruction(final OrdermanDevice device) {
    device.send(OmanInstruction.ASCII_SCREEN_INSTR, new int[]{0x1B, 0x9D, 0x05, 0x48, 0x00, 0x4A, 0x4B, 0x00});
  }

  private void attachCommandQueue(final OrdermanDevice device) {
    device.setCommandQueue(createCommandQueue());
  }

  private void attachTouchScreen(final OrdermanDevice device) {
    final DeviceTouchScreen touchScreen = new DeviceTouchScreen();
    touchScreen.setOrderman(device);

    device.setTouchScreen(touchScreen);
    // Gives the device the station's current receiver, so setReceiver must have run before a
    // power-on is handled.
    device.setReceiver(this.receiver);
  }

  private void attachRamDrive(final OrdermanDevice device, final PowerOnIntrospector introspector) {
    final DeviceRamDrive ramDrive = new DeviceRamDrive();
    ramDrive.setOrderman(device);
    ramDrive.setBytesDiskFree(introspector.getBytesDiskFree());
    ramDrive.setBytesDiskSize(introspector.getBytesDiskSize());
    ramDrive.setOtherFilesFileCount(introspector.getOtherFilesFileCount());
    ramDrive.setOtherFilesChecksum(introspector.getOtherFilesChecksum());
    ramDrive.setStaticListsFileCount(introspector.getStaticListsFileCount());
    ramDrive.setStaticListsChecksum(introspector.getStaticListsChecksum());
    ramDrive.setStaticMacrosFileCount(introspector.getStaticMacrosFileCount());
    ramDrive.setStaticMacrosChecksum(introspector.getStaticMacrosChecksum());

    device.setRamDrive(ramDrive);
  }

  /**
   * Copies the serial, firmware and reader flags from the power-on telegram through the
   * introspector. Boolean options are stored as the strings "true" or "false".
   */
  private OrdermanDevice createDevice(final PowerOnIntrospector introspector) {
    final OrdermanDevice device = new OrdermanDevice();
    device.setSerialNumber(introspector.getSerialNumber());
    device.setFirmware(introspector.getFirmware());
    device.setHardwareOption(OrdermanDevice.BARCODE_READER, String.valueOf(introspector.isBarcodeReaderInstalled()));
    device.setHardwareOption(OrdermanDevice.CARD_READER, String.valueOf(introspector.isCardReaderInstalled()));
    device.setHardwareOption(OrdermanDevice.LEGIC_READER_INSTALLED, String.valueOf(introspector.isLegicReaderInstalled()));

    return device;
  }

  /**
   * Returns quietly when no listener is registered for the serial. Otherwise one shared event is
   * passed to the listeners in the order they were added.
   */
  private void fireStateListeners(final OrdermanDevice device) {
    List<BaseStationListener> list = deviceStateListeners.get(device.getSerialNumber());
    if (list == null)
      return;

    final OrdermanPowerOnEvent event = new OrdermanPowerOnEvent(this, device);

    for (BaseStationListener l : list)
      l.devicePowerOn(event);
  }

  private void fireDevicePowerOn(final OrdermanDevice device) {
    final OrdermanPowerOnEvent event = new OrdermanPowerOnEvent(this, device);

    // EventListenerList.getListeners returns a fresh array, so a listener can unregister itself
    // while it is being called.
    for (BaseStationListener listener : listeners.getListeners(BaseStationListener.class))
      listener.devicePowerOn(event);
  }

  private void fireDevicePowerOff(final OrdermanDevice device) {
    final OrdermanPowerOffEvent event = new OrdermanPowerOffEvent(this, device);

    for (BaseStationListener listener : listeners.getListeners(BaseStationListener.class))
      listener.devicePowerOff(event);
  }

  /**
   * Public, so other code can get more queues. Each queue is wired to the sender and receiver that
   * are current at the time of the call.
   */
  public AbstractCommandQueue createCommandQueue() {
    AbstractCommandQueue queue;

    if (isTimeoutEnabled) {
      queue = new TimeoutingCommandQueue(timeout);
    } else {
      queue = new DefaultCommandQueue();
    }
    queue.setReceiver(receiver);
    queue.setSender(sender);

    return queue;
  }

  public void setCommPort(final CommPort commPort) {
    this.commPort = commPort;
  }

  /**
   * Removes only the global listeners; per-serial listeners and known devices are kept. The port
   * given to setCommPort is closed last.
   */
  public void shutdown() {
    final BaseStationListener[] listenersObjects = listeners.getListeners(BaseStationListener.class);
    for (BaseStationListener listener : listenersObjects) {

      this.listeners.remove(BaseStationListener.class, listener);
    }
    this.commPort.close();
  }
}
