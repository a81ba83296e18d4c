package hr.taltalix.orderman.framework;

import hr.taltalix.orderman.driver.Telegram;

/**
 * A telegram from a handheld; the source is its OrdermanDevice.
 */
public class TelegramReceivedEvent extends hr.taltalix.orderman.driver.TelegramReceivedEvent {

    public TelegramReceivedEvent(OrdermanDevice source, Telegram telegram) {
        super(source, telegram);
    }
}
