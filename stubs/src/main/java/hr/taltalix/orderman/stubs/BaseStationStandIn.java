package hr.taltalix.orderman.stubs;

import hr.taltalix.orderman.driver.AcknowledgerClient;
import hr.taltalix.orderman.driver.CrcChecksumCalculator;
import hr.taltalix.orderman.driver.DLEAppendStream;
import hr.taltalix.orderman.driver.Inverted16BitChecksumCalculator;
import hr.taltalix.orderman.driver.OmanInstruction;
import hr.taltalix.orderman.driver.ReceivedTelegramsQueueClient;
import hr.taltalix.orderman.driver.Telegram;
import hr.taltalix.orderman.driver.TelegramListener;
import hr.taltalix.orderman.driver.TelegramReceivedEvent;
import hr.taltalix.orderman.driver.TelegramReceiver;
import hr.taltalix.orderman.driver.TelegramSender;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A STAND-IN for the base-station device and the handhelds behind it, not the real device. It sits
 * on one end of a serial line (a socat pseudo-terminal) and answers the host the way a station
 * does: XMT_ROUTER to the serial query, ACK to the reset and then HOST_LOGIN, ACK to every host
 * telegram with a valid checksum and NAK to a wrong one. Once logged in it sends the telegrams that
 * standard input asks for, from the handhelds' serials.
 * <p>
 * Usage: BaseStationStandIn TTY SERIAL_HEX crc|inverted. Input lines: {@code send SERIAL INSTRUCTION
 * [BYTE ...]} (hex, the instruction by name) and {@code sleep MS}.
 */
public class BaseStationStandIn extends AcknowledgerClient implements TelegramListener {
	private final int serial;
	private final TelegramSender sender = new TelegramSender();
	private final BlockingQueue<Telegram> outgoing = new LinkedBlockingQueue<Telegram>();
	private final CountDownLatch loggedIn = new CountDownLatch( 1 );
	private Telegram awaiting;
	private int telegramNumber;
	private volatile long lastReceived = System.currentTimeMillis();

	public BaseStationStandIn( int serial ) {
		this.serial = serial;
	}

	public static void main( String[] args ) throws Exception {
		BaseStationStandIn station = new BaseStationStandIn( Integer.parseInt( args[1], 16 ) );
		station.sender.setChecksumCalculator( "inverted".equals( args[2] ) ? new Inverted16BitChecksumCalculator() : new CrcChecksumCalculator() );
		station.sender.setOutputStream( new DLEAppendStream( new FileOutputStream( args[0] ) ) );
		station.setSender( station.sender );
		ReceivedTelegramsQueueClient queue = new ReceivedTelegramsQueueClient();
		queue.addTelegramListener( station );
		station.setSuccessorClient( queue );

		TelegramReceiver receiver = new TelegramReceiver();
		receiver.setInputStream( new FileInputStream( args[0] ) );
		receiver.setReceiverClient( station );
		Thread receiving = new Thread( receiver );
		receiving.setDaemon( true );
		receiving.start();
		Thread sending = new Thread( new Runnable() {
			public void run() {
				station.sendOutgoing();
			}
		} );
		sending.setDaemon( true );
		sending.start();

		System.out.println( "Stand-in for base station " + args[1] + " (" + station.sender.getChecksumCalculator().getAlgorithm() + ") on " + args[0] );
		station.loggedIn.await();
		station.readCommands( new BufferedReader( new InputStreamReader( System.in ) ) );
		while( !station.isIdle() ) {
			Thread.sleep( 100 );
		}
		System.exit( 0 );
	}

	/**
	 * Prints each telegram received, then answers it as AcknowledgerClient does.
	 */
	@Override
	public void telegramReceived( Telegram telegram ) {
		lastReceived = System.currentTimeMillis();
		StringBuilder line = new StringBuilder( "received " ).append( hex( telegram.getSerialNumber(), 4 ) );
		line.append( ' ' ).append( telegram.getInstruction() ).append( " #" ).append( telegram.getTelegramNumber() );
		for( int b : telegram.getInstructionData() ) {
			line.append( ' ' ).append( hex( b, 2 ) );
		}
		System.out.println( line );
		super.telegramReceived( telegram );
	}

	/**
	 * Telegrams with a valid checksum, and ACKs and NAKs.
	 */
	public void telegramReceived( TelegramReceivedEvent event ) {
		Telegram telegram = event.getTelegram();
		OmanInstruction instruction = telegram.getInstruction();
		int[] data = telegram.getInstructionData();
		if( OmanInstruction.ACK_INSTR.equals( instruction ) ) {
			synchronized( outgoing ) {
				if( awaiting != null && awaiting.getSerialNumber() == telegram.getSerialNumber()
						&& awaiting.getTelegramNumber() == telegram.getTelegramNumber() ) {
					if( OmanInstruction.HOST_LOGIN_INSTR.equals( awaiting.getInstruction() ) ) {
						loggedIn.countDown();
					}
					awaiting = null;
					outgoing.notifyAll();
				}
			}
		} else if( OmanInstruction.ROUTER_CMD_INSTR.equals( instruction ) && data.length == 1 ) {
			if( data[0] == 0x81 ) {
				send( serial, OmanInstruction.XMT_ROUTER_INSTR, new int[0] );
			} else if( data[0] == 0x00 && telegram.getSerialNumber() == serial ) {
				send( serial, OmanInstruction.HOST_LOGIN_INSTR, new int[0] );
			}
		}
	}

	private void send( int fromSerial, OmanInstruction instruction, int[] data ) {
		Telegram telegram = new Telegram();
		telegram.setSerialNumber( fromSerial );
		telegram.setInstruction( instruction );
		telegram.setInstructionData( data );
		outgoing.add( telegram );
	}

	/**
	 * One telegram at a time; one with no ACK is sent again each second, at most 10 times.
	 */
	private void sendOutgoing() {
		try {
			while( true ) {
				Telegram telegram = outgoing.take();
				synchronized( outgoing ) {
					telegram.setTelegramNumber( telegramNumber++ & 0xFF );
					awaiting = telegram;
					for( int tries = 0 ; tries <= 10 && awaiting == telegram ; tries++ ) {
						sender.lock();
						try {
							sender.reset();
							sender.setSerial( telegram.getSerialNumber() );
							sender.setInstruction( telegram.getInstruction() );
							sender.setInstructionData( telegram.getInstructionData() );
							sender.setTelegramNumber( telegram.getTelegramNumber() );
							sender.transmit();
						} finally {
							sender.unlock();
						}
						outgoing.wait( 1000 );
					}
					awaiting = null;
				}
			}
		} catch( InterruptedException e ) {
			// ends the thread
		}
	}

	private void readCommands( BufferedReader in ) throws Exception {
		String line;
		while( ( line = in.readLine() ) != null ) {
			String[] words = line.trim().split( "\\s+" );
			try {
				if( words[0].equals( "send" ) && words.length >= 3 && OmanInstruction.findByName( words[2] ) != null ) {
					int[] data = new int[words.length - 3];
					for( int i = 0 ; i < data.length ; i++ ) {
						data[i] = Integer.parseInt( words[i + 3], 16 );
					}
					send( Integer.parseInt( words[1], 16 ), OmanInstruction.findByName( words[2] ), data );
				} else if( words[0].equals( "sleep" ) && words.length == 2 ) {
					Thread.sleep( Long.parseLong( words[1] ) );
				} else if( words[0].length() > 0 ) {
					System.out.println( "cannot read: " + line );
				}
			} catch( NumberFormatException e ) {
				System.out.println( "cannot read: " + line );
			}
		}
	}

	/**
	 * Nothing left to send and nothing received for 2 seconds.
	 */
	private boolean isIdle() {
		synchronized( outgoing ) {
			return outgoing.isEmpty() && awaiting == null && System.currentTimeMillis() - lastReceived >= 2000;
		}
	}

	private static String hex( int value, int digits ) {
		return String.format( "%0" + digits + "X", value );
	}

}
