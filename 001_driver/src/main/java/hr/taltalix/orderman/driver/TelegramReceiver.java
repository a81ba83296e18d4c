/*
 * Runs a polling loop that moves bytes from an input stream into a TelegramAssembler. Each
 * sequence the assembler reports goes back through the shared DLEStripStream into a temporary
 * buffer. It is then decoded by a TelegramIntrospector into a Telegram and handed to the
 * TelegramReceiverClient. Run it on its own thread after setting the input stream and a client;
 * stop() ends the loop from another thread.
 */
package hr.taltalix.orderman.driver;

import hr.taltalix.orderman.common.ByteUtilities;
import hr.taltalix.orderman.common.StateMachineException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TelegramReceiver implements Runnable {
	private static final Log LOG = LogFactory.getLog( TelegramReceiver.class );

	private volatile boolean threadRunning = true;
	private TelegramAssembler assembler;
	private TelegramAssemblerListener assemblerListener;
	/**
	 * Shared between calls. setAssembler points it at the assembler, but each filtered sequence
	 * repoints it to a fresh buffer, where it stays. run() writes to the assembler directly, not
	 * through this stream.
	 */
	private DLEStripStream dleStripper = new DLEStripStream();
	private InputStream inputStream;
	private TelegramReceiverClient receiverClient;
	private TelegramIntrospector introspector = new TelegramIntrospector();

	public TelegramReceiver() {
		this.setAssembler( new TelegramAssembler() );
	}

	public TelegramAssembler getAssembler() {
		return assembler;
	}

	public void setAssembler( TelegramAssembler assembler ) {
		if( assembler == null ) {
			throw new IllegalArgumentException( "assembler = null" );
		}
		if( this.assembler != null ) {
			// Detaches the listener from the old assembler, so a replaced assembler no longer
			// delivers to this receiver.
			this.assembler.removeAssemblerListener( this.getAssemblerListener() );
		}
		this.assembler = assembler;

		this.dleStripper.setTarget( this.assembler );
		
		this.assembler.addAssemblerListener( this.getAssemblerListener() );
	}
	
	private TelegramAssemblerListener getAssemblerListener() {
		// Created once and then reused, so the instance removed in setAssembler is the same one
		// that was added.
		if( this.assemblerListener != null ) {
			return this.assemblerListener;
		}
		this.assemblerListener = new TelegramAssemblerListener() {

			public void telegramAssembled( int[] sequence ) {
				if( LOG.isDebugEnabled() ) {
					LOG.debug( "Telegram received, " + Arrays.toString( sequence ) );
				}
				// Without a client, the assembled sequence is only logged and then dropped.
				if( TelegramReceiver.this.receiverClient != null ) {
					TelegramReceiver.this.notifyClient( this.filterSequence( sequence ) );
				}
			}
			
			private int[] filterSequence( int[] sequence ) {
				ByteArrayOutputStream tempOs = new ByteArrayOutputStream();
				// Resets and retargets the shared stripper, so the output for this sequence lands
				// only in tempOs.
				TelegramReceiver.this.dleStripper.reset();
				TelegramReceiver.this.dleStripper.setTarget( tempOs );
				try {
					for( int b : sequence ) {
						TelegramReceiver.this.dleStripper.write( b );
					}
				} catch( IOException e ) {
					throw new RuntimeException( e );
				}
				return ByteUtilities.bytes2Ints( tempOs.toByteArray() );
			}
		
		};
		return this.assemblerListener;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream( InputStream inputStream ) {
		this.inputStream = inputStream;
	}

	public TelegramReceiverClient getReceiverClient() {
		return receiverClient;
	}

	public void setReceiverClient( TelegramReceiverClient receiverClient ) {
		this.receiverClient = receiverClient;
	}

	private void notifyClient( int[] sequence ) {
		Telegram telegram = new Telegram();
		try {
			introspector.setTelegramSequence( sequence );
			
			// check if instruction does not exist..
			if( null == introspector.getInstruction() ) {
				// An unknown code leads to neither telegramReceived nor telegramRefused; the
				// telegram is simply skipped.
				System.out.println( "--- OMAN: skipping answer! ---" );
				return;
			}
			telegram.setSerialNumber( introspector.getSerial() );
			telegram.setInstruction( introspector.getInstruction() );
			telegram.setInstructionData( introspector.getInstructionData() );
			telegram.setChecksum( introspector.getChecksum() );
			telegram.setTelegramNumber( introspector.getTelegramNumber() );

			receiverClient.telegramReceived( telegram );
		} catch( Throwable e ) {
			if( LOG.isFatalEnabled() ) {
				LOG.fatal( MessageFormat.format( "Invalid sequence: {0}", Arrays.toString( sequence ) ), e );
			}
			// Any failure, such as a sequence shorter than 11 values, reports the telegram as
			// filled so far through telegramRefused.
			receiverClient.telegramRefused( telegram );
		}
	}

	public void run() {
		if( inputStream == null ) {
			throw new IllegalStateException( "inputStream = null" );
		}
		if( assembler == null ) {
			throw new IllegalStateException( "assembler = null" );
		}
		
		while( threadRunning ) {
			try {
				// Reads only what available() reports and passes on the count actually read.
				// Otherwise it sleeps 50 ms so the loop does not spin.
				int read = inputStream.available();
				if( read > 0 ) {
					byte[] buffer = new byte[read];
					assembler.write( buffer, 0, inputStream.read( buffer ) );
				} else {
					try {
						Thread.sleep( 50 );
					} catch( InterruptedException e ) {
						// An interrupt escapes as a RuntimeException and ends the thread.
						throw new RuntimeException( e );
					}
				}
			} catch( IOException e ) {
				// I/O and state-machine errors are logged, and the loop keeps going.
				LOG.error( "Error at receiver thread!", e );
			} catch( StateMachineException e ) {
				LOG.info( e.getMessage() );
			}
		}
	}

	public void stop() {
		// The volatile flag is checked once per iteration, so the loop may first finish its
		// current read or 50 ms sleep.
		threadRunning = false;
	}

}
