/*
 * Holds the common state of a Bluetooth printer driver (device, model, connection and print state,
 * all in volatile fields) and declares the operations each driver implements. setState passes
 * every new connection state to the Listener. openSocket opens an RFCOMM link with the SPP UUID
 * and caches its streams, and closeSocket drops them along with the writer. putReply stores a
 * reply under a command key and wakes any thread blocked in waitReply for that key. The state
 * accessors lock on a string literal, which Java interns, so that one lock is shared by all
 * instances.
 */
package app.bluetooth.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.loader.listener.Listener;
import app.print.barcode.ConnectionState;
import app.print.barcode.PrintState2;
import app.print.barcode.PrinterStatus2;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class BasePrinter {
	public volatile PrinterDevice device;
	protected volatile ConnectionState connectionState;
	protected volatile PrinterParam model;
	protected volatile PrinterStatus2 status;
	protected volatile PrintState2 printStatus;
	protected volatile int mode;
	protected volatile BluetoothSocket socket = null;
	protected volatile InputStream inputStream = null;
	protected volatile OutputStream outputStream = null;
	protected volatile StreamWriter writer = null;
	protected Context context;
	Listener callback;
	
	/**
	 * Divides by 25.4, multiplies by 3 and rounds, so 254 gives 30 and 203 gives 24. Any negative
	 * input returns -100, and a result beyond int range is clamped to Integer.MAX_VALUE.
	 */
	protected static int mmToDots(int value) {
		if( value < 0 ) return -100;
		long round = Math.round(value / 25.4 * 3.0);
		return round < Integer.MAX_VALUE && round >= 0L ? (int) round : Integer.MAX_VALUE;
    }
	
	public BasePrinter(Context context_, Listener callback_){
		context = context_;
		callback = callback_;
	}
	
	/**
	 * The listener's onProgress is called while the lock is still held, with the current device
	 * and an empty message, so callbacks are serialized with the other locked accessors.
	 */
	protected void setState(ConnectionState connectionstate){
		synchronized ("T1-20SynchronousLock") {
			connectionState = connectionstate;
			if( callback != null ) callback.onProgress(device, connectionState, "");
		}
	}
	protected void setDeviceInfo(PrinterDevice printerdevice){
		synchronized ("T1-20SynchronousLock") {
			device = printerdevice.clone();
		}
	}
	protected void setModel(PrinterParam printermodel){
		synchronized ("T1-20SynchronousLock") {
			model = printermodel.clone();
		}
	}
	protected void setPrintStatus(PrintState2 printstatus){
		synchronized ("T1-20SynchronousLock" ) {
			printStatus = printstatus;
		}
	}
	protected void setMode(int print_mode){
		mode= print_mode;
	}
	
	public abstract void setDebug(boolean flag);
	public abstract boolean printBitmap(Bitmap printbitmap, Bundle bundle);
	public abstract void reset();
	public abstract int readData(byte data[], int offset, long timeoutMilliseconds);
	public abstract void sendBytes(byte abyte0[]);
	public abstract void setParam(int type, float value);
	public abstract void setSpeed(int value);
	public abstract void setDensity(int value);
	public abstract void setPaperType(int type);
	public abstract int readPacket(byte buffer[], int i, long timeoutMilliseconds);
	public abstract int getStatusCode();
	public abstract void pause();
	public abstract void resume();
	public abstract void startPrint();
	public abstract void endPrint();
	public abstract void feed();
	public abstract void cut();
	public abstract PrinterStatus2 getStatusInfo();
	public abstract byte[] readBytes();
	public abstract void clear();
	public abstract String getName();
	public abstract boolean connect(PrinterDevice printerinfo);
	public abstract void resetConnection();
	public abstract void disconnect();
	public abstract void close();
	public abstract int getPaperPos(int count);
	public abstract int getBattery();
	
	/**
	 * 联接成功后调用，子类在此读取打印机的状态、电量、版本等
	 */
	public void onConnected() {
	}

	/**
	 * 系统配对结果
	 */
	public void onPairingResult(boolean bonded) {
	}

	/**
	 * 打印质量（无此参数的打印机不发送）
	 */
	public void setQuality(int value) {
	}

	/**
	 * 通过SPP打开打印机的socket及其输入输出流
	 */
	protected boolean openSocket(PrinterDevice printerdevice) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Fails without trying when the device or its address is null, or when there is no adapter
		// or it is switched off.
		if (printerdevice == null || printerdevice.getAddress() == null || adapter == null || !adapter.isEnabled())
			return false;
		// Discovery is cancelled first because an ongoing scan slows down an RFCOMM connect.
		if (adapter.isDiscovering()) adapter.cancelDiscovery();
		try {
			socket = adapter.getRemoteDevice(printerdevice.getAddress()).createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID);
			socket.connect();
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			return true;
		} catch (Exception e) {
			// A failed connect must not leave a half-built socket or stale streams behind, so all
			// the link fields are reset here.
			closeSocket();
			return false;
		}
	}

	/**
	 * Hands the socket to BluetoothUtils for closing, then clears the socket, both streams and the
	 * writer, so the getters report no link until openSocket succeeds again.
	 */
	protected void closeSocket() {
		BluetoothUtils.closeSocket(socket);
		socket = null;
		inputStream = null;
		outputStream = null;
		writer = null;
	}

	/**
	 * 打印机的应答，按命令字保存，等待应答的线程由此唤醒
	 */
	private final Map<Integer, Object> replies = new HashMap<>();

	/**
	 * A second reply for the same command, arriving before the first is taken, overwrites it.
	 * notifyAll wakes every waiter, and each one rechecks its own key.
	 */
	protected void putReply(int cmd, Object reply) {
		synchronized (replies) {
			replies.put(cmd, reply);
			replies.notifyAll();
		}
	}

	/**
	 * Call this before sending a command whose reply will be awaited. waitReply returns an already
	 * stored reply at once, so a leftover reply for the same command would otherwise be taken as
	 * the answer.
	 */
	protected void clearReply(int cmd) {
		synchronized (replies) {
			replies.remove(cmd);
		}
	}

	/**
	 * Returns and removes the reply for cmd, or returns null once the deadline passes or the
	 * thread is interrupted. The remaining time is recomputed after each wake-up, so a wake-up for
	 * another command does not stretch the wait. With a 500 ms timeout and a reply posted at 200
	 * ms, it returns at about 200 ms; with no reply, it returns null at 500 ms.
	 */
	protected Object waitReply(int cmd, long timeoutMilliseconds) {
		long end = System.currentTimeMillis() + timeoutMilliseconds;
		synchronized (replies) {
			while (!replies.containsKey(cmd)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				try {
					replies.wait(left);
				} catch (InterruptedException e) {
					return null;
				}
			}
			return replies.remove(cmd);
		}
	}

	/**
	 * Asks the socket for its stream again. Returns null when there is no socket, and the cached
	 * stream if the socket throws IOException.
	 */
	protected InputStream openInputStream(){
		try {
			return socket == null ? null : socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return inputStream;
		}
	}
	protected OutputStream openOutputStream(){
		try {
			return socket == null ? null : socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return outputStream;
		}
	}
	public ConnectionState getConnectionState(){
		ConnectionState state = null;
		synchronized ("T1-20SynchronousLock") {
			state = connectionState;
		}
		return state;
	}
	public PrinterDevice getDeviceInfo(){
		PrinterDevice printerdevice = null;
		synchronized ("T1-20SynchronousLock") {
			printerdevice = device;
		}
		return printerdevice;
	}
	/**
	 * Returns the model only while connected, otherwise null. getConnectionState takes the same
	 * lock again, which Java allows because its locks are reentrant.
	 */
	public PrinterParam getModel(){
		PrinterParam printermodel = null;
		synchronized ("T1-20SynchronousLock") {
			if( getConnectionState() == ConnectionState.Connected )
				printermodel = model;
		}
		return printermodel;
	}
	public PrinterStatus2 getStatus(){
		return status;
	}
	public PrintState2 getPrintStatus(){
		PrintState2 printstatus = null;
		synchronized ("T1-20SynchronousLock") {
			printstatus = printStatus;
		}
		return printstatus;
	}
	protected int getMode(){
		return mode;
	}
	public boolean isConnecting(){
		boolean connecting = false;
		synchronized ("T1-20SynchronousLock") {
			connecting = connectionState != null && connectionState == ConnectionState.Connecting;
		}
		return connecting;
	}
}
