/*
 * Callers set serial, type and data, then read getChecksum. getAlgorithm names the method for
 * messages.
 */
package hr.taltalix.orderman.driver;

public interface ChecksumCalculator {

	void setData( int[] data );

	void setSerial( int serial );

	void setType( int type );

	int getChecksum();

	String getAlgorithm();

}
