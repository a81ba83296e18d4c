/*
 * Tests the receiving side above the wire. AcknowledgerClient must reply ACK to a good telegram,
 * NAK to a bad checksum and nothing to an ACK, while passing good and ACK telegrams on.
 * ReceivedTelegramsQueueClient must deliver telegrams to its listener in order. The helper builds
 * telegrams with a valid checksum, so each test changes only what it checks.
 */
package hr.taltalix.orderman.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hr.taltalix.orderman.common.ByteUtilities;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ReceivingChainTest {

	/**
	 * Serial 0x1234 and one data byte 0x41. The checksum comes from the same CRC wrapper that the
	 * acknowledger's sender uses, so it passes checkChecksum unless altered.
	 */
	static Telegram telegram( OmanInstruction instruction, int number ) {
		Telegram telegram = new Telegram();
		telegram.setSerialNumber( 0x1234 );
		telegram.setInstruction( instruction );
		telegram.setInstructionData( new int[] { 0x41 } );
		telegram.setTelegramNumber( number );
		ChecksumCalculatorType0 calculator = new ChecksumCalculatorType0( new CrcChecksumCalculator() );
		calculator.setTelegram( telegram );
		telegram.setChecksum( calculator.getChecksum() );
		return telegram;
	}

	@Test
	public void acknowledgerAnswers() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TelegramSender sender = new TelegramSender();
		sender.setOutputStream( new DLEAppendStream( os ) );
		sender.setChecksumCalculator( new CrcChecksumCalculator() );
		final List<Telegram> passed = new ArrayList<Telegram>();
		AcknowledgerClient acknowledger = new AcknowledgerClient();
		acknowledger.setSender( sender );
		// The override records each telegram directly instead of queueing it, so the list can be
		// checked at once, although the constructor still starts its dispatch thread.
		acknowledger.setSuccessorClient( new ReceivedTelegramsQueueClient() {
			@Override
			public void telegramReceived( Telegram telegram ) {
				passed.add( telegram );
			}
		} );

		Telegram key = telegram( OmanInstruction.KEYB_INSTR, 7 );
		acknowledger.telegramReceived( key );
		int[] answer = ByteUtilities.bytes2Ints( os.toByteArray() );
		// Bytes 2 to 6 of the reply are serial 12 34, type 0, echoed number 7 and ACK. With no
		// data, the frame is 2 marker bytes, 5 fields, 2 marker bytes and 2 checksum bytes, 11 in
		// all.
		assertArrayEquals( new int[] { 0x12, 0x34, 0, 7, OmanInstruction.ACK_INSTR.hex }, Arrays.copyOfRange( answer, 2, 7 ) );
		assertEquals( 11, answer.length );

		os.reset();
		Telegram wrong = telegram( OmanInstruction.KEYB_INSTR, 8 );
		// Flipping the lowest bit always makes the checksum differ from the expected one.
		wrong.setChecksum( wrong.getChecksum() ^ 1 );
		acknowledger.telegramReceived( wrong );
		// Byte 6 is the instruction: it follows DLE, STX, serial high, serial low, type and
		// number.
		assertEquals( OmanInstruction.NAK_INSTR.hex, os.toByteArray()[6] );

		os.reset();
		Telegram ack = telegram( OmanInstruction.ACK_INSTR, 9 );
		acknowledger.telegramReceived( ack );
		// An ACK gets no reply at all, so nothing is written.
		assertEquals( 0, os.size() );

		// The telegram with the wrong checksum is absent: only key and ack reached the successor,
		// in that order.
		assertEquals( 2, passed.size() );
		assertEquals( key, passed.get( 0 ) );
		assertEquals( ack, passed.get( 1 ) );
	}

	@Test
	public void queueClientKeepsOrder() throws Exception {
		final BlockingQueue<Integer> numbers = new LinkedBlockingQueue<Integer>();
		ReceivedTelegramsQueueClient client = new ReceivedTelegramsQueueClient();
		client.addTelegramListener( new TelegramListener() {
			public void telegramReceived( TelegramReceivedEvent event ) {
				numbers.add( event.getTelegram().getTelegramNumber() );
			}
		} );
		for( int i = 0 ; i < 50 ; i++ ) {
			client.telegramReceived( telegram( OmanInstruction.KEYB_INSTR, i ) );
		}
		for( int i = 0 ; i < 50 ; i++ ) {
			// Each poll waits up to five seconds for the dispatch thread, and numbers must come
			// back 0 to 49 in order.
			assertEquals( Integer.valueOf( i ), numbers.poll( 5, TimeUnit.SECONDS ) );
		}
		// Nothing arrives after the 50, so none was delivered twice.
		assertNull( numbers.poll( 100, TimeUnit.MILLISECONDS ) );
	}

}
