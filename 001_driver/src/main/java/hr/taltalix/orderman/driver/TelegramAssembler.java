package hr.taltalix.orderman.driver;

import hr.taltalix.orderman.common.ByteUtilities;
import hr.taltalix.orderman.common.StateMachineException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds frames in the raw bytes written to it and hands each whole one to its listeners. Bytes
 * outside a frame are skipped.
 */
public class TelegramAssembler extends OutputStream {
	public static final int DLE = 0x10;
	public static final int STX = 0x02;
	public static final int ETX = 0x03;

	private static final int OUTSIDE = 0;
	private static final int OUTSIDE_DLE = 1;
	private static final int INSIDE = 2;
	private static final int INSIDE_DLE = 3;
	private static final int CHECKSUM_HI = 4;
	private static final int CHECKSUM_LO = 5;

	private List<TelegramAssemblerListener> listeners = new CopyOnWriteArrayList<TelegramAssemblerListener>();
	private ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private int state = OUTSIDE;

	public void addAssemblerListener( TelegramAssemblerListener listener ) {
		listeners.add( listener );
	}

	public void removeAssemblerListener( TelegramAssemblerListener listener ) {
		listeners.remove( listener );
	}

	/**
	 * Every byte is read even when one breaks a frame; the first error is thrown at the end, so a
	 * later frame in the same write still comes out.
	 */
	@Override
	public void write( byte[] bytes, int offset, int length ) {
		StateMachineException error = null;
		for( int i = offset ; i < offset + length ; i++ ) {
			try {
				write( bytes[i] );
			} catch( StateMachineException e ) {
				if( error == null ) {
					error = e;
				}
			}
		}
		if( error != null ) {
			throw error;
		}
	}

	@Override
	public void write( int b ) {
		b &= 0xFF;
		switch( state ) {
		case OUTSIDE:
			state = b == DLE ? OUTSIDE_DLE : OUTSIDE;
			break;
		case OUTSIDE_DLE:
			if( b == STX ) {
				frame.reset();
				frame.write( DLE );
				frame.write( STX );
				state = INSIDE;
			} else {
				state = b == DLE ? OUTSIDE_DLE : OUTSIDE;
			}
			break;
		case INSIDE:
			frame.write( b );
			state = b == DLE ? INSIDE_DLE : INSIDE;
			break;
		case INSIDE_DLE:
			if( b == DLE ) {
				frame.write( b );
				state = INSIDE;
			} else if( b == ETX ) {
				frame.write( b );
				state = CHECKSUM_HI;
			} else {
				// The broken frame is dropped until the next DLE STX.
				state = OUTSIDE;
				throw new StateMachineException( "Unexpected byte after DLE in a frame: " + b );
			}
			break;
		case CHECKSUM_HI:
			frame.write( b );
			state = CHECKSUM_LO;
			break;
		default:
			frame.write( b );
			state = OUTSIDE;
			int[] sequence = ByteUtilities.bytes2Ints( frame.toByteArray() );
			for( TelegramAssemblerListener listener : listeners ) {
				listener.telegramAssembled( sequence );
			}
		}
	}

}
