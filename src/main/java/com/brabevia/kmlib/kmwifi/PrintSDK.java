/*
 * A singleton that composes a label as a bitmap and hands it to a printer protocol. initPrinter
 * chooses the protocol for an address and port, openPrinter queues a connect, startJob creates a
 * white canvas sized in millimetres at 8 dots per mm, the draw methods render content into
 * temporary bitmaps copied onto that canvas, commitJob queues the rotated label for printing and
 * closePrinter queues a disconnect. The draw methods use mCanvas, so startJob must precede them,
 * and the protocol calls need initPrinter first.
 */
package com.brabevia.kmlib.kmwifi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;
import com.brabevia.kmlib.kmwifi.handler.UIHandler;
import com.brabevia.kmlib.kmwifi.iprint.IPrintSDK;
import com.brabevia.kmlib.kmwifi.iprint.IProtocol;
import com.brabevia.kmlib.kmwifi.protocol.BaseProtocol;
import com.brabevia.kmlib.kmwifi.protocol.CommonProtocol;
import com.brabevia.kmlib.kmwifi.protocol.T10Protocol;
import com.brabevia.kmlib.kmwifi.utils.PrintUtils;
import com.google.zxing.BarcodeFormat;

public class PrintSDK implements IPrintSDK {

	/**
	 * Created eagerly; with the private constructor, getInstance() is the only way in, so all
	 * callers share one protocol and one label.
	 */
	private static PrintSDK mPrintSDK = new PrintSDK();

	private Canvas mCanvas; // 画布
	private Bitmap mDrawBitmap; // 标签
	/**
	 * Degrees applied to the finished label in commitJob, not to the canvas while drawing.
	 */
	private int mRotate; // 旋转角度

	private Context mContext;

	/**
	 * Null until initPrinter and after clearProtocol; openPrinter and commitJob throw while it is
	 * null.
	 */
	private BaseProtocol mProtocol;

	/**
	 * 设置消息监听者
	 * 
	 * @param callback
	 */
	public void setMessageHandler(IKMPrinterCallback callback) {
		// The handler goes to the current protocol only, so this must follow initPrinter and be
		// repeated after each new initPrinter.
		UIHandler uiHandler = new UIHandler(callback);
		mProtocol.setMessageHandler(uiHandler);
	}

	/**
	 * 第1步，初始化
	 * 
	 * @param context
	 *            上下文对象
	 * @param ip
	 *            打印机地址
	 * @param port
	 *            打印机端口
	 * @param protocolType
	 *            打印协议
	 * @param connectType
	 *            连接方式
	 */
	@Override
	public void initPrinter(Context context, String ip, int port,
			IProtocol.ProtocolType protocolType, IProtocol.ConnectType connectType) {

		if (ip == null || ip.equals("")) {
			throw new RuntimeException("地址不能为空");
		}

		mContext = context;
		// Any earlier protocol gets quit() before its reference is dropped, since nothing else
		// here keeps it.
		clearProtocol();

		// Only ProtocolType.T10 gets T10Protocol; every other type uses CommonProtocol.
		if (protocolType == IProtocol.ProtocolType.T10)
			mProtocol = new T10Protocol(mContext, connectType, new PrinterDevice(ip, port));
		else
			mProtocol = new CommonProtocol(mContext, connectType, new PrinterDevice(ip, port));
	}

	/**
	 * 第2步，打开打印机连接
	 */
	@Override
	public void openPrinter() {
		if (mProtocol == null) {
			throw new RuntimeException("请先执行PrintSDK.initPrinter()");
		}
		// Connect is queued only in the disconnected state, so repeated calls while connected send
		// nothing.
		if (mProtocol.checkIncludeState(IProtocol.STATE_DISCONNECT)) {
			mProtocol.sendMessage(IProtocol.HANDLER_CONNECT, null);
		}
	}

	/**
	 * 第3步，开始画标签
	 * 
	 * @param width
	 *            打印的标签宽度
	 * @param height
	 *            打印的标签高度
	 * @param rotate
	 *            打印图像的旋转角度
	 */
	@Override
	public void startJob(double width, double height, int rotate) {

		// Each startJob begins a fresh label, so the previous one is recycled before allocating.
		if (mDrawBitmap != null) {
			if (!mDrawBitmap.isRecycled()) {
				mDrawBitmap.recycle();
			}
			mDrawBitmap = null;
		}

		// Size rounds up at 8 dots per mm: a 40 x 30 mm label becomes 320 x 240 pixels.
		mDrawBitmap = Bitmap.createBitmap(mm2px(width), mm2px(height), Bitmap.Config.RGB_565);
		mCanvas = new Canvas(mDrawBitmap);

		// 将绘图界面底色设为白色
		mCanvas.drawColor(Color.WHITE);

		mRotate = rotate;
	}


	/**
	 * 第4步，提交标签生成打印命令.
	 */
	@Override
	public void commitJob() {
		if (mProtocol == null) {
			throw new RuntimeException("请先执行PrintSDK.initPrinter()");
		}
		mProtocol.sendMessage(IProtocol.HANDLER_PRINT, PrintUtils.rotateBitmap(mDrawBitmap, mRotate));
	}

	/**
	 * 第5步，关闭打印机连接
	 */
	@Override
	public void closePrinter() {
		if (mProtocol != null) {
			mProtocol.sendMessage(IProtocol.HANDLER_DISCONNECT, null);
		}
	}

	/**
	 * 打印过程中断处理
	 */
	@Override
	public void abortPrinter() {
		if (mProtocol != null) {
			mProtocol.abortConnect();
		}
	}

	@Override
	public void setPrintParam(Bundle bundle) {
		// Forwards the bundle to the current protocol, so initPrinter must have run.
		mProtocol.setPrinterParam(bundle);
	}

	/**
	 * 绘制一维条形码
	 * 
	 * @param contents
	 *            条形码数据
	 * @param barcodeFormat
	 *            条形码格式
	 * @param x
	 *            条形码在标签中的x位置，单位：mm
	 * @param y
	 *            条形码在标签中的y位置，单位：mm
	 * @param width
	 *            条形码宽度，单位：mm
	 * @param height
	 *            条形码高度，单位：mm
	 * @param margin
	 *            条形码边界空白大小，单位：mm
	 */
	@Override
	public void draw1DBarCode(String contents, BarcodeFormat barcodeFormat,
			double x, double y, double width, double height, double margin) {
		// Null content draws nothing; the other arguments are not checked.
		if (contents == null) {
			return;
		}
		// The barcode is rendered at dot size, copied at (x, y) mm, then its temporary bitmap is
		// recycled.
		Bitmap barCodebBitmap = PrintUtils.draw1DBarCode(contents, barcodeFormat, mm2px(width), mm2px(height), mm2px(margin));
		drawBitmap(barCodebBitmap, x, y);
		if (!barCodebBitmap.isRecycled()) {
			barCodebBitmap.recycle();
		}
	}

	/**
	 * 
	 * 绘制二维码
	 * 
	 * @param contents
	 *            二维码数据
	 * @param x
	 *            二维码在标签中的x位置，单位：mm
	 * @param y
	 *            二维码在标签中的y位置，单位：mm
	 * @param width
	 *            二维码宽度，单位：mm
	 * @param height
	 *            二维码高度，单位：mm
	 */
	@Override
	public void draw2DQRCode(String contents, double x, double y,
			double width, double height) {
		if (contents == null) {
			return;
		}
		Bitmap barCodebBitmap = PrintUtils.draw2DQRCode(contents, mm2px(width), mm2px(height));
		drawBitmap(barCodebBitmap, x, y);
		if (!barCodebBitmap.isRecycled()) {
			barCodebBitmap.recycle();
		}
	}

	/**
	 * 画位图
	 * 
	 * @param bitmap
	 *            bitmap对象
	 * @param x
	 *            横坐标
	 * @param y
	 *            纵坐标
	 */
	@Override
	public void drawBitmap(Bitmap bitmap, double x, double y) {
		// Offsets convert from millimetres; the bitmap keeps its own pixel size.
		mCanvas.drawBitmap(bitmap, mm2px(x), mm2px(y), new Paint());
	}

	@Override
	public void drawBitmap(Bitmap bitmap, double x, double y, double width, double height) {
		// Scales the whole source into the target; edges convert from x + width, so x = 0.1 and
		// width = 1 give left 1 and right 9.
		mCanvas.drawBitmap(bitmap,
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Rect(mm2px(x), mm2px(y), mm2px(x + width), mm2px(y + height)),
				new Paint());
	}

	/**
	 * 根据给定的内容和字体大小画文字
	 * 
	 * @param contents
	 *            内容
	 * @param x
	 *            文字在标签中的x位置，单位：mm
	 * @param y
	 *            文字在标签中的y位置，单位：mm
	 * @param width
	 *            文字区域宽度，单位：mm
	 * @param height
	 *            文字区域高度，单位：mm，为0时延伸到标签底部
	 * @param fontSize
	 *            字体大小，单位：mm
	 * @param textAlign
	 *            字体对齐方式
	 */
	@Override
	public void drawText(String contents, double x, double y, double width, double height, double fontSize, int textAlign) {
		if (contents == null) {
			return;
		}
		int drawWidth = mm2px(width); 
		int drawHeight;
		// Height 0 extends to the label bottom: on a 240-dot label with y = 10 mm, drawHeight is
		// 240 - 80 = 160.
		if (height == 0) { 
			drawHeight = mDrawBitmap.getHeight() - mm2px(y); 
		} 
		else { 
			drawHeight = mm2px(height); 
		}
		Bitmap textBitmap = PrintUtils.drawText(contents, drawWidth, drawHeight, mm2px(fontSize), textAlign);
		drawBitmap(textBitmap, x, y);
		if (!textBitmap.isRecycled()) {
			textBitmap.recycle();
		}
	}

	@Override
	public void drawLine(double x, double y, double w, double h, int mode) {
		// w and h set the line bitmap size in dots; mode passes to PrintUtils.drawLine unchanged.
		Bitmap line = PrintUtils.drawLine(mm2px(w), mm2px(h), mode);
		drawBitmap(line, x, y);
		if (!line.isRecycled()) {
			line.recycle();
		}
	}

	@Override
	public void rotate(float degrees) {
		// Rotates about the canvas centre and affects only later draws, until startJob makes a new
		// canvas.
		mCanvas.rotate(degrees, mCanvas.getWidth() / 2, mCanvas.getHeight() / 2);
	}

	public static PrintSDK getInstance() {
		return mPrintSDK;
	}

	private PrintSDK() {
	}

	// 8 dots per mm
	private int mm2px(double mm) {
		// Any fraction of a dot becomes a full dot: 2.01 mm gives ceil(16.08) = 17.
		return (int) Math.ceil(mm * 8);
	}

	private void clearProtocol() {
		if (mProtocol != null) {
			mProtocol.quit();
		}
		mProtocol = null;
	}
}
