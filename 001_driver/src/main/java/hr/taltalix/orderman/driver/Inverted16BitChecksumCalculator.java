package hr.taltalix.orderman.driver;

/**
 * The sum of the bytes with its bits inverted, low 16 bits.
 */
public class Inverted16BitChecksumCalculator extends AbstractChecksumCalculator {

	@Override
	protected int calculateChecksum() {
		int sum = 0;
		for( int b : getBytes() ) {
			sum += b & 0xFF;
		}
		return ~sum & 0xFFFF;
	}

	public String getAlgorithm() {
		return "16 bit inverted";
	}

}
