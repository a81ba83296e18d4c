/*
 * Builds a BaseStation by opening a named serial port and finding a line speed and checksum method
 * that the station answers. createBaseStation opens the port, starts a receiver thread and creates
 * a sender. It then probes speeds with CRC and with inverted 16-bit checksums until the station
 * reports its serial, resets it, switches to the configured checksum and waits for the host login.
 * The one TelegramReceiver gets a different client for each phase: a serial catcher, then a login
 * watcher, then an acknowledging chain whose queue end feeds the BaseStation. A static finished
 * flag blocks further configuration and building once a station exists, until setFinished clears
 * it.
 */
package hr.taltalix.orderman.framework;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import hr.taltalix.orderman.driver.AcknowledgerClient;
import hr.taltalix.orderman.driver.ChecksumCalculator;
import hr.taltalix.orderman.driver.CrcChecksumCalculator;
import hr.taltalix.orderman.driver.DLEAppendStream;
import hr.taltalix.orderman.driver.Inverted16BitChecksumCalculator;
import hr.taltalix.orderman.driver.OmanInstruction;
import hr.taltalix.orderman.driver.ReceivedTelegramsQueueClient;
import hr.taltalix.orderman.driver.Telegram;
import hr.taltalix.orderman.driver.TelegramAssembler;
import hr.taltalix.orderman.driver.TelegramReceiver;
import hr.taltalix.orderman.driver.TelegramReceiverClient;
import hr.taltalix.orderman.driver.TelegramSender;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseStationFactory {

  private static final Log LOG = LogFactory.getLog(BaseStationFactory.class);
  /**
   * An eager singleton; the private constructor leaves getInstance as the way to reach it.
   */
  private static BaseStationFactory instance = new BaseStationFactory();
  private static boolean finished = false;

  private boolean isTimeoutEnabled;
  private int timeout;
  private DefaultPortSpeedProvider defaultPortSpeedProvider;
  private TelegramSender sender;

  private TelegramReceiver receiver;
  private SerialPort hardwarePort;
  /**
   * Holds the last telegram number handed out. Starting at -1 makes the first number 0.
   */
  private int telNr;
  private String commPort;
  private ChecksumCalculator checksumCalculator;
  /**
   * Milliseconds passed to the port open call in initPort.
   */
  private int commPortInitTimeout = 6000;


  private BaseStationFactory() {
    super();
    this.telNr = -1;
    this.checksumCalculator = new CrcChecksumCalculator();
  }

  public String getCommPort() {
    return this.commPort;
  }

  public void setCommPort(final String commPort) {
    checkFinished();

    this.commPort = commPort;
  }

  public int getCommPortInitTimeout() {
    return this.commPortInitTimeout;
  }

  public void setCommPortInitTimeout(final int commPortInitTimeout) {
    checkFinished();

    this.commPortInitTimeout = commPortInitTimeout;
  }

  public ChecksumCalculator getChecksumCalculator() {
    return this.checksumCalculator;
  }

  /**
   * Not guarded by checkFinished. initParameters gives this calculator to the sender, and
   * HostLoginClient checks login telegrams with it.
   */
  public void setChecksumCalculator(final ChecksumCalculator checksumCalculator) {
    this.checksumCalculator = checksumCalculator;
  }

  /**
   * Cycles through 0 to 255. Once 255 has been returned, the next call resets to -1 and returns 0.
   */
  private int getTelNr() {
    if (this.telNr == 0xFF)
      telNr = -1;

    return ++telNr;
  }

  public static BaseStationFactory getInstance() {
    return instance;
  }

  public BaseStation createBaseStation() throws BaseStationCreationException, NoSuchPortException, PortInUseException {
    checkFinished();

    // Both checks run before the port opens, so a null port name or a negative timeout fails
    // without touching hardware.
    if (this.commPort == null)
      throw new IllegalArgumentException("commPort = null");

    if (commPortInitTimeout < 0)
      throw new IllegalArgumentException("commPortInitTimeout < 0");

    initPort();

    final InputStream is;
    final OutputStream os;

    try {
      is = hardwarePort.getInputStream();
      os = hardwarePort.getOutputStream();
    }
    catch (IOException e) {
      hardwarePort.close();
      throw new BaseStationCreationException("Couldn't open port streams.", e);
    }

    LOG.info("Initialized communication port.");

    // The receiver thread is already reading before the first telegram is sent.
    initReceiver(is);
    initSender(os);

    final int baseStationSerial;
    try {
      baseStationSerial = queryBaseStationSerial();
    }
    catch (BaseStationCreationException e) {
      // Lets the port go, so that a later try can open it again.
      receiver.stop();
      hardwarePort.close();
      throw e;
    }

    LOG.info("Found base station serial: " + baseStationSerial);

    // Blocks until the station logs in, with no time limit on that wait.
    reinitBaseStation(baseStationSerial);

    LOG.info("Reinitialized base station.");

    BaseStation baseStation = new BaseStation(isTimeoutEnabled, timeout);
    baseStation.setCommPort(hardwarePort);
    baseStation.setSender(sender);
    // Installs the acknowledging chain as the receiver's client, replacing the login client used
    // during reinitialisation.
    baseStation.setReceiver(getBaseStationClient());
    baseStation.setBaseStationSerial(baseStationSerial);

    // Set only after every step has succeeded, so an exception thrown earlier leaves the factory
    // open for another attempt.
    finished = true;

    if (LOG.isDebugEnabled())
      LOG.debug("Initialized BaseStation " + baseStationSerial +
                ": " + hardwarePort.getBaudRate() + " bauds, checksum algorithm: " + checksumCalculator.getAlgorithm());

    return baseStation;
  }

  public static void setFinished(final boolean finished) {
    BaseStationFactory.finished = finished;
  }

  private void waitForABit() {
    try {
      Thread.sleep(2000l);
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The receiver delivers to the AcknowledgerClient, which has the queue client as its successor.
   * Only the queue end is returned, and BaseStation registers its listener on it.
   */
  private TelegramReceiverClient getBaseStationClient() {
    final AcknowledgerClient ackClient = new AcknowledgerClient();
    ackClient.setSender(sender);

    receiver.setReceiverClient(ackClient);

    final ReceivedTelegramsQueueClient queueClient = new ReceivedTelegramsQueueClient();
    ackClient.setSuccessorClient(queueClient);

    return queueClient;
  }

  private void checkFinished() {
    if (finished)
      throw new IllegalStateException("BaseStation already built.");
  }

  private int queryBaseStationSerial() throws BaseStationCreationException {
    final GetBaseStationSerialClient client = new GetBaseStationSerialClient();
    client.setSender(sender);
    receiver.setReceiverClient(client);

    final ChecksumCalculator crcChecksumCalculator = new CrcChecksumCalculator();
    final ChecksumCalculator inverted16BitChecksumCalculator = new Inverted16BitChecksumCalculator();

    // Worst case: 5 rounds, each trying every speed from PortSpeed.getFrom with two checksum
    // methods for up to about 5 seconds per try, plus a 1-second pause after each round. With
    // three speeds that makes up to 5 × 3 × 2 = 30 probes.
    for (int retry = 0; retry < 5; retry++) {
      if (LOG.isDebugEnabled())
        LOG.debug("Init loop: " + (retry + 1));

      for (PortSpeed portSpeed : PortSpeed.getFrom(getDefaultPortSpeed())) {
        if (LOG.isDebugEnabled())
          LOG.debug("Trying " + portSpeed.getSpeed() + ", crc");

        this.tryInit(portSpeed.getSpeed(), crcChecksumCalculator);
        // Returns as soon as a valid serial reply has been seen, and the port stays at the speed
        // that worked.
        if (waitForSerial(client))
          return client.getSerial();

        LOG.info("Trying " + portSpeed.getSpeed() + ", 16 bit inverted");

        this.tryInit(portSpeed.getSpeed(), inverted16BitChecksumCalculator);
        if (waitForSerial(client))
          return client.getSerial();
      }

      try {
        Thread.sleep(1000l);
      }
      catch (InterruptedException e) {
        // ignore
      }
    }

    // A reply that arrives after the last wait, for example during the final pause, is still
    // caught by this check.
    if (client.getSerial() == -1)
      throw new BaseStationCreationException("Station wouldn't give out its serial!");
    else
      return client.getSerial();
  }

  private PortSpeed getDefaultPortSpeed() {
    PortSpeed preferredPortSpeed;
    preferredPortSpeed = defaultPortSpeedProvider.getDefaultPortSpeed();
    if (null == preferredPortSpeed)
      preferredPortSpeed = PortSpeed.PS_9600;
    return preferredPortSpeed;
  }

  private void tryInit(final int speed, final ChecksumCalculator checksumCalculator) {
    try {
      // Each probe sets 8 data bits, 1 stop bit and no parity, then sends a router command to
      // serial 0 with the checksum method under test. The sender keeps that calculator afterwards.
      hardwarePort.setSerialPortParams(speed, 8, 1, SerialPort.PARITY_NONE);
    }
    catch (UnsupportedCommOperationException e) {
      throw new RuntimeException(e);
    }

    System.out.println("OMAN BaseStation init :" + speed);
    sender.lock();
    sender.reset();

    sender.setInstruction(OmanInstruction.ROUTER_CMD_INSTR);
    sender.setInstructionData(new int[]{0x81});
    sender.setSerial(0);

    sender.setTelegramNumber(getTelNr());
    sender.setChecksumCalculator(checksumCalculator);
    sender.transmit();

    sender.unlock();

    if (LOG.isDebugEnabled())
      LOG.debug("Trying with " + speed + " bauds, checksum algorithm: " + checksumCalculator.getAlgorithm());
  }

  private boolean waitForSerial(final GetBaseStationSerialClient client) {
    // The lock is local and nothing notifies it, so each wait just lasts 250 ms, up to 20 × 250 ms
    // = 5 seconds in all.
    final Object theLock = new Object();

    synchronized (theLock) {
      try {
        int retry = 20;

        while (client.getSerial() == -1 && retry-- > 0)
          theLock.wait(250);
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }

    return client.getSerial() != -1;
  }

  private void reinitBaseStation(final int serial) throws BaseStationCreationException {
    // The reset goes out with the calculator left on the sender by the successful probe.
    // initParameters switches to the configured calculator only after the 2-second pause.
    reset(serial);
    waitForABit();
    initParameters();
    final HostLoginClient baseClient = attachHostLoginClient();
    waitForLogin(baseClient);
  }

  private void waitForLogin(final HostLoginClient client) {
    final Object lock = new Object();
    synchronized (lock) {
      try {
        while (!client.isInitialized())
          lock.wait(250);
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void initParameters() throws BaseStationCreationException {
    sender.setChecksumCalculator(checksumCalculator);
  }

  private HostLoginClient attachHostLoginClient() {
    final HostLoginClient client = new HostLoginClient();
    client.setSender(sender);

    // Replaces the serial client, so later router replies are no longer recorded.
    receiver.setReceiverClient(client);

    return client;
  }

  private void reset(final int serial) {
    sender.lock();
    sender.reset();

    // This time the command goes to the discovered serial, with a fresh telegram number.
    sender.setSerial(serial);
    sender.setInstruction(OmanInstruction.ROUTER_CMD_INSTR);
    sender.setInstructionData(new int[]{0x0});
    sender.setTelegramNumber(getTelNr());
    sender.transmit();

    sender.unlock();
  }

  private void initPort() throws BaseStationCreationException, NoSuchPortException, PortInUseException {
    final CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(this.commPort);
    // Only serial ports are accepted, and the open call waits up to commPortInitTimeout.
    if (id.getPortType() == CommPortIdentifier.PORT_SERIAL)
      hardwarePort = (SerialPort)id.open("ManualAntennaIntializer", this.commPortInitTimeout);
    else
      throw new BaseStationCreationException("Non serial port selected.");
  }

  private void initSender(final OutputStream os) {
    sender = new TelegramSender();
    // Outgoing bytes pass through DLEAppendStream before they reach the port.
    sender.setOutputStream(new DLEAppendStream(os));

    LOG.info("Initialized telegram sender.");
  }

  private void initReceiver(final InputStream is) {
    receiver = new TelegramReceiver();
    receiver.setAssembler(new TelegramAssembler());
    receiver.setInputStream(is);

    final Thread t = new Thread(receiver);
    t.setName("TelegramReceiverThread");
    t.start();

    LOG.info("Initialized telegram receiver.");
  }


  public void setDefaultPortSpeedProvider(DefaultPortSpeedProvider defaultPortSpeedProvider) {
    this.defaultPortSpeedProvider = defaultPortSpeedProvider;
  }

  public void setTimeouting(Boolean isTimeoutEnabled, Integer timeout) {
    this.isTimeoutEnabled = isTimeoutEnabled;
    this.timeout = timeout;
  }

  /**
   * Records the serial of an XMT_ROUTER_INSTR reply that passes the checksum check and
   * acknowledgement. A later valid reply overwrites it.
   */
  private class GetBaseStationSerialClient extends AcknowledgerClient {

    private int serial;


    public GetBaseStationSerialClient() {
      super();

      this.serial = -1;
    }

    public void telegramReceived(final Telegram telegram) {

      // If the check or the acknowledgement throws IllegalStateException, serial stays unchanged
      // and the probe loop goes on to the next speed or checksum method.
      try {
        if (OmanInstruction.XMT_ROUTER_INSTR.equals(telegram.getInstruction())) {
          checkChecksum(telegram);
          ack(telegram);
          this.serial = telegram.getSerialNumber();
        }
      }
      catch (IllegalStateException e) {
        LOG.info("Illegal checksum method.");
      }
    }

    public int getSerial() {
      return this.serial;
    }
  }

  /**
   * Ignores every telegram except a host login whose checksum matches the configured calculator.
   * Only such a telegram is acknowledged and marks the client initialized.
   */
  private class HostLoginClient extends AcknowledgerClient {

    /**
     * Written on the receiver thread and polled by waitForLogin.
     */
    private boolean initialized;


    public HostLoginClient() {
      super();

      this.initialized = false;
    }

    public void telegramReceived(final Telegram telegram) {

      final OmanInstruction instruction = telegram.getInstruction();

      if (!OmanInstruction.HOST_LOGIN_INSTR.equals(instruction))
        return;

      final int checksum = telegram.getChecksum();
      // The expected checksum covers the telegram number and the instruction code, together with
      // the telegram's serial and type. Setting these changes the calculator that the sender also
      // uses.
      checksumCalculator.setData(new int[]{telegram.getTelegramNumber(), instruction.hex});
      checksumCalculator.setSerial(telegram.getSerialNumber());
      checksumCalculator.setType(Telegram.TYPE);

      if (checksum != checksumCalculator.getChecksum())
        return;

      super.telegramReceived(telegram);

      initialized = true;
    }

    public boolean isInitialized() {
      return this.initialized;
    }
  }
}
