/*
 * Holds the sender and receiver that a command queue works with. DefaultCommandQueue sends through
 * the sender, so it must be set before send is called.
 */
package hr.taltalix.orderman.framework;

import hr.taltalix.orderman.driver.TelegramReceiverClient;
import hr.taltalix.orderman.driver.TelegramSender;

public abstract class AbstractCommandQueue implements CommandQueue {

    protected TelegramSender sender;
    protected TelegramReceiverClient receiver;

    public void setSender(TelegramSender sender) {
        this.sender = sender;
    }

    public void setReceiver(TelegramReceiverClient receiver) {
        this.receiver = receiver;
    }
}
