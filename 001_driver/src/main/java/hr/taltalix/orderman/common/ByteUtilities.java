package hr.taltalix.orderman.common;

/**
 * Conversions between ints holding one unsigned byte each and the values they make up.
 */
public class ByteUtilities {

	/**
	 * @return { high byte, low byte } of the value's lowest 16 bits
	 */
	public static int[] disassembleBytes( int value ) {
		return new int[] { ( value >> 8 ) & 0xFF, value & 0xFF };
	}

	/**
	 * Joins the bytes, high byte first.
	 */
	public static int assembleBytes( int[] bytes ) {
		int result = 0;
		for( int b : bytes ) {
			result = ( result << 8 ) | ( b & 0xFF );
		}
		return result;
	}

	public static int[] bytes2Ints( byte[] bytes ) {
		int[] result = new int[bytes.length];
		for( int i = 0 ; i < bytes.length ; i++ ) {
			result[i] = bytes[i] & 0xFF;
		}
		return result;
	}

	/**
	 * @return an int whose bit i is set when bits[i] is true
	 */
	public static int assembleBitsLeastFirst( boolean[] bits ) {
		int result = 0;
		for( int i = 0 ; i < bits.length ; i++ ) {
			if( bits[i] ) {
				result |= 1 << i;
			}
		}
		return result;
	}

}
