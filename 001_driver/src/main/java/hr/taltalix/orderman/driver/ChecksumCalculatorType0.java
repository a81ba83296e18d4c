/*
 * Computes a telegram checksum by handing a derived int array to a wrapped ChecksumCalculator.
 * Serial and type go to the wrapped calculator as soon as they are set. Telegram number,
 * instruction and data are kept here and packed into the array on each getChecksum call, so
 * setters called between checksums take effect. Example: telegram number 5, ACK_INSTR (0x40) and
 * data {1, 2} give {5, 0x40, 1, 2}.
 */
package hr.taltalix.orderman.driver;

public class ChecksumCalculatorType0 extends AbstractChecksumCalculator {
	private ChecksumCalculator delegate;
	private int[] instructionData;
	private OmanInstruction instruction;
	private int telegramNumber;
	
	public ChecksumCalculatorType0( ChecksumCalculator delegate ) {
		this.delegate = delegate;
	}
	
	public void setTelegram( Telegram telegram ) {
		this.instruction = telegram.getInstruction();
		this.instructionData = telegram.getInstructionData();
		this.telegramNumber = telegram.getTelegramNumber();
		this.setSerial( telegram.getSerialNumber() );
		this.setType( Telegram.TYPE );
	}

	public void setTelegramNumber( int telegramNumber ) {
		this.telegramNumber = telegramNumber;
	}

	public void setInstruction( OmanInstruction instruction ) {
		this.instruction = instruction;
	}

	public void setInstructionData( int[] instructionData ) {
		this.instructionData = instructionData;
	}

	@Override
	public int getChecksum() {
		// Rebuilds the wrapped calculator's data before the base class computes, so the wrapped
		// calculator sees the current fields.
		fillDelegate();
		return super.getChecksum();
	}

	private void fillDelegate() {
		// Two leading slots hold the number and the instruction code. With null data the array has
		// only these two slots, and a null instruction puts 0 in slot 1.
		int[] data = new int[this.instructionDataLength() + 2];
		data[0] = this.telegramNumber;
		data[1] = this.getInstructionHex();
		if( null != this.instructionData ) {
			System.arraycopy( this.instructionData, 0, data, 2, this.instructionDataLength() );
		}
		delegate.setData( data );
	}

	private int getInstructionHex() {
		if( null == this.instruction ) {
			return 0;
		}
		return this.instruction.hex;
	}

	private int instructionDataLength() {
		if( null == this.instructionData ) {
			return 0;
		}
		return this.instructionData.length;
	}

	@Override
	public void setSerial( int serial ) {
		delegate.setSerial( serial );
	}

	@Override
	public void setType( int type ) {
		delegate.setType( type );
	}

	@Override
	protected int calculateChecksum() {
		return delegate.getChecksum();
	}

	public String getAlgorithm() {
		return delegate.getAlgorithm();
	}
	
}
