package hr.taltalix.orderman.driver;

public interface TelegramAssemblerListener {

	/**
	 * @param sequence one whole frame, escapes still in, from DLE STX to the second checksum byte
	 */
	void telegramAssembled( int[] sequence );

}
