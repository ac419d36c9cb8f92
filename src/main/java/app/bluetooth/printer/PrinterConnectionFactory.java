/*
 * Drives one printer over either a socket or BLE and exchanges command bytes with it through the
 * reply slots kept by BasePrinter. connect picks the link from the device's connection type.
 * Socket replies go to AcceptPackageReader, and BLE replies arrive as broadcasts that onBleData
 * reassembles; onBleData passes each packet to onDataPacket. onDataPacket updates the cached
 * status, battery and version, fires the callback and then stores the packet with putReply.
 * request clears a reply slot, writes a command and blocks in waitReply, so each query holds the
 * calling thread for up to two seconds. paused and canceled are volatile, so a change made from
 * another thread is seen by the printBitmap loop.
 */
package app.bluetooth.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.loader.listener.Listener;
import app.print.barcode.ConnectionState;
import app.print.barcode.ConnectionType;
import app.print.barcode.PrintState2;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus2;
import app.printer.bitmap.PrintCommands;
import app.printer.bitmap.PrinterConstants;
import app.printer.engine.BitmapPrinter;
import app.util.BitmapUtils;
import app.util.Logger;
import app.util.Stopwatch;
import printer.bluetooth.BlePrinterManager;
import printer.bluetooth.BleService;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterParam;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * T20类打印机（T20/600C/800C/D30 等）：SPP或BLE联接，ESC风格指令（PacketCodec），0x1E应答（AcceptPackageReader）。
 * create 按打印机生成联接。
 */
public class PrinterConnectionFactory extends BasePrinter {
	// 应答类型
	protected static final int RESPOND_PROGRESS = 0x01;
	protected static final int RESPOND_STATUS = 0x02;
	protected static final int RESPOND_BUFFERSIZE = 0x03;
	protected static final int RESPOND_CANCEL = 0x05;
	protected static final int RESPOND_PRINTERNAME = 0x06;
	protected static final int RESPOND_RANDOM = 0x07;
	protected static final int RESPOND_BATTERY = 0x09;
	protected static final int RESPOND_VERSION = 0x0A;
	protected static final int RESPOND_SPEED = 0x0B;
	protected static final int RESPOND_GAPTYPE = 0x0C;
	protected static final int RESPOND_DENSITY = 0x0E;
	protected static final int RESPOND_ACK = 0x20;
	protected static final int RESPOND_DATASIZE = 0x79;
	// 查询指令
	protected static final byte[] CMD_ASK_STATUS = {0x10, 0x04, 0x01};
	protected static final byte[] CMD_DEVICE_NAME = {0x10, 0x07, 0x01};
	protected static final byte[] CMD_DEVICE_VERSION = {0x10, 0x07, 0x03};
	protected static final byte CAP_BATTERY = 0x52;
	protected static final byte CAP_GETUPGRADECODE = 0x58;

	/**
	 * REPLY_TIMEOUT bounds each query; PRINT_TIMEOUT bounds the wait for the progress reply after
	 * a page.
	 */
	private static final long REPLY_TIMEOUT = 2000;
	private static final long PRINT_TIMEOUT = 60 * 1000;

	private AcceptPackageReader reader;
	private BroadcastReceiver bleReceiver;
	/**
	 * Holds BLE notification bytes that have not yet formed a whole packet; it is used under its
	 * own lock in onBleData.
	 */
	private final ByteArrayOutputStream bleBuffer = new ByteArrayOutputStream();
	private volatile boolean paused;
	private volatile boolean canceled;
	/**
	 * Stays -1 until a battery reply arrives.
	 */
	private volatile int battery = -1;
	private volatile int statusCode = -1;
	private volatile String version = "";

	public PrinterConnectionFactory(Context context, Listener listener) {
		super(context, listener);
		connectionState = ConnectionState.Disconnected;
		status = PrinterStatus2.Other;
		printStatus = PrintState2.NoPrinting;
	}

	public static BasePrinter create(Context context, Listener listener) {
		return new PrinterConnectionFactory(context, listener);
	}

	private boolean isBle() {
		PrinterDevice d = device;
		return d != null && d.getConnectionType() == ConnectionType.BLE;
	}

	@Override
	public boolean connect(PrinterDevice printerinfo) {
		// A second connect is refused while one is still in progress.
		if (printerinfo == null || isConnecting()) return false;
		if (getConnectionState() == ConnectionState.Connected) resetConnection();
		// The device must be stored before isBle is asked, because isBle reads the stored device's
		// connection type.
		setDeviceInfo(printerinfo);
		setState(ConnectionState.Connecting);
		boolean ok = isBle() ? connectBle(printerinfo) : openSocket(printerinfo);
		if (!ok) {
			setState(ConnectionState.Disconnected);
			return false;
		}
		// Only the socket link gets a writer and reader; BLE writes go through BlePrinterManager
		// and BLE replies through bleReceiver.
		if (!isBle()) {
			writer = new PacketCodec(outputStream);
			reader = new AcceptPackageReader(inputStream, this);
		}
		// The model starts from a clone of the shared default and takes this device's name and
		// address; the version is filled in later by the version reply.
		PrinterParam param = PrinterConstants.PRINTER_MODEL.clone();
		param.deviceName = printerinfo.getName();
		param.deviceAddress = printerinfo.getAddress();
		setModel(param);
		setState(ConnectionState.Connected);
		return true;
	}

	/**
	 * BLE：绑定BleService后经GATT联接，应答由 ACTION_DATA_AVAILABLE 广播送来
	 */
	private boolean connectBle(PrinterDevice printerinfo) {
		BlePrinterManager mgr = BlePrinterManager.getInstance();
		// The receiver is registered once per object and is reused across reconnects until close
		// unregisters it.
		if (bleReceiver == null) {
			bleReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
					if (data != null) onBleData(data);
				}
			};
			context.registerReceiver(bleReceiver, new IntentFilter("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"), Context.RECEIVER_NOT_EXPORTED);
			mgr.registerReceivers(context, null);
		}
		mgr.device = BluetoothUtils.getRemoteDevice(printerinfo.getAddress());
		if (mgr.device == null) return false;
		// With no bound service, binding starts it; otherwise the manager connects right away.
		if (mgr.bleService == null) {
			context.bindService(new Intent(context, BleService.class), mgr.serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			mgr.connect(mgr.device);
		}
		// 等待GATT联接并发现写通道，最多10秒
		for (int i = 0; i < 100 && !(mgr.connectionState == 2 && mgr.isWritable()); i++) Stopwatch.sleep(100);
		// The result is the state after the last poll, so a link that comes up only after 100
		// polls of 100 ms is reported as failed.
		return mgr.connectionState == 2 && mgr.isWritable();
	}

	private void onBleData(byte[] data) {
		// A reply can be split over several notifications, so bytes are appended and parsed from
		// the combined buffer.
		synchronized (bleBuffer) {
			bleBuffer.write(data, 0, data.length);
			byte[] buf = bleBuffer.toByteArray();
			int start = PacketCodec.findSeparator(buf, buf.length);
			while (start >= 0) {
				PacketCodec.DataPacket p = PacketCodec.parseRange(buf, start, buf.length);
				// A null from parseRange means the packet is still incomplete; the bytes from here
				// on stay in the buffer for the next notification.
				if (p == null) break;
				onDataPacket(p);
				// Bytes before the separator and the parsed packet are dropped. With 10 bytes, a
				// separator at 2 and a packet of 5 bytes, used is 7 and 3 bytes remain.
				int used = start + PacketCodec.DataPacket.consumedLength;
				byte[] rest = new byte[buf.length - used];
				System.arraycopy(buf, used, rest, 0, rest.length);
				buf = rest;
				start = PacketCodec.findSeparator(buf, buf.length);
			}
			// Only the unparsed tail is kept.
			bleBuffer.reset();
			bleBuffer.write(buf, 0, buf.length);
		}
	}

	/**
	 * 读取打印机的状态、电量和版本
	 */
	@Override
	public void onConnected() {
		// Each of the three queries blocks up to REPLY_TIMEOUT, so this takes about six seconds
		// when the printer is silent; a silent status query also sets NoRespond.
		getStatusInfo();
		if (request(capCommand(CAP_BATTERY), RESPOND_BATTERY) == null) Logger.logPlain("T20未应答电量");
		request(CMD_DEVICE_VERSION, RESPOND_VERSION);
	}

	/**
	 * 读线程收到的一包应答
	 */
	protected void onDataPacket(PacketCodec.DataPacket p) {
		int cmd = p.cmd & 0xFF;
		switch (cmd) {
			case RESPOND_STATUS:
				// data[0] is a signed byte, so codes from 0x80 up come out negative before
				// fromSimpleCode maps them; the battery value below works the same way.
				statusCode = p.data[0];
				status = PrinterStatus2.fromSimpleCode(statusCode);
				if (callback != null) callback.onComplete(device, status, null);
				break;
			case RESPOND_BATTERY:
				battery = p.data[0];
				if (callback != null) callback.onPrepared(device, PrinterProperty.BATTERY, battery);
				break;
			case RESPOND_VERSION:
				version = textOf(p);
				if (model != null) model.deviceVersion = version;
				if (callback != null) callback.onPrepared(device, PrinterProperty.VERSION, version);
				break;
			case RESPOND_PRINTERNAME:
				if (callback != null) callback.onPrepared(device, PrinterProperty.STYLE, textOf(p));
				break;
			case RESPOND_DENSITY:
				if (callback != null) callback.onPrepared(device, PrinterProperty.DENSITY, p.data[0]);
				break;
			case RESPOND_SPEED:
				if (callback != null) callback.onPrepared(device, PrinterProperty.SPEED, p.data[0]);
				break;
			case RESPOND_GAPTYPE:
				if (callback != null) callback.onPrepared(device, PrinterProperty.GAPTYPE, p.data[0]);
				break;
			case RESPOND_CANCEL:
				if (callback != null) callback.onPrepared(device, PrinterProperty.CANCELED, p.data[0]);
				break;
		}
		// The packet is stored after the fields are updated, so a request waiting on this code
		// reads the new version or status when it wakes. Packets with any other code are stored
		// too.
		putReply(cmd, p);
	}

	protected void onStreamEnd() {
		Logger.logPlain("T20读取结束");
		resetConnection();
	}

	// 名称为 长度+文字，版本为以0结尾的文字
	private static String textOf(PacketCodec.DataPacket p) {
		if (p.data == null) return "";
		// A name reply of 3,'A','B','C',0 gives "ABC"; a version reply of '1','0',0,0 gives "10".
		int from = p.cmd == RESPOND_PRINTERNAME ? 1 : 0;
		int to = p.data.length;
		while (to > from && p.data[to - 1] == 0) to--;
		return new String(p.data, from, to - from).trim();
	}

	protected static byte[] capCommand(byte code) {
		return new byte[]{0x10, 0x1B, 0x10, 0x1B, 0x20, 0x16, 0x09, 0x30, 0x02, 0x10, code};
	}

	private boolean write(byte[] data) {
		// Null or empty data counts as sent, and nothing is written.
		if (data == null || data.length == 0) return true;
		// BLE counts as success only when every byte was accepted.
		if (isBle()) return BlePrinterManager.getInstance().writeData(data) == data.length;
		StreamWriter w = writer;
		if (w == null || !w.write(data)) return false;
		w.flush();
		return true;
	}

	private PacketCodec.DataPacket request(byte[] cmd, int respond) {
		// Clearing first stops an earlier reply with the same code from answering this request.
		// The result is null when the write failed or nothing came back within two seconds.
		clearReply(respond);
		if (!write(cmd)) return null;
		return (PacketCodec.DataPacket) waitReply(respond, REPLY_TIMEOUT);
	}

	/**
	 * 发送一页，等打印机报告打完后报告页码。页的附加指令（CPCLCMDS）先发送。
	 */
	@Override
	public boolean printBitmap(Bitmap bitmap, Bundle bundle) {
		if (bitmap == null || getConnectionState() != ConnectionState.Connected) return false;
		if (bundle == null) bundle = new Bundle();
		canceled = false;
		setPrintStatus(PrintState2.Printing);
		// Bundle values that are not set default to density 5, speed 1, no rotation and one copy.
		int density = bundle.getInt("PRINT_DENSITY", 5);
		int speed = bundle.getInt("PRINT_SPEED", 1);
		Bitmap page = rotate(bitmap, bundle.getInt("PRINT_DIRECTION", 0));
		PrinterParam param = model;
		// A page wider than the printer is cut around its centre: a 600-pixel page on a 576-pixel
		// head starts at x 12 and keeps 576 pixels. With no model, nothing is cut.
		if (param != null && page.getWidth() > param.printerWidth) {
			page = Bitmap.createBitmap(page, (page.getWidth() - param.printerWidth) / 2, 0, param.printerWidth, page.getHeight());
		}
		// Cleared before sending, so a progress reply from an earlier page cannot end this page's
		// wait.
		clearReply(RESPOND_PROGRESS);
		boolean ok = true;
		ArrayList<byte[]> extra = (ArrayList<byte[]>) bundle.getSerializable("CPCLCMDS");
		if (extra != null) {
			// Once a write fails, the && stops the remaining extra commands from being written.
			for (byte[] cmd : extra) ok = ok && write(cmd);
		}
		int copies = Math.max(1, bundle.getInt("PRINT_COPIES", 1));
		for (int i = 0; ok && i < copies; i++) {
			if (isBle()) {
				// BLE copies go through BitmapPrinter, not through the packet writer.
				ok = BitmapPrinter.printBitmap(page, density, speed, 0);
				continue;
			}
			PrintTask2 task = new PrintTask2(page, density, speed, -100, -100, -100, -100, -100, -100, 0, 1, -100, 0);
			// 203 is used when no model is set.
			int dpi = param == null ? 203 : param.printerDPI;
			List<byte[]> data = task.buildPrintData(page.getWidth(), 0, dpi, density, speed, true);
			// Each chunk waits in 100 ms steps while paused. Setting canceled, through clear or
			// resetConnection, ends both the wait and the page.
			for (byte[] b : data) {
				while (paused && !canceled) Stopwatch.sleep(100);
				if (canceled || !write(b)) {
					ok = false;
					break;
				}
			}
		}
		// One progress reply is awaited for the whole job, however many copies were sent.
		ok = ok && waitReply(RESPOND_PROGRESS, PRINT_TIMEOUT) != null;
		setPrintStatus(PrintState2.NoPrinting);
		// The callback gets the caller's bitmap, not the rotated or cropped page.
		if (ok && callback != null)
			callback.onImageLoaded(device, bitmap, PrintStep.PrintPageSuccess, bundle.getInt("PAGE_IDX", 1));
		return ok;
	}

	private static Bitmap rotate(Bitmap bitmap, int direction) {
		// 1 and 90 both mean a quarter turn; 270 is done as -90; any other value leaves the page
		// unrotated.
		switch (direction) {
			case 1:
			case 90:
				return BitmapUtils.rotate(bitmap, 90);
			case 2:
			case 180:
				return BitmapUtils.rotate(bitmap, 180);
			case 3:
			case 270:
				return BitmapUtils.rotate(bitmap, -90);
			default:
				return bitmap;
		}
	}

	@Override
	public PrinterStatus2 getStatusInfo() {
		// When a reply comes, onDataPacket has already set status; only a silent printer sets
		// NoRespond here.
		if (request(CMD_ASK_STATUS, RESPOND_STATUS) == null) status = PrinterStatus2.NoRespond;
		return status;
	}

	/**
	 * 固件名称即打印机报告的版本
	 */
	public String getFirmwareName() {
		PacketCodec.DataPacket p = request(CMD_DEVICE_VERSION, RESPOND_VERSION);
		// Returns the version field that onDataPacket set before handing the reply over.
		return p == null ? null : version;
	}

	/**
	 * 升级验证用的随机数，无应答时为空数组
	 */
	public byte[] getRandomBytes() {
		PacketCodec.DataPacket p = request(capCommand(CAP_GETUPGRADECODE), RESPOND_RANDOM);
		// Returns the packet's own data array.
		return p == null || p.data == null ? new byte[0] : p.data;
	}

	public void sendAuthCode(byte[] code) {
		// The 11-byte capCommand header is copied, byte 8 is replaced and code follows it. The ACK
		// slot is cleared before writing, so waitForAck sees only the answer to this command.
		byte[] cmd = new byte[11 + code.length];
		System.arraycopy(capCommand((byte) 0x59), 0, cmd, 0, 11);
		cmd[8] = 0x06;
		System.arraycopy(code, 0, cmd, 11, code.length);
		clearReply(RESPOND_ACK);
		write(cmd);
	}

	/**
	 * 等待ACK应答，返回其值（0为接受），超时返回-1
	 */
	public int waitForAck(long timeoutMilliseconds) {
		PacketCodec.DataPacket p = (PacketCodec.DataPacket) waitReply(RESPOND_ACK, timeoutMilliseconds);
		// data[0] is signed, so values above 0x7F are returned as negative numbers.
		return p == null ? -1 : p.data[0];
	}

	public int writeData(byte[] data, int length, long timeoutMilliseconds) {
		// Only the first length bytes are sent. The ACK slot is cleared so that a following
		// readData or waitForAck waits for this chunk's answer.
		byte[] part = new byte[length];
		System.arraycopy(data, 0, part, 0, length);
		clearReply(RESPOND_ACK);
		return write(part) ? length : -1;
	}

	/**
	 * 读取下一个ACK应答的原始字节（1E 20 值）
	 */
	@Override
	public int readData(byte[] data, int length, long timeoutMilliseconds) {
		PacketCodec.DataPacket p = (PacketCodec.DataPacket) waitReply(RESPOND_ACK, timeoutMilliseconds);
		if (p == null) return -1;
		// Rebuilds the three-byte reply. A length below 3 cuts it short: length 2 copies only 0x1E
		// and the code.
		byte[] raw = {0x1E, p.cmd, p.data[0]};
		int n = Math.min(length, raw.length);
		System.arraycopy(raw, 0, data, 0, n);
		return n;
	}

	@Override
	public void setDebug(boolean flag) {
	}

	@Override
	public void reset() {
		write(PrintCommands.RESET);
	}

	@Override
	public void sendBytes(byte[] data) {
		write(data);
	}

	/**
	 * type: 0x48 浓度, 0x49 速度, 0x50 质量, 0x51 纸张类型
	 */
	@Override
	public void setParam(int type, float value) {
		// type goes at index 5 and value is cast to a byte, so fractions are dropped and only the
		// low 8 bits are kept.
		write(new byte[]{0x1D, 0x28, 0x4B, 0x00, 0x03, (byte) type, 0x48, (byte) value});
	}

	@Override
	public void setSpeed(int value) {
		setParam(0x49, value);
	}

	@Override
	public void setDensity(int value) {
		setParam(0x48, value);
	}

	@Override
	public void setQuality(int value) {
		setParam(0x50, value);
	}

	@Override
	public void setPaperType(int type) {
		setParam(0x51, type);
	}

	@Override
	public int readPacket(byte[] buffer, int i, long timeoutMilliseconds) {
		return readData(buffer, i, timeoutMilliseconds);
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public void pause() {
		paused = true;
	}

	@Override
	public void resume() {
		paused = false;
	}

	@Override
	public void startPrint() {
		canceled = false;
	}

	@Override
	public void endPrint() {
		setPrintStatus(PrintState2.NoPrinting);
	}

	@Override
	public void feed() {
		write(PrintCommands.EMPTY_LINE);
	}

	@Override
	public void cut() {
	}

	@Override
	public byte[] readBytes() {
		return new byte[0];
	}

	/**
	 * 取消打印
	 */
	@Override
	public void clear() {
		// canceled is set first, so printBitmap stops at its next chunk even if the cancel command
		// cannot be written.
		canceled = true;
		write(PrintCommands.CANCEL_COMMAND);
	}

	@Override
	public String getName() {
		PrinterDevice d = device;
		return d == null ? "" : d.getName();
	}

	@Override
	public void resetConnection() {
		// This also stops a printBitmap loop running on another thread.
		canceled = true;
		// Read before closing, so the check below knows whether a link existed.
		boolean wasOpen = socket != null || isBle();
		if (isBle()) BlePrinterManager.getInstance().disconnect();
		closeSocket();
		reader = null;
		// The state is set only when a link was open or the state was not already Disconnected, so
		// repeated calls do not set it again.
		if (wasOpen || getConnectionState() != ConnectionState.Disconnected)
			setState(ConnectionState.Disconnected);
	}

	@Override
	public void disconnect() {
		resetConnection();
	}

	@Override
	public void close() {
		resetConnection();
		if (bleReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered, and that case is ignored.
				context.unregisterReceiver(bleReceiver);
			} catch (IllegalArgumentException ignored) {
			}
			bleReceiver = null;
		}
	}

	@Override
	public int getPaperPos(int count) {
		return 0;
	}

	@Override
	public int getBattery() {
		return battery;
	}
}
