/*
 * Drives a printer over a socket, using command packages built by PacketWriter and replies decoded
 * by BinaryPackageReader. Each reply is stored under its command byte with putReply. request
 * clears the slot for one command, sends it and waits up to two seconds for the reply with the
 * same byte. After connect, onConnected reads resolution, width, version and status into the
 * model. printBitmap turns a page into packages with PrintTask, writes them once per copy, then
 * polls status until the printer stops printing; paused and canceled are volatile so changes from
 * another thread reach that loop.
 */
package app.bluetooth.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.loader.listener.Listener;
import app.print.barcode.ConnectionState;
import app.print.barcode.PrintState2;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterProperty;
import app.print.barcode.PrinterStatus2;
import app.printer.bitmap.PrinterConstants;
import app.util.Logger;
import app.util.Stopwatch;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterParam;

import java.util.List;

/**
 * T10/D20 打印机：SPP联接，0xAA指令包（PacketWriter），0xBB应答包（BinaryPackageReader）
 */
public class ThermalPrinterConnection extends BasePrinter {
	protected static final byte CMD_IS_PRINTABLE = 0x70;
	protected static final byte CMD_PRINTER_DPI = 0x71;
	protected static final byte CMD_PRINTER_WIDTH = 0x72;
	protected static final byte CMD_BUFFER_SIZE = 0x77;
	protected static final byte CMD_DEVICE_NAME = 0x79;
	protected static final byte CMD_DEVICE_VERSION = 0x7A;
	protected static final byte CMD_DENSITY = 0x43;
	protected static final byte CMD_SPEED = 0x44;
	protected static final byte CMD_QUALITY = 0x46;
	protected static final byte CMD_GAPTYPE = 0x42;
	protected static final byte CMD_COMMIT_PARAM = 0x4F;
	protected static final byte CMD_PAGE_CONTROL = 0x23;

	private static final long REPLY_TIMEOUT = 2000;
	private static final long PRINT_TIMEOUT = 60 * 1000;

	private BinaryPackageReader reader;
	private volatile boolean paused;
	private volatile boolean canceled;
	private volatile int statusCode = -1;

	public ThermalPrinterConnection(Context context, Listener listener) {
		super(context, listener);
		connectionState = ConnectionState.Disconnected;
		status = PrinterStatus2.Other;
		printStatus = PrintState2.NoPrinting;
	}

	@Override
	public boolean connect(PrinterDevice printerinfo) {
		if (printerinfo == null || isConnecting()) return false;
		// Any open socket is closed first, whatever the connection state says.
		if (socket != null) resetConnection();
		setDeviceInfo(printerinfo);
		setState(ConnectionState.Connecting);
		if (!openSocket(printerinfo)) {
			setState(ConnectionState.Disconnected);
			return false;
		}
		writer = new PacketWriter(outputStream);
		reader = new BinaryPackageReader(inputStream, this);
		PrinterParam param = PrinterConstants.PRINTER_MODEL.clone();
		param.deviceName = printerinfo.getName();
		param.deviceAddress = printerinfo.getAddress();
		setModel(param);
		setState(ConnectionState.Connected);
		return true;
	}

	/**
	 * 读取打印机的分辨率、宽度、版本和状态
	 */
	@Override
	public void onConnected() {
		PrinterParam param = model;
		int dpi = queryValue(CMD_PRINTER_DPI);
		int width = queryValue(CMD_PRINTER_WIDTH);
		if (param != null) {
			// A missing reply gives -1 and zero is skipped too, so the model's defaults stay.
			if (dpi > 0) param.printerDPI = dpi;
			if (width > 0) param.printerWidth = width;
		}
		PacketWriter.DataPackage pkg = request(CMD_DEVICE_VERSION);
		if (pkg != null) {
			String v = versionOf(pkg);
			if (param != null) param.deviceVersion = v;
			if (callback != null) callback.onPrepared(device, PrinterProperty.VERSION, v);
		}
		getStatusInfo();
	}

	/**
	 * 读线程收到的一包应答
	 */
	protected void onDataPackage(PacketWriter.DataPackage pkg) {
		// Every reply is stored under its command byte before any callback runs.
		putReply(pkg.cmd, pkg);
		if (pkg.cmd == CMD_IS_PRINTABLE) {
			statusCode = firstByte(pkg);
			status = PrinterStatus2.fromCode(statusCode);
			if (callback != null) callback.onComplete(device, status, null);
		} else if (callback != null) {
			switch (pkg.cmd) {
				case CMD_DENSITY:
					callback.onPrepared(device, PrinterProperty.DENSITY, firstByte(pkg));
					break;
				case CMD_SPEED:
					callback.onPrepared(device, PrinterProperty.SPEED, firstByte(pkg));
					break;
				case CMD_QUALITY:
					callback.onPrepared(device, PrinterProperty.QUALITY, firstByte(pkg));
					break;
				case CMD_GAPTYPE:
					callback.onPrepared(device, PrinterProperty.GAPTYPE, firstByte(pkg));
					break;
				case CMD_DEVICE_NAME:
					callback.onPrepared(device, PrinterProperty.NAME, pkg.length > 0 ? new String(pkg.data).trim() : "");
					break;
			}
		}
	}

	protected void onStreamEnd() {
		Logger.logPlain("T10读取结束");
		resetConnection();
	}

	private static int firstByte(PacketWriter.DataPackage pkg) {
		// Returns 0..255, or -1 for an empty package.
		return pkg.length > 0 ? pkg.data[0] & 0xFF : -1;
	}

	// 版本为一个BCD字节，如0x12显示为1.2
	private static String versionOf(PacketWriter.DataPackage pkg) {
		int v = firstByte(pkg);
		// 0x12 gives "1.2"; 0x1A gives "1.10", because each nibble is printed in decimal.
		return (v >> 4) + "." + (v & 0x0F);
	}

	private boolean send(byte cmd, int... params) {
		PacketWriter.DataPackage pkg = PacketWriter.DataPackage.create(params, cmd, null);
		StreamWriter w = writer;
		// A package that create refuses, a missing writer or a failed write each return false, and
		// nothing is flushed in those cases.
		if (pkg == null || w == null || !w.write(pkg.toBytes())) return false;
		w.flush();
		return true;
	}

	private PacketWriter.DataPackage request(byte cmd) {
		clearReply(cmd);
		if (!send(cmd)) return null;
		return (PacketWriter.DataPackage) waitReply(cmd, REPLY_TIMEOUT);
	}

	private int queryValue(byte cmd) {
		PacketWriter.DataPackage pkg = request(cmd);
		// Returns -1 when the printer does not answer.
		return pkg == null ? -1 : pkg.readLength(new app.util.HexUtils(0), (short) -1);
	}

	/**
	 * 发送一页（按份数重复），等打印机打完后报告页码
	 */
	@Override
	public boolean printBitmap(Bitmap bitmap, Bundle bundle) {
		if (bitmap == null || getConnectionState() != ConnectionState.Connected) return false;
		if (bundle == null) bundle = new Bundle();
		canceled = false;
		setPrintStatus(PrintState2.Printing);
		PrinterParam param = model;
		int copies = Math.max(1, bundle.getInt("PRINT_COPIES", 1));
		// Settings missing from the bundle go to PrintTask as -100. copies is passed in too, and
		// the loop below repeats the commands copies times.
		PrintTask task = new PrintTask(bitmap, bundle.getInt("PRINT_DENSITY", -100), bundle.getInt("PRINT_SPEED", -100),
				bundle.getInt("PRINT_QUALITY", -100), bundle.getInt("GAP_TYPE", -100), bundle.getInt("GAP_LENGTH", -100),
				-100, -100, -100, bundle.getInt("PRINT_DIRECTION", -100), copies, bundle.getInt("IMAGE_THRESHOLD", -100));
		// 统计窗口为1毫米的行数
		List commands = task.buildCommands(param.printerWidth, Math.max(1, Math.round(param.printerDPI / 25.4f)));
		// The window counts rows per millimetre: 203 dpi gives 8 rows, 300 dpi gives 12, and never
		// fewer than 1. A null command list fails the page without writing anything.
		boolean ok = commands != null;
		for (int i = 0; ok && i < copies; i++) {
			// Waits in 100 ms steps while paused; packages are written without a flush.
			for (Object o : commands) {
				while (paused && !canceled) Stopwatch.sleep(100);
				if (canceled || !writer.write(((PacketWriter.DataPackage) o).toBytes())) {
					ok = false;
					break;
				}
			}
		}
		// Runs only if every package was written.
		ok = ok && waitPrinted();
		setPrintStatus(PrintState2.NoPrinting);
		if (ok && callback != null)
			callback.onImageLoaded(device, bitmap, PrintStep.PrintPageSuccess, bundle.getInt("PAGE_IDX", 1));
		return ok;
	}

	private boolean waitPrinted() {
		long end = System.currentTimeMillis() + PRINT_TIMEOUT;
		// Polls every 100 ms, and each poll itself waits up to REPLY_TIMEOUT; the wait ends false
		// on cancel or after PRINT_TIMEOUT.
		while (!canceled && System.currentTimeMillis() < end) {
			PrinterStatus2 s = getStatusInfo();
			// The first status that is neither printing nor rotating decides the result: only
			// ready or no job counts as printed, and NoRespond or any other status is a failure.
			if (s != PrinterStatus2.P_IsPrinting && s != PrinterStatus2.P_IsRotating)
				return s == PrinterStatus2.P_IsReady || s == PrinterStatus2.KMIP_NOJOB;
			Stopwatch.sleep(100);
		}
		return false;
	}

	@Override
	public PrinterStatus2 getStatusInfo() {
		if (request(CMD_IS_PRINTABLE) == null) status = PrinterStatus2.NoRespond;
		return status;
	}

	@Override
	public void setDebug(boolean flag) {
	}

	@Override
	public void reset() {
		// Only the local flags are cleared; nothing is sent to the printer.
		paused = false;
		canceled = false;
	}

	@Override
	public int readData(byte[] data, int offset, long timeoutMilliseconds) {
		return -1;
	}

	@Override
	public void sendBytes(byte[] data) {
		StreamWriter w = writer;
		if (w != null && w.write(data)) w.flush();
	}

	/**
	 * type 为T10的参数指令字，设置后提交
	 */
	@Override
	public void setParam(int type, float value) {
		// The commit is sent only if the value was sent, and the float is truncated to int.
		if (send((byte) type, (int) value)) send(CMD_COMMIT_PARAM);
	}

	@Override
	public void setSpeed(int value) {
		setParam(CMD_SPEED, value);
	}

	@Override
	public void setDensity(int value) {
		setParam(CMD_DENSITY, value);
	}

	@Override
	public void setQuality(int value) {
		setParam(CMD_QUALITY, value);
	}

	@Override
	public void setPaperType(int type) {
		setParam(CMD_GAPTYPE, type);
	}

	@Override
	public int readPacket(byte[] buffer, int i, long timeoutMilliseconds) {
		return -1;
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

	// 走到下一个间隙
	@Override
	public void feed() {
		send(CMD_PAGE_CONTROL, 0x01);
	}

	@Override
	public void cut() {
	}

	@Override
	public byte[] readBytes() {
		return new byte[0];
	}

	/**
	 * 取消打印：停止打印和走纸
	 */
	@Override
	public void clear() {
		// canceled is set first, so the print loop stops at its next package even if the stop
		// command cannot be sent.
		canceled = true;
		send(CMD_PAGE_CONTROL, 0x02);
		if (callback != null) callback.onPrepared(device, PrinterProperty.CANCELED, "");
	}

	@Override
	public String getName() {
		PrinterDevice d = device;
		return d == null ? "" : d.getName();
	}

	@Override
	public void resetConnection() {
		canceled = true;
		// Read before closing, so a call on an already closed socket changes the state only when
		// it is not Disconnected.
		boolean wasOpen = socket != null;
		closeSocket();
		reader = null;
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
	}

	@Override
	public int getPaperPos(int count) {
		return 0;
	}

	/**
	 * T10指令集没有电量查询
	 */
	@Override
	public int getBattery() {
		return -1;
	}
}
