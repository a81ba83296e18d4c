/*
 * Carries one received telegram to a TelegramListener. ReceivedTelegramsQueueClient sets itself as
 * the source.
 */
package hr.taltalix.orderman.driver;

import java.util.EventObject;

public class TelegramReceivedEvent extends EventObject {
	private final Telegram telegram;

	public TelegramReceivedEvent( Object source, Telegram telegram ) {
		super( source );
		this.telegram = telegram;
	}

	public Telegram getTelegram() {
		return telegram;
	}

}
