/*
 * Drives a BaseStation through in-memory loopbacks. Incoming telegrams are pushed into the
 * station's receiver queue by hand, and everything the station transmits is read back as parsed
 * telegrams from SentTelegrams. Two recorder listeners, one global and one registered for SERIAL,
 * log power events as text and queue the devices they carry, so each test can check both the
 * station's output order and which listeners fired. powerOn is the shared preamble: it expects the
 * setup screens a fresh device gets, then both events, and returns the device.
 */
package hr.taltalix.orderman.framework;

import static hr.taltalix.orderman.framework.SentTelegrams.incoming;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import hr.taltalix.orderman.driver.OmanInstruction;
import hr.taltalix.orderman.driver.ReceivedTelegramsQueueClient;
import hr.taltalix.orderman.driver.Telegram;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class BaseStationTest {

    /**
     * The handheld serial most tests talk to; 0x5678 serves as a serial the station has never
     * seen.
     */
    static final int SERIAL = 0x1234;
    /** design.md's example: MAX with barcode and card reader and bluetooth, firmware 0x0105. */
    static final int[] POWER_ON = {0x1B, 0x01, 0x05, 0x00, 0x01, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00,
        0x00, 0x03, 0x01, 0x23, 0x00, 0x04, 0x04, 0x56, 0x00, 0x05, 0x07, 0x89};
    static final int[] TOOLBAR = {0x1B, 0x9D, 0x05, 0x48, 0x00, 0x4A, 0x4B, 0x00};

    final SentTelegrams sent = new SentTelegrams();
    /**
     * Calling telegramReceived on this feeds the station as if the telegram had arrived from the
     * line.
     */
    final ReceivedTelegramsQueueClient received = new ReceivedTelegramsQueueClient();
    /**
     * Blocking queues because listener callbacks may run on other threads; the tests wait on them
     * with timeouts instead of assuming delivery is done.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    final BlockingQueue<OrdermanDevice> devices = new LinkedBlockingQueue<OrdermanDevice>();
    BaseStation station;

    @Before
    public void setUp() {
        station = new BaseStation(false, 30);
        station.setSender(sent.sender);
        station.setReceiver(received);
        station.addBaseStationListener(recorder("global"));
        // Registered for SERIAL only. The tests expect it to fire after the global listener, and
        // not at all when a known device powers on again.
        station.addOrdermanStateListener(SERIAL, recorder("serial"));
    }

    BaseStationListener recorder(final String name) {
        return new BaseStationListener() {
            public void devicePowerOn(OrdermanPowerOnEvent event) {
                devices.add(event.getDevice());
                events.add(name + " on " + event.getDevice().getSerialNumber());
            }

            public void devicePowerOff(OrdermanPowerOffEvent event) {
                devices.add(event.getDevice());
                events.add(name + " off " + event.getDevice().getSerialNumber());
            }
        };
    }

    /**
     * Returns null after five seconds instead of blocking, so a missing event fails the following
     * assertEquals rather than hanging the test.
     */
    String nextEvent() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Insists the next transmitted telegram is screen data for SERIAL and returns only its
     * payload.
     */
    int[] nextScreenData() throws InterruptedException {
        Telegram telegram = sent.next();
        assertEquals(SERIAL, telegram.getSerialNumber());
        assertEquals(OmanInstruction.ASCII_SCREEN_INSTR, telegram.getInstruction());
        return telegram.getInstructionData();
    }

    /**
     * The toolbar is compared exactly, the keyboard layout only by its length of 78 and its first
     * four values.
     */
    void assertToolbarAndKeyboard() throws InterruptedException {
        assertArrayEquals(TOOLBAR, nextScreenData());
        int[] keyboard = nextScreenData();
        assertEquals(78, keyboard.length);
        assertArrayEquals(new int[]{0x1B, 0x51, 0x4C, 0x6D}, Arrays.copyOf(keyboard, 4));
    }

    OrdermanDevice powerOn() throws InterruptedException {
        received.telegramReceived(incoming(SERIAL, OmanInstruction.ORDERMAN_POWER_ON_INSTR, POWER_ON));
        assertToolbarAndKeyboard();
        // This screen telegram goes only to a device built fresh; a known device that powers on
        // again skips it.
        assertArrayEquals(new int[]{0x1B, 0x28}, nextScreenData());
        assertEquals("global on " + SERIAL, nextEvent());
        assertEquals("serial on " + SERIAL, nextEvent());
        // Both recorders queued the device, global first; that copy is dropped and the serial
        // listener's copy is returned.
        devices.take();
        return devices.take();
    }

    @Test
    public void powerOnOfNewDeviceRegistersItWithItsData() throws Exception {
        OrdermanDevice device = powerOn();
        assertEquals(0x0105, device.getFirmware());
        assertEquals("MAX", device.getHardwareOption("type"));
        assertEquals("true", device.getHardwareOption("bluetoothInterface"));
        assertEquals("true", device.getHardwareOption(OrdermanDevice.BARCODE_READER));
        assertEquals("true", device.getHardwareOption(OrdermanDevice.CARD_READER));
        assertEquals("false", device.getHardwareOption(OrdermanDevice.LEGIC_READER_INSTALLED));
        DeviceRamDrive ramDrive = device.getRamDrive();
        assertEquals(65536, ramDrive.getBytesDiskFree());
        assertEquals(131072, ramDrive.getBytesDiskSize());
        assertEquals(3, ramDrive.getOtherFilesFileCount());
        assertEquals(0x0123, ramDrive.getOtherFilesChecksum());
        assertEquals(4, ramDrive.getStaticListsFileCount());
        assertEquals(0x0456, ramDrive.getStaticListsChecksum());
        assertEquals(5, ramDrive.getStaticMacrosFileCount());
        assertEquals(0x0789, ramDrive.getStaticMacrosChecksum());
    }

    @Test
    public void knownDeviceIsReconnectedAndDisposedOneRebuilt() throws Exception {
        OrdermanDevice device = powerOn();

        // Second power-on for the same serial: the setup screens are sent again, but only the
        // global listener fires, with the very same device object. Nothing else is transmitted
        // within 200 ms.
        received.telegramReceived(incoming(SERIAL, OmanInstruction.ORDERMAN_POWER_ON_INSTR, POWER_ON));
        assertToolbarAndKeyboard();
        assertEquals("global on " + SERIAL, nextEvent());
        assertSame(device, devices.take());
        assertNull(sent.telegrams.poll(200, TimeUnit.MILLISECONDS));
        assertNull(events.poll());

        // After dispose the serial counts as new again, so powerOn sees the full sequence and gets
        // a different device.
        device.dispose();
        assertNotSame(device, powerOn());
    }

    @Test
    public void powerOffOfKnownDeviceOnly() throws Exception {
        OrdermanDevice device = powerOn();
        // A power-off from a serial never powered on must raise no event, so the first event seen
        // is SERIAL's.
        received.telegramReceived(incoming(0x5678, OmanInstruction.ORDERMAN_POWER_OFF_INSTR));
        received.telegramReceived(incoming(SERIAL, OmanInstruction.ORDERMAN_POWER_OFF_INSTR));
        assertEquals("global off " + SERIAL, nextEvent());
        assertSame(device, devices.take());
    }

    @Test
    public void deviceGetsOnlyItsOwnTelegrams() throws Exception {
        OrdermanDevice device = powerOn();
        final BlockingQueue<Telegram> telegrams = new LinkedBlockingQueue<Telegram>();
        device.addTelegramListener(new OrdermanTelegramListener() {
            public void telegramReceived(TelegramReceivedEvent event) {
                telegrams.add(event.getTelegram());
            }
        });
        // ACK, NAK and another handheld's key must not reach this device's listeners; only
        // SERIAL's key does, as the same Telegram object.
        received.telegramReceived(incoming(SERIAL, OmanInstruction.ACK_INSTR));
        received.telegramReceived(incoming(SERIAL, OmanInstruction.NAK_INSTR));
        received.telegramReceived(incoming(0x5678, OmanInstruction.KEYB_INSTR, 0x41));
        Telegram key = incoming(SERIAL, OmanInstruction.KEYB_INSTR, 0x42);
        received.telegramReceived(key);
        assertSame(key, telegrams.poll(5, TimeUnit.SECONDS));
        assertNull(telegrams.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void openDeviceMergesUpTo195ValuesPerInstruction() throws Exception {
        OrdermanDevice device = powerOn();
        // Opens are counted: two opens need two closes before held data is flushed.
        device.openDevice();
        device.openDevice();
        // 120 + 75 values of one instruction merge into a single 195-value telegram. The next
        // value cannot join it, so it goes out alone, ahead of the KEYB_STRING data.
        device.send(OmanInstruction.ASCII_SCREEN_INSTR, new int[120]);
        device.send(OmanInstruction.ASCII_SCREEN_INSTR, new int[75]);
        device.send(OmanInstruction.ASCII_SCREEN_INSTR, new int[1]);
        assertEquals(195, nextScreenData().length);
        device.send(OmanInstruction.KEYB_STRING_INSTR, new int[2]);
        assertEquals(1, nextScreenData().length);
        // This close only balances the second open, so the KEYB_STRING data stays held; the second
        // close releases it as its own 2-value telegram.
        device.closeDevice();
        assertNull(sent.telegrams.poll(200, TimeUnit.MILLISECONDS));
        device.closeDevice();
        Telegram last = sent.next();
        assertEquals(OmanInstruction.KEYB_STRING_INSTR, last.getInstruction());
        assertEquals(2, last.getInstructionData().length);
    }

    @Test
    public void systemModeFlagsLeastSignificantFirst() throws Exception {
        OrdermanDevice device = powerOn();
        SystemMode mode = new SystemMode();
        mode.setKeystrokePacking(true);
        mode.setFullscreen(true);
        mode.setSpecialKeycodesInterpretation(true);
        device.setSystemMode(mode);
        assertArrayEquals(new int[]{27, 0x97, 0x85}, nextScreenData());
    }

    @Test(timeout = 10000)
    public void failingListenerLeavesTheSenderUnlocked() throws Exception {
        // This listener throws from devicePowerOn. The test expects the remaining setup screen to
        // still go out and the device to still be able to send; if the sender stayed locked, the
        // 10 s timeout would end the test.
        station.addOrdermanStateListener(SERIAL, new BaseStationListener() {
            public void devicePowerOn(OrdermanPowerOnEvent event) {
                throw new IllegalStateException("listener fails");
            }

            public void devicePowerOff(OrdermanPowerOffEvent event) {
            }
        });
        received.telegramReceived(incoming(SERIAL, OmanInstruction.ORDERMAN_POWER_ON_INSTR, POWER_ON));
        assertToolbarAndKeyboard();
        nextScreenData();
        devices.take().send(OmanInstruction.ASCII_SCREEN_INSTR, new int[]{1});
        assertArrayEquals(new int[]{1}, nextScreenData());
    }
}
