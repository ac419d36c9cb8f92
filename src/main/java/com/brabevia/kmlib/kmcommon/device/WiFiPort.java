/*
 * Uses a TCP socket to a stored address and port as a printer port. open() closes any earlier
 * connection, then connects with a 3-second connect timeout and a 3-second read timeout and keeps
 * the socket's streams, which write and read use. close() releases everything. State codes 101
 * (opened), 102 (error) and 103 (closed) are posted to the handler only when the state actually
 * changes.
 */
package com.brabevia.kmlib.kmcommon.device;

import android.os.Handler;
import android.util.Log;

import com.brabevia.kmlib.kmcommon.common.Clog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class WiFiPort implements BasePrinterPort {
	private static String TAG = "WifiPrinter";

	private Socket mSocket;
	private String address;
	private int port;
	private OutputStream outputStream;
	private InputStream inputStream;

	private Handler mHandler;

	/**
	 * 连接状态 (101: opened, 102: error, 103: closed)
	 */
	private int mState;

	public WiFiPort(String device_address, int device_port, Handler handler) {
		address = device_address;
		port = device_port;

		mHandler = handler;
		mState = 103;
	}

	@Override public boolean connected() {
		return false;
	}

	@Override
	public boolean open(String ip, int port) {
		return false;
	}

	@Override
	public boolean open() {
		Clog.I(TAG, "open do_connect to: " + address);

		// 如果已经连接
		if (mState != 103)
			close();

		// 建立连接
		InetSocketAddress socketAddress = new InetSocketAddress(address, port);
		boolean bConnected = true;
		try {
			mSocket = new Socket();// 创建socket
			// SO_TIMEOUT makes a blocking read fail after 3000 ms, while the connect call has its
			// own 3000 ms limit.
			mSocket.setSoTimeout(3000);
			mSocket.connect(socketAddress, 3000);
			outputStream = mSocket.getOutputStream();
			inputStream = mSocket.getInputStream();
		} catch (SocketException s_e) {
			bConnected = false;
			Log.i(TAG, "SocketException");
			s_e.printStackTrace();
		} catch (IOException e) {
			bConnected = false;
			Log.i(TAG, "IOException");
			e.printStackTrace();
		} catch (Exception e) {
			bConnected = false;
			Log.i(TAG, "Exception");
			e.printStackTrace();
		}

		if (!bConnected) {
			// The error state is set before close(), so close() keeps 102 instead of switching to
			// 103.
			setState(102);
			close();
			return false;
		} else {
			setState(101);
		}

		return bConnected;
	}

	/**
	 * 是否断开连接
	 */
	public Boolean isServerClose() {
		try {
			// Any exception, including the NullPointerException raised when no socket exists, is
			// reported as a closed connection.
			mSocket.sendUrgentData(0xFF);// 发送1个字节的紧急数据
			return false;
		} catch (Exception se) {
			return true;
		}
	}

	@Override
	public void close() {
		try {
			// Streams are closed before the socket. An exception stops the remaining closes, but
			// the fields are still cleared below.
			if (outputStream != null)
				outputStream.close();
			if (inputStream != null)
				inputStream.close();
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		outputStream = null;
		inputStream = null;
		mSocket = null;

		if (mState != 102)
			setState(103);
	}

	@Override
	public int write(byte[] buffer) {
		try {
			// Result codes: -3 when not connected, -1 on IOException, -2 on any other exception,
			// otherwise buffer.length.
			if (outputStream == null) {
				return -3;
			}

			outputStream.write(buffer);
			outputStream.flush();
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
			// Returns -1 when not connected or on error, 0 when no bytes are waiting, otherwise
			// the count read.
			if(inputStream != null) {
				len = inputStream.available();
				if (len > 0)
					len = inputStream.read(buffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return len;
	}

	private synchronized void setState(int state) {
		Clog.I(TAG, "setState() " + mState + " -> " + state);
		// Repeated calls with the same state send no message.
		if (mState != state) {
			mState = state;
			if (mHandler != null)
				mHandler.obtainMessage(mState).sendToTarget();
		}
	}
}
