package hr.taltalix.orderman.driver;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each DLE twice. writeUnescaped passes a byte as it is, for the frame's DLE STX, DLE ETX
 * and checksum.
 */
public class DLEAppendStream extends FilterOutputStream {

	public DLEAppendStream( OutputStream out ) {
		super( out );
	}

	@Override
	public void write( int b ) throws IOException {
		out.write( b );
		if( ( b & 0xFF ) == TelegramAssembler.DLE ) {
			out.write( b );
		}
	}

	public void writeUnescaped( int b ) throws IOException {
		out.write( b );
	}

}
