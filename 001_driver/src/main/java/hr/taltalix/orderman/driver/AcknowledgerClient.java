/*
 * Sits first in the receiving chain. For each telegram that is neither ACK nor NAK, it recomputes
 * the checksum with the sender's calculator and replies through the shared TelegramSender: NAK on
 * a mismatch, ACK otherwise. A telegram with a wrong checksum stops here. Every other telegram,
 * ACK and NAK included, goes on to the successor client. The check and each reply take the
 * sender's lock, so they do not interleave with other threads writing through the same sender.
 */
package hr.taltalix.orderman.driver;

/**
 * Answers each telegram received: NAK to a wrong checksum, ACK to any other telegram but an ACK or
 * NAK, and passes the accepted ones on to the successor client.
 */
public class AcknowledgerClient implements TelegramReceiverClient {
	private TelegramSender sender;
	private TelegramReceiverClient successorClient;

	public void setSender( TelegramSender sender ) {
		this.sender = sender;
	}

	public void setSuccessorClient( TelegramReceiverClient successorClient ) {
		this.successorClient = successorClient;
	}

	public void telegramReceived( Telegram telegram ) {
		OmanInstruction instruction = telegram.getInstruction();
		// ACK and NAK telegrams get no reply of their own, so acknowledgements are never
		// acknowledged, but they still reach the successor below.
		if( !OmanInstruction.ACK_INSTR.equals( instruction ) && !OmanInstruction.NAK_INSTR.equals( instruction ) ) {
			try {
				checkChecksum( telegram );
			} catch( IllegalStateException e ) {
				// Returning here keeps the bad telegram from the successor.
				answer( telegram, OmanInstruction.NAK_INSTR );
				return;
			}
			ack( telegram );
		}
		// With no successor set, telegrams are still answered and then go no further.
		if( successorClient != null ) {
			successorClient.telegramReceived( telegram );
		}
	}

	public void telegramRefused( Telegram telegram ) {
		answer( telegram, OmanInstruction.NAK_INSTR );
	}

	/**
	 * @throws IllegalStateException when the telegram's checksum is not the one the sender's
	 *         calculator gives
	 */
	protected void checkChecksum( Telegram telegram ) {
		// The lock is reentrant, so a caller that already holds it does not block here.
		sender.lock();
		try {
			ChecksumCalculatorType0 calculator = new ChecksumCalculatorType0( sender.getChecksumCalculator() );
			calculator.setTelegram( telegram );
			int expected = calculator.getChecksum();
			if( expected != telegram.getChecksum() ) {
				throw new IllegalStateException( "Checksum " + telegram.getChecksum() + " instead of " + expected
						+ " (" + calculator.getAlgorithm() + ")" );
			}
		} finally {
			sender.unlock();
		}
	}

	protected void ack( Telegram telegram ) {
		answer( telegram, OmanInstruction.ACK_INSTR );
	}

	private void answer( Telegram telegram, OmanInstruction instruction ) {
		sender.lock();
		try {
			// reset clears the instruction data, so a reply carries none. It echoes the received
			// serial and telegram number with the new instruction.
			sender.reset();
			sender.setSerial( telegram.getSerialNumber() );
			sender.setInstruction( instruction );
			sender.setTelegramNumber( telegram.getTelegramNumber() );
			sender.transmit();
		} finally {
			sender.unlock();
		}
	}

	public void addTelegramListener( TelegramListener listener ) {
		successorClient.addTelegramListener( listener );
	}

	public void removeTelegramListener( TelegramListener listener ) {
		successorClient.removeTelegramListener( listener );
	}

}
