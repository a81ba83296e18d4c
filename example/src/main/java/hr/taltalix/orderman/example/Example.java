/*
 * Command-line demo that configures the BaseStationFactory singleton for one port, with default
 * speed PS_9600 and timeouting, and picks the checksum from the second argument. It then creates
 * the station and registers one listener. On power-on the listener prints the device's hardware
 * and RAM drive data, attaches the shared ECHO listener and writes a greeting; on power-off it
 * disposes the device. ECHO prints every telegram from a handheld and sends key data back as
 * screen data. A shutdown hook shuts the station down when the JVM exits.
 */
package hr.taltalix.orderman.example;

import hr.taltalix.orderman.driver.CrcChecksumCalculator;
import hr.taltalix.orderman.driver.Inverted16BitChecksumCalculator;
import hr.taltalix.orderman.driver.OmanInstruction;
import hr.taltalix.orderman.driver.Telegram;
import hr.taltalix.orderman.framework.BaseStation;
import hr.taltalix.orderman.framework.BaseStationFactory;
import hr.taltalix.orderman.framework.BaseStationListener;
import hr.taltalix.orderman.framework.DefaultPortSpeedProvider;
import hr.taltalix.orderman.framework.DeviceRamDrive;
import hr.taltalix.orderman.framework.OrdermanDevice;
import hr.taltalix.orderman.framework.OrdermanPowerOffEvent;
import hr.taltalix.orderman.framework.OrdermanPowerOnEvent;
import hr.taltalix.orderman.framework.OrdermanTelegramListener;
import hr.taltalix.orderman.framework.PortSpeed;
import hr.taltalix.orderman.framework.TelegramReceivedEvent;

import java.util.Arrays;

/**
 * Connects to a base station on a serial port, greets each handheld that powers on and echoes its
 * keys on its screen. Usage: Example PORT [crc|inverted]
 */
public class Example {

    /** Prints each telegram from a handheld and writes the keys back on its screen. */
    private static final OrdermanTelegramListener ECHO = new OrdermanTelegramListener() {
        public void telegramReceived(TelegramReceivedEvent event) {
            // The cast holds because the framework's TelegramReceivedEvent takes an OrdermanDevice
            // as its source.
            OrdermanDevice device = (OrdermanDevice) event.getSource();
            Telegram telegram = event.getTelegram();
            System.out.println("Handheld " + Integer.toHexString(device.getSerialNumber()) + ": "
                    + telegram.getInstruction() + " " + Arrays.toString(telegram.getInstructionData()));
            if (OmanInstruction.KEYB_INSTR.equals(telegram.getInstruction())) {
                device.send(OmanInstruction.ASCII_SCREEN_INSTR, telegram.getInstructionData());
            }
        }
    };

    public static void main(String[] args) throws Exception {
        BaseStationFactory factory = BaseStationFactory.getInstance();
        // args[0] is required; with no arguments this throws ArrayIndexOutOfBoundsException.
        factory.setCommPort(args[0]);
        factory.setDefaultPortSpeedProvider(new DefaultPortSpeedProvider() {
            public PortSpeed getDefaultPortSpeed() {
                return PortSpeed.PS_9600;
            }
        });
        factory.setTimeouting(true, 30);
        // Any second argument other than exactly "inverted", or none at all, selects the CRC
        // calculator.
        boolean inverted = args.length > 1 && "inverted".equals(args[1]);
        factory.setChecksumCalculator(inverted ? new Inverted16BitChecksumCalculator() : new CrcChecksumCalculator());

        final BaseStation station = factory.createBaseStation();
        System.out.println("Base station " + Integer.toHexString(station.getBaseStationSerial()));

        station.addBaseStationListener(new BaseStationListener() {
            public void devicePowerOn(OrdermanPowerOnEvent event) {
                OrdermanDevice device = event.getDevice();
                DeviceRamDrive ramDrive = device.getRamDrive();
                System.out.println("Power on: " + Integer.toHexString(device.getSerialNumber())
                        + ", firmware " + Integer.toHexString(device.getFirmware())
                        + ", type " + device.getHardwareOption("type")
                        + ", barcode reader " + device.getHardwareOption(OrdermanDevice.BARCODE_READER)
                        + ", card reader " + device.isCardReaderInstalled()
                        + ", legic reader " + device.getHardwareOption(OrdermanDevice.LEGIC_READER_INSTALLED)
                        + ", bluetooth " + device.isBluetoothInterfacePresent()
                        + "; disk " + ramDrive.getBytesDiskFree() + " free of " + ramDrive.getBytesDiskSize()
                        + ", other files " + ramDrive.getOtherFilesFileCount() + " (" + Integer.toHexString(ramDrive.getOtherFilesChecksum())
                        + "), static lists " + ramDrive.getStaticListsFileCount() + " (" + Integer.toHexString(ramDrive.getStaticListsChecksum())
                        + "), static macros " + ramDrive.getStaticMacrosFileCount() + " (" + Integer.toHexString(ramDrive.getStaticMacrosChecksum()) + ")");
                // Power-on fires again for a device the station already knows, and it comes back
                // as the same object, so this check keeps ECHO from being attached twice.
                if (!device.containsTelegramListener(ECHO)) {
                    device.addTelegramListener(ECHO);
                }
                // Each char of the translated string becomes one int value of the screen data.
                String greeting = OrdermanDevice.translateString("Dobar dan! Želite li naručiti?");
                int[] text = new int[greeting.length()];
                for (int i = 0; i < text.length; i++) {
                    text[i] = greeting.charAt(i);
                }
                device.send(OmanInstruction.ASCII_SCREEN_INSTR, text);
            }

            public void devicePowerOff(OrdermanPowerOffEvent event) {
                System.out.println("Power off: " + Integer.toHexString(event.getDevice().getSerialNumber()));
                // Disposing here makes the next power-on of that serial build a fresh device,
                // which is why the ECHO check above then adds the listener again.
                event.getDevice().dispose();
            }
        });

        // main returns after registering this hook, which calls station.shutdown when the JVM
        // exits, for example on Ctrl+C.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                station.shutdown();
            }
        });
    }
}
