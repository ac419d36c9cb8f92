/*
 * Renders label pages into ARGB bitmaps that the caller collects after the job ends. A job fixes
 * the label size, the unit (1/100 mm or pixels), the dpi and the page orientation, and each page
 * becomes one bitmap in bmpList that is bound to a Canvas and Paint shared by all draw calls.
 * Text, barcodes and images are first rendered into a temporary bitmap in the item's own frame,
 * then rotated by the item orientation and placed by alignment through drawToCanvas; shapes and
 * lines are drawn straight onto the page. Any draw call opens a page on demand, and without an
 * explicit startJob it also starts an implicit job that the next endPage finishes. endJob rotates
 * every page by the label orientation, and getJobPages must be called before the next draw call,
 * which otherwise re-initialises the job and recycles the pages.
 */
package com.brabevia.kmlib.kmapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.brabevia.kmlib.kmcommon.common.KMAssets;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMLog;
import com.brabevia.kmlib.kmcommon.device.KMPrinterInfo;
import com.brabevia.kmlib.kmcommon.helper.EBarcodeType;
import com.brabevia.kmlib.kmcommon.helper.EncodeHelper;
import com.brabevia.kmlib.kmprintAsync.IKMPrinterAsync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KMDraw implements IKMDrawBase {

	public static final KMLog Log = KMLog.getLog("KMAtBitmap");

	/**
	 * Kept only so that startPage can pass it back into initJob when it restarts a job implicitly.
	 */
	private String jobName = null;
	/**
	 * One bitmap per page, in page order; the last entry is the page being drawn while
	 * pageHasStarted is true. It is null when no job exists.
	 */
	private LinkedList<Bitmap> bmpList = null;
	/**
	 * Set once the pages have been handed to the caller, so that clearJobData stops recycling
	 * bitmaps the caller now owns.
	 */
	private boolean bmpListGot = false;
	/**
	 * True from a successful initJob until endJob or clearJobData; getJobPages refuses to return
	 * pages while it is set.
	 */
	private boolean jobHasStarted = false;
	/**
	 * True only after an explicit, successful startJob. When it is false, endPage ends the whole
	 * job.
	 */
	private boolean userCallStartJob = false;
	/**
	 * Tells whether the last bitmap in bmpList is still open; when it is false, the next draw call
	 * appends a new page.
	 */
	private boolean pageHasStarted = false;
	
	/**
	 * Unit selector compared with the LabelScaleUnit constants by both unit conversion methods;
	 * every caller coordinate and size passes through them.
	 */
	private int m_1pcmm = 1;
	/**
	 * Label height and width are held in pixels after conversion. These defaults apply only if
	 * startPage runs before any job has set them.
	 */
	private float m_labelHeight = 800;
	private float m_labelWidth = 800;
	/**
	 * Raw value as given (0-3 or 90/180/270); it takes effect only when endJob rotates the
	 * finished pages.
	 */
	private int m_labelOrientation = 0;
	/**
	 * Stored in pixels and only carried back into initJob on an implicit restart; no drawing reads
	 * it.
	 */
	private float m_gapLen = 0;
	/**
	 * Painted over each new page before anything is drawn; setBackground affects only pages
	 * started afterwards.
	 */
	private int backgroundColor = Color.TRANSPARENT;              //背景颜色（默认透明）
	
	/**
	 * Item alignment and orientation apply to every later item. clearJobData does not reset them,
	 * so they carry over from one job to the next.
	 */
	private int e_horizontalAlignment = 0;
	private int e_verticalAlignment = 0;
	private int e_orientation = 0;
	/**
	 * Selects how strokes sit on their outline: 1 shifts rectangle edges by half the line width
	 * and offsets non-vertical lines, 0 uses the other offsets (see the pen alignment helpers).
	 */
	private int penAlignment = 1;  // 0 画笔偏移 1 画笔居中
	/**
	 * Set by the SAMEASITEM horizontal alignment; while true, barcode captions keep the caller's
	 * alignment instead of being centred.
	 */
	private boolean e_sameAs1DBarcode = false;
	
	/**
	 * m_bmpDPI is the dpi of the current job; m_bmpDPIdefault is used when startJob gets no dpi
	 * and comes from the printer when one is given to the constructor.
	 */
	private int m_bmpDPI = 203;
	private int m_bmpDPIdefault = 203;
	/**
	 * Always dpi / 25.4; for example 203 / 25.4 ≈ 7.992 pixels per millimetre.
	 */
	private float m_pixelsPerMM = 7.992126f;  // 203dpi下每毫米的像素点数

	private float TEXTLINEDISTANCE = 0;

	/**
	 * The page canvas, with no bitmap until startPage binds one; both canvas and paint are null
	 * whenever no job exists.
	 */
	private Canvas canvas = null;
	private Paint paint = null;
		
    final static int API_OK = 0;
    final static int API_PARAMERR = 1;

    /**
     * Holds caller draw parameters; the only key the shown code reads is "FONT_NAME".
     */
    private Map<String, Object> mprintparams = new HashMap<String, Object>();//绘制参数，例如字体
	
    public KMDraw()
    {     
    }
    
    /**
     * Takes the default dpi from the printer's info when both the printer and its info are
     * non-null; otherwise the default stays 203.
     */
    public KMDraw(IKMPrinterAsync printer) {
		super();
		if (printer!=null) {
			KMPrinterInfo kmPrinterInfo = printer.getPrinterInfo();
	    	if (kmPrinterInfo!=null) {
				m_bmpDPIdefault = kmPrinterInfo.deviceDPI;
			}
		}
	}
    
    /**
     * Chains through the overloads to gap 0, orientation 0, unit value 1, no job name and the
     * default dpi.
     */
    public int startJob(int width, int height) 
    {
    	return startJobWithdpi(width, height, m_bmpDPIdefault);
	}
	
    public int startJobWithdpi(int width, int height, int dpi) 
    {
    	return startJob(width, height, 0, dpi);
	}

    public int startJobWithorientation(int width, int height, int labelOrientation) 
    {
    	return startJob(width, height, labelOrientation, m_bmpDPIdefault);
	}
    
	public int startJob(int width, int height, int orientation,
			int dpi)
	{
		return startJob(width,height,orientation,1,dpi);
	}

	/**
	 * Passes gap 0 and a null job name into the full overload.
	 */
	public int startJob(int width, int height, int orientation,
			int _1pcmm, int dpi) 
	{
		return startJob(width,height,0,orientation,_1pcmm,null,dpi);
	}

	/**
	 * 开始一个作业，请在编程结束时调用endJob
	 * 
	 * @param width
	 *            标签纸的宽
	 * @param height
	 *            标签纸的长
	 * @param gaplen
	 *            两个标签之间的间隙
	 * @param orientation
	 *            标签的摆放方向（0、1、2、3 或 90、180、270），endJob时按此旋转页面
	 * @param _1pcmm
	 *            1：单位为1/100mm；0：单位为像素，影响之后的所有数据
	 * @param jobName
	 *            作业名
	 * @param dpi
	 *            标签的分辨率
	 */
	public int startJob(int width, int height, int gaplen, int orientation, int _1pcmm,
			String jobName, int dpi)
	{
		// Only this explicit path sets userCallStartJob, so pages then end with endPage and the
		// job ends with endJob.
		int ret = initJob(width, height,gaplen, orientation, _1pcmm, jobName, dpi);
		if (ret == API_OK) {
			userCallStartJob = true;
		}
		return ret;
	}
	
	/**
	 * All parameters are checked before clearJobData, so a rejected call leaves the current job
	 * untouched. m_1pcmm and the dpi must be assigned before the sizes are converted, because
	 * unitChange_OutDataIn reads them.
	 */
	private int initJob(int width, int height,int gapLen, int orientation, int _1pcmm,
			String jobName, int dpi)
	{
		// Accepts both the index form 0-3 and the degree form 90/180/270; rotateBmpList maps both
		// onto the same angles.
		if (orientation != 0 && orientation != 1 && orientation != 2
				&& orientation != 3 && orientation != 90 && orientation != 180 && orientation != 270) {
			return API_PARAMERR;
		}
		
		if (width <= 0 || height <= 0 || gapLen < 0 || dpi <= 0) {
			return API_PARAMERR;
		}
		
		if (_1pcmm != LabelScaleUnit.UNITMM01 && _1pcmm != LabelScaleUnit.UNITPIXEL) {
			return API_PARAMERR;
		}
		
		// Runs only after every check passes, so a rejected call leaves the previous job
		// untouched. Pages of the previous job are recycled here unless getJobPages has already
		// handed them out.
		clearJobData();
		
		this.m_1pcmm = _1pcmm;                                //这个umm指的是单位
		
		this.m_bmpDPI = dpi;
		
		// For example, 300 dpi gives 300 / 25.4 ≈ 11.811 pixels per millimetre.
		m_pixelsPerMM = m_bmpDPI/25.4f;                       //根据分辨率计算每毫米的像素点数
		
		// With the 1/100 mm unit at 203 dpi, a width of 5000 becomes 50 mm × 7.992 ≈ 399.6 pixels;
		// with the pixel unit it stays 5000.
		this.m_gapLen = unitChange_OutDataIn(gapLen);
				
		this.m_labelHeight = unitChange_OutDataIn(height);
		
		this.m_labelWidth = unitChange_OutDataIn(width);		//标签的宽度 ， 标签的高度
		
		this.m_labelOrientation = orientation;
		
		// The canvas gets its bitmap in startPage, once per page.
		canvas = new Canvas();//不设置Bitmap的Canvas对象
		// A fresh paint with the default font asset, so a font chosen earlier through setDrawParam
		// is not carried into this job's paint.
		paint = getPaint();   //paint是取得画笔对象！
		
		paint.setAntiAlias(true);//抗锯齿
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);           //抗锯齿等属性设置，打印出来的会更平滑
		
		this.jobName = jobName;
		bmpList = new LinkedList<Bitmap>();         //bmpList 是空的，长度是0
		
		jobHasStarted = true;
		return API_OK;
	}

	/**
	 * Changes the conversion for later coordinates only; label sizes already converted by initJob
	 * keep their pixel values.
	 */
	public void setDpi(int dpi) {
		this.m_bmpDPI = dpi;
		m_pixelsPerMM = m_bmpDPI/25.4f;        //根据分辨率计算每毫米要多少个点
	}

	public int getDpi() 
	{
		return m_bmpDPI;
	}
	/**
	 * Converts a caller value to pixels. Example with the 1/100 mm unit at 203 dpi: 1000 → 10 mm ×
	 * 7.992 ≈ 79.92 pixels.
	 */
	private float unitChange_OutDataIn(int postion) {//输出值转为内部单位（像素）
		return m_1pcmm == LabelScaleUnit.UNITMM01 ? postion / 100.0f * m_pixelsPerMM : postion;   //单位为1/100mm时换算成像素，否则直接使用
	}
	
	/**
	 * Inverse of unitChange_OutDataIn, rounded up. Example at 203 dpi: 399.6 pixels → 399.6 /
	 * 7.992 × 100 ≈ 4999.9 → 5000; in pixel mode 399.6 → 400.
	 */
	private int unitChange_IndataOut(float postion) {//内部单位转为输出值  
		return Math.round ((float)Math.ceil(m_1pcmm == LabelScaleUnit.UNITMM01 ? postion / m_pixelsPerMM
				* 100.0f : postion));            //向上取整
	}

	@Override
	public int abortJob() 
	{
		// Discards the pages (recycling them unless they were handed out), canvas and paint, and
		// clears the explicit-job flag.
		clearJob();
		return API_OK;                   //把前期创建的各种对象都删除掉清除掉
	}

	@Override
	public int endJob() 
	{
		// An empty job is cleared at once and reported as NOPRINTDATA, so getJobPages will report
		// no data as well.
		if (bmpList ==null ||bmpList.size() <=0) {
			clearJob();
			return ResultCode.NOPRINTDATA;
		}
		
		// 按标签方向纠正角度
		rotateBmpList();
		
		// bmpList, canvas and paint are kept, so the pages stay available. The next draw call
		// finds jobHasStarted false and re-runs initJob, which recycles these pages unless
		// getJobPages was called first.
		pageHasStarted = false;
		jobHasStarted = false;
		userCallStartJob = false;
		
		return API_OK;
	}
	
	
	/**
	 * 获取作业的所有页信息（需在endJob之后调用）
	 */
	public int getJobPages(List<Bitmap> pages)
	{
		// Returns the page bitmaps of a finished job by appending them to the caller's list.
		if (pages==null) {
			return API_PARAMERR;
		}
		
		// While a job is still running, the pages are neither rotated nor complete.
		if (jobHasStarted) {
			return ResultCode.PRINTDATANOTREADY;
		}
		
		if (bmpList==null || bmpList.size()<=0) {
			return ResultCode.NOPRINTDATA;
		}
		
		// From here the caller owns the bitmaps: clearJobData stops recycling them, and the list
		// holds the same Bitmap references as bmpList.
		bmpListGot = true;
		for (Bitmap bitmap : bmpList) {  //遍历每一页
			pages.add(bitmap); //加入的是页的对象【Bitmap】 
		}
		
		return API_OK;
	}

	/**
	 * 获取作业的所有页信息（需在endJob之后调用）
	 */
	public List<Bitmap> getJobPages()
	{
		// Any non-zero code from the list overload becomes null, so callers cannot tell an
		// unfinished job from an empty one.
		List<Bitmap> pages = new ArrayList<Bitmap>();
		int ret = getJobPages(pages);
		if (ret!=0) {
			return null;
		}
		
		return pages;
	}
	
	private void clearJob()
	{
       clearJobData();
	   userCallStartJob = false;
	}

	/**
	 * Resets only the page and job state; alignment, orientation, pen alignment, background and
	 * font parameters survive.
	 */
	private void clearJobData()
	{
        if (bmpList != null) {
			// Recycling pages the caller already holds would leave the caller with unusable
			// bitmaps, which is why bmpListGot guards this loop.
			if(!bmpListGot){//如果未将bmpList结果返回给调用方，则释放bmpList中的Bitmap对象。
				for (Bitmap b : bmpList) {
					b.recycle();
				}
			}
			bmpList = null;
		}			
        bmpListGot = false;
		canvas = null;
		paint = null;
		pageHasStarted = false;
		jobHasStarted = false;
	}
	
	@Override
	public int startPage() {
		// No job is running (never started, aborted or already ended), so one is rebuilt from the
		// stored settings. The pixel sizes are converted back to caller units because initJob
		// converts them again, for example 399.6 pixels → 5000 → 399.6.
		if(canvas == null || paint == null || bmpList ==null || !jobHasStarted){
			int ret = initJob(unitChange_IndataOut(m_labelWidth), unitChange_IndataOut(m_labelHeight),unitChange_IndataOut(m_gapLen),m_labelOrientation, m_1pcmm, jobName, m_bmpDPI);
			// Marks the job as implicit, so the caller's next endPage runs endJob.
			userCallStartJob = false;
			if (ret != API_OK) {
				return ret;
			}
		}
		         
		// A page that is still open is reused; every item drawn before endPage lands on the same
		// bitmap.
		if (bmpList.size() > 0 && pageHasStarted) { // 当前页尚未结束，继续使用
			return API_OK;
		}
		// The cast truncates fractional pixel sizes, so a width of 399.6 gives a 399-pixel page.
		Bitmap bitmap = Bitmap.createBitmap((int) m_labelWidth,
				(int) m_labelHeight, Bitmap.Config.ARGB_8888);   //整个页面
		bmpList.add(bitmap);
		canvas.setBitmap(bitmap); //绑定画布
		// The background is painted first; the default transparent colour leaves the page fully
		// transparent.
		canvas.drawColor(backgroundColor);
		pageHasStarted = true;   //开始页
		return API_OK;
	}

	/**
	 * Fast path used by the draw methods: it skips startPage while a page is open and otherwise
	 * starts a page, and a job if needed.
	 */
	private int startPageCheck() {

		if (bmpList!=null && bmpList.size()>0 && pageHasStarted) {
			return API_OK;
		}
		
		return startPage();
	}
	@Override
	public int endPage() {
		// For an implicit job, ending the page ends the whole job, so each page in such a job
		// becomes a separate finished job.
		if (!userCallStartJob) {
			return endJob();
		}
				
		// Closing the page makes the next draw call append a new bitmap instead of drawing onto
		// this one.
		pageHasStarted = false;
		return API_OK;
	}
	
	@Override
	public int setItemOrientation(int degrees)
	{
		// Index values are turned into degrees (for example 3 → 270); degree values are stored as
		// given. Other values leave the orientation unchanged.
		switch (degrees) {
		case 0:
		case 1:
		case 2:
		case 3:
			e_orientation = degrees*90;
			break;
		case 90:
		case 180:
		case 270:
			e_orientation = degrees;
			break;
		default:
			return API_PARAMERR;
		}
		return API_OK;
	}
	
	@Override
	public int getItemOrientation() 
	{
		return e_orientation;
	}
	
	@Override
	public void setBackground(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		
	}
	
	/**
	 *  设置Item内容的水平对齐方式
	 *  @param alignType   item对齐方式，0：左对齐； 1：居中对齐； 2：右对齐 3:跟一维码对齐
	 */
	@Override
	public int setItemHorizontalAlignment(int alignType)
	{
		// SAMEASITEM only raises e_sameAs1DBarcode and leaves the stored horizontal alignment as
		// it was.
		switch (alignType) {
		case ItemAlignment.LEFT:
		case ItemAlignment.CENTER:
		case ItemAlignment.RIGHT:
			this.e_horizontalAlignment = alignType;
			break;
			case ItemAlignment.SAMEASITEM:
				e_sameAs1DBarcode = true;
				break;
		default:
			return API_PARAMERR;
		}
		return API_OK;
	}
	
	@Override
	public int getItemHorizontalAlignment()
	{
		return e_horizontalAlignment;		
	}
	
	/**
	 *  设置Item内容的垂直对齐方式
	 *  @param alignType   item对齐方式，0：上对齐； 1：居中对齐； 2：下对齐
	 */
	@Override
	public int setItemVerticalAlignment(int alignType){
		switch (alignType) {
		case ItemAlignment.TOP:
		case ItemAlignment.MIDDLE:
		case ItemAlignment.BOTTOM:
			this.e_verticalAlignment = alignType;
			break;
		default:
			return API_PARAMERR;
		}
		return API_OK;
	}
	
	@Override
	public int getItemVerticalAlignment()
	{
		return e_verticalAlignment;
	}

	@Override
	public int setItemPenAlignment(int penAlignment) {
		// Only 0 and 1 are accepted; any other value returns API_PARAMERR and leaves the setting
		// unchanged.
		switch (penAlignment) {
		case 0:
		case 1:
			this.penAlignment = penAlignment;
			break;

		default:
			return API_PARAMERR;
		}
		
		return API_OK;
	}
	
	@Override
	public int getItemPenAlignment() {
		return penAlignment;
	}

	/**
	 * Measures with a fresh paint built by getPaint, so the job's paint, a FONT_NAME font and any
	 * open page are all left alone. The width is returned in caller units, rounded up, and -1
	 * means bad input or a fontStyle other than one of the six listed constants.
	 */
	@Override
	public int getStrPrintLength(String content, int height,int fontStyle)
	{
		if (content == null ||height <= 0) {
			return -1;
		}
		
		// In the 1/100 mm unit a tiny height could convert to a very small pixel size; this check
		// rejects heights that convert to zero or less.
		if (unitChange_OutDataIn(height) <= 0) {
			return -1;
		}
		
		int textLength = 0;
		float h = unitChange_OutDataIn(height);
		Paint paint = getPaint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);           //抗锯齿等属性设置，打印出来的会更平滑
		
		// fontStyle must equal one of the constants exactly; combined bits that match no case
		// return -1.
		switch (fontStyle) {
		case FontStyle.REGULAR://常规
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(h);
			textLength = unitChange_IndataOut(getLineTextWidth(content, paint));
			break;
		case FontStyle.BOLD://粗体
			paint.setFakeBoldText(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(h);
			textLength = unitChange_IndataOut(getLineTextWidth(content, paint));
			paint.setFakeBoldText(false);
			break;

		case FontStyle.ITALIC://斜体
			paint.setTextSkewX(-0.6f);//偏移
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(h);
			textLength = unitChange_IndataOut(getLineTextWidth(content, paint));
			paint.setTextSkewX(0f);//偏移
			break;
		case FontStyle.BOLDITALIC://粗斜体
			paint.setFakeBoldText(true);
			paint.setTextSkewX(-0.6f);//偏移
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(h);
			textLength = unitChange_IndataOut(getLineTextWidth(content, paint));
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0f);//偏移
			break;
		case FontStyle.UNDERLINE://下划线
			paint.setUnderlineText(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(h);
			textLength = unitChange_IndataOut(getLineTextWidth(content, paint));
			paint.setUnderlineText(false);
			break;
		case FontStyle.STRIKEOUT://删除线
			paint.setStrikeThruText(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(h);
			textLength = unitChange_IndataOut(getLineTextWidth(content, paint));
			paint.setStrikeThruText(false);
			break;

		default:
			return -1;
		}
		return textLength;
	}
	
	@Override
	public int drawText(String content,int x, int y, int fontSize) {
		return drawText(content, x, y, fontSize,0);
	}

	@Override
	public int drawText(String content, int x, int y, int fontSize,int fontStyle) {
		return drawText(content, x, y, 0, 0, fontSize,fontStyle);
	}


	/**
	 * Unlike getStrPrintLength, fontStyle is read here as bit flags and applied to the shared
	 * paint. Each flag is cleared again after drawing, so styles do not leak into later items.
	 */
	@Override
	public int drawText(String content, int x, int y, int width, int height,
			int fontSize,int fontStyle) {
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}
		
		boolean isBold = (fontStyle & FontStyle.BOLD) != 0;
		if (isBold) {
			paint.setFakeBoldText(true);
		}
		
		boolean isItalic = (fontStyle & FontStyle.ITALIC) != 0;
		if (isItalic) {
			paint.setTextSkewX(-0.6f);//偏移
		}
		
		boolean isUnderline = (fontStyle & FontStyle.UNDERLINE) != 0;
		if (isUnderline) {
			paint.setUnderlineText(true);
		}
		
		boolean isStrickThru = (fontStyle & FontStyle.STRIKEOUT) != 0;
		if (isStrickThru) {
			paint.setStrikeThruText(true);
		}
		
		int drawRet = drawTextToCanvas(content, x, y, width, height, fontSize);  //涉及换行
		
		if (isBold) {
			paint.setFakeBoldText(false);
		}
		
		if (isItalic) {
			paint.setTextSkewX(0f);//偏移
		}
		
		if (isUnderline) {
			paint.setUnderlineText(false);
		}
		
		if (isStrickThru) {
			paint.setStrikeThruText(false);
		}
		
		return drawRet;
	}
	
	/**
	 * Wraps the text into lines that fit the item, draws them into a transparent bitmap sized to
	 * the longest line and the line count, then lets drawToCanvas rotate and place that bitmap.
	 */
	private	int drawTextToCanvas(String text, int x,int y, int width,int height,int fontSize){
		
		int ret = startPageCheck();
		if (ret != API_OK) {
			return ret;
		}
		
		if(text == null || width < 0 || height < 0 || fontSize < 0){   //文字的内容，item的宽、高，字体大小
			return API_PARAMERR;
		}
		if(TextUtils.isEmpty(text)){   //字符串是否为空
			return API_OK;
		}
		// A font size of 0 takes the item height as the font size, so one line fills the box.
		if (fontSize == 0) {
			if(height<=0){
				return API_PARAMERR;
			}
			fontSize = height;
		}
		
		// 单位换算
		float _width = unitChange_OutDataIn(width);
		float _height = unitChange_OutDataIn(height);
		float _fontSize = unitChange_OutDataIn(fontSize);
		
		if (_width<0 || _height<0 || _fontSize<0) {
			return API_PARAMERR;
		}
		
		// 1、确定item的实际长宽(旋转90和270时宽高互换)
		float item_width = getItemWidth(_width, _height, e_orientation);
		float item_height = getItemHeight(_width, _height, e_orientation);
		if(item_width < 0 || item_height < 0){
			return API_PARAMERR;
		}

		// 2、获取需要换的几行
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(_fontSize);
		// An item width of 0 means no width limit, so lines break only at '\n'.
		List<String> stringList = getStringList(text, _fontSize, item_width > 0 ? item_width : Float.MAX_VALUE, paint);
		if (stringList==null || stringList.size()<=0) {
			return ResultCode.SYSTEM_ERROR;
		}
		
		// 3、确定画布bitmap的width height   
		float bitmapWidth = 0;
		for (String sl : stringList) {   //遍历每一行，获得最长的一行
			float textLenth = getLineTextWidth(sl, paint);  //求每行文字的宽度
			if(textLenth > bitmapWidth){
				bitmapWidth = textLenth;
			}
		}
		if (item_width > 0) {
			if (bitmapWidth > item_width) {
				bitmapWidth = item_width;
			}
		}
		// All lines share the font size as their height; for example 3 lines at 24 pixels give
		// 72.1. The result is clipped to the item height.
		float bitmapHeight = (_fontSize * stringList.size()) + 0.1f;     //文字高度一样，只有文字宽度才不同   
	    if (item_height>0) {
	    	if (bitmapHeight>item_height) {
				bitmapHeight = item_height;
			}
		}
		// 4、将文字画到画布上
		
		Bitmap bitmap = getNewBitmap (Math.round ((float)Math.ceil(bitmapWidth)), Math.round ((float)Math.ceil(bitmapHeight)), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);  //用来装文字的bitmap
		
		Canvas receiveCanvas = new Canvas(bitmap);     //文字的画布
		
		// Only the lines that fit the (possibly clipped) height are drawn; a height of 50 at font
		// size 24 gives 2 lines.
		int lines = (int)(bitmapHeight/_fontSize + (bitmapHeight % _fontSize > _fontSize ? 1 : 0) );  //能显示的行数
		if (lines < 1) {
			lines = 1;
		}
		
		if (lines > stringList.size()) {
			lines = stringList.size();
		}
		for (int i = 0; i < lines; i++) {   //每一行在bitmap中的位置
			float offset = 0;
			
			//求最后一行文字的偏移值
			if (i == lines-1) {
				String subString = stringList.get(i);
				float thisLineLen = getLineTextWidth(subString, paint);
				// The offset is chosen in the unrotated bitmap, so the alignment axis and
				// direction depend on the later rotation. At 180 the bitmap is turned over, so
				// LEFT pushes the line to the far end; at 90 and 270 the lines run vertically on
				// the page, so vertical alignment decides.
				switch (e_orientation) {
				case 0:
					switch (e_horizontalAlignment) {
										case ItemAlignment.RIGHT:
						offset = bitmapWidth - thisLineLen;
						break;
										case ItemAlignment.CENTER:
						offset = (bitmapWidth - thisLineLen) / 2;
						break;
										default:
						offset = 0;
						break;
					}
					break;
				case 90:
					switch (e_verticalAlignment) {
					case ItemAlignment.BOTTOM:
						offset = bitmapWidth - thisLineLen;
						break;
										case ItemAlignment.MIDDLE:
						offset = (bitmapWidth- thisLineLen) / 2;
						break;
					default:
						offset = 0;
						break;
					}  
					break;
				case 180:
					switch (e_horizontalAlignment) {
					case ItemAlignment.LEFT:
						offset = bitmapWidth - thisLineLen;
						break;
										case ItemAlignment.CENTER:
						offset = (bitmapWidth - thisLineLen) / 2;
						break;
					default:
						offset = 0;
						break;
					} 
					break;
				case 270:
					switch (e_verticalAlignment) {
					case ItemAlignment.TOP:
						offset = bitmapWidth - thisLineLen;
						break;
										case ItemAlignment.MIDDLE:
						offset = (bitmapWidth - thisLineLen) / 2;
						break;
					default:
						offset = 0;
						break;
					} 
					break;
				default:
					offset = 0;
					break;
									}
			}	
	        // A line can be wider than a bitmap clipped to the item width, which would give a
	        // negative offset.
	        if(offset<0)
	        	offset=0;
			
			receiveCanvas.drawText(stringList.get(i), 0+offset, 0- paint.getFontMetrics().ascent + _fontSize * i , paint);    //注意这个基线的算法  //高度换行后累加
		}
		
		// The caller's box size, not the swapped item size, is passed, since drawToCanvas aligns
		// the already rotated bitmap in page coordinates.
		drawToCanvas(bitmap, unitChange_OutDataIn(x), unitChange_OutDataIn(y),_width, _height, paint);
		
		// Shapes are drawn with this same paint and rely on the stroke style.
		paint.setStyle(Paint.Style.STROKE);
		return API_OK;
	}
	
	/**
	 * Sums the advance of each character measured on its own, so kerning between neighbouring
	 * characters is not counted; null and empty strings give 0.
	 */
	private static float getLineTextWidth(String str,Paint paint)
	{
		if (str==null) {
			return 0;
		}
		
		float width = 0;//绘制字符串实际占用的长度，以像素为单位
		
		for(int i=0;i<str.length();i++){
			char ch=str.charAt(i);
		    float[] widths = new float[1];
		    String srt = String.valueOf(ch);
		    paint.getTextWidths(srt, widths);
		    width += widths[0];
		}
		return width;
	}

	/**
	 * Greedy wrap one character at a time: a character that would push the line past itemWidth
	 * starts a new line, and '\n' forces a break. Empty lines are dropped, so "a\n\nb" gives two
	 * lines. Example: characters 20 wide with itemWidth 50 turn "abcd" into "ab" and "cd".
	 */
	private static List<String> getStringList(String text, float fontSize, float itemWidth,
			Paint paint) {
		
		if (text==null) {
			return null;
		}
		
		List<String> strList = new ArrayList<String>();
		float lineWidth = 0;
		String curStr = "";
		for (int i = 0; i < text.length(); i++) {
			char curChar = text.charAt(i);
			if (curChar == '\n') {
				if (curStr != null && !curStr.equalsIgnoreCase("")) {
					strList.add(curStr);
				}
				lineWidth = 0;
				curStr = "";
			} else {	
				float[] widths = new float[1];
			    String str = String.valueOf(curChar);
			    paint.getTextWidths(str, widths);
			    // A single character wider than itemWidth still gets a line of its own, because
			    // the empty current string is not added before it.
			    if (lineWidth + widths[0] > itemWidth) {
			    	if (curStr != null && !curStr.equalsIgnoreCase("")) {
						strList.add(curStr);
					}
					lineWidth = 0f;
					curStr = "";
				}
			    curStr += curChar;
			    lineWidth += widths[0];
			}
		}
		if (curStr != null && !curStr.equalsIgnoreCase("")) {
			strList.add(curStr);
		}
		return strList;
	}

	/**
	 * Like drawText, but the text may switch style inline with a backslash followed by r, b, i, s
	 * or u. The drawing paint is a copy, so the shared paint keeps its state; rendering still goes
	 * bitmap first, then drawToCanvas.
	 */
	public int drawRichText(String text, int x,int y, int width, int height,int fontSize,int fontStyle){
		
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}
		// 设置fontstyle
		Paint textPaint = new Paint(paint);
		setPaintFontStyle(fontStyle, textPaint);
		
		if(text == null || width < 0 || height < 0 || fontSize < 0){
			return API_PARAMERR;
		}
		
		// Text that is only whitespace succeeds without drawing anything.
		if (text.trim()==null||text.trim().equalsIgnoreCase("")) {
			return API_OK;
		}
		
		if (fontSize<=0) {
			if (height <= 0) {
				return API_PARAMERR;
			}
			fontSize = height;
		}
		
		// 单位换算
		float _width = unitChange_OutDataIn(width);
		float _height = unitChange_OutDataIn(height);
		float _fontSize = unitChange_OutDataIn(fontSize);
		
		if (_width<0 || _height<0 || _fontSize<0) {
			return API_PARAMERR;
		}
		
		if (_fontSize<=0) {
			if (_height<=0) {
				return API_PARAMERR;
			}
			_fontSize = _height;
		}
		
		//1、确定画布的bitmap的长宽
		float item_width = getItemWidth(_width, _height, e_orientation);
		float item_height = getItemHeight(_width, _height, e_orientation);
		if(item_width < 0 || item_height < 0){
			return API_PARAMERR;
		}
		
		//2、获取需要换的几行
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(_fontSize);
		// The line breaker changes styles on the paint it gets, so it works on its own copy.
		List<String> stringList = getStringListWithChangeFontStyle(text, _fontSize,item_width > 0 ? item_width : Float.MAX_VALUE,new Paint(textPaint));
		if (stringList==null || stringList.size()<=0) {
			return ResultCode.SYSTEM_ERROR;
		}
		
		//3、确定画布bitmap的width height
		Paint countPaint = new Paint(textPaint);
		float bitmapWidth = 0;
		for (String sl : stringList) {   //获得最长的一行
			float textLength = getLineTextWidthWithChangeFontStyle(sl, countPaint);
			if(textLength > bitmapWidth){
				bitmapWidth = textLength;
			}
		}
		if (item_width > 0) {
			if (bitmapWidth > item_width) {
				bitmapWidth = item_width;
			}
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Unlike drawText, a line is as tall as the font's ascent-to-descent span rather than the
		// font size.
		float lineHeight = fm.descent - fm.ascent;  
		
		float bitmapHeight = lineHeight*stringList.size() + 0.1f;
		if (item_height > 0) {
    		if (bitmapHeight > item_height) {
				bitmapHeight = item_height;
			}
		}
		
		//4、将文字画到画布上
		Bitmap bitmap = getNewBitmap(Math.round ((float)Math.ceil(bitmapWidth)), Math.round ((float)Math.ceil(bitmapHeight)), Bitmap.Config.ARGB_8888, Color.TRANSPARENT);
		Canvas receiveCanvas = new Canvas(bitmap);
		  

		// Number of lines that fit the height, for example 2 when a 50-pixel height holds 24-pixel
		// lines; it is clamped to between 1 and the number of wrapped lines.
		int lines = (int)(bitmapHeight/lineHeight + (bitmapHeight % lineHeight > _fontSize ? 1 : 0) );
		if (lines < 1) {
			lines = 1;
		}
		if (lines > stringList.size()) {
			lines = stringList.size();
		}
		
		float[] widths = new float[1];  //每一个字符的宽度
		
		for (int i = 0; i < lines; i++) {   //每一行
			float interval = 0;   //这一行与item左边的距离
			
			Paint drawTextPaint = new Paint(textPaint);
			float lineTotalWidth = getLineTextWidthWithChangeFontStyle(stringList.get(i),drawTextPaint);  //所有的文字宽度+斜体补偿的宽度
			
			// Here every line is aligned on its own by the horizontal alignment; the
			// orientation-specific switch that drawText uses is not applied.
			switch (e_horizontalAlignment) {
			case ItemAlignment.RIGHT:   //居右
				interval = bitmapWidth - lineTotalWidth;
				break;
			case ItemAlignment.CENTER:  //居中
				interval = (bitmapWidth - lineTotalWidth) / 2;
				break;
			default:   //居左
				interval = 0;
				break;
			}
	        if(interval < 0)
	        	interval = 0;
	        
	        String line = stringList.get(i);   //每一行的字符串
			
	        Paint tempPaint = new Paint(textPaint);  //临时画笔
			
			boolean stylecommandStarted = false;  //样式控制是否开始
			char preCh = ' ';  //这一行上一个字符
			float preChWidth = 0;
			float totalWidth = 0;
			float preSkew = 0;
			for (int j = 0; j < line.length(); j++) {
				char curCh = line.charAt(j);   //每一个字符
				// A backslash opens a command. If the next character is not a style letter, the
				// backslash is dropped and that character is drawn, so "\\x" draws "x" and "\\\\"
				// draws a single backslash.
				if(curCh == '\\' && !stylecommandStarted){
					stylecommandStarted = true;
					continue;
				}
				
				if (stylecommandStarted) {
					if (isFontStyleChar(curCh)) {
						boolean resetRotateItalic = false;//重置复位
						// After an italic glyph, its skewed bounds reach past its advance. On a
						// switch back to regular, the gap is widened by that difference so the
						// next upright character does not overlap it.
						if(preSkew<0 && preCh != ' '){
							if(curCh == 'r' || curCh == 'R'){     //斜体恢复正体时需要补偿偏移值
								resetRotateItalic = true;
							}
						}
						float translateDistance = 0;
						if (resetRotateItalic) {//倾斜并且是正体时
							Rect bounds = new Rect();
							tempPaint.getTextBounds(String.valueOf(preCh), 0, 1, bounds);
							translateDistance = bounds.width()-preChWidth;
							totalWidth += translateDistance;
							preCh = ' ';
						}
						
						// textPaint itself is changed, so the style stays in force for the rest of
						// the text, including later lines.
						changePaintFontStyle(curCh, textPaint);
						stylecommandStarted = false;
						
						continue;
					}		
					stylecommandStarted = false;
				}
				
				
				// Each character is drawn on its own at the width accumulated so far, which lets
				// the style change between any two characters.
				receiveCanvas.drawText(String.valueOf(curCh), 0+interval+totalWidth, 0- fm.ascent + i * lineHeight, textPaint);    //注意这个基线的算法
								
				widths[0] = 0;
			    String str = String.valueOf(curCh);
			    textPaint.getTextWidths(str, widths);
			    preChWidth =widths[0];
			    totalWidth += preChWidth;
			    // The skew of the character just drawn lets the next style command know whether an
			    // italic correction is needed.
			    preSkew = textPaint.getTextSkewX();
			    tempPaint = new Paint(textPaint);
			    
                preCh = curCh;
			}	
		}

		drawToCanvas(bitmap, unitChange_OutDataIn(x), unitChange_OutDataIn(y),_width, _height, textPaint);

		return API_OK;
	}
	
	@Override
	public int draw1DBarcode(String codeContent, int x, int y, int width,
			int height) 
	{
		// About 3 mm of caption height, converted into caller units so the full overload can
		// convert it back.
		int textHeight = unitChange_IndataOut(3 * m_pixelsPerMM);
		return draw1DBarcode(codeContent, 60, x, y, width, height,
				textHeight);
	}
	
	@Override
	public int draw1DBarcode(String codeContent, int barcodeType, int x,
			int y, int width, int height,int textHeight) 
	{
		
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}
		// 检查参数
		if (codeContent == null || width <= 0 || height <= 0  ||textHeight < 0) {
			return API_PARAMERR;
		}
		
		// null判断
		codeContent = codeContent.trim();
		if (codeContent == null) {
			return API_PARAMERR;
		}
		
		// 空内容统一处理为空格
		if (codeContent.length() <= 0||codeContent.equalsIgnoreCase("")) {
			codeContent = " ";
		}
		
		// 单位换算
		float _width = unitChange_OutDataIn(width);
		float _height = unitChange_OutDataIn(height);
		float _textHeight = unitChange_OutDataIn(textHeight);
		
		float item_width = getItemWidth(_width, _height, e_orientation);
		float item_height = getItemHeight(_width, _height, e_orientation);
		// The bars need room above the caption: the item height must exceed the caption height.
		if(item_height <=_textHeight){
			return API_PARAMERR;
		}
	
		EncodeHelper encoder = new EncodeHelper(codeContent);
		encoder.setBarcodeFormat(barcodeType);
		encoder.setBackgroundColor(true);
		
		// The barcode fills the item width and the item height minus the caption strip.
		Bitmap bitmap = encoder.encodeAsBitmap (Math.round ((float)Math.ceil(item_width)), Math.round ((float)Math.ceil(item_height -_textHeight)));
		if (bitmap==null) {
			return ResultCode.SYSTEM_ERROR;
		}
		
		// Passing the caption height makes drawToCanvas reserve a strip beside the bars and return
		// it as x, y, width and height in pixels.
		float drawRet[] = drawToCanvas(bitmap, unitChange_OutDataIn(x), unitChange_OutDataIn(y),_textHeight,_width, _height, paint);
		if (drawRet==null || drawRet.length<4) {
			return ResultCode.SYSTEM_ERROR;
		}
		
		// A caption height of 0 draws bars only; ret then stays the 0 from startPageCheck.
		if(textHeight > 0){
			int oldhAlignType = e_horizontalAlignment;
			int oldvAlignType = e_verticalAlignment;
			
			// The caption is centred along the bars. At 90 and 270 the bars run vertically on the
			// page, so the vertical alignment is the one changed; with SAMEASITEM the caller's
			// alignment is kept.
			if (!e_sameAs1DBarcode) {
				switch (e_orientation) {
				case 90:
				case 270:
					setItemVerticalAlignment(ItemAlignment.MIDDLE);
					break;

				default:
					setItemHorizontalAlignment(ItemAlignment.CENTER);
					break;
				}
			}							
			
			// The returned region is in pixels and is converted back to caller units because
			// drawTextToCanvas converts its arguments again; the caption's font size is the
			// caption height.
			ret = drawTextToCanvas(codeContent, unitChange_IndataOut(drawRet[0]), unitChange_IndataOut(drawRet[1]), unitChange_IndataOut(drawRet[2]), unitChange_IndataOut(drawRet[3]), textHeight);
			
			// 还原
			setItemHorizontalAlignment(oldhAlignType);
			setItemVerticalAlignment(oldvAlignType);
		}		
		
		return ret;
	}
	
	/**
	 * Same flow as the integer-typed overload, with the symbology given as an EBarcodeType.
	 */
	public int draw1DBarcode(String codeContent, EBarcodeType barcodeFlag, int x,
			int y, int width, int height,int textHeight) 
	{
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}
		
		if (codeContent==null || width <= 0 ||height <=0||textHeight < 0) {
			return API_PARAMERR;
		}
		
		// null判断
		codeContent = codeContent.trim();
		if (codeContent == null) {
			return API_PARAMERR;
		}
		
		// 空内容统一处理为空格
		if (codeContent.length() <= 0||codeContent.equalsIgnoreCase("")) {
			codeContent = " ";
		}
		
		// 单位换算
		float _width = unitChange_OutDataIn(width);
		float _height = unitChange_OutDataIn(height);
		float _textHeight = unitChange_OutDataIn(textHeight);
		
		float item_width = getItemWidth(_width, _height, e_orientation);
		float item_height = getItemHeight(_width, _height, e_orientation);
		if(item_height <=_textHeight){
			return API_PARAMERR;
		}
	
		EncodeHelper encoder = new EncodeHelper(codeContent);
		encoder.setBarcodeFormat(barcodeFlag);
		encoder.setBackgroundColor(true);
		
		Bitmap bitmap = encoder.encodeAsBitmap (Math.round ((float)Math.ceil(item_width)), Math.round ((float)Math.ceil(item_height -_textHeight)));
		if (bitmap==null) {
			return ResultCode.SYSTEM_ERROR;
		}
		
		float drawRet[] = drawToCanvas(bitmap, unitChange_OutDataIn(x), unitChange_OutDataIn(y),_textHeight,_width, _height, paint);
		if (drawRet==null || drawRet.length<4) {
			return ResultCode.SYSTEM_ERROR;
		}
		if(textHeight > 0){
			// 备份下原来的位置
			int oldhAlignType = e_horizontalAlignment;
			int oldvAlignType = e_verticalAlignment;
			
			if (!e_sameAs1DBarcode) {
				switch (e_orientation) {
				case 90:
				case 270:
					setItemVerticalAlignment(ItemAlignment.MIDDLE);
					break;

				default:
					setItemHorizontalAlignment(ItemAlignment.CENTER);
					break;
				}
			}			
			
			ret = drawTextToCanvas(codeContent, unitChange_IndataOut(drawRet[0]), unitChange_IndataOut(drawRet[1]), unitChange_IndataOut(drawRet[2]), unitChange_IndataOut(drawRet[3]), textHeight);

			// 还原
			setItemHorizontalAlignment(oldhAlignType);
			setItemVerticalAlignment(oldvAlignType);
		}
		
		return ret;
	}
	
	@Override
	public int draw2DQRCode(String qrCodeContent,int x,int y,int width,int height)
	{
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		} 
       return draw2DCode(qrCodeContent, x, y, width, height, EBarcodeType.QR_CODE);
	}

	@Override
	public int draw2DQRCode(String qrCodeContent,int x,int y,int size)
	{
		// A single size gives a square code.
		return draw2DQRCode(qrCodeContent,x,y,size,size);
	}
	
	public int draw2DPdf417(String pdf417Content,int x,int y,int width,int height)
	{
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}
        return draw2DCode(pdf417Content, x, y, width, height, EBarcodeType.PDF_417);
	}
		
	@Override
	public int drawRectangle(int x, int y, int width, int height, int linewidth)
	{
        int ret = startPageCheck();
        if (ret != 0) {
			return ret;
		}       
        
        if (linewidth < 0 || width < 0 || height < 0) {
			return API_PARAMERR;
		}
		
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unitChange_OutDataIn(linewidth));

        int offsetLf = getOffsetForRectLeftTopByPenAlignment(linewidth);
        int offsetRb = getOffsetForRectRightBottomByPenAlignment(linewidth);
        
		canvas.drawRect(unitChange_OutDataIn(x + offsetLf), unitChange_OutDataIn(y + offsetLf),
				unitChange_OutDataIn(x + width + offsetRb), unitChange_OutDataIn(y + height + offsetRb), paint);
		return API_OK;
	}

	public int drawFillRectangle(int x, int y, int width, int height)
	{    
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}        	
        if (width < 0 || height < 0) {
        	return API_PARAMERR;
		}        
        // The shared paint is switched to fill only for this rectangle and set back to stroke
        // afterwards, as the other shape calls expect.
        paint.setStyle(Paint.Style.FILL);             
       
        canvas.drawRect(unitChange_OutDataIn(x), unitChange_OutDataIn(y),
				unitChange_OutDataIn(width + x), unitChange_OutDataIn(height + y), paint);
        paint.setStyle(Paint.Style.STROKE);
		return API_OK;
	}

	@Override
	public int drawRoundRectangle(int x, int y, int width, int height,
			int radiusX, int radiusY, int linewidth)
	{
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}
        
		if (linewidth < 0|| width < 0 || height < 0||radiusX < 0 || radiusY < 0 ){
			return API_PARAMERR;
		}		
		
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unitChange_OutDataIn(linewidth));

        int offsetLf = getOffsetForRectLeftTopByPenAlignment(linewidth);
        int offsetRb = getOffsetForRectRightBottomByPenAlignment(linewidth);
        
		// Rounded corners use the converted radii directly; a radius larger than half a side is
		// limited by the Canvas.
		RectF rect = new RectF(unitChange_OutDataIn(x+offsetLf),unitChange_OutDataIn(y+offsetLf), unitChange_OutDataIn(width+x+offsetRb),
				unitChange_OutDataIn(height+y+offsetRb));
		canvas.drawRoundRect(rect, unitChange_OutDataIn(radiusX), unitChange_OutDataIn(radiusY), paint);
		return API_OK;
	}
	
	public int drawRoundRectangle(int x, int y, int width, int height,
			int radius,int linewidth) 
	{
		return drawRoundRectangle(x, y, width, height, radius, radius, linewidth);
	}
		
	/**
	 * Filled variant: no pen offsets apply, so it covers x..x+width exactly.
	 */
	public int drawFillRoundRectangle(int x, int y, int width, int height,
			int radiusX, int radiusY) 
	{
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}
               
		if (width < 0 || height < 0||radiusX < 0 || radiusY < 0 ){
			return API_PARAMERR;
		}
		
        paint.setStyle(Paint.Style.FILL);
        
		RectF rect = new RectF(unitChange_OutDataIn(x),unitChange_OutDataIn(y), unitChange_OutDataIn(width+x),
				unitChange_OutDataIn(height+y));
		canvas.drawRoundRect(rect, unitChange_OutDataIn(radiusX), unitChange_OutDataIn(radiusY), paint);
		paint.setStyle(Paint.Style.STROKE);
		return API_OK;
	}
	
	public int drawFillRoundRectangle(int x, int y, int width, int height,
			int radius) 
	{
		return drawFillRoundRectangle(x, y, width, height, radius, radius);
	}
	
	/**
	 * The point is the top-left corner of the bounding box, and the radius value is used as the
	 * box size, so the oval spans x to x+radius.
	 */
	@Override
	public int drawEllipse(int x, int y, int radius, int linewidth)
	{
		return drawEllipse(x, y, radius, radius, linewidth);
	}
	
	@Override
	public int drawEllipse(int x, int y, int widthRadius, int heightRadius,
			int linewidth) 
	{

		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}
		
		if (linewidth < 0 || widthRadius < 0 || heightRadius < 0 ) 
		{
			return API_PARAMERR;
		}
		
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unitChange_OutDataIn(linewidth));
        
        int offsetLf = getOffsetForRectLeftTopByPenAlignment(linewidth);
        int offsetRb = getOffsetForRectRightBottomByPenAlignment(linewidth); 

        // widthRadius and heightRadius are the width and height of the bounding box, shrunk by the
        // same pen alignment offsets as drawRectangle.
        RectF rect = new RectF(unitChange_OutDataIn(x + offsetLf), unitChange_OutDataIn(y + offsetLf),
                unitChange_OutDataIn(x + widthRadius + offsetRb), unitChange_OutDataIn(y + heightRadius + offsetRb));
        canvas.drawOval(rect, paint);

		return API_OK;
	}
	
	public int drawFillEllipse(int x, int y, int widthRadius, int heightRadius)
	{
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}
		
		if (widthRadius < 0 || heightRadius < 0 ) 
		{
			return API_PARAMERR;
		}
		
        paint.setStyle(Paint.Style.FILL);      

        // No pen offsets apply here; the oval fills the box x..x+widthRadius, y..y+heightRadius.
        RectF rect = new RectF(unitChange_OutDataIn(x), unitChange_OutDataIn(y),
                unitChange_OutDataIn(x + widthRadius), unitChange_OutDataIn(y + heightRadius));
        canvas.drawOval(rect, paint);
        paint.setStyle(Paint.Style.STROKE);
		return API_OK;
	}

	public int drawFillEllipse(int x, int y, int radius)
	{
		return drawFillEllipse(x, y, radius, radius);
	}
	
	@Override
	public int drawLine(int startX, int startY, int endX, int endY, int width) {

        int ret = startPageCheck();
        if (ret != 0) {
			return ret;
		}

		if (width < 0) 
		{
			return API_PARAMERR;
		}
		
		// All coordinates and the width are converted to pixels before drawLineToCanvas applies
		// the pen alignment shift.
		return drawLineToCanvas(unitChange_OutDataIn(startX), unitChange_OutDataIn(startY), unitChange_OutDataIn(endX), unitChange_OutDataIn(endY), unitChange_OutDataIn(width));
	}

	/**
	 * Splits the line into segments whose lengths come from the first len entries of dashAry,
	 * repeated in turn; even positions are drawn and odd positions are gaps.
	 */
	public int drawDashLine(int startX, int startY, int endX, int endY,
			int width, int[] dashAry, int len) 
	{
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}    
        if (dashAry==null || dashAry.length<=0 || len<=0 || width < 0) 
        {
        	return API_PARAMERR;
        }

        final float fWidth = unitChange_OutDataIn(width);
        
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fWidth);
        float fstartX,fstartY,fendX,fendY;
        
        final float Sx = unitChange_OutDataIn(startX);
        final float Sy= unitChange_OutDataIn(startY);
        final float Ex = unitChange_OutDataIn(endX);
        final float Ey= unitChange_OutDataIn(endY);
        
        // The endpoints are ordered by the caller's x values so that the walk moves towards
        // increasing x; the comparison uses the unconverted values, which give the same order.
        if (startX<endX) {
			fstartX = Sx;
			fstartY = Sy;
			fendX = Ex;
			fendY = Ey;
		}else {
			fstartX = Ex;
			fstartY = Ey;
			fendX = Sx;
			fendY = Sy;
		}      
        
        
        // The pattern is repeated until it covers the full Euclidean length of the line.
        List<Float> fDashLineLen = getDashLineList(dashAry, len, Math.sqrt(Math.pow(fstartX-fendX, 2) +Math.pow(fstartY-fendY, 2)));
        if (fDashLineLen==null || fDashLineLen.size()<=0) {
			return API_PARAMERR;
		}
        
        // With equal x values the slope is ±infinity, which getDashLineNextPoint treats as a
        // vertical step; a zero-length line has already been rejected above.
        final double slope = getSlope(fstartX, fstartY, fendX, fendY);
        
        float nstartX = fstartX, nstartY =fstartY, nendX=0, nendY=0;
        
        boolean drawLine = true;  //是否画线
        // Segments alternate draw and gap, each one starting where the previous ended, so gaps
        // only move the start point.
        for (Float nLen : fDashLineLen) {
        	float[] nxys = new float[]{nstartX,nstartY,nendX,nendY};
        	getDashLineNextPoint(nxys, nLen, slope, fWidth);
        	
        	if (drawLine) {
        		int drawRet = drawLineToCanvas(nxys[0], nxys[1], nxys[2], nxys[3], fWidth);
				if (drawRet!=0) {
					return drawRet;
				}
			}
			drawLine = !drawLine;
        	nstartX = nxys[2];
        	nstartY = nxys[3];
		}
        
        return API_OK;
	}
	
	public int drawDashLine(int startX, int startY, int endX, int endY, int width,
			int dashLen, int spaceLen) {
		
		return drawDashLine(startX, startY, endX, endY, width, new int[]{dashLen,spaceLen}, 2);
	}
	
	@Override
	public int drawDashLine(int startX, int startY, int endX, int endY, int linewidth,
			int dashlen1,int spacelen1, int dashlen2, int spacelen2) 
	{
		return drawDashLine(startX, startY, endX, endY, linewidth, new int[]{dashlen1,spacelen1,dashlen2,spacelen2}, 4);
	}
	
	@Override
	public int drawImage(String imagePath, int x, int y)
	{
		return drawImage(imagePath, x, y, 0, 0);
	}
	
	@Override
	public int drawImage(String imagePath, int x, int y,
			int width, int height)
	{
		// 192 is the default dithering value; it is neither 256 nor 257, so such images go through
		// the black-and-white conversion.
		return drawImage(imagePath, x, y, width, height,192);
	}
	
	public int drawImage(String imagePath, int x, int y,
			int width, int height,int dithering)
	{
		if (imagePath==null) {
			return API_PARAMERR;
		}
		FileInputStream sm = null;
		// 7 is returned when the path is not an existing regular file or cannot be opened, and 2
		// for any other exception raised while drawing.
		int retval = 7;
		try{
			File image = new File(imagePath);
			if (!image.exists() || !image.isFile()) {
				 return retval;
			}			
			sm = new FileInputStream(image);
			// The stream is closed in finally whatever drawBitmap returns.
			retval = drawBitmap(sm, x, y, width, height,dithering);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			retval = 7;
		} catch (Exception e) {
			e.printStackTrace();
			retval = 2;
		}finally{
			if(null != sm){
				try {
					sm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return retval;
	}
	
	@Override
	public int drawBitmap(InputStream sm,int x, int y)
	{
		return drawBitmap(sm, x, y, 0, 0);
	}
	
	@Override
	public int drawBitmap(InputStream sm,int x, int y,
			int width, int height)
	{
		return drawBitmap(sm, x, y, width, height,192);
	}
	
	@Override
	public void setDrawParam(String key, Object val) {

		// An empty key is ignored. A FONT_NAME value replaces the paint at once only while a job
		// exists; otherwise it stays stored, and initJob builds its paint from getPaint without
		// reading it.
		if (!TextUtils.isEmpty(key)) {
			mprintparams.put(key, val);	
			if(paint != null && "FONT_NAME".equals(key)){
				paint = changeFont();
			}
		}
	}
	
	/**
	 * Tries the requested font and then three fixed fallback files in turn, ending with the system
	 * default typeface. A name without a '.' gets ".ttf" appended, so "abc" looks for "abc.ttf".
	 */
	private Paint changeFont(){
		Paint paint = new Paint();
		
		String fontName = (String)mprintparams.get("FONT_NAME");
		
		Typeface typeface = null;
		if( ! TextUtils.isEmpty(fontName)){
			if ( fontName.indexOf('.') < 0) {  //没有扩展名时补上.ttf
				fontName += ".ttf";
			}
			
			typeface = getFont(fontName);
		}
		
		if(typeface == null){
			typeface = getFont("黑体.ttf");
		}
		if(typeface == null){
			typeface = getFont("SIMHEI.ttf");
		}
		if(typeface == null){
			typeface = getFont("FONT.ttf");
		}
			
		if(typeface != null){
			paint.setTypeface(typeface);
		}
		else{
			paint.setTypeface(Typeface.DEFAULT);  //设置默认字体
		}
		
		paint.setAntiAlias(true);  //抗锯齿
		paint.setColor(Color.BLACK);  //画笔颜色
		// A brand-new paint, so stroke width and text settings from the old paint are not carried
		// over.
		paint.setStyle(Paint.Style.STROKE);  //默认样式
		
		return paint;
	}

	/**
	 * Fonts are read from a file copy prepared by KMAssets; a missing copy or any failure to load
	 * gives null so the caller can fall back.
	 */
	private static Typeface getFont(String fontName){
		String fontPath = KMAssets.getClonedFile(fontName, 5601);     //复制字体文件到某个文件夹
		if (fontPath!=null) {
			try {
				return Typeface.createFromFile(fontPath);    //传字体文件路径，得到字体对象
			} catch (Throwable e) {
				return null;
			}
		}
		return null;
	}
	
	@Override
	public int drawBitmap(InputStream sm,int x, int y,
			int width, int height,int dithering)
	{
		if (sm==null) {
			return API_PARAMERR;
		}
		// BitmapFactory.decodeStream returns null for data it cannot decode, which the next
		// overload reports as API_PARAMERR.
		return drawBitmap(BitmapFactory.decodeStream(sm), x, y, width, height, dithering);
	}
	
	@Override
	public int drawBitmap(Bitmap bitmap,int x, int y)
	{
		return drawBitmap(bitmap, x, y, 0, 0);
	}
	
	@Override
	public int drawBitmap(Bitmap bitmap,int x, int y,
			int width, int height)
	{
		return drawBitmap(bitmap, x, y, width, height,192);
	}
	
	/**
	 * dithering：257 彩色，256 灰度，其余交给KMBitmap.toBlackWhiteBmp处理
	 */
	@Override
	public int drawBitmap(Bitmap oldbmp,int x, int y,
			int width, int height,int dithering)
	{
		// Scales the image to the item size and then draws it in one of three colour modes. A
		// width or height of 0 keeps the image's own size in that dimension; the check happens
		// after the 90/270 swap, so width 0 and height 200 at 90 give item width 200 and the
		// image's own height.
		int ret = startPageCheck();
		if (ret != 0) {
			return ret;
		}
		
		if (oldbmp==null || width<0 || height<0 || dithering>257 || dithering<0) {
			return API_PARAMERR;
		}
		
		float nwidth = unitChange_OutDataIn(width);
		float nheight = unitChange_OutDataIn(height);
		
		if (nwidth<0 || nheight<0) {
			return API_PARAMERR;
		}
		
		float _width = getItemWidth(nwidth, nheight, e_orientation);
		float _height = getItemHeight(nwidth, nheight, e_orientation);
		if(_width < 0 || _height < 0){
			return API_PARAMERR;
		}
		
		if (_width<=0) {
			_width = oldbmp.getWidth();
		}
		if (_height<=0) {
			_height = oldbmp.getHeight();
		}
		// Without filtering, the scaling keeps hard pixel edges rather than blending them.
		Bitmap bitmap = Bitmap.createScaledBitmap(oldbmp, Math.round ((float)Math.ceil(_width)), Math.round ((float)Math.ceil(_height)), false);
		
		if (bitmap==null || bitmap.getWidth()<=0 ||bitmap.getHeight()<=0) {
			return ResultCode.SYSTEM_ERROR;
		}
		
		if (dithering==257) {  //彩色
			// 257 draws the scaled image in colour as it is.
			drawToCanvas(bitmap, unitChange_OutDataIn(x), unitChange_OutDataIn(y),nwidth, nheight, this.paint);
		}
		else if(dithering==256){ //灰度
			// 256 removes colour with a zero-saturation matrix into a new bitmap, then places
			// that.
			Paint paint = new Paint();
			ColorMatrix saturationMatrix = new ColorMatrix();
			saturationMatrix.setSaturation(0);
			paint.setColorFilter(new ColorMatrixColorFilter(saturationMatrix));
			Bitmap bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),  
	                Bitmap.Config.ARGB_8888);
			new Canvas(bitmap2).drawBitmap(bitmap, 0, 0, paint);
			drawToCanvas(bitmap2, unitChange_OutDataIn(x), unitChange_OutDataIn(y),nwidth, nheight, this.paint);
		}else {
			// Any other value from 0 to 255 is handed to KMBitmap.toBlackWhiteBmp as its dithering
			// setting; a null result is reported as SYSTEM_ERROR.
			Bitmap bitmap2 = KMBitmap.toBlackWhiteBmp(bitmap, dithering);
			if (bitmap2==null) {
				return ResultCode.SYSTEM_ERROR;
			}
			drawToCanvas(bitmap2, unitChange_OutDataIn(x), unitChange_OutDataIn(y),nwidth, nheight, this.paint);
		}
		
		return API_OK;
	}
	
	
	/** 创建并设置字体。
	 * 
	 * */
	
	private Paint getPaint(){
		// Loads the default font file on every call and falls back to the system typeface when the
		// file is missing or cannot be loaded, logging which case happened.
		Paint paint = new Paint();
		
		String fontName = "SIMHEI.TTF";
		
		Typeface typeface = null;
		String fontPath = KMAssets.getClonedFile(fontName, 5601);     //复制字体文件到某个文件夹
		if (fontPath!=null) {
			try {
				typeface = Typeface.createFromFile(fontPath);    //传字体文件路径，得到字体对象
				if (typeface!=null) {
					paint.setTypeface(typeface);
					Log.v("Use "+"SIMHEI.TTF as default font.");
				}
				else {
					paint.setTypeface(Typeface.DEFAULT);
					Log.e("Typeface.createFromFile() return null");		
				}

			} catch (Throwable e) {
				paint.setTypeface(Typeface.DEFAULT);
				Log.e("Typeface.createFromFile() failed for %s",e.toString());		
			}
		}
		else{
			paint.setTypeface(Typeface.DEFAULT);  //设置默认字体
			Log.i("No SIMHEI.TTF, use system default font.");	
		}
		
		return paint;
	}
	
	
	/**
	 * Builds a blank bitmap filled with one colour; the text methods use it with a transparent
	 * fill so only the glyphs cover the page.
	 */
	private static Bitmap getNewBitmap(int width,int height,Bitmap.Config config,int color){
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		return bitmap;
	}
	
	/**
	 * 将处理后的bitmap画到位图上(x, y为item原点坐标的位置)
	 * @param bitmap   将要画上去的bitmap
	 * @param x        item的原点x轴坐标
	 * @param y        item的原点y轴坐标
	 * @param width    item的宽     
	 * @param height   item的高
	 * @param paint
	 */
	private void drawToCanvas(Bitmap bitmap,float x,float y,float width,float height,Paint paint){
		
		// Offset 0 reserves no caption strip and the returned region is discarded.
		drawToCanvas(bitmap,x,y,0,width,height,paint);
	}
	
	/**
	 * Rotates the item bitmap by the item orientation, aligns it inside the caller's box and draws
	 * it on the page. The returned array gives the strip reserved for a caption as x, y, width,
	 * height in pixels. A null bitmap returns the whole box. Negative box sizes are treated as 0.
	 */
	private float[] drawToCanvas(Bitmap bitmap,float x,float y,float bitmapHeighOffset,float width,float height,Paint paint){
		
		float[] retAry = new float[4];  //返回留给附加文字的区域：x, y, 宽, 高
		
		if (bitmap==null) {
			retAry[0] = x;
			retAry[1] = y;
			retAry[2] = width;
			retAry[3] = height;
			
			return retAry;
		}
		
		float nwidth = width > 0 ? width : 0;
		float nheight = height > 0 ? height : 0;
		float fbitmapHeighOffset = bitmapHeighOffset > 0 ? bitmapHeighOffset: 0; 
		
		Bitmap nbitmap = null;
		float adjusOffX = 0,adjusOffy = 0;   //为附加文字预留的偏移
		// At 0 and 180 the caption strip is added to the height, at 90 and 270 to the width. 270
		// is applied as a rotation of -90.
		switch (e_orientation) {
		case 90://顺90
			nbitmap = adjustBitmapRotation(bitmap, 90);
			adjusOffX = fbitmapHeighOffset;
			break;
		case 180://顺时180
			nbitmap = adjustBitmapRotation(bitmap, 180);
			adjusOffy = fbitmapHeighOffset;
			break;
		case 270://顺时针270
			nbitmap = adjustBitmapRotation(bitmap, -90);
			adjusOffX = fbitmapHeighOffset;
			break;
		default:
			nbitmap = adjustBitmapRotation(bitmap, 0);
			adjusOffy = fbitmapHeighOffset;
		}
		
		float fstartX,fstartY,fendX,fendY;
		
		// The strip is counted in the aligned size, so bars and caption are aligned as one block.
		float fx = getHorizontalAlignmentXaxis(nbitmap.getWidth()+adjusOffX, nwidth);    //返回的是 x位置值
		float realfX = x + fx;
		float fy = getVerticalAlignmentYaxis(nbitmap.getHeight()+adjusOffy, nheight);	
		float realfy = y + fy;
		
		// The strip sits below the bars at 0, above at 180, left at 90 and right at 270, which is
		// why the bitmap is pushed by the offset only at 90 and 180. Example at 0: box at (10,20)
		// sized 200×100, bars 200×70, offset 30, top-left alignment → bars at (10,20), strip at
		// (10,90) sized 200×30.
		switch (e_orientation) {
		case 90:
	    	canvas.drawBitmap(nbitmap, realfX+adjusOffX, realfy, paint);
	    	fstartX = realfX;
	    	fstartY = Math.min(realfy, y);
	    	fendX = adjusOffX;
	    	fendY = Math.max(nbitmap.getHeight(), nheight);
			break;
		case 180:
	    	canvas.drawBitmap(nbitmap, realfX, realfy+adjusOffy, paint);
	    	fstartX = Math.min(realfX, x);
	    	fstartY = realfy;
	    	fendX = Math.max(nbitmap.getWidth(), nwidth);
	    	fendY = fbitmapHeighOffset;
			break;
		case 270:
	    	canvas.drawBitmap(nbitmap, realfX, realfy, paint);
	    	fstartX = realfX + nbitmap.getWidth();
	    	fstartY = Math.min(realfy, y);
	    	fendX = fbitmapHeighOffset;
	    	fendY =Math.max(nbitmap.getHeight(), nheight);
			break;
		default:
			canvas.drawBitmap(nbitmap, realfX, realfy, paint);
			fstartX = Math.min(realfX, x);
			fstartY = realfy+nbitmap.getHeight();
			fendX = Math.max(nbitmap.getWidth(), nwidth);
			fendY = fbitmapHeighOffset;
			break;
		}
		
		retAry[0] = fstartX;
		retAry[1] = fstartY;
		retAry[2] = fendX;
		retAry[3] = fendY;
		
		return retAry;
	}
	
	/**
	 * 按标签方向旋转所有页面位图
	 */
	private void rotateBmpList(){
		// Rotates every page about its centre by the label orientation; both the index and degree
		// forms of 270 become -90. A rotated bitmap is sized to the rotated bounds, so at 90 or
		// 270 each page's width and height swap.
		if (bmpList==null) {
			return;
		}
		
		
		Matrix matrix = new Matrix();
		int angle = 0;
        switch (m_labelOrientation) {
        case 0:        //不变化
        	return;
		case 1:
			angle = 90;
			break;
		case 2:
			angle = 180;
			break;
		case 3:
			angle = -90;
			break;
		case 90://指定角度旋转
			angle = 90;
			break;
		case 180:
			angle = 180;
			break;
		case 270:
			angle = -90;
			break;
		default:        //不变化
			return;
        }
        
        for (int i = 0; i < bmpList.size(); i++) {
			if (bmpList.get(i)!=null) {
				matrix.setRotate(angle, bmpList.get(i).getWidth()/2.0f, bmpList.get(i).getHeight()/2.0f);
				// If memory runs out, that page stays unrotated and the loop goes on with the next
				// page.
				try {//防止内存不足时代码异常停止运行
					Bitmap bitmap = Bitmap.createBitmap(bmpList.get(i), 0, 0,bmpList.get(i).getWidth(),bmpList.get(i).getHeight(), matrix, true);
					bmpList.set(i, bitmap);//将原位图对象替换掉
				} catch (OutOfMemoryError e) {
					
				}
			}
		}
        
	}
	/**
	 * 绘制二维码的公共方法
	 */
	private int draw2DCode(String content, int x, int y,int width,
			int height, EBarcodeType barcodeFormat ){
		int ret = startPageCheck();    //运行页
		if (ret != 0) {
			return ret;
		}

		// 检查参数
		if(content == null  || width < 0 || height < 0||(width == 0 && height == 0)){
			return API_PARAMERR;
		}
		
		// 行宽，行高，其中一个为0时，取大者
		if (width <= 0 || height <= 0) {
			width = Math.max(width, height);
			height = Math.max(width, height);
		}
		
		// null判断
		if (content.length() <= 0 || content.equalsIgnoreCase("")) {
			content = " ";
		}

		// 单位换算
		float _width = unitChange_OutDataIn(width);
		float _height = unitChange_OutDataIn(height);
		if(_width < 0 || _height < 0 || (_width == 0 &&_height == 0)){
			return API_PARAMERR;
		}
		
		
		// 位置确定
		float itemWidth = getItemWidth(_width, _height, e_orientation);
		float itemHeight = getItemHeight(_width, _height, e_orientation);	
		if(itemWidth <=0 && itemHeight <= 0){
			return API_PARAMERR;
		}
		
		// 行宽，行高，其中一个为0时，取大者
		if (itemWidth <= 0 || itemHeight <= 0) {
			itemWidth = Math.max(itemWidth, itemHeight);
			itemHeight = Math.max(itemWidth, itemHeight);
		}
		
		// 二维码绘制
        EncodeHelper encoder = new EncodeHelper(content);
        encoder.setBarcodeFormat(barcodeFormat); 
        encoder.setBackgroundColor(true);
        Bitmap twoDCodeBitmap = encoder.encodeAsBitmap(Math.round ((float)Math.ceil(itemWidth)), Math.round ((float)Math.ceil(itemHeight)));
        if (twoDCodeBitmap==null) {
			return ResultCode.SYSTEM_ERROR;
		}
        
        drawToCanvas(twoDCodeBitmap, unitChange_OutDataIn(x), unitChange_OutDataIn(y), _width, _height, paint);
        		
		return API_OK;
	}

	

	// 按画笔对齐方式计算矩形左上角的偏移
	private int getOffsetForRectLeftTopByPenAlignment (int linewidth){
    	// Integer division: a line width of 5 gives offsets of 2 and -2, and with the other pen
    	// alignment 0 and -5.
    	if (penAlignment != 0) {
    		return linewidth/2;
		}
    	
    	return 0;
    }
	
	// 按画笔对齐方式计算矩形右下角的偏移
	private int getOffsetForRectRightBottomByPenAlignment ( int linewidth){
        	if (penAlignment != 0) {
        		return -(linewidth/2);
    		}
        	
        	return -(linewidth);
        }
	
	/**
	 * Shared by drawLine and drawDashLine; it takes pixel values. With penAlignment 0 the stroke
	 * is centred on the line. Otherwise non-vertical lines are shifted by half the width so the
	 * stroke lies to one side, while vertical lines are drawn unshifted.
	 */
	private int drawLineToCanvas(float startX,float startY,float endX,float endY,float linewidth){
		
		if(linewidth < 0){
			return API_PARAMERR;
		}
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(linewidth);
		
		if (penAlignment == 0) {
			canvas.drawLine(startX, startY, endX, endY, paint);	
		}
		else {
			if (startX == endX) {
				canvas.drawLine(startX, startY, endX, endY, paint);
			}
			else {
				
				double slope =getSlope(startX,startY,endX,endY);
				float[] nxys = new float[]{startX,startY,endX,endY};
				getLineNewPoint(slope,nxys,linewidth);
				canvas.drawLine(nxys[0], nxys[1], nxys[2], nxys[3], paint);
			}
		}
	    
		return API_OK;
	}	

	/**
	 * Moves both endpoints by half the line width. A horizontal line (slope 0) moves straight
	 * down, for example by 2 pixels for a width of 4. For slope 1 and width 4: deltaY = 2/√2 ≈
	 * 1.414 and deltaX = 1.414, so x decreases and y increases by that amount.
	 */
	private void getLineNewPoint(double slope,float[] oldxys,float linewidth){
		
		final double hl = linewidth/2;
		double deltaY,deltaX;
		if (slope>0) {
			deltaY = hl*  1/(Math.sqrt(Math.pow(slope,2)+1));
			deltaX = deltaY*slope;
			oldxys[0] -= deltaX;
			oldxys[1] += deltaY;
			oldxys[2] -= deltaX;
			oldxys[3] += deltaY;
		}else if (slope<0) {	
			deltaY = hl*  1/(Math.sqrt(Math.pow(slope,2)+1));
			deltaX = deltaY*Math.abs(slope);
			oldxys[0] += deltaX;
			oldxys[1] += deltaY;
			oldxys[2] += deltaX;
			oldxys[3] += deltaY;
		}else {
			oldxys[1] += hl;
			oldxys[3] += hl;
		}
	}
	

	
	/**
	 * Builds pixel segment lengths by repeating the first min(len, dashAry.length) pattern entries
	 * until the line is covered, then trims the last one. Pattern 10,5 on a 32-pixel line gives
	 * 10,5,10,5,10 = 40, and the last becomes 10 - 8 = 2.
	 */
	private List<Float> getDashLineList(int[] dashAry,int len,double itemLen){
		if (dashAry==null || dashAry.length<=0 || len<=0 || itemLen<=0) {
			return null;
		}
		
		boolean hasDrawLen = false;
		// Negative entries are refused, and at least one positive entry is required: with only
		// zeros the total would never grow.
		for(int n : dashAry){
			if (n<0) {
				return null;
			}else if (n>0) {
				hasDrawLen = true;
			}
		}
		
		if (!hasDrawLen) {
			return null;
		}
		
		double  totalLen = 0;
		List<Float> nDashAry = new ArrayList<Float>();
		int total = dashAry.length<len ? dashAry.length : len;
		int index = 0;
		while (totalLen<itemLen) {
			float nLen = unitChange_OutDataIn( dashAry[index++] );
			if (nLen<0) {
				return null;
			}
			totalLen += nLen;
			nDashAry.add( nLen );
			if (index>=total) {
				index = 0;   // 循环使用虚线样式直到铺满整条线
			}
		}
		
		// The overshoot is taken off the last segment, clamped at 0, so the dashes end exactly at
		// the line's end.
		if (totalLen>itemLen && nDashAry.size()>0) {
			int lastIndex = nDashAry.size()-1;
			float restLen = (float)( nDashAry.get(lastIndex) - (totalLen-itemLen) );
			nDashAry.set(lastIndex, restLen<0 ? 0 : restLen);
		}
		
		return nDashAry;
	}
	
	/**
	 * Sets the end point nLen further along the line from the start point in nxys. Finite slopes
	 * step towards increasing x, ±infinity steps straight down or up, and a NaN slope sets the end
	 * point to (0,0).
	 */
	private void getDashLineNextPoint(float[] nxys,double nLen,double slope,float linewidth){

			double deltaY = 0;
			double deltaX = 0;
			
			if (slope == Double.NEGATIVE_INFINITY) {
				deltaY= nLen;
			}else if (slope == Double.POSITIVE_INFINITY) {
				deltaY= -nLen;
			}else if (slope>=0) {
				deltaX = Math.sqrt(  1/(Math.pow(slope, 2)+1)  )*nLen;
				deltaY= Math.sqrt(  Math.pow(slope, 2)/(Math.pow(slope, 2)+1)  )*nLen;
			}else if (slope<0) {
				deltaX = Math.sqrt(  1/(Math.pow(slope, 2)+1)  )*nLen;
				deltaY= -Math.sqrt(  Math.pow(slope, 2)/(Math.pow(slope, 2)+1)  )*nLen;
			}else {
				nxys[2] = 0;
				nxys[3] = 0;
				return;
			}
				
			nxys[2] = (float)(nxys[0]+deltaX);
			nxys[3] = (float)(nxys[1]+deltaY);		
	}
	
	
	
	/**
	 * Measures a rich-text line with the same command parsing as drawRichText, changing the style
	 * of the paint it is given. Commands add no width except the italic-to-regular correction; a
	 * line ending in italic swaps its last advance for the glyph's bounds width plus 1.
	 */
	private static float getLineTextWidthWithChangeFontStyle(String str,Paint paint)
	{
		if (str==null) {
			return 0;
		}
		
		float width = 0,preSkew = 0,preChWidth=0;//绘制字符串实际占用的长度，以像素为单位
		char preCh = ' ';
		float totalWidth = 0;
		Paint tempPaint = new Paint(paint);  //临时画笔
		
		boolean stylecommandStarted = false;
		for(int i=0;i<str.length();i++){
			char ch=str.charAt(i);
		    if(ch == '\\' && !stylecommandStarted){
		    	stylecommandStarted = true;
				continue;
			}
			
			if (stylecommandStarted) {
				if (isFontStyleChar(ch)) {
					
					boolean resetRotateItalic = false;//重置复位
					if(preSkew<0 && preCh != ' '){
						if(ch == 'r' || ch == 'R'){     //斜体恢复正体时需要补偿偏移值
							resetRotateItalic = true;
						}
					}
					float translateDistance = 0;
					if (resetRotateItalic) {//倾斜并且是正体时
						Rect bounds = new Rect();
						tempPaint.getTextBounds(String.valueOf(preCh), 0, 1, bounds);
						translateDistance = bounds.width()-preChWidth;
						totalWidth += translateDistance;
						preCh = ' ';
					}

					changePaintFontStyle(ch, paint);
					stylecommandStarted = false;
					
					continue;
				}
				stylecommandStarted = false;
			}

			 float[] widths = new float[1];
		    String srt = String.valueOf(ch);
		    paint.getTextWidths(srt, widths);
		    width = widths[0];
		    totalWidth += width;
		    
		    preSkew = paint.getTextSkewX();
		    preChWidth = width;
		    tempPaint = new Paint(paint);
		    preCh = ch;
		}
		
		if(preSkew<0 && preCh != ' '){
			Rect bounds = new Rect();
			paint.getTextBounds(String.valueOf(preCh), 0, 1, bounds);				 
			totalWidth -= preChWidth;
			totalWidth += bounds.width()+1;
		}
	
		return totalWidth;
	}
	
	/**
	 * The five command letters accepted after a backslash, in either case.
	 */
	private static boolean isFontStyleChar(char ch){
		return (ch == 'r' || ch == 'R' ||
				ch == 'b' || ch == 'B' ||
				ch == 'i' || ch == 'I' ||
				ch == 's' || ch == 'S' ||
				ch == 'u' || ch == 'U');
	}
	
	/**
	 * Applies one fontStyle value as a whole: each case sets all four attributes, and unknown
	 * values give plain regular text.
	 */
	private static void setPaintFontStyle(int fontStyle,Paint paint){
		switch (fontStyle) {
		case FontStyle.REGULAR://常规
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);//偏移
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			break;
		case FontStyle.BOLD://粗体
			paint.setTextSkewX(0);//偏移
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			
			paint.setFakeBoldText(true);
			break;

		case FontStyle.ITALIC://斜体
			paint.setFakeBoldText(false);
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			
			paint.setTextSkewX(-0.6f);//偏移
			break;
		case FontStyle.BOLDITALIC://粗斜体
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			
			paint.setFakeBoldText(true);
			paint.setTextSkewX(-0.6f);//偏移
			break;

		case FontStyle.UNDERLINE://下划线
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);//偏移
			paint.setStrikeThruText(false);
			
			paint.setUnderlineText(true);
			break;
		case FontStyle.STRIKEOUT://删除线
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);//偏移
			paint.setUnderlineText(false);
			
			paint.setStrikeThruText(true);
			break;
		default:
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);//偏移
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			break;
		}
	}
	
	/**
	 * Inline commands add to the current style, so "\\b\\i" gives bold italic; only r clears all
	 * four attributes.
	 */
	private static void changePaintFontStyle(char fontStyle,Paint paint){
		switch (fontStyle) {
		case 'r':
		case 'R'://恢复常规
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);//偏移
			paint.setStrikeThruText(false);
			paint.setUnderlineText(false);
			break;
		case 'b':
		case 'B'://粗体
			paint.setFakeBoldText(true);
			break;

		case 'i':
		case 'I'://斜体
			paint.setTextSkewX(-0.6f);//偏移
			break;
		case 's':
		case 'S'://删除线
			paint.setStrikeThruText(true);
			break;
		case 'u':
		case 'U'://下划线
			paint.setUnderlineText(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Wraps rich text like getStringList but keeps the backslash commands inside the line strings
	 * so drawing can parse them again. Commands add no width, except that switching from italic to
	 * regular adds textSize × |skew|, 24 × 0.6 = 14.4 pixels at size 24.
	 */
	private static List<String> getStringListWithChangeFontStyle(String text, float fontSize, float itemWidth,
			Paint paint) {
		
		if (text==null) {
			return null;
		}
		
		Paint tempPaint = new Paint(paint);
		
		List<String> strList = new ArrayList<String>();
		float lineWidth = 0;
		String curStr = "";
		boolean stylecommandStarted = false;
		// newLine keeps blank lines: "a\n\nb" gives "a", "" and "b", and a leading '\n' gives an
		// empty first line.
		boolean newLine = true;
		for (int i = 0; i < text.length(); i++) {
			char curChar = text.charAt(i);
			if (curChar == '\n') {
				if ((curStr != null && !curStr.equalsIgnoreCase(""))||newLine) {
					strList.add(curStr);
				}
				newLine = true;
				lineWidth = 0;
				curStr = "";
			} else {
				 if(curChar == '\\' && !stylecommandStarted){
					 stylecommandStarted = true;
					 // A command is added to the current line before any wrap check, so a style
					 // switch just before a break stays at the end of the earlier line. The
					 // drawing paint carries the style into the next line anyway.
					 curStr+=curChar;
					 newLine = false;
					 continue;
				 }
				 
				 if (stylecommandStarted) {
					if (isFontStyleChar(curChar)) {
						curStr += curChar;
						if(tempPaint.getTextSkewX()<0 && (curChar == 'r' || curChar == 'R')){
							lineWidth += tempPaint.getTextSize()*Math.abs(tempPaint.getTextSkewX());
						}
						changePaintFontStyle(curChar, tempPaint);
						stylecommandStarted = false;
						newLine = false;
						continue;
					}	
					stylecommandStarted = false;
				}
				
				
				float[] widths = new float[1];
			    String str = String.valueOf(curChar);
			    tempPaint.getTextWidths(str, widths);
			    if (lineWidth + widths[0] > itemWidth) {
			    	if (curStr != null && !curStr.equalsIgnoreCase("")) {
						strList.add(curStr);
					}
					lineWidth = 0f;
					curStr = "";
				}
			    curStr += curChar;
			    lineWidth += widths[0];
				newLine = false;
			}
		}
		if (curStr != null && !curStr.equalsIgnoreCase("")) {
			strList.add(curStr);
		}
		return strList;
	}
	
	/**
	 * 旋转位图对象
	 * @param currentBitmap
	 * @param angle
	 * @return
	 */
	private static Bitmap adjustBitmapRotation(Bitmap currentBitmap , int angle) {
		if (currentBitmap==null) {
			return null;
		}
		Bitmap adjusBitmapRotation = null;
		if(angle != 0){
			Matrix matrix = new Matrix();
			matrix.setRotate(angle, currentBitmap.getWidth()/2.0f, currentBitmap.getHeight()/2.0f);
			try {//防止内存不足时代码异常停止运行
				adjusBitmapRotation = Bitmap.createBitmap(currentBitmap, 0, 0,  currentBitmap.getWidth(),  
						currentBitmap.getHeight(), matrix, true);
			} catch (OutOfMemoryError e) {
				return null;
			}
					
			Bitmap bitmap = Bitmap.createBitmap(adjusBitmapRotation.getWidth(), adjusBitmapRotation.getHeight(),  Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			Canvas cas = new Canvas(bitmap);
			cas.drawBitmap(adjusBitmapRotation, 0, 0, paint);
			return bitmap;
		}

		adjusBitmapRotation = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(),  Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		Canvas cas = new Canvas(adjusBitmapRotation);
		cas.drawBitmap(currentBitmap, 0, 0, paint);
		return adjusBitmapRotation;
	}
	
	/**
	 * At 90 and 270 the item's own height is the caller's width; getItemWidth below mirrors this.
	 */
	private static float getItemHeight(float width,float height,int orientation){
		
		switch (orientation){
		case 90:
			return width;
		case 180:
			
			return height;
			
		case 270:
			return width;
			
		default:
			return height;
		}
	}
	
	private static float getItemWidth(float width,float height,int e_orientation){
		
		switch (e_orientation) {
		case 90:
			return height;

		case 180:
				
			return width;
				
		case 270:
			return height;
				
		default:
			return width;
		}
	}
		
	/**
	 * In canvas coordinates y grows downwards; (0,0) to (10,10) gives (0 - 10) / (0 - 10) = 1, and
	 * equal x values give ±infinity.
	 */
	private double getSlope(double startX,float startY,double endX,double endY){
		return (startY-endY)/(startX-endX);
	}		

	// 按水平对齐方式（左对齐，居中对齐，右对齐）计算x轴偏移值
	private float getHorizontalAlignmentXaxis(float bitmapWidth, float width) {
		float offset = 0;
       		
		switch (e_horizontalAlignment) {
		case ItemAlignment.RIGHT:
			offset = width - bitmapWidth;
			break;
		case ItemAlignment.CENTER:
			offset = (width - bitmapWidth) / 2;
			break;
		default:
			offset = 0;
			break;
		}

        return offset;
	}
	
	/**
	 * Same rule on the vertical axis: box 100 and bitmap 70 give 15 in the middle and 30 at the
	 * bottom.
	 */
	private float getVerticalAlignmentYaxis(float bitmapHeight, float height) {
		float offset = 0;
		
		switch (e_verticalAlignment) {
		case ItemAlignment.BOTTOM:
			offset = height - bitmapHeight;
			break;
		case ItemAlignment.MIDDLE:
			offset = (height - bitmapHeight) / 2;
			break;
		default:
			offset = 0;
			break;
		}

		return offset;
	}
	
}
