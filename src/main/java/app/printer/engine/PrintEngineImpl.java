/*
 * Collects drawing calls into white page bitmaps sized in dots and sends them over a Bluetooth
 * printer connection. A caller picks a device through chooseDevice, selectDevice, setDevice or
 * connect, then calls startJob, which checks the size and orientation and then either connects or
 * first prints pages still pending. addBitmap, printBitmap and printQr create a page on demand
 * through ensurePage and draw onto the shared canvas, while nextPage makes the next draw start a
 * fresh page. finishJob or close hands every page to printBundle. The canvas, paint, pages list
 * and the canvasReady and started flags are shared state, and freeBitmap resets them together
 * after every flush.
 */
package app.printer.engine;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.bluetooth.printer.BasePrinter;
import app.bluetooth.printer.BluetoothUtils;
import app.bluetooth.printer.PrinterConnectionFactory;
import app.bluetooth.printer.PrinterD10;
import app.bluetooth.printer.ThermalPrinterConnection;
import com.brabevia.kmlib.kmprintsdk.utils.AssetsReader;
import app.loader.listener.Listener;
import app.print.barcode.BarcodeType;
import app.print.barcode.ConnectionState;
import app.print.barcode.ConnectionType;
import app.print.barcode.EncodeHelper;
import app.print.barcode.PrinterModel;
import app.print.barcode.PrinterStatus;
import app.print.barcode.PrinterStatus2;
import app.screen.DefaultConfig;
import app.util.BitmapUtils;
import app.util.Logger;
import app.util.Stopwatch;
import printer.bluetooth.PrinterDevice;
import printer.bluetooth.PrinterSupport;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * PrintEngine实现类
 * 如果只有一台可打印的配对设备，自动选择，否则弹出视窗让用户选择
 */
public class PrintEngineImpl implements PrintEngine {

    private Context context;
    private Listener listener;
    /**
     * The chosen printer; connectPrinter stores it only after a successful connect, and reconnect
     * reuses it.
     */
    private PrinterDevice device = null;
    private PrinterSupport support;
    /**
     * Null whenever no connection is open, which getConnectionState and getPrinterStatus report as
     * Disconnected and Other.
     */
    public BasePrinter connection = null;

    /**
     * Page bitmaps in drawing order; the canvas always draws into the last one added, and
     * freeBitmap recycles them all after a flush.
     */
    private LinkedList<Bitmap> pages = null;
    /**
     * True only after startJob succeeds; createPage clears it when it has to rebuild the job
     * itself, and nextPage then flushes instead of starting a new page.
     */
    private boolean started = false;
    /**
     * False means the next draw must add a fresh page; nextPage sets it false to start a new page.
     */
    private boolean canvasReady = false;
    private Canvas canvas = null;
    private Paint paint = null;
    /**
     * Stored in dots, like the page size.
     */
    private float margin = 0;
    /**
     * Decides how drawAndMeasure rotates and places bitmaps; direction is kept apart and only
     * travels to the printer in the print bundle.
     */
    private int rotation = 0;
    private int direction = 0;
    /**
     * Page size in dots; createPage uses these defaults if a draw comes before any startJob.
     */
    private float pageHeight = 800;
    private float pageWidth = 800;
    /**
     * Alignment inside the target box in drawAndMeasure: 0 is start, 1 is centre, 2 is end.
     */
    private int alignX = 0;
    private int alignY = 0;
    private int scale = 8; //尺寸转点数用比例

    public PrintEngineImpl(Context context, Listener listener) {
        this(context, null, listener);
    }

    public PrintEngineImpl(Context context, PrinterSupport support, Listener listener) {
        this.context = context;
        this.listener = listener;
        // A null support gets a default instance built from the context.
        this.support = (support==null)? new PrinterSupport(context): support;
    }

    public boolean isConnected() {
        if (connection != null && connection.getConnectionState() == ConnectionState.Connected) {
            return true;
        } else {
            return false;
        }
    }

    public PrinterStatus reconnect() {
        // Lets only one reconnect attempt run at a time, using one shared lock object.
        synchronized("LockLockOpenPrinter") { //只允许单一访问
            Logger.logPlain("openPrinter(" + device + ")");
            if (!isConnected()) {
                // Uses the last device stored by selection or by a successful connect; a null
                // device yields ERR_PARAMS.
                return connectPrinter(device);
            }
        }
        // When already connected this returns Other, not IsOK.
        return PrinterStatus.Other;
    }

    /**
     * Thrown from the dialog callbacks only to unwind out of the blocking Looper.loop in
     * chooseDevice.
     */
    private static class PrintAbortException extends RuntimeException
    {
    }


    /**
     * At 90 or 270 degrees the box lies on its side, so width and height swap: (100, 40, 90) gives
     * height 100.
     */
    private static float heightForRotation(float width, float height, int rotation)
    {
        if (rotation == 90 || rotation == 270)
            return width;
        else
            return height;
    }

    private static float widthForRotation(float width, float height, int rotation)
    {
        if (rotation == 90 || rotation == 270)
            return height;
        else
            return width;
    }

    /**
     * Applies Math.round to size times scale; with scale 8, 1.3 gives round(10.4) = 10.
     */
    private int toDots(float size)
    {
        return Math.round(size * scale);
    }

    /**
     * Turns each pixel into a luminance v = 0.3 R + 0.59 G + 0.11 B and writes white when v is
     * above limit, else black; for example (200, 200, 200) gives 200, which is white at limit 128.
     * The bitmap is changed in place, so it must be mutable, and the same object is returned; a
     * null or empty bitmap yields null.
     */
    private static Bitmap thresholdBitmap(Bitmap b, int limit)
    {
        if (b == null || b.getHeight() <= 0 || b.getWidth() <= 0)
            return null;

        int h = b.getHeight();
        int w = b.getWidth();

        for (int y = 0; y < h; ++y)
            for (int x = 0; x < w; ++x)
            {
                int color = b.getPixel(x, y);
                int r = Color.red(color);
                int g = Color.green(color);
                int bl = Color.blue(color);

                double v = r * 0.3 + g * 0.59 + bl * 0.11;
                b.setPixel(x, y, (v > limit)? Color.WHITE : Color.BLACK);
            }

        return b;
    }

    //连接打印机，同一时间只允许一个连接操作
    private static boolean connecting = false;
    /**
     * Closes any current connection first, which also prints pending pages, then builds a
     * connection class chosen by the device model and connects. The static connecting flag, shared
     * by all instances, turns away a second call while one is running. Any exception leaves the
     * result false, and the flag is cleared on every path once it has been set.
     */
    private boolean connectDevice(PrinterDevice addr)
    {
        if (addr == null || addr.getModel() == null) {
            Logger.logPlain("联接打印机，参数为空");
            return false;
        }
        if (connecting) {
            Logger.logPlain("已经在联接中！！！");
            return false;
        }
        connecting = true;
        boolean ret = false;
        try {
            this.close();

            Logger.logPlain("打印机类型：" + addr.getModel().toString());
            switch (addr.getModel())
            {
                case D20:
                case T10:
                    connection = new ThermalPrinterConnection(context, listener);
                    break;
                case D10:
                    connection = new PrinterD10(context, listener);
                    break;
                // Models without their own class get the factory's default connection.
                default:
                    connection = PrinterConnectionFactory.create(context, listener);
                    break;
            }
            ret = connection.connect(addr);
        } catch (Exception e) {
        }
        connecting = false;
        return ret;
    }

    private PrinterStatus printQrCode(String content, int x, int y, int w, int h, BarcodeType type)
    {
        // Makes sure a page and canvas exist before drawing; the parameter checks come after this,
        // so a page may be created even for bad input.
        PrinterStatus ret = ensurePage();
        if (ret != PrinterStatus.IsOK) return ret;

        if (TextUtils.isEmpty(content) || w < 0 || h < 0)
            return PrinterStatus.ERR_PARAMS;

        // From here w and h are dot counts.
        w = toDots(w);
        h = toDots(h);

        if (w < 0 || h < 0)
            return PrinterStatus.ERR_PARAMS;

        float wt = widthForRotation(w, h, rotation);
        float ht = heightForRotation(w, h, rotation);

        // If the rotated box has a zero side, both sides take the larger value and the code
        // becomes square: 0 by 24 becomes 24 by 24.
        if(wt <= 0 || ht <= 0)
            wt = ht = Math.max(wt, ht);

        EncodeHelper enc = new EncodeHelper(content);
        enc.formatContent(type);

        // Sides are rounded up to whole pixels for the encoder.
        Bitmap b = enc.createBitmap((int)Math.ceil(wt), (int)Math.ceil(ht));

        if(b == null)
            return PrinterStatus.ERR_RUNERROR;

        // The position is converted to dots; w and h are already dots and serve as the alignment
        // box.
        drawAt(b, toDots(x), toDots(y), w, h, paint);

        return PrinterStatus.IsOK;
    }

    /**
     * Checks the input, then sets up a fresh job: orientation must be 0 to 3 or 90, 180 or 270,
     * width and height must be positive, and margin must not be negative.
     */
    private PrinterStatus prepareJob(float wInch, float hInch, float margin, int orientation) {
        if (orientation != 0 && orientation != 1 && orientation != 2 && orientation != 3
                && orientation != 90 && orientation != 180 && orientation != 270)
            return PrinterStatus.ERR_PARAMS;

        if (wInch <= 0 || hInch <= 0 || margin < 0)
            return PrinterStatus.ERR_PARAMS;

        // Without a connection, state is cleared and the stored device is connected; with one,
        // pages still pending from an earlier job are printed first, and IsNoWork (nothing
        // pending) counts as success.
        if (connection == null) {//默认联接打印机
            reset();

            PrinterStatus ret = this.connectPrinter(device);
            if (ret != PrinterStatus.IsOK)
                return ret;
        } else {
            PrinterStatus ret = finishJob(); //先提交任务
            if (!(ret == PrinterStatus.IsOK || ret == PrinterStatus.IsNoWork) )
                return ret;
        }

        // From here on all page geometry is kept in dots.
        pageHeight = toDots(hInch);
        pageWidth = toDots(wInch);
        this.margin = toDots(margin);
        this.direction = orientation; //此参数要往打印机传递
        // The canvas has no bitmap yet; createPage attaches the first page.
        canvas = new Canvas();
        paint = new Paint();
        pages = new LinkedList<>();
        pages.clear();
        // Black antialiased stroke paint, used for every bitmap drawn in this job.
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);

        Logger.logPlain("STARTJOB:" + pageWidth + "," + pageHeight);
        return PrinterStatus.IsOK;
    }
    /**
     * Draws with no extra spacing and discards the measured rectangle.
     */
    private void drawAt(Bitmap b, float x, float y, float w, float h, Paint paint) {
        drawAndMeasure(b, x, y, 0, w, h, paint);
    }

    /**
     * Rotates b by the current rotation, aligns it inside the box (x, y, w, h) using alignX and
     * alignY, and draws it on the canvas. It returns {x, y, w, h} telling where the drawing ended,
     * so a caller can place what follows. sx is extra spacing; at 0 and 180 degrees it is moved to
     * the vertical axis. A null bitmap draws nothing and returns the input box.
     */
    private float[] drawAndMeasure(Bitmap b, float x, float y, float sx, float w, float h, Paint paint) {
        float[] r = new float[4];
        if (b == null) {
            r[0] = x;
            r[1] = y;
            r[2] = w;
            r[3] = h;
            return r;
        }

        // Negative sizes and spacing are clamped to zero.
        w = Math.max(w, 0);
        h = Math.max(h, 0);
        sx = Math.max(sx, 0);
        Bitmap tempBitmap;
        float sy;

        // 按方向旋转位图；0 和 180 度时间距作用在纵向
        switch(rotation)
        {
        case 90:
            tempBitmap = BitmapUtils.rotate(b, 90);
            sy = 0;
            break;
        case 180:
            tempBitmap = BitmapUtils.rotate(b, 180);
            sy = sx;
            sx = 0;
            break;
        case 270:
            tempBitmap = BitmapUtils.rotate(b, -90);
            sy = 0;
            break;
        case 0:
        default:
            tempBitmap = BitmapUtils.rotate(b, 0);
            sy = sx;
            sx = 0;
            break;
        }

        // 按 alignX / alignY 对齐
        float w2 = tempBitmap.getWidth() + sx;
        // Example at rotation 0 with alignX 1, w 100, bitmap width 60 and x 10: (100 - 60) / 2 +
        // 10 = 30.
        float x2 = ((alignX == 1)? (w - w2) / 2 : (alignX == 2)? w - w2: 0) + x;
        float h2 = tempBitmap.getHeight() + sy;
        float y2 = ((alignY == 1)? (h - h2) / 2 : (alignY == 2)? h - h2: 0) + y;

        // 绘制并返回绘制后的位置信息
        switch (rotation)
        {
        case 90:
            canvas.drawBitmap(tempBitmap, x2 + sx, y2, paint);
            // At 90 degrees the result starts at the left of the aligned box, reports the spacing
            // as width, and takes the taller of bitmap and box as height.
            r[0] = x2;
            r[1] = Math.min(y2, y);
            r[2] = sx;
            r[3] = Math.max(tempBitmap.getHeight(), h);
            break;
        case 180:
            canvas.drawBitmap(tempBitmap, x2, y2 + sy, paint);
            r[0] = Math.min(x2, x);
            r[1] = y2;
            r[2] = Math.max(tempBitmap.getWidth(), w);
            r[3] = sy;
            break;
        case 270:
            canvas.drawBitmap(tempBitmap, x2, y2, paint);
            // At 270 degrees the reported x is the right edge of the drawn bitmap.
            r[0] = x2 + tempBitmap.getWidth();
            r[1] = Math.min(y2, y);
            r[2] = sx;
            r[3] = Math.max(tempBitmap.getHeight(), h);
            break;
        case 0:
        default:
            canvas.drawBitmap(tempBitmap, x2, y2, paint);
            // At 0 degrees the reported y is the bottom of the drawn bitmap, so the next item can
            // start below it, and the spacing is reported as height.
            r[0] = Math.min(x2, x);
            r[1] = y2 + tempBitmap.getHeight();
            r[2] = Math.max(tempBitmap.getWidth(), w);
            r[3] = sy;
            break;
        }
        return r;
    }

    /**
     * Recycles every page bitmap and drops canvas and paint, so the next draw makes ensurePage
     * rebuild the whole job through prepareJob; it also clears started and canvasReady.
     */
    private void freeBitmap()
    {
        if (pages != null) {
            for (Bitmap b : pages) {
                b.recycle();
            }
            pages.clear();
        }
        pages = null;
        canvas = null;
        paint = null;
        started = false;
        canvasReady = false;
    }

    /**
     * Creates a page when there is none or when nextPage asked for a new one; otherwise the
     * current page is reused.
     */
    private PrinterStatus ensurePage() {
        return ((pages == null || pages.size() <= 0 || canvasReady == false)? createPage() : PrinterStatus.IsOK);
    }

    //参数1：打印机
    public PrinterStatus connectPrinter(PrinterDevice addr) {
        Stopwatch.markTime();
        Logger.logPlain("****开始联接");
        // Checks run in this order: null device, no printer, missing or disabled adapter, address
        // lookup, unsupported model. Each returns its own status before any connection is tried.
        if (addr == null) return PrinterStatus.ERR_PARAMS;
        if (addr.getModel() == PrinterModel.NOPRINTER) return PrinterStatus.ERR_NOPRINTER;

        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter(); // may be null
        if (ba == null) { //未找到蓝牙适配器
            return PrinterStatus.ERR_BTADAPTERNOTFOUND;
        }
        else if (!ba.isEnabled()) { //蓝牙适配器未开启
            return PrinterStatus.ERR_BTADAPTERCLOSED;
        }
        else if (TextUtils.isEmpty(addr.getAddress())) {//未传地址？
            // With no address given, the first bonded device whose name matches exactly lends its
            // address; with no match the result is ERR_NOADDRESS.
            Set<BluetoothDevice> pairedDevices = ba.getBondedDevices(); // Get a set of currently paired devices
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice de : pairedDevices) {
                    if (de.getName().equals(addr.getName())) {
                        addr.setAddress(de.getAddress());
                        break;
                    }
                }
            }
            if (TextUtils.isEmpty(addr.getAddress())) {
                return PrinterStatus.ERR_NOADDRESS;
            }
        }

        if (addr.getModel() == PrinterModel.NOSUPPORT) {
            return PrinterStatus.ERR_NOTSUPPORT;
        }

        Logger.logPlain("********************准备完成:"+Stopwatch.elapsedSinceLastMark());
        if (!this.connectDevice(addr)) {
            Logger.logPlain("********************联接失败:"+Stopwatch.elapsedSinceLastMark());
            // A failed connect leaves no connection, so the next prepareJob tries to connect
            // again.
            this.connection = null;
            return PrinterStatus.Disconnected;
        }
        Logger.logPlain("********************联接完成:"+Stopwatch.elapsedSinceLastMark());

        // The device is kept only after success, for reconnect and later jobs.
        device = addr;

        return PrinterStatus.IsOK;
    }

    //选择打印机函数
    public PrinterModel chooseDevice(String name, boolean showList) {

        // Starts from a device named after the argument; its model is the return value, either the
        // selection or NOPRINTER, CANCEL or ERROR.
        device = new PrinterDevice(name);

        final List<String[]> devicesList = new ArrayList<>();
        try {
            Set<BluetoothDevice> devices = BluetoothUtils.getBondedDevices();
            if (devices != null && devices.size() > 0) {
                for (BluetoothDevice pairedDevice : devices) {
                    String n = pairedDevice.getName().toUpperCase();
                    // Only supported bonded devices are considered, and their names are
                    // upper-cased first.
                    if (support.isSupportedDevice(n)) {
                        String addr = pairedDevice.getAddress();
                        if (!TextUtils.isEmpty(name)) {
                            // With a name given, the first device whose address or upper-cased
                            // name equals it is selected at once, and no list is shown.
                            if (addr.equals(name) || n.equals(name)) {
                                return selectDevice(n, addr, ConnectionType.SPP);
                            }
                        }
                        else {
                            devicesList.add(new String[] {n, addr});
                        }
                    }
                }
            }

            // showList forces the dialog even with zero or one candidate; otherwise no candidates
            // gives NOPRINTER and exactly one is selected without asking.
            if (showList) { //强制显示列表
                Logger.logPlain("开始搜索SPP设备");
            } else if (devicesList.size() == 0) {//无配对蓝牙设备
                device.setModel(PrinterModel.NOPRINTER);
                return device.getModel();
            }
            else if (devicesList.size() == 1) { // 只有一台打印机
                return selectDevice(devicesList.get(0)[0], devicesList.get(0)[1], ConnectionType.SPP);
            }

            int len = devicesList.size();
            final String[] devices2 = new String[len];
            for(int i = 0; i<len; i++) {
                // Each entry shows the name and address on two lines.
                devices2[i] = devicesList.get(i)[0] + "\n" + devicesList.get(i)[1];
            }

            // 列出有多个打印机让用户选择一台
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("选择打印机").setCancelable(true)
                    .setOnCancelListener(dialog2 -> {
                        // Cancelling, like every other way out of the dialog, throws
                        // PrintAbortException so that the nested Looper.loop hands control back to
                        // this method; cancel and the negative button both mark the device CANCEL.
                        device.setModel(PrinterModel.CANCEL);
                        throw new PrintAbortException();
                    })
                    .setSingleChoiceItems(devices2, 0, (dialog2, which) -> {
                        dialog2.dismiss();
                        // A tap selects the chosen entry's name and address, then leaves the loop
                        // the same way.
                        selectDevice(devicesList.get(which)[0], devicesList.get(which)[1], ConnectionType.SPP);
                        throw new PrintAbortException();
                    })
                    .setNegativeButton("取消", (DialogInterface dialog2, int which) -> {
                        device.setModel(PrinterModel.CANCEL);
                        dialog2.dismiss();
                        throw new PrintAbortException();
                    })
                    .create();

            Window w = dialog.getWindow();
            if (w != null) {
                Bitmap bmp = AssetsReader.loadBitmap(context, "bkgselprinter.png");
                if (bmp != null) w.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bmp));
                // Clearing these flags lets the dialog take focus and input; it is then placed at
                // the top left with a fixed offset, a fixed size and partial transparency.
                w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                w.setGravity(Gravity.START | Gravity.TOP);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.x = 20; // 新位置X坐标
                lp.y = 200; // 新位置Y坐标
                lp.width = 300; // 宽度
                lp.height = 300; // 高度
                lp.alpha = 0.7f; // 透明度
                // The dialog is shown only when it has a window.
                dialog.show();
            }

            // 阻塞等待用户选择，选择后由异常跳出
            Looper.getMainLooper();
            // Runs a nested message loop on the current thread, which normally ends only when a
            // dialog callback throws; without a Looper on this thread, loop throws and the catch
            // below records ERROR.
            Looper.loop();
        }
        catch (PrintAbortException ignored) {}
        catch (Exception e) {
            e.getMessage();
            // Any other failure marks the model ERROR.
            device.setModel(PrinterModel.ERROR);
        }

        return device.getModel();
    }

    /**
     * When a device object already exists it is reused: its name and address are updated and its
     * model is resolved again, so references handed out earlier see the change.
     */
    public PrinterModel selectDevice(String name, String address, ConnectionType type) {
        if (this.device == null) {
            this.device = new PrinterDevice(name, address);
        }
        else {
            device.setNameAndAddress(name, address);
            device.resolveModel();
        }
        this.device.setConnectionType(type);
        return this.device.getModel();
    }

    /**
     * A null argument is ignored and the current device is kept.
     */
    public void setDevice(PrinterDevice device) {
        if (device != null)
            this.device = device;
    }


    //启动一个页面
    public PrinterStatus startPage(float wInch, float hInch, int orientation) {
        // A page-only job: the same as startJob with zero margin.
        return this.startJob(wInch, hInch, 0, orientation);
    }

    public PrinterStatus createPage() {
        if (canvas == null || paint == null || pages == null) {
            PrinterStatus ret = this.prepareJob(pageWidth / scale, pageHeight / scale, margin / scale, direction);
            this.started = false;
            if (ret != PrinterStatus.IsOK)
                return ret;
        }

        if (!(pages.size() > 0 && canvasReady)) {
            // A new white ARGB page is appended and becomes the canvas target; earlier pages keep
            // what was drawn on them.
            Bitmap b = Bitmap.createBitmap( (int)pageWidth, (int)pageHeight, Bitmap.Config.ARGB_8888 );
            pages.add(b);
            canvas.setBitmap( b );
            canvas.drawColor( Color.WHITE );
            canvasReady = true;
        }
        return PrinterStatus.IsOK;
    }

    /**
     * 打印机初始化，spp协议方法
     * @param name 名称
     * @param address 指定蓝牙地址，可空。
     * @return 状态
     */
    @Override
    public PrinterStatus connect(String name, String address) {
        // An empty address makes connectPrinter look up a bonded device by exact name.
        PrinterDevice device = new PrinterDevice(name, address);
        return connectPrinter(device);
    }

    @Override
    public PrinterStatus startJob(float wInch, float hInch, float margin, int orientation) {
        PrinterStatus ret = this.prepareJob(wInch, hInch, margin, orientation);
        // Only a successful start marks the job as started, which nextPage relies on.
        if (ret == PrinterStatus.IsOK)
            started = true;
        return ret;
    }

    @Override
    public PrinterStatus addBitmap(Bitmap image, int x, int y, int w, int h) {
        PrinterStatus ret = ensurePage();
        if (ret != PrinterStatus.IsOK) return ret;
        // Threshold 257 keeps the image's colours unchanged.
        return printBitmap(image, x, y, w, h, 257);
    }

    @Override
    public PrinterStatus finishJob() {
        // Print options sent with every page: direction, one copy and the default image threshold.
        Bundle b = new Bundle();
        b.putInt("PRINT_DIRECTION", direction);
        b.putInt("PRINT_COPIES", 1);
        b.putInt("IMAGE_THRESHOLD", DefaultConfig.defaultLimit);
        return printBundle(b);
    }

    @Override
    public int close() {
        // Pending pages are printed before the connection is reset.
        finishJob();
        if (connection != null) {
            connection.resetConnection();
            connection = null;
        }
        else
            Logger.logPlain("Close NULL");
        return 0;
    }


    public PrinterStatus reset() {
        freeBitmap();
        return PrinterStatus.IsOK;
    }

    //把已拼好的页面逐页发送到打印机，失败时关闭连接
    public PrinterStatus printBundle(Bundle bundle) {
        // With no pages it only clears state and reports IsNoWork; close relies on this when there
        // is nothing to print.
        if (pages == null || pages.size() <= 0) { //无图
            freeBitmap();
            return PrinterStatus.IsNoWork;
        }

        // A missing connection counts as a failure, so the pages are thrown away and Other is
        // returned.
        boolean failedsHappen = true;
        if (connection != null) {
            failedsHappen = false;
            for (Bitmap b : pages) {
                // Stops at the first page the connection rejects; later pages are not sent.
                if (!connection.printBitmap(b, bundle)) {
                    failedsHappen = true;
                    break;
                }
            }
        }

        // Pages are freed before close, so the finishJob inside close finds nothing and returns
        // IsNoWork instead of printing again.
        freeBitmap();
        if (failedsHappen) {
            close();
            return PrinterStatus.Other;
        }
        return PrinterStatus.Success;
    }

    public PrinterStatus printQr(String msg, int x, int y, int w, int h) {
        PrinterStatus ret = ensurePage();
        if (ret != PrinterStatus.IsOK) return ret;
        return printQrCode(msg, x, y, w, h, BarcodeType.QR_CODE);
    }

    /**
     * Draws image scaled to w by h units at (x, y). Threshold 257 keeps colours, 256 turns the
     * image grey, and 0 to 255 turns it black and white at that luminance. Values outside 0 to 257
     * and negative sizes give ERR_PARAMS.
     */
    public PrinterStatus printBitmap(Bitmap image, int x, int y, int w, int h, int threshold) {
        PrinterStatus ret = ensurePage();
        if (ret != PrinterStatus.IsOK) return ret;

        if (image == null || w < 0 || h < 0 || threshold > 0x101 || threshold < 0)
            return PrinterStatus.ERR_PARAMS;

        w = toDots(w);
        h = toDots(h);

        if (w < 0 || h < 0) return PrinterStatus.ERR_PARAMS;

        float wt = widthForRotation(w, h, rotation);
        float ht = heightForRotation(w, h, rotation);

        if(wt < 0 || ht < 0)
            return PrinterStatus.ERR_PARAMS;

        // A zero side keeps the image's own size on that axis: w 0 and h 5 give the image's width
        // by 40 dots.
        wt = (wt > 0) ? wt : image.getWidth();
        ht = (ht > 0) ? ht : image.getHeight();

        Logger.logPlain("to:" + image.getWidth() + "," + image.getHeight() + "--" + wt + "," + ht);

        // This resizes the whole image to wt × ht.
        Bitmap scaledImage = Bitmap.createScaledBitmap(image, (int)Math.ceil(wt), (int)Math.ceil(ht), true);

        if (scaledImage == null || scaledImage.getWidth() <= 0 || scaledImage.getHeight() <= 0)
            return PrinterStatus.ERR_BITMAP;

        if (threshold == 257) { //原图，不做处理

        }
        else if (threshold == 256) { //灰度
            Paint p = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
            // The grey copy is a new ARGB_8888 bitmap, so transparent areas stay transparent.
            Bitmap b = Bitmap.createBitmap(scaledImage.getWidth(), scaledImage.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing through the saturation-0 filter copies the scaled image as greyscale.
            new Canvas(b).drawBitmap(scaledImage, 0, 0, p);
            scaledImage = b;
        }
        else { //按阈值二值化
            // thresholdBitmap writes in place, so it is given a mutable copy of scaledImage.
            scaledImage = thresholdBitmap(scaledImage.copy(Bitmap.Config.ARGB_8888, true), threshold);
            if (scaledImage == null) return PrinterStatus.ERR_BITMAP;
        }

        // The alignment box is w by h dots, which can be zero on one side even though the image
        // took its own size there.
        drawAt(scaledImage, toDots(x), toDots(y), w, h, paint);

        return PrinterStatus.IsOK;
    }

    /**
     * 准备下一页
     * @return 状态
     */
    public PrinterStatus nextPage() {
        // Outside a started job this just prints what is pending.
        if (!started)
            return finishJob();

        // The next draw appends a new page through ensurePage.
        canvasReady = false;

        return PrinterStatus.IsOK;
    }

    public PrinterDevice getDevice() { return this.device; }
    public ConnectionState getConnectionState()
    {
        return (connection == null)? ConnectionState.Disconnected : connection.getConnectionState();
    }

    /**
     * Gives an empty string when no device is chosen.
     */
    public String getDeviceName() { return (device!=null)? device.getName() : ""; }

    public PrinterStatus2 getPrinterStatus() {
        return (connection == null)? PrinterStatus2.Other : connection.getStatus();
    }
    /**
     * The device model also records how selection ended, so NOPRINTER, CANCEL or ERROR show why no
     * printer was chosen; with no device at all it reports NOPRINTER.
     */
    public PrinterModel getDeviceError() {
        return (device != null)? device.getModel() : PrinterModel.NOPRINTER;
    }
}
