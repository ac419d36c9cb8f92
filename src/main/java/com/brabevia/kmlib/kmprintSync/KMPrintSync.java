/*
 * Drives a Bluetooth label printer through a page-drawing API. selectPrinter or setPrinter chooses
 * m_device, and openPrinter/connect create the m_printer driver that matches its type. startJob,
 * or the first drawing call, builds the shared m_canvas, m_paint and m_bmplist; startPage adds a
 * white page bitmap, and each draw call first passes through enterBuild, then draws on the current
 * page in pixels (millimetres times MM2PX). commitJob sends every page in order with
 * printSynchronous and then releases the job. The item orientation and alignment fields are shared
 * state that drawbmpAt reads to rotate and place each item.
 */
package com.brabevia.kmlib.kmprintSync;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.bluetooth.PrinterBaseSync;
import com.brabevia.kmlib.kmcommon.bluetooth.PrinterD10Sync;
import com.brabevia.kmlib.kmcommon.bluetooth.PrinterT10Sync;
import com.brabevia.kmlib.kmcommon.bluetooth.PrinterT20Sync;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.device.PrinterBLE;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.AddressType;
import com.brabevia.kmlib.kmcommon.helper.EBarcodeType;
import com.brabevia.kmlib.kmcommon.helper.EncodeHelper;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmcommon.utils.EAN13;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmprinter.IKMPrinterCallback;
import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class KMPrintSync implements IKMPrintSync {

	/**
	 * Context used for the selection dialog, asset loading, the default SupportedPrinters and each
	 * printer driver.
	 */
	private Context 		m_activity;
	/**
	 * Target device: selectPrinter and setPrinter replace or update it, while
	 * openPrinter(PrinterDevice) stores its argument here only after a successful connect.
	 */
	private PrinterDevice	m_device	= null;
    /**
     * Connected driver; null means no connection, and closePrinter or a failed connect set it back
     * to null.
     */
    public PrinterBaseSync  m_printer   = null;
    /**
     * Monitor object held by openPrinter() only.
     */
    private String          lock        = "LockLockOpenPrinter";
    /**
     * Decides which bonded device names count as usable printers in selectPrinter.
     */
    private SupportedPrinters m_supports;
    /**
     * Handed to each driver as it is created in connect; may be null.
     */
    private IKMPrinterCallback  m_callback;
	/**
	 * Pages of the current job in drawing order; null when no job is being built.
	 */
	private LinkedList<Bitmap>  m_bmplist           = null;
	/**
	 * True when the job was begun by startJob, so endPage only closes the page; false when
	 * startPage created the job itself, so endPage commits and prints at once.
	 */
	private boolean             m_startbystartJob   = false;
	/**
	 * True while the last page in m_bmplist still accepts drawing; startPage and enterBuild then
	 * reuse that page instead of adding one.
	 */
	private boolean             m_bBuilding         = false;
	
	/// 画页的相关参数
	private Canvas m_canvas = null;
	/**
	 * Paint shared by all drawing calls; between calls it is left in STROKE style, so fill
	 * operations switch to FILL and back.
	 */
	private Paint m_paint = null;
	/**
	 * Gap between labels in pixels, stored by doStartJob and only read when startPage rebuilds a
	 * job.
	 */
	private float m_gapsize = 0;
	/**
	 * Set by setItemHorizontalAlignment(3) and never cleared here; once true, draw1DBarcode stops
	 * forcing the text under the bars to centre.
	 */
	private boolean m_horzAlignLocked	= false;
	/**
	 * Item rotation in degrees (0, 90, 180 or 270), read by drawbmpAt, drawText and
	 * rotateW/rotateH.
	 */
	private int m_angle = 0;
	/**
	 * Page direction sent to the printer as PRINT_DIRECTION, kept in whichever form startJob
	 * received (0-3 or degrees).
	 */
	private int m_printdirection = 0;
	/**
	 * Page size in pixels; the 800 defaults apply when startPage starts a job without startJob,
	 * giving 800 / 8 = 100 mm pages.
	 */
	private float m_pageheight = 800, m_pagewidth = 800;
	/**
	 * Alignment codes as drawbmpAt uses them: 0 start, 1 centre, 2 end; pen alignment 0 draws on
	 * the given line, 1 shifts it by half the thickness.
	 */
	private int m_horzalign = 0, m_vertalign = 0, m_penalignment = 0;
	/**
	 * Pixels per millimetre; for example 40 mm becomes 320 px in toPX.
	 */
	private int MM2PX = 8;

	/**
	 * Message of the last unexpected exception caught in selectPrinter; returned by getErrorMsg.
	 */
	private String m_error;

    /**
     * Thrown from the dialog listeners to unwind the nested Looper.loop in selectPrinter, where it
     * is caught as the normal exit.
     */
    private static class SelectPrinterException extends RuntimeException {
    	
    }
    
    public KMPrintSync(Context context) {
        this(context, null, null);
    }

    public KMPrintSync(Context context, SupportedPrinters supports) {
    	this(context, supports, null);
    }

    public KMPrintSync(Context context, IKMPrinterCallback callback) {
        this(context, null, callback);
    }

    /**
     * A null supports argument gets a default list built from the context; the instance returned
     * by PrinterBLE.getInstance is not kept.
     */
    public KMPrintSync(Context context, SupportedPrinters supports, IKMPrinterCallback callback) {
    	m_activity = context;
        if(supports == null)
            m_supports = new SupportedPrinters(m_activity);
        else
            m_supports = supports;
        m_callback = callback;
        PrinterBLE.getInstance();
    }

	public PrinterType selectPrinter() {
		// Empty name and autoselectIfOne false: search all bonded printers and auto-pick when
		// exactly one is found.
		return selectPrinter("", false);
	}

	public PrinterType selectPrinter(String printer) {
		return selectPrinter(printer, false);
	}

	/***
	 * 选择连接的打印机
	 * @param autoselectIfOne 为false时，仅有一台可选打印机则自动选择；为true时总是弹出选择框
	 * @return
	 */
	public PrinterType selectPrinter(boolean autoselectIfOne) {
		return selectPrinter("", autoselectIfOne);
	}

	/***
	 * 选择连接的打印机
	 * @param printer 打印机名称或地址
	 * @param autoselectIfOne 为false时，仅有一台可选打印机则自动选择；为true时总是弹出选择框
	 * @return
	 */
	public PrinterType selectPrinter(String printer, boolean autoselectIfOne) {
		// Starts from a device built from the argument, so a cancel or error below is recorded on
		// this object.
		m_device	= new PrinterDevice(printer);

	    final List<String[]> printerlist = new ArrayList<String[]>();

	    try {
			// Only bonded devices whose upper-cased name passes m_supports are considered; others
			// are skipped silently.
			for (BluetoothDevice mDevice : BluetoothUtils.getBondedDevices()) {
				String address = mDevice.getAddress();
				// Names are upper-cased before comparison, so a printer argument matches by name
				// only when written in upper case; an address matches as given.
				String name = mDevice.getName().toUpperCase();
				if (m_supports.isSupported(name)) {
					// With a printer argument, the first bonded device matching its address or
					// name returns immediately without a dialog; without one, every supported
					// device is collected for the list.
					if (!TextUtils.isEmpty(printer)) {
						if (address.equals(printer) || name.equals(printer)) {
							m_device = new PrinterDevice(name, address);
							return m_device.getType();
						}
					} else {
						printerlist.add(new String[]{name, address});
					}
				}
			}

			// 仅有一台时自动选择
	        if(!autoselectIfOne){
                if (printerlist.size() == 0){
					m_device	= new PrinterDevice(PrinterType.NOPRINTER);
                    return m_device.getType();
                }
                else if(printerlist.size() == 1){
                    m_device = new PrinterDevice(printerlist.get(0)[0], printerlist.get(0)[1]);
                    return m_device.getType();
                }
            }

	        // 选择
	        int size = printerlist.size();
	        // Each dialog entry shows the name and the address on two lines, in the order of
	        // printerlist, so the clicked index maps back to it.
	        String[] list = new String[size];

	        for (int i = 0; i < size; i++) {
				list[i] = printerlist.get(i)[0]+ "\n"+printerlist.get(i)[1];
	        }

	    	final AlertDialog dialog = new AlertDialog.Builder(m_activity)
	        .setTitle("选择打印机").setCancelable(true)
	        .setSingleChoiceItems(list, 0,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // m_device is replaced before the throw, so the return at the end reads the
                    // chosen printer's type.
                    m_device = new PrinterDevice(printerlist.get(which)[0], printerlist.get(which)[1]);
                    throw new SelectPrinterException();
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling keeps the device built at the start and only marks its type
					// CANCEL.
					m_device.setType(PrinterType.CANCEL);
					dialog.dismiss();
					throw new SelectPrinterException();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					m_device.setType(PrinterType.CANCEL);
					throw new SelectPrinterException();
				}
			}).create();
	    	
	    	// The dialog is placed near the top-left at (20, 200), 300 x 300 px with 70% opacity,
	    	// over an optional background loaded from assets.
	    	Window wind = dialog.getWindow();
	    	if (wind != null) {
	    		Bitmap bmp = AssetsReader.loadBitmap(m_activity, "bkgselprinter.png");
	    		if (bmp != null) {
	    			wind.setBackgroundDrawable(new BitmapDrawable(bmp));
				}
	    		// Clearing these flags lets the dialog window take focus and input-method focus.
	    		wind.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	    		wind.setGravity(Gravity.START|Gravity.TOP);
	    		WindowManager.LayoutParams lp = wind.getAttributes();
	    		lp.x = 20;
				lp.y = 200;
				lp.width = 300;
				lp.height = 300;
				lp.alpha = 0.7f;
				
		    	dialog.show();
			}
	    	
	    	Looper.getMainLooper();
	    	// Blocks on a nested message loop until the dialog is answered. Both dialog buttons and
	    	// the back key throw SelectPrinterException, which unwinds out of Looper.loop() and is
	    	// caught just below as the normal way out. Without the throw this call would never return.
	    	Looper.loop();
		} catch (SelectPrinterException ex) {
			;
		} catch (Exception e) {
			// Any other failure, such as a device with a null name or missing Bluetooth
			// permission, is recorded and reported as ERROR.
			m_error	= e.getMessage();
			m_device.setType(PrinterType.ERROR);
		}

		return m_device.getType();
	}

	/***
	 * 设置连接的打印机
	 * @param printer 打印机名称
	 * @param address 打印机MacAddress
     * @param addressType 地址类型
	 * @return
     */
    public PrinterType setPrinter(String printer, String address, AddressType addressType){
        if (m_device == null){
            m_device	= new PrinterDevice(printer, address);
        }
        else{
            m_device.setprinter(printer, address);
            m_device.checkType();
        }
        return m_device.getType();
    }
	/***
	 * 设置连接的打印机
	 * @param device 打印机
     */
	public void setPrinter(PrinterDevice device){
		// A null device leaves the current selection unchanged.
		if (device != null){
			m_device	= device;
		}
	}

	/***
	 * 当前连接的打印机
	 * @return
     */
	public PrinterDevice getPrinter(){
		return m_device;
	}

	/***
	 * 获取当前连接的打印机的连接状态
	 * @return
     */
	public PrinterConnStatus getPrinterConnStatus(){
		// With no driver the status is Disconnected rather than a query to the printer.
		return m_printer == null ? PrinterConnStatus.Disconnected : m_printer.getPrinterConnStatus();
	}

	/***
	 * 获取当前连接的打印机的状态
	 * @return
	 */
	public PrinterStatus getPrinterStatus() {
		return m_printer == null ? PrinterStatus.Other : m_printer.getPrinterStatus();
	}

    /***
     * 获取当前连接的打印机的类型
     * @return
     */
	public PrinterType getPrinterType(){
		return m_device != null ? m_device.getType() : PrinterType.NOPRINTER;
	}

    /***
     * 获取当前连接的打印机的名称
     * @return
     */
	public String getPrinterName(){
		return m_device != null ? m_device.getName() : "";
	}

    /***
     * 获取当前连接的打印机的地址
     * @return
     */
	public String getPrinterAddr(){
		return m_device != null ? m_device.getAddr() : "";
	}

    /***
     * 获取当前连接的打印机的地址类型
     * @return
     */
	public AddressType getAddressType(){
		// Logs and returns Unknown when no printer has been chosen yet.
		if (m_device==null)
		{
			Clog.v("************************** 设备空");
			return AddressType.Unknown;
		}
		return m_device.getAddressType();
	}

	/**
	 * 获取当前连接的打印机的错误信息
	 * @return
     */
	public String getErrorMsg(){
		return m_error;
	}

	// 连接

	/**
	 * 连接打印机
	 * @param printer
	 * @param address
	 * @return
	 */
	@Override
	public PrintResult openPrinter(String printer, String address) {
		return openPrinter(new PrinterDevice(printer, address));
	}

	@Override
	public PrintResult openPrinter() {
		// Opens m_device only when not already connected, so m_device must be set first by
		// selectPrinter or setPrinter; an open printer yields Other instead of IsOK.
		synchronized (lock) {
			Clog.v("openPrinter("+m_device.toString()+")");
			if (!isPrinterOpen()) {
				return openPrinter(m_device);
			}
		}
		return PrintResult.Other;
	}

	/***
	 * 连接打印机
	 * @param device
	 * @return
     */
	public PrintResult openPrinter(PrinterDevice device) {
		if (device == null)
			return PrintResult.ERR_PARAMS;

		if (device.getType() == PrinterType.NOPRINTER) {
			return PrintResult.ERR_NOPRINTER;
		}

		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter == null)
			return PrintResult.ERR_BTADAPTERNOTFOUND;
		if (!mAdapter.isEnabled())
			return PrintResult.ERR_BTADAPTERCLOSED;

		// A device known only by name gets its address from the first bonded device whose name
		// matches exactly, case included; no match gives ERR_NOADDRESS.
		if (TextUtils.isEmpty(device.getAddr())) {
			Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
			if (devices.size() <= 0) {
				return PrintResult.ERR_NOADDRESS;
			}
			for (BluetoothDevice mDevice : devices) {
				if (mDevice.getName().equals(device.getName())) {
					device.setAddr(mDevice.getAddress());
					break;
				}
			}
			if (TextUtils.isEmpty(device.getAddr())) {
				return PrintResult.ERR_NOADDRESS;
			}
		}

		if (device.getType() == PrinterType.NOSUPPORT) {
			return PrintResult.ERR_NOTSUPPORT;
		}

		// connect has already closed the previous driver, so a failure leaves no driver at all.
		if (!connect(device)) {
			m_printer = null;
			return PrintResult.Disconnected;
		}
		// Only a successful connect replaces the selected device.
		m_device = device;
		return PrintResult.IsOK;
	}
    
	/**
	 * Closes the current printer first, which also commits any pending pages, then creates the
	 * driver for the type: T10 and D20 share the T10 driver, D10 has its own, and T20 and every
	 * other type use the shared T20 instance.
	 */
	private boolean connect(PrinterDevice printer) {
		if (printer != null && printer.getType()!=null) {
			closePrinter();
			Clog.v("打印机类型：" + printer.getType().toString());
			switch (printer.getType()) {
				case T10:
				case D20:
					m_printer    = new PrinterT10Sync(m_activity, m_callback);
					break;
				case D10:
					m_printer   = new PrinterD10Sync(m_activity, m_callback);
					break;
				case T20:
					m_printer    = PrinterT20Sync.getInstance(m_activity, m_callback);
					break;
				default:
					m_printer    = PrinterT20Sync.getInstance(m_activity, m_callback);
			}
			// Result of the synchronous connect decides whether openPrinter reports IsOK or
			// Disconnected.
			return m_printer.connectSynchronous(printer);
		}
		return false;
	}
    @Override
	public boolean isPrinterOpen() {
		return m_printer != null && m_printer.getPrinterConnStatus() == PrinterConnStatus.Connected;
	}

	/**
	 * 关闭打印机
	 */
	@Override
	public int closePrinter() {
		// Pending pages are sent before disconnecting, so closing never silently drops a built
		// job; the return value is always 0.
		commitJob();
		if(m_printer!=null) {
			m_printer.disconnectSynchronous();
			m_printer = null;
		}
		return 0;
	}

	@Override
	public int getParam(int which) {
		return 0;
	}

	@Override
	public int setParam(int which, int value) {
		return 0;
	}

	@Override
	public PrintResult startJob(float width, float height, int direction) {
		// Shorthand for a job with no gap between labels.
		return startJob(width, height, 0, direction);
	}

	/**
	 * 开始打印任务
	 * @param foodWidth
	 * @param foodHeight
	 * @param gapSize
	 * @param direction 打印方向 0:0度; 1:90度; 2:180度; 3:270度 或为0/90/180/270
	 * @return
	 */
	@Override
    public PrintResult startJob(float foodWidth, float foodHeight, float gapSize, int direction) {
		PrintResult r = doStartJob(foodWidth, foodHeight, gapSize, direction);
		if (r == PrintResult.IsOK) {
			// Marks the job explicit so endPage keeps pages for one later commitJob.
			m_startbystartJob   = true;
		}
		return r;
	}

	@Override
	public PrintResult startJob(float foodWidth, float foodHeight, float gapSize, int direction, String docName) {
		return startJob(foodWidth, foodHeight, gapSize, direction);
	}

    /**
     * Validates before touching any state, so a rejected call leaves the previous job intact:
     * direction must be 0-3 or 90/180/270, sizes positive, gap not negative.
     */
    private PrintResult doStartJob(float foodWidth, float foodHeight, float gapSize, int direction) {
    	if (direction!=0 && direction!=1 && direction!=2 && direction!=3
    			&& direction!=90 && direction!=180 && direction!=270)
    		return PrintResult.ERR_PARAMS;
    	if (foodWidth <= 0 || foodHeight <= 0 || gapSize < 0)
    		return PrintResult.ERR_PARAMS;
		// Without a driver any half-built job is discarded and m_device is opened; with one,
		// pending pages are sent first, and IsNoWork (nothing pending) still counts as success.
		if (m_printer == null) {
			abortJob();
			PrintResult r = openPrinter(m_device);
			if (r != PrintResult.IsOK)
				return r;
		} else {
			PrintResult r = commitJob();
			if (r != PrintResult.IsOK && r != PrintResult.IsNoWork)
				return r;
		}
		// 验证通过后，才记录页布局参数、建立画布
		m_pageheight= toPX(foodHeight);
		m_pagewidth = toPX(foodWidth);		
		m_gapsize 	= toPX(gapSize);
		m_printdirection	= direction;
		m_canvas = new Canvas();
		m_paint = new Paint();
		m_bmplist = new LinkedList<Bitmap>();
		m_bmplist.clear();
		/// 设置画笔参数
		m_paint.setAntiAlias(true);
		m_paint.setColor(Color.BLACK);
		m_paint.setStyle(Style.STROKE);
		
		Clog.v("STARTJOB:"+m_pagewidth+","+m_pageheight);
		return PrintResult.IsOK;
    }
	
	/**
	 * Recycles every page bitmap, so pages cannot be drawn on or sent after this; also clears both
	 * job flags so the next draw call starts a fresh job.
	 */
	private void releaseAll() {
		if (m_bmplist != null) {
			for (Bitmap bmp : m_bmplist)
				bmp.recycle();
			m_bmplist.clear();
		}
		m_bmplist = null;
		m_canvas = null;
		m_paint = null;
		m_startbystartJob = false;
		m_bBuilding = false;
	}

	/**
	 * 使用原始的大小画图
	 * @param bmp
	 * @param xpos
	 * @param ypos
	 * @param width
	 * @param height
	 */
	private void drawbmpAt(Bitmap bmp, float xpos, float ypos, float width, float height, Paint paint) {
		// Short form with no reserved strip beside the image.
		drawbmpAt(bmp, xpos, ypos, 0, width, height, paint);
	}

	/**
	 * 使用原始的大小画图, 支持方向
	 * @param bmp
	 * @param xpos
	 * @param ypos
	 * @param orgsize 额外预留的尺寸，0/180度时为高度，90/270度时为宽度
	 * @param allocwidth 文字分配的最小绘图区
	 * @param allocheight 文字分配的最小绘图区
	 * @return
     */
	private float[] drawbmpAt(Bitmap bmp, float xpos, float ypos, float orgsize,
			float allocwidth, float allocheight, Paint paint) {
		float[] realpos = new float[]{xpos, ypos, allocwidth, allocheight};
		if (bmp == null)
			return realpos;
		// Negative sizes are clamped to zero, so a zero box makes centring and end alignment shift
		// the image by its own size.
		allocwidth = allocwidth > 0 ? allocwidth : 0;
		allocheight = allocheight > 0 ? allocheight : 0;
		orgsize = orgsize > 0 ? orgsize : 0;
		float orgwidth, orgheight;
		Bitmap newbmp = null;
		
		// The reserved size lies along height for 0 and 180 degrees and along width for 90 and
		// 270, matching where text under a bar code ends up after rotation.
		switch (m_angle) {
		case 90:
			newbmp = KMBitmap.bmpRotate(bmp, 90);
			orgwidth = orgsize;
			orgheight = 0;
			break;
		case 180:
			newbmp = KMBitmap.bmpRotate(bmp, 180);
			orgwidth = 0;
			orgheight = orgsize;
			break;
		case 270:
			newbmp = KMBitmap.bmpRotate(bmp, -90);
			orgwidth = orgsize;
			orgheight = 0;
			break;
		default:
			newbmp = KMBitmap.bmpRotate(bmp, 0);
			orgwidth = 0;
			orgheight = orgsize;
			break;
		}
		
		/**
		 * 从左到右，从上到下作画，水平垂直偏移都只针对0度定义
		 * 偏移的生效都依据作画顺序，即先偏移80像素再旋转和少些直接80像素的效果是不一样的。后一种会使用
		 * 图片本身的大小偏移后去旋转、绘图。
		 */ 
		// 水平偏移
		float horzOffset = orgwidth + newbmp.getWidth();
		switch (m_horzalign) {
		case 1:
			// Centring example: box 400, image 300, no reserve gives (400 - 300) / 2 = 50 px; with
			// a zero box it is -150, centring the image on xpos.
			horzOffset = (allocwidth - horzOffset)/2;
			break;
		case 2:
			horzOffset = allocwidth - horzOffset;
			break;
		case 0:
		default:
			horzOffset = 0;
			break;
		}
		xpos += horzOffset;
		
		// 垂直偏移
		float vertOffset = orgheight + newbmp.getHeight();
		switch (m_vertalign) {
		case 1:
			vertOffset = (allocheight - vertOffset)/2;
			break;
		case 2:
			vertOffset = allocheight - vertOffset;
			break;
		case 0:
		default:
			vertOffset = 0;
			break;
		}
		ypos += vertOffset;
		
		// 作画
		switch (m_angle) {
		case 90: 	// 原点落在第二象限
			// The image moves right by the reserved width so the strip stays free at its left.
			m_canvas.drawBitmap(newbmp, xpos+orgwidth, ypos, paint);
			
			realpos[0] = xpos;
			realpos[1] = Math.min(ypos, realpos[1]);
			realpos[2] = orgwidth;
			realpos[3] = Math.max(newbmp.getHeight(), allocheight);
			break;
		case 180: 	// 原点落在第三象限
			m_canvas.drawBitmap(newbmp, xpos, ypos+orgheight, paint);
			
			realpos[0] = Math.min(xpos, realpos[0]);
			realpos[1] = ypos;
			realpos[2] = Math.max(newbmp.getWidth(), allocwidth);
			realpos[3] = orgheight;
			break;
		case 270: 	// 原点落在第四象限
			m_canvas.drawBitmap(newbmp, xpos, ypos, paint);

			realpos[0] = xpos + newbmp.getWidth();
			realpos[1] = Math.min(ypos, realpos[1]);
			realpos[2] = orgwidth;
			realpos[3] = Math.max(newbmp.getHeight(), allocheight);
			break;
		default: 	// 原点落在第一象限
			m_canvas.drawBitmap(newbmp, xpos, ypos, paint);

			realpos[0] = Math.min(xpos, realpos[0]);
			// At 0 degrees the strip starts just below the image, with the image's width or the
			// box width, whichever is larger.
			realpos[1] = ypos + newbmp.getHeight();
			realpos[2] = Math.max(newbmp.getWidth(), allocwidth);
			realpos[3] = orgheight;
			break;
		}
		return realpos;
	}
	
    /**
     * 停止任务
     */
	@Override
	public PrintResult abortJob() {
		// Drops all pages without sending them; the connection stays open.
		releaseAll();
		return PrintResult.IsOK;
	}

	@Override
	public PrintResult commitJob() {
		// Default job settings: page direction from the job, one copy, and the shared threshold
		// from Utils.
		Bundle params = new Bundle();
		params.putInt("PRINT_DIRECTION", m_printdirection);
		params.putInt("PRINT_COPIES", 1);
		params.putInt("IMAGE_THRESHOLD", Utils.g_threshHold);

		return commitJob(params);
	}

	/**
	 * Sends pages in order and stops at the first one the driver rejects; pages are always
	 * released, and a failed or driverless send also closes the printer and returns Other.
	 */
	public PrintResult commitJob(Bundle jobParams) {
		// 发送数据 当调用startjob之后，如果有任何页设置，就会进入画页模式，执行完画页之后还有startpage也会视为继续处于画页模式。
		boolean success   = false;
		if (m_bmplist != null && m_bmplist.size() > 0) {
			if (m_printer != null) {
				success = true;
				for (Bitmap m_bitmap : m_bmplist) {
					if (!m_printer.printSynchronous(m_bitmap, jobParams)) {
						success = false;
						break;
					}
				}
			}
			releaseAll();
			if (success) {
				return PrintResult.Success;
			}
			// closePrinter calls commitJob again, which now finds no pages and returns IsNoWork,
			// so this does not recurse further.
			closePrinter();
			return PrintResult.Other;
		} else {
			releaseAll();
			return PrintResult.IsNoWork;
		}
	}
	
	/**
	 * 这里明确一个规定，设计的画页功能全都在指定纸张宽高内完成，正常参数的传入及输出都不会超出纸张范围
	 * @return
	 */

	@Override
	public PrintResult startPage() {
		if (m_canvas == null || m_paint == null || m_bmplist == null) {
			// With no job, one is rebuilt from the stored pixel sizes converted back to mm, e.g.
			// 800 / 8 = 100 mm, and flagged implicit so endPage commits it.
			PrintResult  r = doStartJob(m_pagewidth / MM2PX, m_pageheight / MM2PX, m_gapsize / MM2PX, m_printdirection);
			m_startbystartJob   = false;
			if (r != PrintResult.IsOK)
				return r;
		}
		// A page still under construction is reused; otherwise a new white page is added and
		// becomes the canvas target.
		if (!(m_bmplist.size() > 0 && m_bBuilding)) {
			// Page size in pixels is truncated to whole pixels.
			Bitmap bmp = Bitmap.createBitmap((int)m_pagewidth, (int)m_pageheight, Config.ARGB_8888);
			m_bmplist.add(bmp);
			m_canvas.setBitmap(bmp);
			m_canvas.drawColor(Color.WHITE);
			m_bBuilding = true;
		}
		return PrintResult.IsOK;
	}
	
	private PrintResult enterBuild() {
		// Every drawing call goes through here, so drawing without startJob or startPage still
		// creates a job and a page.
		if (!(m_bmplist != null && m_bmplist.size() > 0 && m_bBuilding)) {
			return startPage();
		}
		return PrintResult.IsOK;
	}

	@Override
	public PrintResult endPage() {
		// For an implicit job the page is printed immediately; for an explicit one the page is
		// only closed, so the next drawing call opens a new page.
		if (m_startbystartJob == false) {
			return commitJob();
		}
		m_bBuilding = false;
		return PrintResult.IsOK;
	}

	/**
	 * 设置项目方向
	 * @param orientation 0~3 或 0/90/180/270
	 * @return
	 */
    @Override
	public PrintResult setItemOrientation(int orientation) {
		// Values 0-3 are multiplied by 90, e.g. 3 becomes 270; degree values are stored as given;
		// anything else leaves m_angle unchanged.
		if (orientation==0 || orientation==1 
			|| orientation==2 || orientation==3) {
			m_angle = orientation*90;
		} else if(orientation==90 || orientation==180 
				|| orientation==270) {
			m_angle = orientation;
		} else {
			return PrintResult.ERR_PARAMS;
		}
		return PrintResult.IsOK;
	}

	@Override
	public int getItemOrientation() {
		return m_angle;
	}

    @Override
	public PrintResult setItemHorizontalAlignment(int alignment) {
		if (alignment == 0 || alignment == 1 || alignment == 2) {
			m_horzalign = alignment;
		} else if (alignment == 3) {
			m_horzAlignLocked	= true;
		} else {
			return PrintResult.ERR_PARAMS;
		}
		return PrintResult.IsOK;
	}

	@Override
	public int getItemHorizontalAlignment() {
		return m_horzalign;
	}

    @Override
    public PrintResult setItemVerticalAlignment(int alignment) {
		if (alignment == 0 || alignment == 1 || alignment == 2) {
			m_vertalign = alignment;
		} else {
			return PrintResult.ERR_PARAMS;
		}
		return PrintResult.IsOK;
	}

	@Override
	public int getItemVerticalAlignment() {
		return m_vertalign;
	}

	@Override
	public PrintResult setItemPenAlignment(int alignment) {
		// 0 draws lines on their given coordinates, 1 shifts them by half the thickness in
		// drawLine.
		if (alignment == 0 || alignment == 1) {
			m_penalignment = alignment;
		} else {
			return PrintResult.ERR_PARAMS;
		}
		return PrintResult.IsOK;
	}

	@Override
	public int getItemPenAlignment() {
		return m_penalignment;
	}


    // 画文字

	@Override
	public PrintResult drawText(String content, int left, int top, int width, int height, int fontHeight, int style) {
		// Style codes: 0 default typeface, 1 bold, 2 slanted, 3 bold and slanted, 4 underline, 8
		// strike-through; each effect is undone afterwards because m_paint is shared, and other
		// codes return ERR_PARAMS without drawing.
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		r = PrintResult.ERR_PARAMS;
		switch (style) {
		case 0:
			m_paint.setTypeface(Typeface.DEFAULT);
			r = drawText(content, left, top, width, height, fontHeight);
			break;
		case 1:
			m_paint.setFakeBoldText(true);
			r = drawText(content, left, top, width, height, fontHeight);
			m_paint.setFakeBoldText(false);
			break;
		case 2:
			m_paint.setTextSkewX(-0.6f);
			r = drawText(content, left, top, width, height, fontHeight);
			m_paint.setTextSkewX(0.0f);
			break;
		case 3:
			m_paint.setFakeBoldText(true);
			m_paint.setTextSkewX(-0.6f);
			r = drawText(content, left, top, width, height, fontHeight);
			m_paint.setFakeBoldText(false);
			m_paint.setTextSkewX(0.0f);
			break;
		case 4:
			m_paint.setUnderlineText(true);
			r = drawText(content, left, top, width, height, fontHeight);
			m_paint.setUnderlineText(false);
			break;
		case 8:
			m_paint.setStrikeThruText(true);
			r = drawText(content, left, top, width, height, fontHeight);
			m_paint.setStrikeThruText(false);
			break;
		default:
			break;
		}
		return r;
	}

	@Override
	public PrintResult drawText(String content, int left, int top, int width, int height, int fontHeight) {
		// Lays the text out unrotated in its own transparent bitmap, then drawbmpAt rotates,
		// aligns and draws it on the page.
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		// Null, empty and newline-only text is rejected before any measuring.
		if (content == null || width < 0 || height < 0 || fontHeight < 0
				|| content.equalsIgnoreCase("")
				|| content.replace("\n", "").equalsIgnoreCase("")) {
			return PrintResult.ERR_PARAMS;
		}
		// A zero font height falls back to the box height in mm, so text with no font height and
		// no box height is rejected.
		if (fontHeight == 0) {
			if (height > 0) {
				fontHeight = height;
			} else {
				return PrintResult.ERR_PARAMS;
			}
		}
		float orgwidth = toPX(width), orgheight = toPX(height);
		float orgfontHeight = (float) (toPX(fontHeight));
		if (orgwidth < 0 || orgheight < 0 || orgfontHeight < 0) {
			return PrintResult.ERR_PARAMS;
		}
		if (orgfontHeight == 0) {
			if (orgheight > 0) {
				orgfontHeight = orgheight;
			} else {
				return PrintResult.ERR_PARAMS;
			}
		}
		// For 90 and 270 degrees width and height swap, because the bitmap is laid out before
		// rotation.
		float drawableW = rotateW(orgwidth, orgheight, m_angle);
		float drawableH = rotateH(orgwidth, orgheight, m_angle);
		if (drawableW < 0 || drawableH < 0) {
			return PrintResult.ERR_PARAMS;
		}
		
		m_paint.setStyle(Style.FILL);
		m_paint.setTextSize(orgfontHeight);

		// 优先绘制一遍，以得到宽高
		// 先划分行
		float limitWidth = drawableW > 0 ? drawableW : Float.MAX_VALUE;
		float curlineW = 0;
		ArrayList<String> drawings = new ArrayList<String>();
		String drawingline = "";
		// Wraps character by character: with a 100 px limit and 30 px glyphs, "ABCD" gives "ABC"
		// (90 px) and "D", since adding D would reach 120; empty lines from consecutive newlines
		// are dropped.
		for (int i = 0; i < content.length(); ++i) {
			char bit = content.charAt(i);
			if (bit == '\n') {
				if (!drawingline.equalsIgnoreCase("")) {
					drawings.add(drawingline);
				}
				drawingline = "";
				curlineW = 0;
				continue;
			}
			float[] charW = {0};
			m_paint.getTextWidths(String.valueOf(bit), charW);
			if (curlineW + charW[0] > limitWidth) {
				if (!drawingline.equalsIgnoreCase("")) {
					drawings.add(drawingline);
				}
				drawingline = "";
				curlineW = 0;
			}
			drawingline += bit;
			curlineW += charW[0];
		}
		if (!drawingline.equalsIgnoreCase("")) {
			drawings.add(drawingline);
		}
		if (drawings.size() <= 0)
			return PrintResult.ERR_RUNERROR;

		float maxW = 0;
		for (String line : drawings) {
			float len = calcLineWidth(line, m_paint);
			if (len > maxW)
				maxW = len;
		}

		// The widest line sets the bitmap width, capped at the drawable width.
		maxW = drawableW > 0 && maxW > drawableW ? drawableW : maxW;

		// fontHeight就是一行的大小
		float rowHeight = orgfontHeight;
		float totalH = rowHeight * (drawings.size());
		totalH = drawableH > 0 && totalH > drawableH ? drawableH : totalH;

		// Sizes are rounded up, e.g. 90.2 px wide gives a 91 px bitmap.
		final Bitmap bmp = Bitmap.createBitmap(Math.round((float)Math.ceil(maxW)), Math.round((float)Math.ceil(totalH)), Config.ARGB_8888);
		Canvas cvs = new Canvas(bmp);
		cvs.drawColor(Color.TRANSPARENT);
		
		// Number of whole rows that fit: total 100 px with 24 px rows gives 4 (remainder 4 is not
		// more than 24), then clamped to at least 1 and at most the line count.
		int totallines = (int)(totalH/rowHeight + 
				(totalH % rowHeight > orgfontHeight ? 1 : 0));
		totallines = totallines > 0 ? totallines : 1;
		totallines = totallines <= drawings.size() ? totallines : drawings.size();
		float xoff;
		for (int i = 0; i < totallines; ++i) {
			// 水平偏移
			xoff = 0;
			// Only the last row is shifted; the alignment code consulted depends on the angle,
			// since the bitmap is rotated afterwards, and at 180 degrees code 0 pushes the row to
			// the right edge of the unrotated bitmap.
			if(i==totallines-1) {
				float lineW = calcLineWidth(drawings.get(i), m_paint);
				switch (m_angle) {
				case 90:
					if (m_vertalign == 1) {
						xoff = (maxW - lineW)/2;
					} else if (m_vertalign == 2) {
						xoff = maxW - lineW;
					}
					break;
				case 180:
					if (m_horzalign == 1) {
						xoff = (maxW - lineW)/2;
					} else if (m_horzalign == 0) {
						xoff = maxW - lineW;
					}
					break;
				case 270:
					if (m_vertalign == 0) {
						xoff = maxW - lineW;
					} else if (m_vertalign == 1) {
						xoff = (maxW - lineW)/2;
					}
					break;
				default:
					if (m_horzalign == 2) {
						xoff = maxW - lineW;
					} else if (m_horzalign == 1) {
						xoff = (maxW - lineW)/2;
					}
					break;
				}
				xoff = xoff < 0 ? 0 : xoff;
			}
			// Baseline at -ascent plus one row per line puts the top of the first row at y = 0.
			cvs.drawText(drawings.get(i), 0 + xoff, 0 - m_paint.getFontMetrics().ascent + rowHeight * i, m_paint);
		}
		// The whole text block is then placed in the caller's box with the current alignment.
		drawbmpAt(bmp, toPX(left), toPX(top), orgwidth, orgheight, m_paint);

		m_paint.setStyle(Style.STROKE);
		
		return PrintResult.IsOK;
	}

    /**
     * Sums per-character widths exactly as the wrapping loop measures them, so line widths and
     * wrap decisions agree.
     */
    private static float calcLineWidth(String charactor, Paint paint) {
        if (charactor == null)
            return 0.0f;
        float totalWidth = 0;
        for (int i = 0; i < charactor.length(); ++i) {
            char bit = charactor.charAt(i);
            float[] charw   = {0};
            paint.getTextWidths(String.valueOf(bit), charw);
            totalWidth += charw[0];
        }
        return totalWidth;
    }

    // 一维条码

	@Override
	public PrintResult draw1DBarcode(String data, int left, int top, int width, int height, int ntextsize) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		// Type 60 selects automatic 1D format detection.
		return draw1DBarcode(data, 60, left, top, width, height, ntextsize);
	}
    
    public PrintResult drawEAN13C(String dataCode, String dataText, int left, int top, int width, int height,
			int textsize) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		try {
			EAN13 ean13 = new EAN13();
			// Scale and fit values divide the caller's sizes by 12.5 and truncate, e.g. textsize
			// 25 gives scale 2; any exception is printed and IsOK is still returned.
			int scale = (int) (textsize / 12.5);
			ean13.setData(dataCode, dataText, scale, scale);

			int fitW = (int) (width / 12.5);
			int fitH = (int) (height / 12.5);
			Bitmap bmp = ean13.getBitmap(fitW,fitH);
			drawbmpAt(bmp, toPX(left), toPX(top), toPX(width), toPX(height), m_paint);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return PrintResult.IsOK;
	}

    @Override
	public PrintResult draw1DBarcode(String data, int type, int left, int top, int width, int height, int ntextsize) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		// Bars need a positive box; text size 0 means no caption.
		if (data == null || data.equalsIgnoreCase("")
				|| width <= 0 || height <= 0 || ntextsize < 0) {
			return PrintResult.ERR_PARAMS;
		}
		float realW = toPX(width), realH = toPX(height);
		float realTextH = (float) toPX(ntextsize);
		float drawableW = rotateW(realW, realH, m_angle);
		float drawableH = rotateH(realW, realH, m_angle);
		// Caption height must leave room for bars: height 10 mm and text 3 mm give 80 px and 24
		// px, leaving 56 px of bars.
		if (drawableH <= realTextH) {
			return PrintResult.ERR_PARAMS;
		}
		EncodeHelper bmpEncoder = new EncodeHelper(data);
		EBarcodeType barcodetype = EBarcodeType.NONE;
		// Type codes map to formats; 24 and 30 both give CODE_39, and unknown codes give NONE.
		switch (type) {
		case 20: barcodetype = EBarcodeType.UPC_A;		break;
		case 21: barcodetype = EBarcodeType.UPC_E;		break;
        case 20+2: barcodetype = EBarcodeType.EAN_13; break;
		case 20+3: barcodetype = EBarcodeType.EAN_8; break;
		case 20+4: barcodetype = EBarcodeType.CODE_39; break;
		case 20+5: barcodetype = EBarcodeType.ITF;		break;
		case 20+6: barcodetype = EBarcodeType.CODEBAR;	break;
		case 20+7: barcodetype = EBarcodeType.CODE_93;	break;
		case 20+8: barcodetype = EBarcodeType.CODE_128; break;
		case 20+9: barcodetype = EBarcodeType.ISBN;		break;
		case 30: barcodetype = EBarcodeType.CODE_39; break;
		case 60: barcodetype = EBarcodeType.BARCODE_1D_AUTO; break;
		default: barcodetype = EBarcodeType.NONE;
		}
		bmpEncoder.setBarcodeFormat(barcodetype);

		// Bars fill the rotated box width and the height left after the caption.
		final Bitmap bmp = bmpEncoder.encodeAsBitmap(Math.round((float)Math.ceil(drawableW)), Math.round((float)Math.ceil(drawableH-realTextH)));
		if (bmp == null)
			return PrintResult.ERR_RUNERROR;

		// Caption height is passed as the reserved size, so drawbmpAt keeps a strip beside the
		// bars and returns where it lies.
		float[] tobedrawsize = drawbmpAt(bmp, toPX(left), toPX(top), realTextH, realW, realH, m_paint);
		if (tobedrawsize == null || tobedrawsize.length < 4) {
			return PrintResult.ERR_RUNERROR;
		}

		// The caption is drawn into that strip, converted back to mm, centred along the bar axis
		// unless alignment is locked, and the caller's alignment is restored afterwards.
		if(ntextsize > 0) {
			int htextAlign = m_horzalign, vtextAlign = m_vertalign;
			// 强制设置直接放在条码正下方，居中
			if (!m_horzAlignLocked) {
				if (!(m_angle == 90 || m_angle == 270)) {
					setItemHorizontalAlignment(1);		// 水平居中
				} else {
					setItemVerticalAlignment(1);		// 垂直居中
				}
			}
			r = drawText(data, Math.round(tobedrawsize[0] / MM2PX), Math.round(tobedrawsize[1] / MM2PX), Math.round(tobedrawsize[2] / MM2PX), Math.round(tobedrawsize[3] / MM2PX), ntextsize);
			setItemHorizontalAlignment(htextAlign);
			setItemVerticalAlignment(vtextAlign);
		}
		return r;
	}

	// 二维条码
    
    @Override
	public PrintResult draw2DQRCode(String data, int left, int top, int width, int height) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		return doDraw2DBarcode(data, left, top, width, height, EBarcodeType.QR_CODE);
	}

	@Override
	public PrintResult draw2DPdf417(String data, int left, int top, int width, int height) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		return doDraw2DBarcode(data, left, top, width, height, EBarcodeType.PDF_417);
	}

    /**
     * Renders QR or PDF417 into the rotated box and places it with the current alignment.
     */
    private PrintResult doDraw2DBarcode(String data, int left, int top,
                                        int width, int height, EBarcodeType barcodeType) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
        if (data == null || data.equalsIgnoreCase("") || width < 0
                || height < 0) {
            return PrintResult.ERR_PARAMS;
        }

        float realW = toPX(width), realH = toPX(height);
        if (realW < 0 || realH < 0) {
            return PrintResult.ERR_PARAMS;
        }
        float drawableW = rotateW(realW, realH, m_angle);
        float drawableH = rotateH(realW, realH, m_angle);
        // If either side is zero, the larger side is used for both, e.g. 20 x 0 mm gives 160 x 160
        // px.
        if (drawableW <= 0 || drawableH <= 0) {
            drawableW = Math.max(drawableW, drawableH);
            drawableH = drawableW;
        }

        int qrExtent = Math.round((float) Math.ceil(drawableW));
        EncodeHelper qrcodebmpcreator = new EncodeHelper(data);
        qrcodebmpcreator.setBarcodeFormat(barcodeType);
        final Bitmap bmp = qrcodebmpcreator.encodeAsBitmap(qrExtent, Math.round((float) Math.ceil(drawableH)));
        if (bmp == null)
            return PrintResult.ERR_RUNERROR;
        drawbmpAt(bmp, toPX(left), toPX(top), realW, realH, m_paint);
        return PrintResult.IsOK;
    }

    /// 基本图形
    
	@Override
	public PrintResult drawRectangle(int left, int top, int width, int height, int thickness) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeWidth(toPX(thickness));
		// The outline is inset by half the thickness so the stroke stays inside the box; halving
		// is integer mm, e.g. thickness 3 insets by 1 mm.
		m_canvas.drawRect(toPX(left+thickness/2), toPX(top+thickness/2), toPX(left+width-thickness/2), toPX(top+height-thickness/2), m_paint);
		return PrintResult.IsOK;
	}

	@Override
	public PrintResult drawFillRectangle(int left, int top, int width, int height) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		m_paint.setStyle(Style.FILL);
		// Fill uses the full box with no inset, then the shared paint goes back to STROKE.
		m_canvas.drawRect(toPX(left), toPX(top), toPX(left+width), toPX(top+height), m_paint);
		m_paint.setStyle(Style.STROKE);
		return PrintResult.IsOK;
	}

	@Override
	public PrintResult drawRoundRectangle(int left, int top, int width, int height, int rx, int ry, int thickness) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		
		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeWidth(toPX(thickness));
		// Same half-thickness inset as drawRectangle; corner radii are converted from mm.
		RectF rect = new RectF(toPX(left+thickness/2), toPX(top+thickness/2), toPX(left+width-thickness/2), toPX(top+height-thickness/2));
		m_canvas.drawRoundRect(rect, toPX(rx), toPX(ry), m_paint);
		return PrintResult.IsOK;
	}

	@Override
	public PrintResult drawFillRoundRectangle(int left, int top, int width, int height, int rx, int ry) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		m_paint.setStyle(Style.FILL);
		RectF rect = new RectF(toPX(left), toPX(top), toPX(left+width), toPX(top+height));
		m_canvas.drawRoundRect(rect, toPX(rx), toPX(ry), m_paint);
		m_paint.setStyle(Style.STROKE);
		return PrintResult.IsOK;
	}

	@Override
	public PrintResult drawEllipse(int left, int top, int width, int height, int thickness) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		
		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeWidth(toPX(thickness));
		// Oval inscribed in the inset box, so a width-equal-to-height box gives a circle.
		RectF rect = new RectF(toPX(left+thickness/2), toPX(top+thickness/2), toPX(left+width-thickness/2), toPX(top+height-thickness/2));
		m_canvas.drawOval(rect, m_paint);
		
		return PrintResult.IsOK;
	}

	@Override
	public PrintResult drawFillEllipse(int left, int top, int width, int height) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		
		m_paint.setStyle(Style.FILL);
		RectF rect = new RectF(toPX(left), toPX(top), toPX(left+width), toPX(top+height));
		m_canvas.drawOval(rect, m_paint);
		m_paint.setStyle(Style.STROKE);
		
		return PrintResult.IsOK;
	}

	@Override
	public PrintResult drawLine(int fromx, int fromy, int tox, int toy, int thickness) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		// Converts all values to pixels and leaves the pen alignment to the float version.
		return drawLine(toPX(fromx), toPX(fromy), toPX(tox), toPX(toy), toPX(thickness));
	}

	private PrintResult drawLine(float fromx, float fromy, float tox, float toy, float thickness) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeWidth(thickness);
		// With pen alignment 1 the line is moved sideways by half its thickness; vertical lines
		// (equal x) are drawn unshifted, and horizontal ones move down by half.
		if (m_penalignment == 1) {
			if (fromx == tox) {
				m_canvas.drawLine(fromx, fromy, tox, toy, m_paint);
			} else {
				double slope = calSlope(fromx, fromy, tox, toy);
                float[] linePos = new float[]{fromx, fromy, tox, toy};
				float halfThickness = thickness/2, zero = 0.0f;
				if (slope > zero) {
					// Direction cosine and sine from the slope: slope 1 gives cos about 0.707, so
					// a 4 px line shifts by about 1.41 px on each axis.
					double cosA = Math.sqrt(1/(Math.pow(slope, 2)+1));
					double sinA = cosA * slope;
					linePos[0] -= halfThickness * sinA;
					linePos[1] += halfThickness * cosA;
					linePos[2] -= halfThickness * sinA;
					linePos[3] += halfThickness * cosA;
				} else if (slope < zero) {
					double cosA = Math.sqrt(1/(Math.pow(slope, 2)+1));
					double sinA = cosA * Math.abs(slope);
					linePos[0] += halfThickness * sinA;
					linePos[1] += halfThickness * cosA;
					linePos[2] += halfThickness * sinA;
					linePos[3] += halfThickness * cosA;
				} else {
					linePos[1] += halfThickness;
					linePos[3] += halfThickness;
				}
				m_canvas.drawLine(linePos[0], linePos[1], linePos[2], linePos[3], m_paint);
			}
		} else if (m_penalignment == 0) {
			m_canvas.drawLine(fromx, fromy, tox, toy, m_paint);
		}
		return PrintResult.IsOK;
	}

    /**
     * int型数组，值为虚线段轮流的长度
     * @param fromx 起点x
     * @param fromy 起点y
     * @param tox 终点x
     * @param toy 终点y
     * @param thickness 线宽
     * @param dashpattern 间隔的长度虚线，从实开始
     * @param datalength 长度
     * @return
     */
	@Override
	public PrintResult drawDashLine(int fromx, int fromy, int tox, int toy, int thickness,
			int[] dashpattern, int datalength) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		if (dashpattern.length == 0 || datalength <= 0)
			return PrintResult.ERR_PARAMS;

		float realThickness = (float)toPX(thickness);
		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeWidth(realThickness);
		
		float StartX = toPX(fromx), StartY = toPX(fromy), StopX = toPX(tox), StopY = toPX(toy);
		// Endpoints are ordered so drawing always runs toward larger x.
		if (fromx >= tox) {
			StartX = toPX(tox);
			StartY = toPX(toy);
			StopX = toPX(fromx);
			StopY = toPX(fromy);
		}
		
		double dis = Math.sqrt(Math.pow((StartX - StopX), 2) + Math.pow((StartY - StopY), 2));

		ArrayList<Float> linepattern = new ArrayList<Float>();
		// Example: pattern {3, 2}, length 2 and an 80 px line give segments 24, 16, 24, 16,
		// stopping once their sum reaches 80; the last segment may overrun the end point.
		datalength = dashpattern.length < datalength ? dashpattern.length : datalength;
		for(int i = 0, tot = 0; tot < dis; ) {
			tot += toPX(dashpattern[i]);
			linepattern.add(toPXF(dashpattern[i]));
			if (++i == datalength) {
				i = 0;
			}
		}
		
		// StartX,StartY ==> StopX,StopY的斜率
		double slope = calSlope(StartX, StartY, StopX, StopY);
		float[] linePos = new float[]{StartX, StartY, 0, 0};
		boolean blankline = false;
		for (float size : linepattern) {
			if (slope == Double.NEGATIVE_INFINITY) {
				linePos[2] = linePos[0];
				linePos[3] = linePos[1] - size;
			} else if (slope == Double.POSITIVE_INFINITY) {
				linePos[2] = linePos[0];
				linePos[3] = linePos[1] + size;
			} else if (slope >= 0) {
				linePos[2] = (float) (linePos[0] + size * Math.sqrt(1 / ( Math.pow(slope, 2) + 1) ));
				linePos[3] = (float) (linePos[1] + size * Math.sqrt(Math.pow(slope, 2) / (Math.pow(slope, 2) + 1) ));
			} else if (slope < 0) {
				linePos[2] = (float) (linePos[0] + size * Math.sqrt( 1 / ( Math.pow(slope, 2) + 1) ));
				linePos[3] = (float) (linePos[1] - size * Math.sqrt(Math.pow(slope, 2) / (Math.pow(slope, 2) + 1) ));
			} else {
				linePos[2] = 0;
				linePos[3] = 0;
			}
			// Even-numbered segments are drawn and odd ones skipped, so each dash starts where the
			// previous gap ended.
			if(blankline == false) {
				r = drawLine(linePos[0], linePos[1], linePos[2], linePos[3], realThickness);
				if (r != PrintResult.IsOK)
					return r;
			}
			blankline = !blankline;
			
			linePos[0] = linePos[2];
			linePos[1] = linePos[3];
		}
		
		return PrintResult.IsOK;
	}

	@Override
	public PrintResult drawDashLine(int fromx, int fromy, int tox, int toy, int thickness, int dashline, int blankline) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		// Two-value form: one dash length and one gap length, repeated.
		return drawDashLine(fromx, fromy , tox, toy, thickness, new int[]{dashline, blankline}, 2);
	}

	@Override
	public PrintResult drawDashLine(int fromx, int fromy, int tox, int toy, int thickness, int dashline,
			int blankline, int dashline2, int blankline2) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		// Four-value form: dash, gap, second dash, second gap, repeated.
		return drawDashLine(fromx, fromy , tox, toy, thickness, new int[]{dashline, blankline, dashline2, blankline2}, 4);
	}


	/// 图片

	@Override
	public PrintResult drawImage(String path, int left, int top, int width, int height) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		// Missing or non-file paths give ERR_BITMAP; any decode or read failure is also reported
		// as ERR_BITMAP.
		if (path == null || width < 0 || height < 0) {
			return PrintResult.ERR_PARAMS;
		}
		try {
			File ofile = new File(path);
			if (!ofile.exists() || !ofile.isFile()) {
                return PrintResult.ERR_BITMAP;
			}
			FileInputStream fis = new FileInputStream(ofile);
			r = drawBitmap(fis, left, top, width, height);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
            r = PrintResult.ERR_BITMAP;
		} catch (IOException e) {
			e.printStackTrace();
            r = PrintResult.ERR_BITMAP;
		} catch (Exception e) {
			r = PrintResult.ERR_BITMAP;
		}
		return r;
	}

	@Override
	public PrintResult drawBitmap(Bitmap bitmap, int left, int top, int width, int height) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
        // Mode 0x0101 draws the image with its original colours.
        return drawBitmap(bitmap, left, top, width, height, 0x0101);
	}

    /**
     * 绘制位图
     * @param bitmap
     * @param left
     * @param top
     * @param width
     * @param height
     * @param mode 处理模式: 0x0101=原图绘制 0x0100=灰度化 0~255=以该值为阈值二值化
     * @return
     */
    @Override
    public PrintResult drawBitmap(Bitmap bitmap, int left, int top, int width, int height, int mode) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;

        if (bitmap == null || width < 0 || height < 0) {
            return PrintResult.ERR_PARAMS;
        }
        // Modes 0-255 threshold the image, 0x0100 makes it grey, 0x0101 keeps the original; other
        // values are rejected.
        if (mode > 0x0101 || mode < 0) {
            return PrintResult.ERR_PARAMS;
        }

        float realW = toPX(width), realH = toPX(height);
		if (realW < 0 || realH < 0) {
			return PrintResult.ERR_PARAMS;
		}
        float drawableW = rotateW(realW, realH, m_angle);
        float drawableH = rotateH(realW, realH, m_angle);
        if (drawableW < 0 || drawableH < 0) {
            return PrintResult.ERR_PARAMS;
        }
        // A zero width or height means use the bitmap's own size on that axis.
        if (drawableW <= 0 ) {
            drawableW = (float) bitmap.getWidth();
        }
        if (drawableH <= 0) {
            drawableH = (float) bitmap.getHeight();
        }

        Clog.v("to:"+bitmap.getWidth()+","+bitmap.getHeight()+"--"+drawableW+","+drawableH);
        // The source is cropped from its top-left corner, not scaled, so the requested pixel size
        // must not exceed the bitmap or createBitmap throws.
        Bitmap to   = Bitmap.createBitmap(bitmap, 0, 0, Math.round((float)Math.ceil(drawableW)), Math.round((float)Math.ceil(drawableH)));
        if (to == null || to.getWidth() <= 0 || to.getHeight() <= 0)
            return PrintResult.ERR_BITMAP;

		if (mode == 0x0101) {	// 0x0101 =原图绘制
			drawbmpAt(to, toPX(left), toPX(top), realW, realH, m_paint);
		} else {
			if (mode == 0x0100) {	// 0x0100 =灰度化

				Paint paint = new Paint();
				ColorMatrix cm = new ColorMatrix(); //新建一个颜色矩阵
				// Saturation 0 in the colour matrix turns each pixel grey while keeping alpha.
				cm.setSaturation(0);                //去除饱和度，变为灰度
				ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);//用颜色矩阵新建颜色过滤器
				paint.setColorFilter(cf);           //设置画笔过滤器
				// The grey copy is ARGB_8888, so transparent areas stay transparent.
				Bitmap tmp = Bitmap.createBitmap(to.getWidth(), to.getHeight(), Bitmap.Config.ARGB_8888);
				new Canvas(tmp).drawBitmap(to, 0, 0, paint);
				to = tmp;

			} else {			// 以mode为阈值二值化
				// Thresholding writes into the cropped bitmap pixel by pixel.
				to = bmpColorToWB(to, mode);
				if(to == null)
					return PrintResult.ERR_BITMAP;
			}

			drawbmpAt(to, toPX(left), toPX(top), realW, realH, m_paint);
		}
		return PrintResult.IsOK;
	}

    @Override
	public PrintResult drawBitmap(InputStream inputStream, int left, int top, int width, int height) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		if (inputStream == null) {
			return PrintResult.ERR_PARAMS;
		}
		// A stream that cannot be decoded yields null, which the bitmap overload rejects with
		// ERR_PARAMS.
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

        return drawBitmap(bitmap, left, top, width, height);
	}

    @Override
    public PrintResult drawBitmap(InputStream inputStream, int left, int top, int width, int height, int mode) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
        if (inputStream == null) {
            return PrintResult.ERR_PARAMS;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        return drawBitmap(bitmap, left, top, width, height, mode);
    }
    
	@Override
	public PrintResult drawDrawable(Drawable drawable, int left, int top, int width, int height) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
		if (drawable == null) {
			return PrintResult.ERR_PARAMS;
		}
		// The drawable must be a BitmapDrawable; its bitmap is drawn with original colours.
		return drawBitmap(((BitmapDrawable)drawable).getBitmap(), left, top, width, height);
	}

	@Override
    public PrintResult drawDrawable(Drawable drawable, int left, int top, int width, int height, int mode) {
		PrintResult r = enterBuild();
		if (r != PrintResult.IsOK)
			return r;
        if (drawable == null) {
            return PrintResult.ERR_PARAMS;
        }
        return drawBitmap(((BitmapDrawable)drawable).getBitmap(), left, top, width, height);
    }

    /**
     * 获取打印机版本信息
     * @return
     */
	@Override
	public String getVersion() {
		// Asks the connected printer for its version; with no driver the result is empty.
		return m_printer != null ? m_printer.QueryVersionSync() : "";
	}

    // 辅助函数

	private static Bitmap bmpColorToWB(Bitmap mBitmap, int th) {
		if (mBitmap == null || mBitmap.getHeight() <= 0 || mBitmap.getWidth() <= 0) return null;
		int mBitmapHeight = mBitmap.getHeight();
		int mBitmapWidth = mBitmap.getWidth();
		double colorgray = 0;
		
		for (int nY = 0; nY < mBitmapHeight; nY++) {
			for (int nX = 0; nX < mBitmapWidth; nX++) {
				int pixcolor = mBitmap.getPixel(nX, nY);
				
				int nR, nG, nB;
				nR = Color.red(pixcolor);
				nG = Color.green(pixcolor);
				nB = Color.blue(pixcolor);
				
				colorgray = nR * 0.30 + nG * 0.59 + nB * 0.11;
				
				if (colorgray > th) {
					mBitmap.setPixel(nX, nY, Color. WHITE);
				} else {
					mBitmap.setPixel(nX, nY, Color.BLACK );
				}
			}
		}
		return mBitmap;
	}

	/**
	 * Rounds to whole pixels, e.g. 1.3 mm becomes 10 px; toPXF keeps the fraction for dash
	 * lengths.
	 */
	private int toPX(float mm) {
		return Math.round(mm * MM2PX);
	}

	private float toPXF(float mm) {
		return mm * MM2PX;
	}
	
	/**
	 * 从起点开始划线时计算斜率，垂直为InfiniteD
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
	private static double calSlope(double x1, float y1, double x2, double y2) {
		// For (0,0) to (10,5) this gives 0.5; equal x gives positive or negative infinity by the
		// sign of y1 - y2, and identical points give NaN.
		return (y1-y2)/(x1-x2);
	}

	/**
	 * 方向旋转后的宽
	 * @param w
	 * @param h
	 * @param dir
     */
	private static float rotateW(float w, float h, int dir) {
		// At 90 and 270 degrees the box is turned, so width and height swap; rotateH mirrors this.
		switch (dir) {
			case 90:
			case 270:
				return h;
			default:
				break;
		}
		return w;
	}

	/**
	 * 方向旋转后的高
	 * @param w
	 * @param h
	 * @param dir
     */
	private static float rotateH(float w, float h, int dir) {
		switch (dir) {
			case 90:
			case 270:
				return w;
			default:
				break;
		}
		return h;
	}
}
