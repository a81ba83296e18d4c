package hr.taltalix.orderman.driver;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one frame on to the target with each DLE DLE made one DLE. DLE STX, DLE ETX and the two
 * checksum bytes pass as they are. Call reset() before each frame.
 */
public class DLEStripStream extends OutputStream {
	private static final int HEADER = 0;
	private static final int BODY = 1;
	private static final int BODY_DLE = 2;
	private static final int TRAILER = 3;

	private OutputStream target;
	private int state = HEADER;
	private int headerCount;

	public void setTarget( OutputStream target ) {
		this.target = target;
	}

	public void reset() {
		state = HEADER;
		headerCount = 0;
	}

	@Override
	public void write( int b ) throws IOException {
		b &= 0xFF;
		switch( state ) {
		case HEADER:
			target.write( b );
			if( ++headerCount == 2 ) {
				state = BODY;
			}
			break;
		case BODY:
			if( b == TelegramAssembler.DLE ) {
				state = BODY_DLE;
			} else {
				target.write( b );
			}
			break;
		case BODY_DLE:
			target.write( TelegramAssembler.DLE );
			if( b != TelegramAssembler.DLE ) {
				target.write( b );
			}
			state = b == TelegramAssembler.ETX ? TRAILER : BODY;
			break;
		default:
			target.write( b );
		}
	}

}
