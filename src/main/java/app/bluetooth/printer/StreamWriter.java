/*
 * Writes byte arrays to an output stream, logging a hex preview and reporting an I/O failure as
 * false instead of throwing.
 */
package app.bluetooth.printer;

import app.util.Logger;
import app.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

public class StreamWriter {
	protected final OutputStream out;
	
	public StreamWriter(OutputStream outstream){
		if( outstream == null ) throw new NullPointerException("The outstream param is null.");
		out = outstream;
	}
	public boolean write(byte[] data){
		return writeRange(data, 0, data.length);
	}
	/**
	 * Flush errors are printed, not returned to the caller.
	 */
	public void flush(){
		try {
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public boolean writeRange(byte[] buffer, int offset, int length){
		// A null buffer or a non-positive length writes nothing and counts as success.
		if( buffer == null || length <= 0 ) return true;
		Logger.logPlain("发送："+ StringUtils.ellipsize(StringUtils.bytesToHex(buffer), 40));
		try {
			int count;
			// write in chunks of at most 256 bytes
			while( length > 256 ){
				// For example, 600 bytes go out as 256, 256 and 88.
				count = 256;
				out.write(buffer, offset, count);
				offset += count;
				length -= count;
			}
			if( length > 0 ) out.write(buffer, offset, length);
		} catch (IOException e) {
			Logger.logPlain("SOCKWRITE_写："+ e.getMessage());
			return false;
		}
		return true;
	}
}
