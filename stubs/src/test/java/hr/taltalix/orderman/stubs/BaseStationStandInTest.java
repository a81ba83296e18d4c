package hr.taltalix.orderman.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import hr.taltalix.orderman.driver.Inverted16BitChecksumCalculator;
import hr.taltalix.orderman.framework.BaseStation;
import hr.taltalix.orderman.framework.BaseStationCreationException;
import hr.taltalix.orderman.framework.BaseStationFactory;
import hr.taltalix.orderman.framework.BaseStationListener;
import hr.taltalix.orderman.framework.DefaultPortSpeedProvider;
import hr.taltalix.orderman.framework.OrdermanDevice;
import hr.taltalix.orderman.framework.OrdermanPowerOffEvent;
import hr.taltalix.orderman.framework.OrdermanPowerOnEvent;
import hr.taltalix.orderman.framework.PortSpeed;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * BaseStationFactory over a socat pseudo-terminal pair: first with nothing on the other end, where
 * creation fails after about 55 s and lets the port go, then against the stand-in, which uses the
 * inverted checksum, so the factory's CRC try fails first.
 */
public class BaseStationStandInTest {

	@Test
	public void factoryFreesPortAfterFailureThenConnectsAndPowerOnReachesListener() throws Exception {
		File dir = Files.createTempDirectory( "oman" ).toFile();
		File host = new File( dir, "host" );
		File station = new File( dir, "station" );
		File output = new File( dir, "stand-in.out" );
		Process socat = new ProcessBuilder( "socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + station ).start();
		Process standIn = null;
		try {
			while( !host.exists() || !station.exists() ) {
				Thread.sleep( 100 );
			}
			System.setProperty( "gnu.io.rxtx.SerialPorts", host.getPath() );
			BaseStationFactory factory = BaseStationFactory.getInstance();
			factory.setCommPort( host.getPath() );
			factory.setDefaultPortSpeedProvider( new DefaultPortSpeedProvider() {
				public PortSpeed getDefaultPortSpeed() {
					return PortSpeed.PS_115200;
				}
			} );
			factory.setTimeouting( false, 30 );
			factory.setChecksumCalculator( new Inverted16BitChecksumCalculator() );
			try {
				factory.createBaseStation();
				fail( "no station answers" );
			} catch( BaseStationCreationException e ) {
				Thread.sleep( 500 );
				for( Thread thread : Thread.getAllStackTraces().keySet() ) {
					assertFalse( "receiver still runs", thread.getName().equals( "TelegramReceiverThread" ) );
				}
			}

			String java = System.getProperty( "java.home" ) + "/bin/java";
			standIn = new ProcessBuilder( java, "-cp", System.getProperty( "java.class.path" ), BaseStationStandIn.class.getName(),
					station.getPath(), "0815", "inverted" ).redirectErrorStream( true ).redirectOutput( output ).start();

			BaseStation baseStation = factory.createBaseStation();
			assertEquals( 0x0815, baseStation.getBaseStationSerial() );

			final BlockingQueue<OrdermanDevice> poweredOn = new LinkedBlockingQueue<OrdermanDevice>();
			baseStation.addBaseStationListener( new BaseStationListener() {
				public void devicePowerOn( OrdermanPowerOnEvent event ) {
					poweredOn.add( event.getDevice() );
				}

				public void devicePowerOff( OrdermanPowerOffEvent event ) {
				}
			} );
			OutputStream commands = standIn.getOutputStream();
			commands.write( "send 1234 ORDERMAN_POWER_ON_INSTR 1B 01 05 00 01 00 00 00 02 00 00 00 03 01 23 00 04 04 56 00 05 07 89\n".getBytes() );
			commands.close();
			OrdermanDevice device = poweredOn.poll( 10, TimeUnit.SECONDS );
			assertNotNull( "no power-on", device );
			assertEquals( 0x1234, device.getSerialNumber() );
			assertEquals( 0x0105, device.getFirmware() );
		} finally {
			socat.destroy();
			if( standIn != null ) {
				standIn.destroy();
				System.out.println( new String( Files.readAllBytes( output.toPath() ) ) );
			}
		}
	}

}
