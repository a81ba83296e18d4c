/*
 * Holds one protocol message: serial, instruction, data values, checksum, telegram number and an
 * expiry flag. size() and sendingSize() give its length on the wire, and sendingSize() also counts
 * the doubled DLE values. Equality covers every field except the expiry flag.
 */
package hr.taltalix.orderman.driver;

import hr.taltalix.orderman.common.ByteUtilities;

import java.util.Arrays;

public class Telegram {
	/**
	 * ChecksumCalculatorType0.setTelegram passes this to the checksum calculator as the type.
	 */
	public static final int TYPE = 0;

	private int serialNumber;
	private OmanInstruction instruction;
	private int[] instructionData;
	private int checksum;
	private int telegramNumber;
	private boolean expirable;
	
	/**
	 * Needs instructionData to be non-null. Example: three data values give 7 + 3 + 1 + 1 + 2 =
	 * 14.
	 */
	public int size() {
		return 7 /* header */ + instructionData.length + 1 + 1 + 2 /* 2 chars for checksum */;
	}
	
	/**
	 * @return size w/ escapes
	 */
	public int sendingSize() {
		// Each serial, telegram number, instruction or data byte equal to DLE is sent
		// twice, so each one adds one to the size. Header and checksum bytes are not counted. A
		// serial whose two bytes are both DLE adds 2.
		int size = size();
		// Requires a non-null instruction and instructionData. Example: data {DLE, 1}, with no
		// other field equal to DLE, gives size() + 1.
		int[] serialBytes = ByteUtilities.disassembleBytes( serialNumber );
		if( serialBytes[0] == TelegramAssembler.DLE ) {
			size++;
		}
		if( serialBytes[1] == TelegramAssembler.DLE ) {
			size++;
		}
		if( telegramNumber == TelegramAssembler.DLE ) {
			size++;
		}
		if( instruction.hex == TelegramAssembler.DLE ) {
			size++;
		}
		for( int i : instructionData ) {
			if( i == TelegramAssembler.DLE ) {
				size++;
			}
		}
		return size;
	}

	// getters setters
	public int getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber( int serialNumber ) {
		this.serialNumber = serialNumber;
	}

	public OmanInstruction getInstruction() {
		return instruction;
	}

	public void setInstruction( OmanInstruction instruction ) {
		this.instruction = instruction;
	}

	public int[] getInstructionData() {
		return instructionData;
	}

	public void setInstructionData( int[] instructionData ) {
		this.instructionData = instructionData;
	}

	public int getChecksum() {
		return checksum;
	}

	public void setChecksum( int checksum ) {
		this.checksum = checksum;
	}

	public int getTelegramNumber() {
		return telegramNumber;
	}

	public void setTelegramNumber( int telegramNumber ) {
		this.telegramNumber = telegramNumber;
	}

	/**
	 * Has the same effect as setExpirable; both write the one flag.
	 */
	public void setExpirtable( boolean expirable ) {
		this.expirable = expirable;
	}

	public boolean isExpirable() {
		return expirable;
	}

	public void setExpirable( boolean expirable ) {
		this.expirable = expirable;
	}

	// hashes..

	@Override
	public boolean equals( Object o ) {
		if( this == o ) {
			return true;
		}
		if( ( o == null ) || ( getClass() != o.getClass() ) ) {
			return false;
		}

		Telegram telegram = (Telegram) o;

		// expirable is not compared, so telegrams that differ only in that flag are equal.
		if( checksum != telegram.checksum ) {
			return false;
		}
		if( serialNumber != telegram.serialNumber ) {
			return false;
		}
		if( telegramNumber != telegram.telegramNumber ) {
			return false;
		}
		if( instruction != telegram.instruction ) {
			return false;
		}
		// Compares data contents element by element; two null arrays count as equal.
		if( !Arrays.equals( instructionData, telegram.instructionData ) ) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Leaves out instructionData and expirable. This stays consistent with equals, because
		// equal telegrams share both. Requires a non-null instruction.
		int result = serialNumber;
		result = 29 * result + instruction.hashCode();
		result = 29 * result + checksum;
		result = 29 * result + telegramNumber;
		return result;
	}

	@Override
	public String toString() {
		return "Telegram{" +
				"serialNumber=" + serialNumber +
				", instruction=" + instruction +
				", instructionData=" + Arrays.toString( instructionData ) +
				", checksum=" + checksum +
				", telegramNumber=" + telegramNumber +
				'}';
	}

}
