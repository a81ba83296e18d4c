package hr.taltalix.orderman.driver;

/**
 * CRC-16 with polynomial 0x1021 and initial value 0, not reflected, no final XOR.
 */
public class CrcChecksumCalculator extends AbstractChecksumCalculator {

	@Override
	protected int calculateChecksum() {
		int crc = 0;
		for( int b : getBytes() ) {
			crc ^= ( b & 0xFF ) << 8;
			for( int i = 0 ; i < 8 ; i++ ) {
				crc = ( crc & 0x8000 ) != 0 ? ( crc << 1 ) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	public String getAlgorithm() {
		return "CRC";
	}

}
