/*
 * Builds and writes one wire frame from the fields set on it. Callers take lock(), call reset(),
 * set serial, instruction, optional data and telegram number, call transmit(), then unlock().
 * transmit gets the checksum from a ChecksumCalculatorType0 wrapped around the configured
 * calculator, with the type fixed to Telegram.TYPE. It writes the escaped fields between unescaped
 * DLE STX and DLE ETX markers. The fields are shared between calls, so the lock keeps two threads'
 * telegrams apart. AcknowledgerClient and DefaultCommandQueue both follow this order.
 */
package hr.taltalix.orderman.driver;

import hr.taltalix.orderman.common.ByteUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes one telegram at a time. Callers hold lock() while they set the fields and transmit.
 */
public class TelegramSender {
	private static final Log LOG = LogFactory.getLog( TelegramSender.class );

	/**
	 * Reentrant: a thread that holds it may call lock() again, but must call unlock() as many
	 * times.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private OutputStream outputStream;
	private ChecksumCalculator checksumCalculator;
	private int serial;
	private OmanInstruction instruction;
	private int[] instructionData;
	private int telegramNumber;

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	/**
	 * Clears what the previous telegram left. A field not set afterwards goes out as 0 or with no
	 * data. The instruction must be set before transmit, because its hex byte is written.
	 */
	public void reset() {
		serial = 0;
		instruction = null;
		instructionData = null;
		telegramNumber = 0;
	}

	/**
	 * Writes DLE STX, the escaped fields, DLE ETX and the checksum, high byte first, then flushes.
	 * An I/O error is logged.
	 */
	public void transmit() {
		ChecksumCalculatorType0 calculator = new ChecksumCalculatorType0( checksumCalculator );
		calculator.setSerial( serial );
		calculator.setType( Telegram.TYPE );
		calculator.setTelegramNumber( telegramNumber );
		calculator.setInstruction( instruction );
		calculator.setInstructionData( instructionData );
		// The checksum runs over the plain field values, before any DLE doubling. For serial
		// 0x1034, number 0x10 and data 10 41, the CRC is 0xD8A1, which goes out as D8 then A1.
		int[] checksum = ByteUtilities.disassembleBytes( calculator.getChecksum() );
		int[] serialBytes = ByteUtilities.disassembleBytes( serial );
		try {
			// The markers and the checksum skip DLE doubling, and only the fields between them are
			// escaped, so a 0x10 field byte goes out as 10 10.
			writeUnescaped( TelegramAssembler.DLE );
			writeUnescaped( TelegramAssembler.STX );
			outputStream.write( serialBytes[0] );
			outputStream.write( serialBytes[1] );
			outputStream.write( Telegram.TYPE );
			// write(int) keeps only the low 8 bits, so the telegram number goes out as one byte.
			outputStream.write( telegramNumber );
			outputStream.write( instruction.hex );
			if( instructionData != null ) {
				for( int b : instructionData ) {
					outputStream.write( b );
				}
			}
			writeUnescaped( TelegramAssembler.DLE );
			writeUnescaped( TelegramAssembler.ETX );
			writeUnescaped( checksum[0] );
			writeUnescaped( checksum[1] );
			outputStream.flush();
		} catch( IOException e ) {
			// Callers get no exception, and a failed transmit shows only in this log line.
			LOG.error( "Couldn't transmit " + instruction + " to " + serial, e );
		}
	}

	private void writeUnescaped( int b ) throws IOException {
		// With any other stream type, nothing is escaped: markers and fields go out through the
		// same write.
		if( outputStream instanceof DLEAppendStream ) {
			( (DLEAppendStream) outputStream ).writeUnescaped( b );
		} else {
			outputStream.write( b );
		}
	}

	public void setSerial( int serial ) {
		this.serial = serial;
	}

	public void setInstruction( OmanInstruction instruction ) {
		this.instruction = instruction;
	}

	public void setInstructionData( int[] instructionData ) {
		this.instructionData = instructionData;
	}

	public void setTelegramNumber( int telegramNumber ) {
		this.telegramNumber = telegramNumber;
	}

	public ChecksumCalculator getChecksumCalculator() {
		return checksumCalculator;
	}

	public void setChecksumCalculator( ChecksumCalculator checksumCalculator ) {
		this.checksumCalculator = checksumCalculator;
	}

	public void setOutputStream( OutputStream outputStream ) {
		this.outputStream = outputStream;
	}

}
