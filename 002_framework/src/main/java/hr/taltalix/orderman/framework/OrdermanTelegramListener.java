package hr.taltalix.orderman.framework;

import java.util.EventListener;

/**
 * Gets the telegrams from one handheld, ACK and NAK left out.
 */
public interface OrdermanTelegramListener extends EventListener {

    void telegramReceived(TelegramReceivedEvent event);
}
