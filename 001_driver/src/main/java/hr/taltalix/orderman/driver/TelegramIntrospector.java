/*
 * Reads the fields of one received telegram from fixed positions in an int sequence: serial from
 * indices 2 and 3, type at 4, telegram number at 5, instruction code at 6, data from 7 up to four
 * places before the end, and checksum from the last two. Indices 0 and 1 are not read. Each getter
 * needs setTelegramSequence to have been called first, or it throws NullPointerException.
 */
package hr.taltalix.orderman.driver;

import hr.taltalix.orderman.common.ByteUtilities;

public class TelegramIntrospector {
	private int[] telegramSequence;

	public int[] getTelegramSequence() {
		return telegramSequence;
	}

	public void setTelegramSequence( int[] telegramSequence ) {
		if( telegramSequence == null ) {
			throw new IllegalArgumentException( "telegramSequence = null" );
		}
		this.telegramSequence = telegramSequence;
	}

	public OmanInstruction getInstruction() {
		return OmanInstruction.findByHex( telegramSequence[6] );
	}

	public int getSerial() {
		return ByteUtilities.assembleBytes( new int[] { telegramSequence[2], telegramSequence[3] } );

	}

	public int getType() {
		return telegramSequence[4];
	}

	public int getTelegramNumber() {
		return telegramSequence[5];
	}

	public int[] getInstructionData() {
		// Drops the 7 leading and 4 trailing positions, so length 17 yields indices 7 to 12. A
		// sequence shorter than 11 throws NegativeArraySizeException.
		int[] result = new int[telegramSequence.length - 7 - 4];
		System.arraycopy( telegramSequence, 7, result, 0, result.length );
		return result;
	}

	public int getChecksum() {
		int checksumHigh = telegramSequence[telegramSequence.length - 2];
		int checksumLow = telegramSequence[telegramSequence.length - 1];
		return ByteUtilities.assembleBytes( new int[] { checksumHigh, checksumLow } );
	}

	// test aux
	public static final void main( String[] args ) {
		// Builds a 17-value sample. Its code at index 6 (0xcc) matches no OmanInstruction, so
		// getInstruction prints the unknown-code line and null. The array prints show identity
		// strings, not contents.
		int[] sequence = new int[17];
		sequence[0] = 0x10;
		sequence[1] = 0x03;
		sequence[2] = 0x85;
		sequence[3] = 0x34;
		sequence[4] = 0x10;
		sequence[5] = 0x6d;
		sequence[6] = 0xcc;
		sequence[7] = 0x0;
		sequence[8] = 0x1c;
		sequence[9] = 0x71;
		sequence[10] = 0x42;
		sequence[11] = 0xa;
		sequence[12] = 0x2;
		sequence[13] = 0x10;
		sequence[14] = 0x3;
		sequence[15] = 0x9a;
		sequence[16] = 0xB9;

		TelegramIntrospector introspector = new TelegramIntrospector();
		introspector.setTelegramSequence( sequence );
		System.out.println( introspector.getChecksum() );
		System.out.println( introspector.getInstruction() );
		System.out.println( introspector.getInstructionData() );
		System.out.println( introspector.getSerial() );
		System.out.println( introspector.getTelegramNumber() );
		System.out.println( introspector.getTelegramSequence() );
		System.out.println( introspector.getType() );
	}

}
