package hr.taltalix.orderman.driver;

import hr.taltalix.orderman.common.ByteUtilities;

/**
 * Keeps serial, type and data; subclasses compute the checksum over them.
 */
public abstract class AbstractChecksumCalculator implements ChecksumCalculator {
	private int[] data = new int[0];
	private int serial;
	private int type;

	public void setData( int[] data ) {
		this.data = data;
	}

	public void setSerial( int serial ) {
		this.serial = serial;
	}

	public void setType( int type ) {
		this.type = type;
	}

	public int getChecksum() {
		return calculateChecksum();
	}

	/**
	 * @return serial high, serial low, type, then the data: the bytes the checksum runs over
	 */
	protected int[] getBytes() {
		int[] bytes = new int[data.length + 3];
		int[] serialBytes = ByteUtilities.disassembleBytes( serial );
		bytes[0] = serialBytes[0];
		bytes[1] = serialBytes[1];
		bytes[2] = type;
		System.arraycopy( data, 0, bytes, 3, data.length );
		return bytes;
	}

	protected abstract int calculateChecksum();

}
