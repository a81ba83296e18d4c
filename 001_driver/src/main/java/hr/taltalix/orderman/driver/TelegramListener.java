/*
 * Receives each telegram wrapped in a TelegramReceivedEvent whose source is the client that
 * dispatched it.
 */
package hr.taltalix.orderman.driver;

import java.util.EventListener;

public interface TelegramListener extends EventListener {

	void telegramReceived( TelegramReceivedEvent event );

}
