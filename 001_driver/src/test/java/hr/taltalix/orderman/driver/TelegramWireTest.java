/*
 * Tests the wire format end to end. It checks what TelegramSender writes through a
 * DLEAppendStream, and that TelegramReceiver reads it back when it arrives in small pieces after
 * stray bytes. It also checks both checksum algorithms on fixed inputs, and how TelegramAssembler
 * recovers from a broken frame. FRAME holds the expected bytes and is shared by the sending and
 * assembler tests, so a change to escaping or checksum order fails both.
 */
package hr.taltalix.orderman.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import hr.taltalix.orderman.common.ByteUtilities;
import hr.taltalix.orderman.common.StateMachineException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TelegramWireTest {
	// serial 0x1034, number 0x10, KEYB_INSTR, data 10 41: every 0x10 escaped, CRC 0xD8A1 unescaped
	static final int[] FRAME = { 0x10, 0x02, 0x10, 0x10, 0x34, 0x00, 0x10, 0x10, 0x20, 0x10, 0x10, 0x41, 0x10, 0x03, 0xD8, 0xA1 };

	/**
	 * Sets every field on a fresh sender without lock or reset, and returns the bytes of one frame
	 * written to memory.
	 */
	static byte[] send( ChecksumCalculator calculator, int serial, int number, OmanInstruction instruction, int... data ) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TelegramSender sender = new TelegramSender();
		sender.setOutputStream( new DLEAppendStream( os ) );
		sender.setChecksumCalculator( calculator );
		sender.setSerial( serial );
		sender.setTelegramNumber( number );
		sender.setInstruction( instruction );
		sender.setInstructionData( data );
		sender.transmit();
		return os.toByteArray();
	}

	@Test
	public void senderWritesEscapedFrameWithChecksumHighByteFirst() {
		byte[] sent = send( new CrcChecksumCalculator(), 0x1034, 0x10, OmanInstruction.KEYB_INSTR, 0x10, 0x41 );
		// Every field byte 0x10 must appear doubled, while DLE STX, DLE ETX and the checksum D8 A1
		// appear once each.
		assertArrayEquals( FRAME, ByteUtilities.bytes2Ints( sent ) );
	}

	@Test
	public void receiverReadsSplitFrameAfterStrayBytes() throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Stray bytes before the frame: 55, then a DLE followed by ETX instead of STX, then a lone
		// DLE directly before the frame's own DLE STX.
		line.write( new byte[] { 0x55, 0x10, 0x03, 0x10 } );
		line.write( send( new CrcChecksumCalculator(), 0x1034, 0x10, OmanInstruction.KEYB_INSTR, 0x10, 0x41 ) );
		// available() gives 3 bytes at a time, so the frame reaches the assembler in pieces
		ByteArrayInputStream in = new ByteArrayInputStream( line.toByteArray() ) {
			@Override
			public synchronized int available() {
				return Math.min( 3, super.available() );
			}
		};
		final BlockingQueue<Telegram> received = new LinkedBlockingQueue<Telegram>();
		TelegramReceiver receiver = new TelegramReceiver();
		receiver.setInputStream( in );
		receiver.setReceiverClient( new ReceivedTelegramsQueueClient() {
			@Override
			public void telegramReceived( Telegram telegram ) {
				received.add( telegram );
			}
		} );
		// The receiver runs on its own thread. The poll waits up to five seconds for one telegram,
		// and then stop() is called.
		new Thread( receiver ).start();
		Telegram telegram = received.poll( 5, TimeUnit.SECONDS );
		receiver.stop();

		Telegram expected = new Telegram();
		expected.setSerialNumber( 0x1034 );
		expected.setTelegramNumber( 0x10 );
		expected.setInstruction( OmanInstruction.KEYB_INSTR );
		expected.setInstructionData( new int[] { 0x10, 0x41 } );
		// The read telegram has its escapes removed, data 10 41 rather than 10 10 41, and the
		// checksum is read high byte first as 0xD8A1.
		expected.setChecksum( 0xD8A1 );
		assertEquals( expected, telegram );
	}

	@Test
	public void checksums() {
		CrcChecksumCalculator crc = new CrcChecksumCalculator();
		// Serial 0x3132 and type 0x33 put 0x31 to 0x39 in order, the ASCII string "123456789", so
		// 0x31C3 is this CRC of that string.
		crc.setSerial( 0x3132 );
		crc.setType( 0x33 );
		crc.setData( new int[] { 0x34, 0x35, 0x36, 0x37, 0x38, 0x39 } );
		assertEquals( 0x31C3, crc.getChecksum() );

		Inverted16BitChecksumCalculator inverted = new Inverted16BitChecksumCalculator();
		// Type stays 0. The bytes 10 34 00 10 20 10 41 sum to 0xC5, and ~0xC5 in 16 bits is
		// 0xFF3A.
		inverted.setSerial( 0x1034 );
		inverted.setData( new int[] { 0x10, 0x20, 0x10, 0x41 } );
		assertEquals( 0xFF3A, inverted.getChecksum() );
	}

	@Test
	public void brokenFrameThrowsAndNextFrameArrives() throws Exception {
		final List<int[]> frames = new ArrayList<int[]>();
		TelegramAssembler assembler = new TelegramAssembler();
		assembler.addAssemblerListener( new TelegramAssemblerListener() {
			public void telegramAssembled( int[] sequence ) {
				frames.add( sequence );
			}
		} );
		// DLE STX 01 opens a frame, then DLE 05 breaks it and sends the assembler back outside.
		// FRAME follows in the same write.
		byte[] line = new byte[FRAME.length + 5];
		line[0] = 0x10;
		line[1] = 0x02;
		line[2] = 0x01;
		line[3] = 0x10;
		line[4] = 0x05;
		for( int i = 0 ; i < FRAME.length ; i++ ) {
			line[i + 5] = (byte) FRAME[i];
		}
		try {
			// write(byte[]) goes through the offset and length overload, which reads every byte
			// and throws the first error only at the end.
			assembler.write( line );
			fail( "DLE 05 inside a frame" );
		} catch( StateMachineException e ) {
			// expected
		}
		// Only FRAME comes out. The broken frame's bytes were dropped, and frame.reset() on the
		// next DLE STX started clean.
		assertEquals( 1, frames.size() );
		assertArrayEquals( FRAME, frames.get( 0 ) );
	}

}
