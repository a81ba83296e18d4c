package hr.taltalix.orderman.driver;

/**
 * Gets the telegrams that TelegramReceiver reads.
 */
public interface TelegramReceiverClient {

	void telegramReceived( Telegram telegram );

	/**
	 * A sequence that could not be read; the telegram may be only partly filled.
	 */
	void telegramRefused( Telegram telegram );

	void addTelegramListener( TelegramListener listener );

	void removeTelegramListener( TelegramListener listener );

}
