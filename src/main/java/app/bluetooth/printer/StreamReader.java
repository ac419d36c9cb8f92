/*
 * Reads an input stream on its own thread, which the constructor starts, passing each byte to
 * onByte. onEnd is called once, when the stream ends or a read throws IOException. Subclasses can
 * collect bytes into buffer with append.
 */
package app.bluetooth.printer;

import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamReader {
	public static final Logger logger = Logger.getLogger("Bluetooth.SocketReader");
	protected final InputStream stream;
	protected volatile byte[] buffer = null;
	protected volatile int count = 0;
	protected volatile long lastTime = -100L;
	
	protected abstract void onByte(byte b);
	
	protected abstract void onEnd();

	/**
	 * Adds one byte to the buffer, which grows by 512 bytes whenever it fills.
	 */
	protected void append(byte b) {
		// buffer must hold an array before the first call, because its length is read here. Growth
		// copies the old contents, so a full 512-byte buffer becomes 1024 bytes.
		if (count >= buffer.length) {
			byte[] temp = new byte[buffer.length + 512];
			BufferUtils.copy(buffer, temp, buffer.length);
			buffer = temp;
		}
		buffer[count++] = b;
	}
	
	public StreamReader(InputStream instream){
		this(instream, 8);
	}
	public StreamReader(InputStream instream, int threadPriority){
		stream= instream;
		// The thread starts before a subclass constructor body runs, so onByte and onEnd must not
		// rely on state that body sets.
		Thread thread= new Thread(){
			@Override
			public void run() {
				try {
					int b;
					while((b = stream.read()) >= 0){
						onByte((byte)b);
					}
					Logger.logPlain("打印机读取： -1-打印机失联，结束线程");
				} catch (IOException e) {
					Logger.logPlain("打印机读取: "+ e.getMessage());
				}
				onEnd();
			}
		};
		thread.setPriority(threadPriority);
		thread.start();
	}
	
}
