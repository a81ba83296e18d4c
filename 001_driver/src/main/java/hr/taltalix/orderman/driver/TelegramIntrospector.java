package hr.taltalix.orderman.driver;

import hr.taltalix.orderman.common.ByteUtilities;

/**
 * Reads fields at fixed positions of a DLE-stripped sequence: serial at 2–3, type at 4, telegram
 * number at 5, instruction at 6, data from 7 up to the last four ints, and the checksum in the
 * last two.
 */
public class TelegramIntrospector {
	private int[] telegramSequence;

	public int[] getTelegramSequence() {
		return telegramSequence;
	}

	/**
	 * The array is stored as given, so later changes to it show through every getter.
	 */
	public void setTelegramSequence( int[] telegramSequence ) {
		if( telegramSequence == null ) {
			throw new IllegalArgumentException( "telegramSequence = null" );
		}
		this.telegramSequence = telegramSequence;
	}

	public OmanInstruction getInstruction() {
		// Returns null for an unknown instruction code.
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
		// Skips 7 header ints and the 4 trailing ints, so a 17-int sequence gives 6 data ints.
		// Fewer than 11 ints throws NegativeArraySizeException.
		int[] result = new int[telegramSequence.length - 7 - 4];
		System.arraycopy( telegramSequence, 7, result, 0, result.length );
		return result;
	}

	public int getChecksum() {
		int sign = telegramSequence[telegramSequence.length - 2];
		int sign2 = telegramSequence[telegramSequence.length - 1];
		return ByteUtilities.assembleBytes( new int[] { sign, sign2 } );
	}

	// test aux
	public static final void main( String[] args ) {
		int[] seq = new int[17];
		seq[0] = 0x10;
		seq[1] = 0x03;
		seq[2] = 0x85;
		seq[3] = 0x34;
		seq[4] = 0x10;
		seq[5] = 0x6d;
		seq[6] = 0xcc;
		seq[7] = 0x0;
		seq[8] = 0x1c;
		seq[9] = 0x71;
		seq[10] = 0x42;
		seq[11] = 0xa;
		seq[12] = 0x2;
		seq[13] = 0x10;
		seq[14] = 0x3;
		seq[15] = 0x9a;
		seq[16] = 0xB9;

		int[] seq5 = new int[17];
		seq5[0] = 0x10;
		seq5[1] = 0x03;
		seq5[2] = 0x85;
		seq5[3] = 0x34;
		seq5[4] = 0x10;
		seq5[5] = 0x6d;
		seq5[6] = 0xcc;
		seq5[7] = 0x0;
		seq5[8] = 0x1c;
		seq5[9] = 0x71;
		seq5[10] = 0x42;
		seq5[11] = 0xa;
		seq5[12] = 0x2;
		seq5[13] = 0x10;
		seq5[14] = 0x3;
		seq5[15] = 0x9a;
		seq5[16] = 0xB9;

		int[] seq2 = new int[17];
		seq2[0] = 0x10;
		seq2[1] = 0x02;
		seq2[2] = 0x3f;
		seq2[3] = 0x41;
		seq2[4] = 0x00;
		seq2[5] = 0x10;
		seq2[6] = OmanInstruction.ASCII_SCREEN_INSTR.hex;
		seq2[7] = 0x10;
		seq2[8] = 0x22;
		seq2[9] = 0x10;
		seq2[10] = 0x10;
		seq2[11] = 0x41;
		seq2[12] = 0x46;
		seq2[13] = 0x10;
		seq2[14] = 0x3;
		seq2[15] = 0x0;
		seq2[16] = 0x0;

		TelegramIntrospector intr = new TelegramIntrospector();
		intr.setTelegramSequence( seq5 );
		System.out.println( intr.getChecksum() );
		System.out.println( intr.getInstruction() );
		System.out.println( intr.getInstructionData() );
		System.out.println( intr.getSerial() );
		System.out.println( intr.getTelegramNumber() );
		System.out.println( intr.getTelegramSequence() );
		System.out.println( intr.getType() );
	}

}
