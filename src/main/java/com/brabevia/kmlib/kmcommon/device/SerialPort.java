/*
 * Uses a serial device file as a printer port. The constructor makes sure the file can be read and
 * written, running su to chmod it if not, and fails with SecurityException otherwise. open() gets
 * a FileDescriptor from the native open and wraps it in input and output streams, which write and
 * read use. close() calls native close1 and drops the streams and the device file. Every state
 * change is posted to the handler as a message whose what is one of the O_ codes.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.os.Handler;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.common.Clog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort implements BasePrinterPort {
	private static String TAG = "WifiPrinter";

	private File comDevice;
	private int comBaudrate;
	private int comFlags;
	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	private Handler mHandler;
	/**
	 * 连接状态
	 */
	private int mState = O_CLOSED;
	/**
	 * These codes are both the stored state and the what value of each handler message.
	 */
	static final int O_OPENED = 101;
	static final int O_ERRSECURITY = 102;
	static final int O_CLOSED = 103; // initial state

	public SerialPort(File comDevice, int comBaudrate, int comFlags,
			Handler handler) throws SecurityException {
		super();
		this.comDevice = comDevice;
		this.comBaudrate = comBaudrate;
		this.comFlags = comFlags;

		this.mHandler = handler;
		this.mState = O_CLOSED;
		/* Check access permission */
		try {
			// Nothing needs doing when the file is already readable and writable.
			if (comDevice.canRead() && comDevice.canWrite()) {
			} else {
				/* Missing read/write permission, trying to chmod the file */
				Process su;
				// The trailing "exit" ends the su shell so that waitFor returns. A nonzero exit
				// code, or a file that still lacks read or write access, raises SecurityException.
				su = Runtime.getRuntime().exec("/system/bin/su");
				try {
				String cmd = "chmod 777 " + comDevice.getAbsolutePath()
						+ "\n" + "exit\n";
				su.getOutputStream().write(cmd.getBytes());
				if (su.waitFor() != 0 || !comDevice.canRead()
						|| !comDevice.canWrite()) {
					throw new SecurityException();
				}
				} finally {
					// Runs whether or not the chmod worked, so the process and its streams are
					// released every time.
					su.getOutputStream().close();
					su.getInputStream().close();
					su.getErrorStream().close();
					su.destroy();
				}
			}
		} catch (Exception e) {
			// Every failure, including the SecurityException thrown above, sets O_ERRSECURITY and
			// then throws a new SecurityException, so the constructor fails.
			setState(O_ERRSECURITY);
			e.printStackTrace();
			throw new SecurityException();
		}
	}

	@Override
	public boolean connected() {
		return true;
	}

	@Override
	public boolean open(String ip, int port) {
		return false;
	}

	@Override
	public boolean open() {
		Log.i(TAG, "open....");
		try {
			if(comDevice == null)
				return false;
			// Both an exception and a null descriptor lead to O_ERRSECURITY and a false result.
			mFd = open(comDevice.getAbsolutePath(), comBaudrate, comFlags);
		} catch (Exception e) {
			mFd = null;
			e.printStackTrace();
		}

		if (mFd == null) {
			Clog.e(TAG, "native open returns null");
			setState(O_ERRSECURITY);
			return false;
		}

		// Both streams share the one descriptor.
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);

		setState(O_OPENED);

		return true;
	}

	@Override
	public void close() {
		Clog.I(TAG, "close()");
		this.close1();
		// With comDevice cleared, a later open() returns false straight away without changing
		// state, so a closed SerialPort cannot be reopened.
		comDevice = null;
		mFileInputStream = null;
		mFileOutputStream = null;
		// An error state is kept rather than overwritten by O_CLOSED.
		if (mState != O_ERRSECURITY)
			setState(O_CLOSED);
	}

	@Override
	public int write(byte[] buffer) {
		// Result codes: -3 when the port is not open, -1 on IOException, -2 on any other exception
		// (a null buffer ends here), otherwise buffer.length.
		FileOutputStream os = mFileOutputStream;
		if (os == null) {
			return -3;
		}

		try {
			os.write(buffer);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}
		
		return buffer.length;
	}

	@Override
	public int read(byte[] buffer, int timeoutMs) {
		return 0;
	}

	@Override
	public int read(byte[] buffer) {
		if (buffer == null)
			throw new NullPointerException("buffer is null!");

		int len = -1;
		try {
			if (mFileInputStream != null) {
				// Returns the number of bytes read into the buffer. It is 0 when nothing is
				// waiting and -1 when the stream is not open.
				len = mFileInputStream.available();
				if (len > 0)
					len = mFileInputStream.read(buffer);
			}
			Log.w(TAG, "read length:" + len);
		} catch (IOException e) {
			Clog.I(TAG, "read error");
			e.printStackTrace();
			return -1;
		}
		return len;
	}

	/**
	 * Posts a handler message on every call, even when the state does not change.
	 */
	private synchronized void setState(int state) {
		Clog.I(TAG, "setState() " + mState + " -> " + state);
		mState = state;

		if (mHandler != null)
			mHandler.obtainMessage(mState).sendToTarget();
	}

	private static native FileDescriptor open(String path, int baudrate,
			int flags);

	public native void close1();

	static {
		// Runs once when the class is loaded and provides the native open and close1.
		System.loadLibrary("serial_port");
	}

}
