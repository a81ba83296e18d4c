/*
 * Separates receiving from handling. telegramReceived only appends to an unbounded queue. One
 * thread, started by the constructor, takes telegrams in arrival order, wraps each in an event and
 * calls every listener on that thread. Refused telegrams are only logged at debug level.
 */
package hr.taltalix.orderman.driver;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queues the telegrams received; one daemon thread hands them on in arrival order to the
 * listeners, so a slow listener does not hold up the receiver.
 */
public class ReceivedTelegramsQueueClient implements TelegramReceiverClient {
	private static final Log LOG = LogFactory.getLog( ReceivedTelegramsQueueClient.class );

	private final BlockingQueue<Telegram> queue = new LinkedBlockingQueue<Telegram>();
	/**
	 * Copy-on-write, so listeners can be added or removed while the dispatch thread iterates. Each
	 * telegram's loop runs over the list as it stood when that loop began.
	 */
	private final List<TelegramListener> listeners = new CopyOnWriteArrayList<TelegramListener>();

	public ReceivedTelegramsQueueClient() {
		Thread thread = new Thread( new Runnable() {

			public void run() {
				while( true ) {
					TelegramReceivedEvent event;
					try {
						event = new TelegramReceivedEvent( ReceivedTelegramsQueueClient.this, queue.take() );
					} catch( InterruptedException e ) {
						// Interrupting the thread ends dispatch, and telegrams still queued are
						// not delivered.
						return;
					}
					for( TelegramListener listener : listeners ) {
						listener.telegramReceived( event );
					}
				}
			}
		} );
		thread.setName( "ReceivedTelegramsQueue" );
		// As a daemon, the thread does not keep the JVM running, and no method here stops it.
		thread.setDaemon( true );
		thread.start();
	}

	public void telegramReceived( Telegram telegram ) {
		queue.add( telegram );
	}

	public void telegramRefused( Telegram telegram ) {
		LOG.debug( "Refused: " + telegram );
	}

	public void addTelegramListener( TelegramListener listener ) {
		listeners.add( listener );
	}

	public void removeTelegramListener( TelegramListener listener ) {
		listeners.remove( listener );
	}

}
