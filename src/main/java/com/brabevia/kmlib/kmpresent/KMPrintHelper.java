/*
 * Turns label XML or a bitmap into LabelModel pages, can show a preview dialog built in code, and
 * sends the pages to a Bluetooth printer of type T10 or T20 on worker threads. Each public print
 * call blocks its thread in Looper.loop() until a previewHandler case throws PreviewException,
 * then turns the page counters and m_taskStatus into a PrintStatus. Worker threads and the printer
 * callback report back only by posting messages to previewHandler, which update shared fields such
 * as m_currpageprinted, m_totalpage and progressR and switch which of the three toolbars is shown.
 * prepareModels (or printBitmap) must fill m_models before doLabelPrint runs, and the helper must
 * be built on the thread that later calls the print methods.
 */
package com.brabevia.kmlib.kmpresent;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmlib.exception.NoFindFileException;
import com.brabevia.kmlib.exception.PreviewException;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.bluetooth.TaskDataT20;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.device.SupportedPrinters;
import com.brabevia.kmlib.kmcommon.helper.PrintProgress;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.helper.PrinterConnStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterRespond;
import com.brabevia.kmlib.kmcommon.helper.PrinterStatus;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.utils.Utils;
import com.brabevia.kmlib.kmcommon.view.KMListView;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmcommon.view.KMWindow;
import com.brabevia.kmlib.kmprintAsync.CommandT20;
import com.brabevia.kmlib.kmprintSync.IKMPrintSync;
import com.brabevia.kmlib.kmprintSync.KMPrintSync;
import com.brabevia.kmlib.kmprintSync.PrinterInstance;
import com.brabevia.kmlib.kmprinter.KMSimpleCallback;
import com.brabevia.kmlib.kmprintsdk.cpcl.PrtPage;
import com.brabevia.kmlib.kmprintsdk.entity.DataEntity;
import com.brabevia.kmlib.kmprintsdk.entity.LabelTypeEntity;
import com.brabevia.kmlib.kmprintsdk.factory.ModelFactory;
import com.brabevia.kmlib.kmprintsdk.model.LabelModel;
import com.brabevia.kmlib.kmprintsdk.model.dataModel.BaseDataModel;

import app.printer.ui.LabelAdapter;
import app.printer.ui.LabelItem;
import app.printer.ui.PrintStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KMPrintHelper {
	/**
	 * Stage of the current job; after the loop ends, doLabelPrint uses it to tell a cancelled
	 * preview from a started print, and showStatusStr picks its status prefix from it.
	 */
	static private final int taskPreview = 0;
	static private final int taskPrinting = 1;
	static private final int taskComplete = 2;

	/**
	 * Values for m_helperStatus; setHelperStatus maps each one to the single toolbar that is
	 * visible in the preview dialog.
	 */
	static private final int statusPreview = 0;
	static private final int statusPrinting = 1;
	static private final int statusPause = 2;
	static private final int statusComplete = 3;

	/**
	 * Codes handled by previewHandler. The meaning of arg1 depends on the code: a PrinterStatus
	 * ordinal for MSG_CHANGEPRINTERSTATUS, a 1-based page index for MSG_SUCCESSPRINT and
	 * MSG_STARTCOPY, and a PrintStatus ordinal for MSG_PRINTSTOP.
	 */
	static private final int MSG_FINISH = 0;
	static private final int MSG_STARTPRINT = 1;
	static private final int MSG_SHOWPROGRESSACTION = 3;
	static private final int MSG_CHANGEPRINTERSTATUS = 4;
	static private final int MSG_PRINTSTOP = 5;
	static private final int MSG_STARTCOPY = 22;
	static private final int MSG_SUCCESSPRINT = 23;

	/**
	 * Posted by the preview toolbar buttons; each one acts on the list item at modelidx.
	 */
	static private final int MSG_ACTION_LAGERER = 101;
	static private final int MSG_ACTION_SMALLER = 102;
	static private final int MSG_ACTION_CHAGEELEMENT = 103;
	static private final int MSG_ACTION_ROTATE = 104;

	static private final int MSG_ACTION_PREVIEW = 202;
	static private final int MSG_ACTION_REALEFFECT = 201;

	/**
	 * RESUME carries on from the page after the last one handed to the printer, while PAUSE closes
	 * the printer connection.
	 */
	static private final int MSG_ACTION_RESUME = 901;
	static private final int MSG_ACTION_PAUSE = 902;

	// 所有可支持的打印机类型
	public SupportedPrinters km_printers;
	// 供打印的标签数据
	public List<LabelModel> m_models;
	// 返回结果
	private List<String> SuccessPrintPages = new ArrayList<>();
	/**
	 * Set from exception messages in prepareModels, doPrint, execPrint and getDefaultPrinter, and
	 * from nowhere else; it is never cleared between jobs.
	 */
	private String m_reason;

	public List<LabelTypeEntity> km_labelTypeList;
	// 自动识别标签类型
	private List<String> km_printTypeIdentify = new ArrayList<>();

	/**
	 * Page indices reported as printed, formatted by List.toString, for example "[1, 2, 3]"; the
	 * list grows across jobs and is cleared only when the user reprints after completion.
	 */
	public String getResult() {
		return SuccessPrintPages.toString();
	}

	public String getReason() {
		return m_reason;
	}

	/**
	 * The last page index reported by MSG_SUCCESSPRINT, which equals the number printed because
	 * the indices arrive as a 1-based running count.
	 */
	public int getPrintSuccessNum() {
		return m_currpageprinted;
	}

	private void setResult(String str){
		m_reason=str;
	}
	/**
	 * True while a blocking call sits in Looper.loop(). Handler cases throw PreviewException only
	 * when it is set, and they clear it first, so a second ending message does not throw outside
	 * the loop.
	 */
	private boolean inLoop = false;



	private Activity mActivity;
	/**
	 * With a preview, when this is true a finished job closes the dialog and returns to the caller
	 * at once; when it is false the dialog stays open showing the reprint button.
	 */
	private boolean m_bHome = false;
	private int m_helperStatus = 0;
	private int m_taskStatus = 0;
	private AlertDialog mpreviwDialog;// 预览进度对话框
	private TextView tv_status;
	private TextView tv_progress,tv_print;
	private Button btnPause, btnResume,btnCancel;

	private TextView txtCopy;
	/**
	 * An index into the adapter's flattened list, not into m_models; each LabelItem's row and
	 * subIndex map it back to a model and a page.
	 */
	private int modelidx = 0;
	private LabelAdapter mpreviewAdapter;
	private boolean m_bPreview;
	private LinearLayout ll_preview,ll_printing,ll_pause;

	private PrinterStatus m_currentstatus;
	/**
	 * m_currpagesended is the page last handed to the printer, m_currpageprinted is the page last
	 * confirmed, and m_totalpage is the number of pages times the copy count.
	 */
	private int m_currpageprinted, m_currpagesended, m_totalpage;

	/**
	 * Set only on the T10 path; the T20 path goes through the PrinterInstance singleton instead.
	 */
	private IKMPrintSync g_printAPI;
	private PrinterType m_printertype;
	private PrinterDevice m_device;

	/**
	 * 处理预览的工作线程消息
	 */
	private Handler previewHandler = new Handler(new Handler.Callback() {
		// The handler is bound to the looper of the thread that constructs this helper. The
		// blocking calls spin that same looper, so they must run on that thread for these messages
		// to arrive there and for the PreviewException thrown here to escape their Looper.loop().
		@Override
		public boolean handleMessage(Message message) {
			Clog.v("接收消息：" + message.toString());
			switch (message.what) {
			// Sent by the back button, by the end button when nothing is printing, and by the
			// device scan when it ends; it unwinds the blocking loop.
			case MSG_FINISH: {
				if (m_bPreview && mpreviwDialog != null) {
					mpreviwDialog.dismiss();
				}
				if (inLoop){
					inLoop=false;
					throw new PreviewException();
				}
				return false;
			}
			case MSG_CHANGEPRINTERSTATUS: {
				// arg1 is a PrinterStatus ordinal; a value outside the enum range would throw
				// ArrayIndexOutOfBoundsException here.
				PrinterStatus newstatus = PrinterStatus.values()[message.arg1];
				String strStatus = "CHANGESTATUS:" + newstatus.toString();
				if (message.obj != null) {
					strStatus += message.obj.toString();
				}
				Clog.v(strStatus);
				// Once the job is complete, later status messages are ignored, for example the
				// "断开" sent by ClosePrint's delayed close, so the completion toolbar stays as it
				// is.
				if (m_helperStatus == statusComplete) {
					return false;
				}

				// A ready printer only refreshes the preview text and returns before the cancel
				// logic below, so it never stops a running job.
				if (newstatus == PrinterStatus.IsOK) {
					// 只有在预览且处于暂停状态时，才允许继续
					if (m_bPreview && m_helperStatus == statusPause) {
						setHelperStatus(statusPause);
						EnableContinue();
					}
					if (m_bPreview) {
						showStatusStr(newstatus);
					}
					return true;
				}
				// Any other status stops an active print: the helper switches to pause and, if the
				// T20 connection is open, sends the board the cancel-print command.
				if (m_helperStatus == statusPrinting) {
					setHelperStatus(statusPause);
					PrinterInstance printAPI = PrinterInstance.getInstance();
					if (printAPI != null && printAPI.isPrinterOpen()) {
						printAPI.sendBytesData(CommandT20.CMD_CANCEL_PRINT);// 向板子发送一条指令，用来停止打印
					}
				}
				// 3.根据对应的状态进行处理 (the preview shows the status once, below, which also
				// disables continue for a status other than IsOK)
				switch (newstatus) {
				case KMIP_NOPAPER:
					progressR = PrintStatus.NOPAPER;
					break;
				case KMIP_TPHOPENED:
					progressR = PrintStatus.HEADOPENED;
					break;
				default:
					progressR = PrintStatus.OTHERERR;
					break;
				}
				// 4.提出Task
				if (m_bPreview) {
					showStatusStr(newstatus);
				} else {
					// Without a preview there is nothing to resume, so a printer fault ends the
					// job: the connection is closed and the loop is unwound so doLabelPrint
					// returns, while progressR keeps the mapped cause.
					ClosePrint(true);
					if (inLoop){
						inLoop=false;
						throw new PreviewException();
					}
				}
				return false;
			}
			case MSG_SUCCESSPRINT: {
				// arg1 is the 1-based running page index. For example, with 3 label pages and 2
				// copies the indices run 1 to 6, m_totalpage is 6, and index 6 completes the job.
				m_currpageprinted = message.arg1;
				Clog.v("消息" + m_currpageprinted + "/" + m_totalpage);
				SuccessPrintPages.add(m_currpageprinted + "");
				// 更新进度
				if (m_bPreview) {
					tv_progress.setText("【" + m_currpageprinted + "/" + m_totalpage + "】已打印");
				}

				if (m_currpageprinted >= m_totalpage) {
					m_taskStatus = taskComplete;
					setHelperStatus(statusComplete);
					if (m_bPreview) {
						tv_status.setText("【" + m_currpageprinted + "/" + m_totalpage + "】完成打印");
					}
					Clog.v("打印完成");
					ClosePrint(true);
					// 预览短路，马上返回
					if ((!m_bPreview) || (m_bHome)) {
						if (m_bPreview && mpreviwDialog != null) {
							mpreviwDialog.dismiss();
						}
						if (inLoop){
							inLoop=false;
							throw new PreviewException();
						}
					}
				}
				return false;
			}
			case MSG_SHOWPROGRESSACTION: {
				if (m_bPreview) {
					// This produces text such as "【2/6】联接..." from the counters and the step text
					// carried in obj.
					String progressText = "【" + m_currpageprinted + "/" + m_totalpage + "】";
					if (message.obj != null) {
						progressText += message.obj.toString();
					}
					tv_progress.setText(progressText);
					showStatusStr(m_currentstatus);
				}
				return false;
			}
			case MSG_STARTCOPY: {
				// arg1 here is the index of the page being sent; MSG_ACTION_RESUME continues
				// from this value plus one.
				m_currpagesended = message.arg1;
				Clog.v("正传输" + m_currpagesended + "页");
				break;
			}
			case MSG_STARTPRINT: {
				if (m_bPreview) {
					setHelperStatus(statusPrinting);
					// Reads the copy count shown in txtCopy, passing 1 as the fallback, and starts
					// the worker with it.
					int numCopy = KMView.getInt(txtCopy, 1);
					startPrintWithProgress(numCopy);
					return true;
				}
				return false;
			}
			case MSG_PRINTSTOP: {
				Clog.v("打印停止");
				// arg1 carries a PrintStatus ordinal.
				PrintStatus olderr = PrintStatus.values()[message.arg1];
				// In a preview the error is shown and an active print drops to pause so the user
				// can retry; in a direct print the cause is kept in progressR and the blocking
				// call is unwound.
				if (m_bPreview) {
					if (m_helperStatus == statusPrinting) {
						setHelperStatus(statusPause);
					}
					tv_status.setText(olderr.toString());
				} else {
					progressR = olderr;
					ClosePrint(true);
					if (inLoop){
						inLoop=false;
						throw new PreviewException();
					}
				}
				return false;
			}
			case MSG_ACTION_PREVIEW: {
				// Restores the normal preview bitmap of the selected item by going through the
				// item's row and subIndex.
				LabelItem pitem = mpreviewAdapter.getItem(modelidx);
				Bitmap bmp2 = m_models.get(pitem.row).getLabelPreviewBitmaps(false).get(pitem.subIndex).m_bmp;

				ShowEffectBitmap(modelidx, bmp2);
				break;
			}
			case MSG_ACTION_REALEFFECT: {
				// Uses the print bitmap rather than the preview bitmap, so the list shows what
				// will actually be sent.
				LabelItem pitem = mpreviewAdapter.getItem(modelidx);
				LabelModel lm = m_models.get(pitem.row);
				Bitmap bmp_t2 = lm.getLabelPrintBitmaps(false).get(pitem.subIndex).m_bmp;
				// Effect preview runs the selected print page through the T20 processing, then marks
				// column 0 in red and the last column in blue so the printed width edges are
				// visible.
				Bitmap bmp_t = lm.rejustBitmap(bmp_t2,"T20");

				// 效果预览：按T20方式处理后显示，并画出左右边界
				bmp_t = TaskDataT20.printT20LabelTest(bmp_t,bmp_t.getWidth()/8,bmp_t.getHeight()/8,1,1);
				// The edge lines are drawn on the processed bitmap, so they show the width that is
				// really printed, including any change made by the T20 processing.
				Canvas cc = new Canvas(bmp_t);
				Paint mpaint = new Paint();
				mpaint.setColor(Color.RED);
				cc.drawLine(0, 0, 0, bmp_t.getHeight(), mpaint);
				mpaint.setColor(Color.BLUE);
				cc.drawLine(bmp_t.getWidth()-1, 0, bmp_t.getWidth()-1, bmp_t.getHeight(), mpaint);
				ShowEffectBitmap(modelidx, bmp_t);
				break;
			}
			case MSG_ACTION_ROTATE:
				RotateView(modelidx);
				return true;
			case MSG_ACTION_LAGERER: {
				// 字体增大
				ChangeTextFontSize(modelidx, 1);
				return true;
			}
			case MSG_ACTION_SMALLER: {
				// 字体减小
				ChangeTextFontSize(modelidx, -1);
				return true;
			}
			case MSG_ACTION_CHAGEELEMENT: {
				// 切换当前文本
				ChangeCurrentText(modelidx);
				return true;
			}
			case MSG_ACTION_RESUME: {
				// Runs execPrint on the existing connection without reconnecting.
				resumePrint(m_currpagesended + 1);
				break;
			}
			case MSG_ACTION_PAUSE: {
				Clog.v("打印暂停");
				// Pausing closes the connection. ClosePrint sets m_currentstatus to Disconnected,
				// which makes execPrint stop after the current page and return PAUSE.
				ClosePrint(true);
				setHelperStatus(statusPause);
				break;
			}
			}

			return false;
		}
	});

	/**
	 * Loads the supported printers, registers fonts and reads the label-type table from the
	 * application context. Any exception is only logged, which can leave km_printers or
	 * km_labelTypeList null.
	 */
	public KMPrintHelper(Activity context) {
		mActivity = context;

		try {
			Context sContext = KMApplication.getContext();
			// 可支持设备预读
			km_printers = new SupportedPrinters(sContext);

			// 字体注册
			KMPrintFonts.init(sContext);

			// 标签自识别预读
			km_labelTypeList = LabelTypeEntity.getPropListEntityForReader(sContext);
			// The map serves as a set, so a condition name shared by several label types is added
			// to km_printTypeIdentify once; because it is a HashMap, the names come out in no
			// fixed order.
			Map<String, Boolean> mMaps = new HashMap<String, Boolean>();
			for (int i = 0; i < km_labelTypeList.size(); i++) {
				LabelTypeEntity d = km_labelTypeList.get(i);
				for (int j = 0; j < d.condition.size(); j++) {
					String strIdentify = d.condition.get(j).getName();
					mMaps.put(strIdentify, true);
				}
			}
			Set<Map.Entry<String, Boolean>> set = mMaps.entrySet();
			Iterator<Map.Entry<String, Boolean>> it = set.iterator();
			Map.Entry<String, Boolean> entry;
			while (it.hasNext()) {
				entry = it.next();
				km_printTypeIdentify.add(entry.getKey());
			}
		} catch (Exception e) {
			Clog.v("$初始化KMPrintHelper错误：" + e.getMessage());
		}
	}

	/**
	 * mActivity stays null here; prepareModels and doLabelPrint later fill it from
	 * KMWindow.getActiveActivity().
	 */
	public KMPrintHelper() {
		this(null);
	}

	// 外界接入代码:直接打印
	public PrintStatus LabelPrintWithoutPreView(String strXML) {
		// Blocks until all pages are printed or the job fails, with no dialog shown.
		return LabelPrintXML(strXML, false, false);
	}

	// 外界接入代码：预览打印
	public PrintStatus LabelPrintWithPreView(String strXML) {
		return LabelPrintXML(strXML, true, false);
	}

	// 外界接入代码：预览打印,手动控制返回
	public PrintStatus LabelPrintWithPreView(String strXML, boolean bHome) {
		return LabelPrintXML(strXML, true, bHome);
	}

	// 直接打印对应模板
	public PrintStatus PrintResources(String sPrintType, List<HashMap<String, String>> lstPrints) {
		// Prints each map as its own preview job, one after another, and returns the first result
		// that is not SUCCESS; an empty list returns SUCCESS without printing anything.
		PrintStatus result = PrintStatus.SUCCESS;
		for (HashMap<String, String> m : lstPrints) {
			result = PrintResources(sPrintType, m);
			if (result != PrintStatus.SUCCESS) {
				break;
			}
		}
		return result;
	}

	// 直接打印对应模板
	public PrintStatus PrintResources(String sPrintType, HashMap<String, String> lstPrint) {
		// The QRCODE value becomes the single Code element, with a missing value giving an empty
		// element, and every other entry becomes a Text element in HashMap iteration order rather
		// than insertion order.
		Object strValue = lstPrint.get("QRCODE");
		if (strValue == null) {
			strValue = "";
		}
		StringBuilder sbData = new StringBuilder();

		sbData.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		sbData.append("<Data><Print>");
		sbData.append("<PrintType>");
		sbData.append(sPrintType);
		sbData.append("</PrintType>");
		sbData.append("<Code>");
		sbData.append(TextUtils.htmlEncode(strValue.toString()));
		sbData.append("</Code>");
		// 生成Text示例
		for (Map.Entry<String, String> entry : lstPrint.entrySet()) {
			if (entry.getKey().toString().equals("QRCODE")) {
				continue;
			}
			// Values are HTML-encoded so that characters such as < and & do not break the XML; a
			// null value under any key other than QRCODE throws NullPointerException here.
			String strText = TextUtils.htmlEncode(entry.getValue().toString());
			sbData.append("<Text>");
			sbData.append(strText);
			sbData.append("</Text>");
		}
		sbData.append("</Print></Data>");
		// Always opens the preview, with bHome false.
		return LabelPrintXML(sbData.toString(), true, false);
	}

	private PrintStatus LabelPrintXML(String strXML, Boolean bPreView, Boolean bBack2Root) {
		// Removing "</Data><Data>" merges several joined documents into one root; for example,
		// "<Data>A</Data><Data>B</Data>" becomes "<Data>AB</Data>".
		PrintStatus result = prepareModels(strXML.replace("</Data><Data>", ""));
		if (result != PrintStatus.SUCCESS) {
			return result;
		}
		return doLabelPrint(bPreView, bBack2Root);
	}

	public PrintStatus BitmapPrintWithPreview(Bitmap originBitmap, float width, float height, int Dark, int ch, boolean bPreView) {
		// 缩放
		originBitmap = KMBitmap.toScale(originBitmap, (int) (width * 8 + 0.5f), (int) (height * 8 + 0.5f), Bitmap.Config.ARGB_8888);
		return printBitmap(originBitmap, Dark, ch, bPreView);
	}
	/**
	 * 打印图片数据
	 *
	 * @param bTest  是否预览
	 */
	private PrintStatus printBitmap(Bitmap bmp, int nColor,int ch, boolean bTest) {
		LabelModel model =new LabelModel(this);
		//生成准备打印的模板数据
		model.mkbmpLabels(bmp, nColor);

		//准备打印
		m_models=new ArrayList<>();
		m_models.add(model);
		// The threshold is stored in a shared static field of Utils, so it also applies to any
		// later job that does not set it again.
		Utils.g_threshHold=ch;
		return doLabelPrint(bTest,false);
	}

	private PrintStatus doLabelPrint(Boolean bTest, boolean bHome) {
		// The copy count is reset before calcTotalPage so a copy count chosen in an earlier
		// preview does not carry over into this job's total.
		m_numCopy = 1;
		m_totalpage = calcTotalPage();
		m_currpagesended = 0;
		m_currpageprinted = 0;
		m_taskStatus = taskPreview;

		if (mActivity == null) {
			mActivity = KMWindow.getActiveActivity();
		}

		// A direct print starts the worker thread at once. A preview builds the dialog first,
		// because setHelperStatus and showPreView both use the views that PreView_init creates.
		if (!bTest) {
			m_bPreview = false;
			m_taskStatus = taskPrinting;
			setHelperStatus(statusPrinting);
			startPrintWithProgress();
		} else {
			m_bPreview = true;
			m_bHome = bHome;
			PreView_init(this);
			showPreView();
			setHelperStatus(statusPreview);
		}

		// A Looper is prepared only if this thread has none; previewHandler still delivers to the
		// looper of the constructing thread.
		if (Looper.myLooper() == null) {
			Clog.v("新建一个LOOPER");
			Looper.prepare();
		}
		else
		{
			Clog.v("使用原有的LOOPER");
		}

		// The loop also handles the dialog's UI events, and it only ends when a handler case
		// throws PreviewException, which is swallowed here.
		inLoop=true;
		try {
			Looper.loop();
		}
		catch (PreviewException pe){
			//预览终止异常
		}
		//在阻塞模式下，主线程在此返回
		if (m_currpageprinted>=m_totalpage){
			// All pages printed gives SUCCESS. Otherwise, if printing was ever started the result
			// is FAIL, even when progressR holds a more exact cause such as NOPRINTER; a preview
			// closed before printing gives PRINTCANCEL.
			return PrintStatus.SUCCESS;
		}
		if (m_taskStatus!=taskPreview){
			return PrintStatus.FAIL;
		}
		return PrintStatus.PRINTCANCEL;
	}

	// 设置显示的页面,及返回按钮
	private void EnableContinue() {
		// The resume button's state changes only while it is visible.
		if (btnResume.getVisibility() == View.VISIBLE) {
			btnResume.setEnabled(true);
		}
	}

	private void DisableContinue() {
		if (btnResume.getVisibility() == View.VISIBLE) {
			btnResume.setEnabled(false);
		}
	}

	/**
	 * The status text travels in obj; handlers that show progress append it to the page counter.
	 */
	private void SendHelperMsg(int nMsg, int nCode, String strStatus) {
		Message msg = new Message();
		msg.what = nMsg;
		msg.arg1 = nCode;
		msg.obj = strStatus;
		SendHelperMsg(msg);
	}

	private void SendHelperMsg(Message msg) {
		if (previewHandler != null) {
			// Posting moves every UI change onto previewHandler's looper thread, never the worker
			// or callback thread that sends it.
			previewHandler.sendMessage(msg);
		} else {
			//异步模式，在此关闭
			if (msg.what==taskComplete && msg.arg1>=msg.arg2){
				ClosePrint(true);
			}
		}
	}

	private void showPreView() {
		// 显示数据
		List<LabelItem> IMGprints = new ArrayList<>();
		LabelItem IMITEM;
		// Flattens each model's preview pages into one list; every item keeps its model row and
		// page subIndex so the list actions can find the page again.
		for (int i = 0; i < m_models.size(); i++) {
			LabelModel lm = m_models.get(i);
			List<PrtPage> imgModels = lm.getLabelPreviewBitmaps(false);
			for (int j = 0; j < imgModels.size(); j++) {
				IMITEM = new LabelItem(imgModels.get(j).m_bmp, i, j);
				IMITEM.text = lm.getCurrTextInfo(j);
				IMGprints.add(IMITEM);
			}
		}

		Window mwindow = mpreviwDialog.getWindow();
		if (null != mwindow) {
			WindowManager.LayoutParams params = mwindow.getAttributes();
			DisplayMetrics metric = UnitConvert.getDisplaysMetrics();
			// The dialog takes 60% of the screen height and the full screen width.
			params.height = (int) (metric.heightPixels * 0.6);
			params.width = (int) (metric.widthPixels * 1.0);

			mpreviwDialog.getWindow().setAttributes(params);
		}
		mpreviwDialog.show();
		// 设置列表

		mpreviewAdapter.setItems(IMGprints);
	}

	/**
	 * Builds the whole preview dialog in code: a title bar with a copy counter, the label list,
	 * and three toolbars (preview, printing and pause) of which setHelperStatus shows exactly one.
	 * It must run before showPreView, which uses mpreviwDialog and mpreviewAdapter.
	 */
	private void PreView_init(KMPrintHelper ph) {
		KMPrintHelper myph = ph;

		// 1. 组装主体
		LinearLayout viewforDialog_layout = new LinearLayout(ph.mActivity);
		viewforDialog_layout.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		viewforDialog_layout.setOrientation(LinearLayout.VERTICAL);

		// lp50 is a fixed 50dp width with no weight and is shared by several buttons; lp60 has
		// weight 1 so the print button takes the space left over; lpz60 has zero width with weight
		// 1 so the status texts stretch.
		LinearLayout.LayoutParams lp50 = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 50),
				LinearLayout.LayoutParams.MATCH_PARENT, 0);

		LinearLayout.LayoutParams lp60 = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 60),
				LinearLayout.LayoutParams.MATCH_PARENT, 1);

		LinearLayout.LayoutParams lpz60 = new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 0),
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		lpz60.setMarginEnd(10);

		LinearLayout titleLayout = new LinearLayout(ph.mActivity);
		titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				UnitConvert.dip2px(ph.mActivity, 50)));
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setBackgroundColor(0xff25252c);

		TextView txtText = new TextView(ph.mActivity);
		txtText.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 60), LinearLayout.LayoutParams.WRAP_CONTENT));
		txtText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		txtText.setTextSize(12);
		txtText.setText("总数：");
		txtText.setBackgroundColor(0x25252c);// 透明色

		TextView txtTitle = new TextView(ph.mActivity);
		txtTitle.setLayoutParams(
				new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 0), LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		txtTitle.setGravity(Gravity.CENTER);
		txtTitle.setTextSize(20);
		txtTitle.setTextColor(0xffffe153);
		txtTitle.setText("标签预览");

		Button btnSmaller = new Button(ph.mActivity);
		btnSmaller.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 30),
				UnitConvert.dip2px(ph.mActivity, 40)));
		btnSmaller.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		btnSmaller.setTextSize(10);
		btnSmaller.setText("-");

		Button btnLager = new Button(ph.mActivity);
		btnLager.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 30),
				UnitConvert.dip2px(ph.mActivity, 40)));
		btnLager.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		btnLager.setTextSize(10);
		btnLager.setText("+");

		txtCopy = new TextView(ph.mActivity);
		txtCopy.setLayoutParams(
				new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 20), LinearLayout.LayoutParams.WRAP_CONTENT));
		txtCopy.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		txtCopy.setTextSize(12);
		txtCopy.setTextColor(0xffffe153);
		// The +/- buttons change m_numCopy and recompute m_totalpage, so the page counts shown
		// take the copies into account before printing starts.
		txtCopy.setText(String.valueOf(m_numCopy));

		btnSmaller.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The copy count never goes below 1.
				if (m_numCopy > 1) {
					m_numCopy -= 1;
				}
				txtCopy.setText(String.valueOf(m_numCopy));
				m_totalpage = calcTotalPage();// 重新计算一次总页数
			}
		});

		btnLager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_numCopy += 1;
				txtCopy.setText(String.valueOf(m_numCopy));
				m_totalpage = calcTotalPage();// 重新计算一次总页数
			}
		});
		Button btnEffect = new Button(ph.mActivity);
		btnEffect.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(ph.mActivity, 60),
				UnitConvert.dip2px(ph.mActivity, 40)));

		txtText.setGravity(Gravity.CENTER);
		btnEffect.setTextSize(12);
		btnEffect.setText("实效");

		// 标签预览+实际效果+标签页
		titleLayout.addView(btnSmaller);
		titleLayout.addView(txtCopy);
		titleLayout.addView(btnLager);
		titleLayout.addView(txtTitle);
		titleLayout.addView(btnEffect);

		viewforDialog_layout.addView(titleLayout);

		View viewline = new View(ph.mActivity);
		viewline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				UnitConvert.dip2px(ph.mActivity, 1)));
		viewline.setBackgroundColor(Color.parseColor("#FD0D0D"));
		viewforDialog_layout.addView(viewline);

		LinearLayout listLayout = new LinearLayout(ph.mActivity);
		// A fixed height of 1024 px together with weight 1 lets the list fill the space between
		// the title bar and the toolbars.
		listLayout.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1024, 1));
		listLayout.setOrientation(LinearLayout.HORIZONTAL);
		listLayout.setBackgroundColor(0xff55557c);

		viewforDialog_layout.addView(listLayout);

		KMListView myListView = new KMListView(ph.mActivity);
		myListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		listLayout.addView(myListView);

		// 预览条工具栏
		ll_preview = new LinearLayout(ph.mActivity);
		ll_preview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				UnitConvert.dip2px(ph.mActivity, 40)));
		ll_preview.setOrientation(LinearLayout.HORIZONTAL);

		Button btnRotate = new Button(ph.mActivity);
		Button btnLager2 = new Button(ph.mActivity);
		Button btnSmaller2 = new Button(ph.mActivity);
		Button btnSelector = new Button(ph.mActivity);
		Button btnPrint = new Button(ph.mActivity);
		Button btnGohome = new Button(ph.mActivity);

		btnGohome.setLayoutParams(lp50);
		btnRotate.setLayoutParams(lp50);
		btnLager2.setLayoutParams(lp50);
		btnSmaller2.setLayoutParams(lp50);
		btnSelector.setLayoutParams(lp50);
		btnPrint.setLayoutParams(lp60);

		btnGohome.setText("返回");
		btnGohome.setTextSize(12);

		btnRotate.setText("旋转");
		btnRotate.setTextSize(12);

		btnLager2.setText("增大");
		btnLager2.setTextSize(12);

		btnSmaller2.setText("缩小");
		btnSmaller2.setTextSize(12);

		btnSelector.setText("选择");
		btnSelector.setTextSize(12);

		btnPrint.setText("打印");
		btnPrint.setTextSize(12);

		ll_preview.addView(btnGohome);
		ll_preview.addView(btnRotate);
		ll_preview.addView(btnLager2);
		ll_preview.addView(btnSmaller2);
		ll_preview.addView(btnSelector);
		ll_preview.addView(btnPrint);

		viewforDialog_layout.addView(ll_preview);
		// 如非手工，则取消无用按钮
		if (!ph.km_printers.isChkManual()) {
			// Outside manual mode, the font and element buttons are hidden but still take up
			// space, because INVISIBLE keeps the layout unchanged.
			btnLager2.setVisibility(View.INVISIBLE);
			btnSmaller2.setVisibility(View.INVISIBLE);
			btnSelector.setVisibility(View.INVISIBLE);
		}
		// 2. 绑定数据
		// 旋转
		btnRotate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				myph.previewHandler.sendEmptyMessage(MSG_ACTION_ROTATE);
			}
		});
		// 放大
		btnLager2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				myph.previewHandler.sendEmptyMessage(MSG_ACTION_LAGERER);
			}
		});
		// 缩小
		btnSmaller2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				previewHandler.sendEmptyMessage(MSG_ACTION_SMALLER);
			}
		});
		// 选择
		btnSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				previewHandler.sendEmptyMessage(MSG_ACTION_CHAGEELEMENT);
			}
		});

		btnEffect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == null) {
					return;
				}
				// The button text holds the toggle state: "实效" means the normal preview is
				// showing, so a click switches to the effect view and relabels the button, and the
				// strings compared here must match the ones that are set.
				boolean bReal = ((Button) view).getText().equals("实效");
				previewHandler.sendEmptyMessage(bReal ? MSG_ACTION_REALEFFECT : MSG_ACTION_PREVIEW);
				((Button) view).setText(bReal ? "预览" : "实效");
			}
		});

		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Printing starts from the handler so the copy count is read from txtCopy on the
				// UI thread.
				previewHandler.sendEmptyMessage(MSG_STARTPRINT);
			}
		});

		btnGohome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				previewHandler.sendEmptyMessage(MSG_FINISH);
			}
		});

		// 3.打印进度
		ll_printing=new LinearLayout(ph.mActivity);
		ll_printing.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				UnitConvert.dip2px(ph.mActivity, 40)));
		ll_printing.setOrientation(LinearLayout.HORIZONTAL);

		tv_progress=new TextView(ph.mActivity);
		tv_progress.setLayoutParams(lpz60);
		tv_progress.setTextSize(10);
		tv_progress.setGravity(Gravity.CENTER_VERTICAL);

		tv_print=new TextView(ph.mActivity);
		tv_print.setTextSize(10);
		tv_print.setGravity(Gravity.CENTER_VERTICAL);

		btnPause = new Button(ph.mActivity);
		btnPause.setLayoutParams(lp50);
		btnPause.setText("暂停");
		btnPause.setTextSize(12);
		btnPause.setEnabled(true);
		btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_currentstatus == PrinterStatus.KMIP_ISPRINTING) {
					previewHandler.sendEmptyMessage(MSG_ACTION_PAUSE);
				}
				else {
					previewHandler.sendEmptyMessage(MSG_ACTION_PAUSE);
				}
			}
		});

		ll_printing.addView(btnPause);
		ll_printing.addView(tv_progress);
		ll_printing.addView(tv_print);
		viewforDialog_layout.addView(ll_printing);

		// 4. 暂停工具栏
		ll_pause=new LinearLayout(ph.mActivity);
		ll_pause.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				UnitConvert.dip2px(ph.mActivity, 40)));
		ll_pause.setOrientation(LinearLayout.HORIZONTAL);

		btnResume = new Button(ph.mActivity);
		btnResume.setLayoutParams(lp50);
		btnResume.setEnabled(false);

		btnCancel = new Button(ph.mActivity);
		btnCancel.setLayoutParams(lp50);
		btnCancel.setText("结束");
		btnCancel.setTextSize(12);

		btnResume.setText("继续");
		btnResume.setTextSize(12);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the printer reports it is printing this pauses the job, which closes the
				// connection; otherwise it ends the preview and returns from the blocking call.
				if (m_currentstatus == PrinterStatus.KMIP_ISPRINTING) {
					previewHandler.sendEmptyMessage(MSG_ACTION_PAUSE);
				}
				else {
					previewHandler.sendEmptyMessage(MSG_FINISH);
				}
			}
		});
		btnResume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After completion this button reads "重打": it returns to the preview toolbar and
				// clears the results, and the user then prints again with the print button.
				if (m_helperStatus == statusComplete) {
					setHelperStatus(0);
					SuccessPrintPages.clear();
					m_currpageprinted = 0;
					return;
				}
				// Bluetooth errors and a disconnect restart through MSG_STARTPRINT, which
				// reconnects and continues after the last confirmed page; IsOK resumes on the
				// current connection after the last page sent; any other status does nothing.
				switch (m_currentstatus) {
				case ERR_BTADAPTER:
				case ERR_BTNOFOUND:
				case ERR_NOTSUPPORT:
				case ERR_NOPRINTER: {
					previewHandler.sendEmptyMessage(MSG_STARTPRINT);
					break;
				}
				case Disconnected: {
					previewHandler.sendEmptyMessage(MSG_STARTPRINT);
					break;
				}
				case IsOK: {
					previewHandler.sendEmptyMessage(MSG_ACTION_RESUME);
					break;
				}
				}
			}
		});

		tv_status = new TextView(ph.mActivity);
		tv_status.setTextSize(10);
		tv_status.setLayoutParams(lpz60);
		tv_status.setGravity(Gravity.CENTER_VERTICAL);

		ll_pause.addView(btnCancel);
		ll_pause.addView(tv_status);
		ll_pause.addView(btnResume);
		viewforDialog_layout.addView(ll_pause);

		// 3.列表数据来源
		mpreviewAdapter = new LabelAdapter(null, ph.mActivity);
		myListView.setAdapter(ph.mpreviewAdapter);
		myListView.setSelection(0);

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// Only the selection is stored here; the toolbar actions read modelidx when they
				// run.
				modelidx = position;

				mpreviewAdapter.setSelectedIndex(position);
				mpreviewAdapter.notifyDataSetChanged();
			}
		});

		// The dialog cannot be cancelled, so the back key does not close it; only the toolbar
		// buttons end the preview.
		mpreviwDialog = new AlertDialog.Builder(ph.mActivity)
				.setCancelable(false).setView(viewforDialog_layout).create();
	}

	private void ShowEffectBitmap(int index, Bitmap bmp_t) {
		// Only the bitmap shown in the list changes; the label model stays untouched.
		LabelItem item = mpreviewAdapter.getItem(index);
		item.bitmap = bmp_t;
		mpreviewAdapter.setItem(index, item);
		mpreviewAdapter.notifyDataSetChanged();
	}

	private void ChangeTextFontSize(int modelIndex, int num) {
		LabelItem item = mpreviewAdapter.getItem(modelIndex);
		LabelModel lm = m_models.get(item.row);
		// When changeFontSize returns false nothing is redrawn. When it returns true, the bitmap
		// is fetched with true, the same flag prepareModels uses to build previews, so the new
		// size appears.
		if (lm.changeFontSize(item.subIndex, -1, num)) {

			item.bitmap = lm.getLabelPreviewBitmaps(true).get(item.subIndex).m_bmp;
			item.text = lm.getCurrTextInfo(item.subIndex);
			m_models.set(item.row, lm);

			mpreviewAdapter.setItem(modelIndex, item);
			mpreviewAdapter.notifyDataSetChanged();
		}
	}

	private void ChangeCurrentText(int index) {
		// Moves to the next text element of the page and redraws it with the new element picked.
		LabelItem item = mpreviewAdapter.getItem(index);
		LabelModel lm = m_models.get(item.row);

		item.text = lm.changeCurrTextInfo(item.subIndex);
		item.bitmap = lm.getLabelPreviewBitmaps(true).get(item.subIndex).m_bmp;

		mpreviewAdapter.setItem(index, item);
		mpreviewAdapter.notifyDataSetChanged();

	}

	private void RotateView(int index) {
		LabelItem item = mpreviewAdapter.getItem(index);
		LabelModel lm = m_models.get(item.row);

		// The model's rotation for that page is changed, and the item then takes the preview
		// bitmap with its current text info.
		lm.setRotate(item.subIndex);
		item.bitmap = lm.getLabelPreviewBitmaps(false).get(item.subIndex).m_bmp;

		item.text = lm.getCurrTextInfo(item.subIndex);
		mpreviewAdapter.setItem(index, item);

		mpreviewAdapter.notifyDataSetChanged();
	}

	public PrintStatus prepareModels(String strXML) {
		// Parses the XML, or when given an empty string lets the data model read from the
		// activity, then builds one LabelModel per data entity and renders its labels and
		// previews. The result is SUCCESS, NOMODEL, NODATA, NOFILE or PRINTEXCEPTION.
		List<DataEntity> entitiesData = null;
		if(mActivity==null) {
			mActivity =KMWindow.getActiveActivity();
		}
		// 使用解析器解析数据
		BaseDataModel tempModel = ModelFactory.getModel(BaseDataModel.class);
		if (tempModel == null) {
			return PrintStatus.NOMODEL;
		}
		// 通过模板解析获取数据
		if ("".equals(strXML))
			entitiesData = tempModel.getData(mActivity);
		else
			entitiesData = tempModel.getData(strXML);

		// An absent or empty entity list returns NODATA and leaves any earlier m_models in place.
		if (entitiesData == null || entitiesData.size() == 0) {
			return PrintStatus.NODATA;
		} else {
			//通过数据确定标签数据
			m_models = new ArrayList<LabelModel>();
			// m_models is replaced before the labels are built, so a build failure leaves it
			// holding models that are only partly prepared.
			for (int i = 0; i < entitiesData.size(); i++) {
				DataEntity model = entitiesData.get(i);
				LabelModel lm = new LabelModel(this);
				lm.setPrintData(model);
				m_models.add(lm);
			}

			try {
				//构造完整标签数据
				for (int i = 0; i < m_models.size(); i++) {
					LabelModel model = m_models.get(i);
					model.getLabels(mActivity);
					// 构造预览图数据
					model.getLabelPreviewBitmaps(true);
				}
			} catch (NoFindFileException e) {
				m_reason="构造标签时"+e.getMessage(); 
				return PrintStatus.NOFILE;
			} catch (Exception e) {
				m_reason="构造标签时"+e.getMessage(); 
				return PrintStatus.PRINTEXCEPTION;
			}
			return PrintStatus.SUCCESS;
		}
	}

	// 打印质量
	private int printQuality = -1;
	/**
	 * These four settings start at -1, meaning unset; getPrintParam leaves out any negative value,
	 * so the printer's own default applies.
	 */
	public void setPrintQuality(int value) {
		printQuality=value;
	}
	// 浓度等级
	private int printDensity = -1;
	public void setPrintDensity(int value) {
		printDensity=value;
	}
	// 打印速度
	private int printSpeed = -1;
	public void setPrintSpeed(int value) {
		printSpeed=value;
	}
	// 标签类型
	private int gapType = -1;
	public void setgapType(int value) {
		gapType=value;
	}
    // 拷贝数量
	private int m_numCopy = 1;
	/**
	 * Checked by execPrint before each page; when it is true, the loop returns PAUSE at the next
	 * page.
	 */
	private boolean m_pausePrint = false;

	//构造打印参数数据
	public Bundle getPrintParam(int nCopy, int direction){
		// Adds only the settings that were set. For example, density 5, direction 0 and 3 copies
		// give PRINT_DENSITY=5 and PRINT_COPIES=3, with no direction entry.
		Bundle bundle =new Bundle();
		if (printQuality>=0) {
			bundle.putInt("PRINT_QUALITY", printQuality);
		}
		if (printDensity>=0) {
			bundle.putInt("PRINT_DENSITY", printDensity);
		}
		if (printSpeed>=0) {
			bundle.putInt("PRINT_SPEED", printSpeed);
		}
		if (gapType>=0) {
			bundle.putInt("GAP_TYPE", gapType);
		}
		// 默认不旋转
		if (direction != 0) {
			bundle.putInt("PRINT_DIRECTION", direction);
		}
		if (nCopy > 1) {
			bundle.putInt("PRINT_COPIES", nCopy);
		}
		return bundle;
	}
	//开始打印，支持非阻塞模式
	private void startPrintWithProgress() {
		// A direct print always uses one copy.
		startPrintWithProgress(1);
	}

	private void startPrintWithProgress(int numCopy) {
		// The states are set on the calling thread before the worker starts, and m_currentstatus
		// reads Disconnected until doPrint connects.
		m_taskStatus = taskPrinting;
		setHelperStatus(statusPrinting);

		m_currentstatus = PrinterStatus.Disconnected;
		progressR = PrintStatus.CONNECTING;

		m_numCopy = numCopy;
		// The worker reports only failures: PAUSE goes out as a status change and any other
		// failure as MSG_PRINTSTOP with the PrintStatus ordinal, while success is reported page by
		// page through MSG_SUCCESSPRINT. Any exception thrown while reporting is discarded.
		new Thread(new Runnable() {
			@Override
			public void run() {
				progressR = doPrint();
				try {
					switch (progressR) {
					case SUCCESS:
						break;
					case PAUSE:
						// A null status is replaced by Other so that ordinal() cannot throw.
						if (m_currentstatus == null) {
							m_currentstatus = PrinterStatus.Other;
						}
						SendHelperMsg(MSG_CHANGEPRINTERSTATUS, m_currentstatus.ordinal(), "暂停");
						break;
					default:
						SendHelperMsg(MSG_PRINTSTOP, progressR.ordinal(), progressR.toString());
						break;
					}
				} catch (Exception e) {
				}
			}
		}).start();

	}

	/**
	 * Written by the worker threads and by the handler, so it holds whichever wrote last;
	 * doLabelPrint does not read it.
	 */
	private PrintStatus progressR;

	private void resumePrint(int startpage) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses the connection and device type left by the earlier doPrint and does not
				// open a connection itself.
				progressR = PrintStatus.PROGRESSING;
				progressR = execPrint(startpage);
				switch (progressR) {
				case SUCCESS:
					break;
				case PAUSE:
					if (m_currentstatus == null) {
						m_currentstatus = PrinterStatus.Other;
					}
					SendHelperMsg(MSG_CHANGEPRINTERSTATUS, m_currentstatus.ordinal(), "暂停");
					break;
				default:
					SendHelperMsg(MSG_PRINTSTOP, progressR.ordinal(), progressR.toString());
					break;
				}
			}
		}).start();
	}

	/**
	 * Picks a printer, connects, and prints from the page after the last confirmed one. It returns
	 * NOPRINTER, PRINTCANCEL, CONNECT_FAILURE, BLUETOOTHERROR, PRINTEXCEPTION, PAUSE or SUCCESS.
	 */
	private PrintStatus doPrint() {
		m_printertype = null;
		PrintStatus result = PrintStatus.SUCCESS;

		SendHelperMsg(MSG_SHOWPROGRESSACTION, 0, "选择打印机...");

		// The previous device is reused only if it is a T10 or T20 that is still connected;
		// otherwise getDefaultPrinter runs on this worker thread and may show a chooser dialog in
		// a nested loop there.
		if (m_device == null || (m_device.getType() != PrinterType.T10 && m_device.getType() != PrinterType.T20)
				|| m_device.getConnStatus() != PrinterConnStatus.Connected) {
			m_device = getDefaultPrinter(km_printers);
		}
		try {
			m_printertype = m_device.getType();
			if (m_printertype == PrinterType.NOPRINTER) {
				return PrintStatus.NOPRINTER;
			} else if (m_printertype == PrinterType.CANCEL) {
				return PrintStatus.PRINTCANCEL;
			}

			SendHelperMsg(MSG_SHOWPROGRESSACTION, 0, "联接...");

			// 构造打印机联接对象
			if (m_printertype == PrinterType.T10) {
				// A T10 is opened through KMPrintSync, which is kept in g_printAPI; every other
				// type goes through the PrinterInstance singleton built for this device.
				g_printAPI = new KMPrintSync(mActivity,km_printers, kmCallBack);
				PrintResult r = g_printAPI.openPrinter(m_device.getName(), m_device.getAddr());
				if (r != PrintResult.IsOK) {
					return PrintStatus.CONNECT_FAILURE;
				}
			}
			else {
				Clog.v("CONNECT="+m_printertype.toString());
				PrinterInstance.getBluetoothInstance(m_device, null,kmCallBack);
				if (!PrinterInstance.getInstance().openConnection()) {
					return PrintStatus.CONNECT_FAILURE;
				}
			}
		} catch (RuntimeException ble) {
			// RuntimeException is caught before Exception because it is a subclass; in this order
			// Bluetooth runtime failures map to BLUETOOTHERROR and checked exceptions to
			// PRINTEXCEPTION.
			m_reason = ble.getMessage();
			return PrintStatus.BLUETOOTHERROR;
		} catch (Exception pe) {

			m_reason = pe.getMessage();
			return PrintStatus.PRINTEXCEPTION;
		}

		// This must be set before execPrint, which stops with PAUSE as soon as m_currentstatus is
		// not IsOK.
		m_currentstatus = PrinterStatus.IsOK;
		if (m_printertype != PrinterType.T10) {
			// The T20 status check runs asynchronously; its results arrive through
			// kmCallBack.onPrinterStateChange.
			PrinterInstance.getInstance().chkPrinterStatusAsync();
		}

		try {
			SendHelperMsg(MSG_SHOWPROGRESSACTION, 0, "开始打印。。。");
			// On a first run m_currpageprinted is 0, so printing starts at page 1; on a restart
			// after 3 confirmed pages it starts at 4.
			result = execPrint(m_currpageprinted + 1);
		} catch (RuntimeException ble) {
			m_reason = ble.getMessage();
			return PrintStatus.BLUETOOTHERROR;
		} catch (Exception pe) {

			m_reason = pe.getMessage();
			return PrintStatus.PRINTEXCEPTION;
		} finally {
			// A paused job keeps its connection so it can be resumed; every other outcome,
			// including the early returns from the catches, closes it.
			if (result != PrintStatus.PAUSE) {
				ClosePrint(false);
			}
		}

		return result;
	}

	/**
	 * For a T10 the connection closes at once. For a T20 it closes after a 1-second delay on its
	 * own thread, but only when bThread is true or every page is confirmed; otherwise the
	 * connection stays open and the last MSG_SUCCESSPRINT closes it later.
	 */
	private void ClosePrint(boolean bThread) {
		Clog.v("主动关闭");

		if (g_printAPI != null) {
			g_printAPI.closePrinter();
			g_printAPI = null;
			m_currentstatus = PrinterStatus.Disconnected;
			SendHelperMsg(MSG_CHANGEPRINTERSTATUS, m_currentstatus.ordinal(), "断开");
		}
		if (PrinterInstance.getInstance() != null) {
			if (bThread || m_currpageprinted >= m_totalpage) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The new thread needs its own Looper for postDelayed to work; quit() in
						// the delayed task ends Looper.loop() so the thread can finish.
						Looper.prepare();

						// 延时1秒后关闭联接
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								PrinterInstance.getInstance().closeConnection();
								PrinterInstance.freeInstance();
								m_currentstatus = PrinterStatus.Disconnected;
								SendHelperMsg(MSG_CHANGEPRINTERSTATUS, m_currentstatus.ordinal(), "断开");
								Looper.myLooper().quit();
							}
						}, 1000);
						Looper.loop();
					}
				}).start();
			} else {
				SendHelperMsg(MSG_SHOWPROGRESSACTION, 0, "等待打印完成");
			}
		}
	}

	/**
	 * Printer-layer callbacks are turned into handler messages so that no UI work happens on the
	 * callback thread.
	 */
	private KMSimpleCallback kmCallBack = new KMSimpleCallback() {
		@Override
		public void onConnStateChange(PrinterDevice device, PrinterConnStatus status, Object params) {
			if (status == null) {
				return;
			}
			Clog.v("联接:" + status.toString());
			// Only a disconnect is passed on; any other connection state is just logged.
			if (status == PrinterConnStatus.Disconnected) {
				SendHelperMsg(MSG_CHANGEPRINTERSTATUS, PrinterStatus.Disconnected.ordinal(), "联接状态");
			}
		}

		@Override
		public void onPrinterStateChange(PrinterDevice device, PrinterStatus status, Object params) {
			if (status == null) {
				return;
			}
			Clog.v("状态:" + status.toString());
			SendHelperMsg(MSG_CHANGEPRINTERSTATUS, status.ordinal(), "打印机状态");
		}

		@Override
		public void onPrintProgress(PrinterDevice device, Bitmap labelBitmap, PrintProgress memo, Object params) {
			// params must be an Integer page index, and it becomes arg1 of MSG_SUCCESSPRINT; any
			// other type throws ClassCastException here.
			int index = (int) params;
			Message msg = new Message();
			msg.what = MSG_SUCCESSPRINT;
			msg.arg1 = index;
			SendHelperMsg(msg);
		}

		@Override
		public void onPrinterRespond(PrinterDevice device, PrinterRespond status, Object params) {
			Clog.v("报告:" + status.toString());
		}
	};

	/**
	 * Walks models, pages and copies with a running 1-based index and skips every index below
	 * pagestart. For example, 2 models with 2 and 1 pages and 2 copies give indices 1-2 for model
	 * 0 page 0, 3-4 for model 0 page 1 and 5-6 for model 1; a pagestart of 4 skips 1 to 3.
	 */
	private PrintStatus execPrint(int pagestart) {
		try {
			int idx = 0;
			// The total is recomputed because the copy count may have changed since the job was
			// set up.
			m_totalpage = calcTotalPage();
			for (int i = 0; i < m_models.size(); i++) {

				LabelModel lm = m_models.get(i);
				// 1.带背板获取当前模板打印图
				List<PrtPage> imgModels = lm.getLabelPrintBitmaps(true);
				for (int j = 0; j < imgModels.size(); j++) {
					for (int k = 0; k < m_numCopy; k++) {
						idx++;
						if (idx < pagestart)
							continue;
						if (m_pausePrint) {
							return PrintStatus.PAUSE;
						}
						Message msg = new Message();
						msg.what = MSG_STARTCOPY;
						msg.arg1 = idx;
						msg.arg2 = m_totalpage;
						// The page index is sent before the page itself, so a pause during the
						// send leaves the resume point right after it.
						SendHelperMsg(msg);

						// 1.生成打印图片
						Bitmap oribmp = imgModels.get(j).m_bmp;

						List cmds = imgModels.get(j).m_cmds;
						// The bitmap is adjusted for the connected device by passing its name.
						oribmp = lm.rejustBitmap(oribmp, m_device.getName());

						// 2.执行打印
						if (m_printertype == PrinterType.T10) {
							if (g_printAPI == null) {
								m_currentstatus = PrinterStatus.Disconnected;
								SendHelperMsg(MSG_CHANGEPRINTERSTATUS, m_currentstatus.ordinal(), "打印");
								return PrintStatus.PAUSE;
							}
							// Integer division happens before the float conversion, so a 325-pixel
							// width gives 40, not 40.625.
							float prtwidth = oribmp.getWidth() / 8;
							float prtheight = oribmp.getHeight() / 8;

							// A T10 job is confirmed here as soon as commitJob succeeds; a T20
							// page is confirmed later, when the printer calls onPrintProgress.
							g_printAPI.startJob(prtwidth, prtheight, (float) 3, 0);
							g_printAPI.drawBitmap(oribmp, 0, 0, (int) prtwidth, (int) prtheight);
							PrintResult ret = g_printAPI.commitJob();
							if (ret != PrintResult.Success) {
								Clog.v("T10:错误=" + ret.toString());
								m_currentstatus = PrinterStatus.Fail;

								SendHelperMsg(MSG_CHANGEPRINTERSTATUS, m_currentstatus.ordinal(), ret.toString());
								return PrintStatus.PAUSE;
							}
							// 3.更新进度
							msg = new Message();
							msg.what = MSG_SUCCESSPRINT;
							msg.arg1 = idx;
							msg.arg2 = m_totalpage;
							SendHelperMsg(msg);
						} else {
							// If the T20 singleton has been freed, for example by ClosePrint's
							// delayed close, the job pauses as Disconnected.
							if (PrinterInstance.getInstance() == null) {
								m_currentstatus = PrinterStatus.Disconnected;
								SendHelperMsg(MSG_CHANGEPRINTERSTATUS, m_currentstatus.ordinal(), "打印");
								return PrintStatus.PAUSE;
							}
							int width = (int) (oribmp.getWidth() / 8.0);
							int height = (int) (oribmp.getHeight() / 8.0);

							PrinterInstance.getInstance().printT20Label(oribmp, width, height, m_totalpage, idx, cmds);
							oribmp.recycle();
						}

						// m_currentstatus changes when ClosePrint or a failure above sets it, so
						// the loop stops after the current page instead of sending the rest.
						if (m_currentstatus != PrinterStatus.IsOK) {
							Clog.v("未送完，中间暂停返回");
							return PrintStatus.PAUSE;
						}
					}
				}// for j
			} // for i
		} catch (Exception e) {

			m_reason = e.getMessage();

			return PrintStatus.PRINTEXCEPTION;
		}
		Clog.v("已经送完，返回！");
		return PrintStatus.SUCCESS;
	}

	/**
	 * Adds up the print pages of every model and multiplies by the copy count, for example 3 pages
	 * and 2 copies give 6; a null m_models gives 0.
	 */
	private int calcTotalPage() {
		int result = 0;
		if (m_models != null) {
			for (int i = 0; i < m_models.size(); i++) {
				result += m_models.get(i).getLabelPrintBitmaps(true).size();
			}
			if (m_numCopy > 1) {
				result *= m_numCopy;
			}
		}
		return result;
	}

	/**
	 * Thrown from the chooser dialog's callbacks to leave the nested Looper.loop() in
	 * getDefaultPrinter.
	 */
	public static class SelectviewException extends RuntimeException{
		public static int id;

	}

	/**
	 * Chooses among the bonded Bluetooth devices whose upper-cased name the supported list
	 * accepts: none gives a device of type NOPRINTER, exactly one is type-checked and returned,
	 * and several open a chooser whose result fills pdev. Any other exception gives NOPRINTER with
	 * m_reason set.
	 */
	public PrinterDevice getDefaultPrinter(SupportedPrinters spp)  throws RuntimeException{
		List<PrinterDevice> descs = new ArrayList<PrinterDevice>();
		final PrinterDevice pdev = new PrinterDevice();
		try {
			Set<BluetoothDevice> bdevs = BluetoothUtils.getBondedDevices();
			if (bdevs != null) {
				for (BluetoothDevice d : bdevs) {
					String addr = d.getAddress();
					String name = d.getName();
					// A bonded device without a name is skipped rather than uppercased.
					if (name == null) continue;
					name = name.toUpperCase();
					if (spp.isSupported(name)) {
						descs.add(new PrinterDevice(name, addr));
					}
				}
			}
			if (descs.size() == 0) {
				pdev.setType(PrinterType.NOPRINTER);
				return pdev;
			}
			if (descs.size() == 1) {
				PrinterDevice device = descs.get(0);
				device.checkType();
				return device;
			}
			// 弹出选择菜单
			String[] strs = new String[descs.size()];
			for (int i = 0; i < strs.length; i++) {
				strs[i] = descs.get(i).getName() + "\n" + descs.get(i).getAddr();
			}
			// The dialog needs a Looper on this thread, which may be a worker thread started by
			// startPrintWithProgress.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			// 调用对话框显示方法，选择后以异常退出消息循环
			new AlertDialog.Builder(mActivity).setTitle("选择打印机").setCancelable(true)
					.setSingleChoiceItems(strs, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss(); // 关闭对话框
							// pdev is final and captured, so the choice is copied into it and the
							// same object is returned once the loop unwinds.
							pdev.assign(descs.get(whichButton)); // 设置打印机
							pdev.checkType();

							throw new SelectviewException();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both the cancel button and the back key mark pdev as CANCEL, which
							// doPrint turns into PRINTCANCEL.
							pdev.setType(PrinterType.CANCEL); // 设置打印机为取消打印
							dialog.dismiss(); // 关闭对话框
							throw new SelectviewException();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pdev.setType(PrinterType.CANCEL);
							throw new SelectviewException();
						}
					}).show(); // 显示对话框
			// Nested loop that keeps the dialog responsive; either button or the back key throws
			// SelectviewException, which escapes Looper.loop() and lands in the catch below, so
			// pdev is returned only after a choice or cancel.
			Looper.loop();
		} catch (SelectviewException e) {
		} catch (Exception e) {
			// SelectviewException is caught first so the normal dialog exit does not overwrite the
			// chosen type with NOPRINTER.
			m_reason = e.getMessage();
			pdev.setType(PrinterType.NOPRINTER);
		}
		return pdev;
	}


	// 查找有可打开的设备
	private static boolean b_findOpenableDevice=false;
	/**
	 * Blocks like doLabelPrint: it starts the scan thread, spins the looper until MSG_FINISH
	 * throws PreviewException, and returns whether any bonded device could be opened. m_device is
	 * left as the last device that opened.
	 */
	public boolean findOpenableDevice(){
		// The flag is static, so it is shared by every helper instance and reset at the start of
		// each call.
		b_findOpenableDevice=false;
		Clog.v("开始："+b_findOpenableDevice);
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		//开启监测线程，并等待结果！
		doFindOpenableDevice();

		try {
			inLoop=true;
			Looper.loop();
		}
		catch (PreviewException pe){
			//预览终止异常
		}
		//在阻塞模式下，主线程在此返回
		Clog.v("结束："+b_findOpenableDevice);
		return b_findOpenableDevice;
	}

	private static final String WAIT_FIND="WAIT_FIND";
	//阻塞查询-》避免占线程问题
	private void  doFindOpenableDevice(){
		// Tries to open and close each bonded device in turn, using KMPrintSync for a T10 and
		// PrinterInstance for other types, and counts the ones that open.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					Clog.v("开始检测...");

					int cntCon=0;
					Set<BluetoothDevice> bdevs = BluetoothUtils.getBondedDevices();
					if (bdevs != null) {
						int countBD=bdevs.size();
						int idx=0;
						Clog.v("已配对数："+countBD);
						for (BluetoothDevice d : bdevs) {
							// Failures are caught per device, including a null name, so one bad
							// device does not stop the scan.
							try {
							String addr = d.getAddress();
							String name = d.getName().toUpperCase();
							PrinterDevice device= new PrinterDevice(name,addr);
							device.checkType();
							Clog.v("测试-["+(++idx)+"/"+countBD+"]"+device.getDesp());

							if (device.getType()==PrinterType.T10){
								//判断能否联接
								Clog.v("T10联接："+device.getDesp());
								g_printAPI = new KMPrintSync(mActivity, km_printers, null);
								PrintResult r = g_printAPI.openPrinter(device.getName(), device.getAddr());
								if (r != PrintResult.IsOK) {
									Clog.v("T10联接失败");
								}
								else {
									Clog.v("T10联接成功");
									g_printAPI.closePrinter();
									cntCon++;
									m_device=device;
								}
							}
							else{
								// No callback is passed, so status changes during the test do not
								// reach previewHandler.
								PrinterInstance.getBluetoothInstance(device, null,null);
								if (PrinterInstance.getInstance().openConnection()) {
									Clog.v("T20联接成功");
									PrinterInstance.getInstance().closeConnection();
									cntCon++;
									m_device=device;
								}
								else
								{
									Clog.v("T20联接失败");
								}
							}
							} catch (Exception e) {
								Clog.v("检测异常：" + e.getMessage());
							}
						}
					}

					Clog.v("共可联通"+cntCon);
					b_findOpenableDevice=(cntCon>0?true:false);
				}
				catch (Exception e){

				}
				// MSG_FINISH is always sent, even after an exception, so findOpenableDevice is
				// always released from its loop.
				previewHandler.sendEmptyMessage(MSG_FINISH);
			}
		}).start();
	}

	/**
	 * The int width and height are widened to floats and then scaled by 8 in
	 * BitmapPrintWithPreview.
	 */
	public PrintStatus toPrintBitMap(Bitmap orgbmp, int width,int height,int dark,int ch,boolean isreview){
		new KMBitmap();
		return BitmapPrintWithPreview(orgbmp, width,height, dark,ch, isreview);
	}

	/**
	 * The toolbars exist only in preview mode, so without a preview only the status field changes.
	 */
	private void setHelperStatus(int stat){
		m_helperStatus=stat;
		if (!m_bPreview) {

			return;
		}
		switch (m_helperStatus){
			case statusPreview:
				ll_pause.setVisibility(View.GONE);
				ll_printing.setVisibility(View.GONE);
				ll_preview.setVisibility(View.VISIBLE);
				break;
			// Whether resume is enabled in the pause state depends on the last printer status,
			// through changePrinterStatus.
			case statusPause:
				ll_printing.setVisibility(View.GONE);
				ll_preview.setVisibility(View.GONE);
				ll_pause.setVisibility(View.VISIBLE);
				btnResume.setText("继续");
				changePrinterStatus();
				break;
			case statusPrinting:
				ll_pause.setVisibility(View.GONE);
				ll_preview.setVisibility(View.GONE);
				ll_printing.setVisibility(View.VISIBLE);
				break;
			// When complete, the pause toolbar is reused with the resume button relabelled "重打"
			// and always enabled.
			case statusComplete:
				ll_printing.setVisibility(View.GONE);
				ll_preview.setVisibility(View.GONE);
				ll_pause.setVisibility(View.VISIBLE);
				btnResume.setText("重打");
				btnResume.setEnabled(true);
				break;
		}
	}

	//没结束时，根据状态，决定能否继续
	private void changePrinterStatus() {
		// Resume is enabled for IsOK, Disconnected and the Bluetooth or printer-missing errors;
		// any other status, such as out of paper, keeps it disabled.
		switch (m_currentstatus){
			case ERR_BTADAPTER:
			case ERR_BTNOFOUND:
			case ERR_NOTSUPPORT:
			case ERR_NOPRINTER:
			case Disconnected:
				btnResume.setEnabled(true);
				break;
			case IsOK:
				btnResume.setEnabled(true);
				break;
			default:
				btnResume.setEnabled(false);
				break;
		}
	}

	/**
	 * Builds the preview status line: a prefix based on the task stage, then the printer status.
	 * For example, printing 2 of 6 with IsOK shows "正打印【2/6】->打印机就绪".
	 */
	private void showStatusStr(PrinterStatus status) {
		String strstatus="";
		switch (m_taskStatus) {
		case taskPreview: {
			break;
		}
		case taskPrinting: {
			strstatus = "正打印【" + m_currpageprinted + "/" + m_totalpage + "】";
			break;
		}
		case taskComplete: {
			strstatus = "已完成【" + m_currpageprinted + "/" + m_totalpage + "】";
			break;
		}
		}
		ll_printing.setEnabled(true);
		// Resume is offered only before completion and only while the printer reports IsOK.
		if (m_taskStatus!=taskComplete && status == PrinterStatus.IsOK) {
			// 提示：
			EnableContinue();
			tv_status.setText(strstatus + "->打印机就绪");
		} else {
			DisableContinue();
			// The disconnect that follows a completed job shows only "已完成【6/6】", so the normal
			// close does not read as an error.
			if (status == null || (status == PrinterStatus.Disconnected && m_taskStatus == taskComplete)) {
				tv_status.setText(strstatus);
			} else {
				tv_status.setText(strstatus + "->" + status.toString());
			}
		}
	}
}
