/*
 * Keeps app-wide printer state in a lazily created singleton: print settings loaded from and saved
 * to PrefsHelper, one lazily built PrintEngineImpl, and weak references to the status views and to
 * the activity that broadcast receivers were registered with. Static helpers send app broadcasts
 * either through that registered activity or through the instance's activity field, which
 * initialize sets. So initialize should run before the label getters, refreshStatusViews and
 * broadcastRespond or the progress broadcasts, and registerReceivers before sendToActivity can
 * deliver anything. refreshStatusViews turns the current PrinterDevice into a drawn bitmap with
 * icon, level bar and two text lines.
 */
package app.crypto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

import app.state.AdapterState;
import app.bluetooth.printer.BasePrinter;
import app.element.Label;
import app.permission.PermissionManager;
import app.print.barcode.ConnectionState;
import app.print.barcode.ConnectionType;
import app.print.barcode.PrintStep;
import app.print.barcode.PrinterProperty;
import printer.bluetooth.BlePrinterManager;
import printer.bluetooth.PrinterDevice;
import app.printer.engine.PrintEngineImpl;
import app.util.EnumUtils;
import app.util.KMApplication;
import app.util.LocationHelper;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util.StringUtils;

import java.lang.ref.WeakReference;

public class PrinterManager {
    /**
     * Set only in registerReceivers and read by sendToActivity and unregisterReceivers; being
     * weak, it does not keep a finished activity alive.
     */
    private static WeakReference<Activity> activityRef;
    private static BluetoothEventReceiver stateReceiver;
    public static WeakReference<ImageView> statusImage;
    public static WeakReference<TextView> statusText;
    private static PrinterManager instance;
    private static boolean receiversRegistered = false;
    private static PrinterControlReceiver connectReceiver;
    /**
     * These defaults last only until loadSavedConfig runs, which replaces them with stored values
     * or 0 when a key is absent (gapSize falls back to 3).
     */
    public byte density = 5;
    public byte quality = 2;
    public byte speed = 2;
    public byte gapType = 2;
    public float gapSize = 3;
    public int copies = 1;
    public int timeoutSeconds = 60;
    public Activity activity;
    private PrintEngineImpl printerDevice;
    // 打印参数设置
    public String[] qualityNames = null;
    /**
     * The label getters read entry value + 1, so index 0 is never shown; for density 2 the label
     * is densityNames[3].
     */
    public String[] densityNames = null;
    public String[] speedNames = null;
    public String[] gapNames = null;
    /**
     * Becomes true only once Bluetooth permission was granted and location updates were started;
     * until then every initialize call reloads the saved config.
     */
    private boolean configured = false;

    /**
     * The action matches the filter of connectReceiver in registerReceivers, so the app's own
     * PrinterControlReceiver gets this once receivers are registered.
     */
    public static void broadcastConnect(String deviceName, String deviceAddress, ConnectionType connectionType) {
        Logger.logPlain("广播打印机联接状态：" + deviceName);
        Intent intent1 = new Intent();
        intent1.setAction("com.brabevia.kmeditor.BLUEPRINTER_CONNECT");
        intent1.putExtra("device", deviceName);
        intent1.putExtra("address", deviceAddress);
        // Sent as an ordinal, so the receiver must decode it with the same ConnectionType order;
        // reordering the enum changes the meaning.
        intent1.putExtra("type", connectionType.ordinal());
        sendToActivity(intent1);
    }

    /**
     * Sends through the activity of registerReceivers. activityRef is only set there, so before
     * that, or once the activity is gone, the broadcast is dropped.
     */
    private static void sendToActivity(Intent intent) {
        Activity context = activityRef != null ? activityRef.get() : null;
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Sends through the instance's activity field rather than activityRef, so initialize must have
     * set it first.
     */
    public static void broadcastRespond(String deviceName) {
        Logger.logPlain("广播换打印机：" + deviceName);
        Intent intent1 = new Intent();
        intent1.setAction("com.brabevia.kmlib.kmhelper.printer.respond");
        intent1.putExtra("value", PrinterProperty.NAME.ordinal());
        intent1.putExtra("obj", deviceName);
        getInstance().activity.sendBroadcast(intent1);
    }

    /**
     * Same action as broadcastProgress, with the PrintProgressRefresh step as its value.
     */
    public static void broadcastProgressRefresh() {
        Logger.logPlain(">广播打印机状态刷新：");
        Intent intent1 = new Intent();
        intent1.setAction("com.brabevia.kmlib.kmhelper.printer.progress");
        intent1.putExtra("value", PrintStep.PrintProgressRefresh.ordinal());
        intent1.putExtra("obj", "");
        getInstance().activity.sendBroadcast(intent1);
    }

    public static void broadcastProgress(PrintStep printStep) {
        Logger.logPlain("广播打印进度：" + printStep);
        Intent intent1 = new Intent();
        intent1.setAction("com.brabevia.kmlib.kmhelper.printer.progress");
        intent1.putExtra("value", printStep.ordinal());
        intent1.putExtra("obj", "");
        getInstance().activity.sendBroadcast(intent1);
    }

    public static void broadcastPrinterSelect() {
        Logger.logPlain("广播: 选择打印机");
        Intent intent = new Intent();
        intent.setAction("com.brabevia.kmeditor.BLUEPRINTER_SETTING");
        sendToActivity(intent);
    }

    /**
     * Returns early when neither view reference was ever set; this.activity must be set because
     * its resources supply the icons.
     */
    private void refreshStatusViews() {
        if (statusImage == null && statusText == null) return;

        Bitmap bmpSrc;
        Resources res = activity.getResources();
        String firstLine = "";
        String secondLine = "";
        int connectLevel = 0;

        // A disconnected device shows the off icon with no second line and a level of 0.
        if (getPrinterStatus().getState() == ConnectionState.Disconnected) {
            bmpSrc = BitmapFactory.decodeResource(res, R.drawable.printer_off);
            firstLine = "未联接";
        } else {
            bmpSrc = BitmapFactory.decodeResource(res, R.drawable.printer_on);
            firstLine = getPrinterStatus().getDisplayName();
            secondLine = getPrinterStatus().getCategory().toString();
            connectLevel = getPrinterStatus().getPageCount();
        }
        // 图像处理-------------------------
        Rect srcRect = new Rect(0, 0, bmpSrc.getWidth(), bmpSrc.getHeight());

        if (statusImage != null && statusImage.get() != null) {
            Object tag = statusImage.get().getTag();
            int width;
            // A view tagged "small" gets a 128 px wide bitmap, any other a 364 px one; the height
            // is always 128.
            if (tag != null && tag.toString().equals("small")) width = 128;
            else
                width = 364;

            Bitmap bitmap = Bitmap.createBitmap(width, 128, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bitmap);

            // 画打印机图标
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);

            Rect dstRect = new Rect(20, 0, 364, 128);
            cv.drawBitmap(bmpSrc, srcRect, dstRect, paint);

            // 在左侧画等级矩形框
            paint.setStyle(Paint.Style.STROKE);
            // Levels below 3 draw red, 3 or 4 yellow, 5 and up green; a level of 0 draws only the
            // red outline.
            if (connectLevel >= 0) {
                // 等级矩形框
                if (connectLevel < 3) paint.setColor(Color.RED); // 红色
                else if (connectLevel < 5) paint.setColor(Color.YELLOW); // 黄色
                else {
                    // 绿色
                    paint.setColor(Color.GREEN);
                }

                cv.drawRect(0, 0, 20, 127, paint);

                // 画出等级矩形块
                paint.setStyle(Paint.Style.FILL);
                // Blocks stack upward at a 12 px pitch, each 10 px tall: level 4 gives tops 116,
                // 104, 92 and 80, drawn from rows 117–127, 105–115, 93–103 and 81–91; ten blocks
                // fill the 128 px height.
                for (int n = 1; n <= connectLevel; n++) {
                    int top = 128 - n * 12;
                    cv.drawRect(0, top + 1, 20, top + 11, paint);
                }
            }

            // 显示打印机信息
            paint.setTextSize(24);
            paint.setColor(Color.WHITE);
            int x = 128;
            cv.drawText(firstLine, x, 50, paint);
            cv.drawText(secondLine, x, 98, paint);
            statusImage.get().setImageBitmap(bitmap);
        }
        // The text view gets only the category line, which is empty while disconnected.
        if (statusText != null) statusText.get().setText(secondLine);
    }

    /**
     * Any exception is swallowed, e.g. when a receiver was not registered or the activity was
     * already collected and get() returned null.
     */
    public static void unregisterReceivers() {
        try {
            if (activityRef != null) {
                Activity context = activityRef.get();
                context.unregisterReceiver(connectReceiver);
                context.unregisterReceiver(stateReceiver);
            }
        } catch (Exception ignored) {
        }
    }

    // 刷新打印机状态显示
    public static void refresh() {
        getInstance().refreshStatusViews();
    }

    /**
     * Created on first call with all fields at their defaults; nothing here resets it.
     */
    public static PrinterManager getInstance() {
        if (instance == null)
            instance = new PrinterManager();

        return instance;
    }

    /**
     * The engine is built once, with whatever activity is set at that first call; later initialize
     * calls with another activity do not rebuild it.
     */
    public static PrintEngineImpl getPrinter() {
        PrinterManager mgr = getInstance();
        if (mgr.printerDevice == null) {
            mgr.printerDevice = new PrintEngineImpl(mgr.activity, PrinterControlReceiver.printerCallback);
        }

        return mgr.printerDevice;
    }

    private void loadSavedConfig() {
        // 读取保存的连接配置 ------------------
        PrefsHelper prefs = PrefsHelper.getInstance();
        String name = prefs.getString("PREVPrinterName", "");
        String mac = prefs.getString("PREVPrinterMac", null);
        String connName = prefs.getString("PREVAddressType", "SPP");
        // The stored type text is produced by saveSettings through toString.
        ConnectionType addrType = EnumUtils.parseEnum(ConnectionType.class, connName);

        Logger.logPlain("读取打印机配置：【" + name + "/" + mac + "/" + addrType + "】");
        // With no stored MAC, or a type that did not parse, an empty device is selected instead of
        // the saved one.
        if (mac != null && name != null && addrType != null)
            PrinterManager.getPrinter().selectDevice(name, mac, addrType);
        else
            PrinterManager.getPrinter().selectDevice("", "", addrType);
        // 读取保存的打印参数 --------
        quality = prefs.getByte("PrintQuality", (byte) 0);
        density = prefs.getByte("PrintDensity", (byte) 0);
        speed = prefs.getByte("PrintSpeed", (byte) 0);
        gapType = prefs.getByte("GapType", (byte) 0);
        gapSize = prefs.getFloat("GapSize", 3);
        // Stored bytes can be negative, so density is raised to at least 0; the other bytes are
        // taken as stored.
        if (density < 0) {
            density = 0;
        }
        // The current static values are the defaults, so BLE packet size and wait count stay
        // unchanged when nothing was saved.
        BlePrinterManager.mtuSize = prefs.getInt("BlePckSize", BlePrinterManager.mtuSize);
        BlePrinterManager.maxWaitCount = prefs.getInt("BleDelay", BlePrinterManager.maxWaitCount);
    }

    /**
     * The adapter state goes out as its ordinal, so receivers depend on the AdapterState order.
     */
    public static void broadcastBluetoothStatus(AdapterState state) {
        Logger.logPlain("广播蓝牙状态改变：" + state);
        Intent intent1 = new Intent();
        intent1.setAction("com.brabevia.kmeditor.adapter.status");
        intent1.putExtra("value", state.ordinal());
        sendToActivity(intent1);
    }

    public static void broadcastLabelsChanged(String sModelID) {
        Logger.logPlain("广播标签列表改变：" + sModelID);
        Intent intent1 = new Intent();
        intent1.setAction("com.brabevia.kmeditor.labelschange");
        intent1.putExtra("modelid", sModelID);
        sendToActivity(intent1);
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    /**
     * The int is narrowed to a byte without a range check, so values above 127 wrap, e.g. 200
     * becomes -56.
     */
    public void setDensity(int density) {
        this.density = (byte) density;
    }

    /**
     * 设置状态栏中的打印机部分显示
     */
    public void bindStatusView(Activity activity, ImageView imageView) {
        if (!receiversRegistered) {
            receiversRegistered = true;
        }

        statusImage = new WeakReference<>(imageView);
        KMApplication.setCurrentActivity(activity);
        refreshStatusViews();
    }

    /**
     * Copies the label's print fields with byte casts but does not persist them; save() writes
     * them to prefs.
     */
    public void applySettings(Label label) {
        quality = (byte) label.printQuality;
        speed = (byte) label.printSpeed;
        density = (byte) label.printDensity;
        gapType = (byte) label.paperType;
        gapSize = label.pageGap;
    }

    public void decrementCopies() {
        // Copies never fall below 1: from 1 it goes to 0 and back to 1.
        if (--copies <= 0) copies = 1;
    }

    public void decreaseDensity() {
        // Stops at 1, while loadSavedConfig accepts a stored density of 0.
        if (--density < 1) density = 1;
    }

    public void save() {
        saveSettings();
    }

    public int getCopies() {
        return copies;
    }

    public int getDensity() {
        return density;
    }

    public String getDensityString() {
        return String.valueOf(density);
    }

    /**
     * Never returns null: when the engine has no device, a blank PrinterDevice is installed in it,
     * which also makes saveSettings write device fields afterwards.
     */
    public PrinterDevice getPrinterStatus() {
        PrinterDevice printerDevice = getPrinter().getDevice();
        if (printerDevice == null) {
            printerDevice = new PrinterDevice();
            getPrinter().setDevice(printerDevice);
        }
        return printerDevice;
    }

    /**
     * Falls back to "最浓" when density + 1 runs past the name array; densityNames must be assigned
     * before this is called.
     */
    public String getDensityLabel() {
        String densityTitle = activity.getResources().getString(R.string.printdensity);
        String densityValue = "最浓";
        if (density + 1 < densityNames.length) densityValue = densityNames[density + 1];

        return densityTitle + "\n" + densityValue;
    }

    public String getGapLabel() {
        String gapTitle = activity.getResources().getString(R.string.gaptype);
        String allName = gapNames[gapType + 1];
        String gapValue = allName;
        // Only gap type 2 gets the gap size appended, formatted with one decimal and followed by
        // "cm".
        if (gapType == 2) {
            gapValue += StringUtils.format1Decimal(gapSize) + "cm";
        }

        return gapTitle + "\n" + gapValue;
    }

    /**
     * The copies parameter shadows the field, so the count comes from the caller. Settings are
     * added only when in range, so absent keys leave them out of the bundle.
     */
    public Bundle buildPrintBundle(int copies, int printSide, int lysBuffer) {
        Bundle pb = new Bundle();
        // 传入工作图层数据
        if (lysBuffer >= 0) pb.putInt("BUFFER_INDEX", lysBuffer);
        // 传入打印参数
        if (density >= 0) pb.putInt("PRINT_DENSITY", density);
        if (quality >= 0) pb.putInt("PRINT_QUALITY", quality);
        // Speed is kept 1-based here and sent 0-based: speed 2 puts PRINT_SPEED 1, and speed 0
        // omits the key.
        if (speed > 0) pb.putInt("PRINT_SPEED", speed - 1);
        if (gapType >= 0) pb.putInt("GAP_TYPE", gapType);
        if (printSide != 0) {
            pb.putInt("PRINT_DIRECTION", printSide);
        }

        // More than one copy is sent as PRINT_PAGES, while PRINT_COPIES is always 1.
        if (copies > 1) pb.putInt("PRINT_PAGES", copies);
        pb.putInt("PRINT_COPIES", 1);
        return pb;
    }

    public String getQualityLabel() {
        String qualityTitle = activity.getResources().getString(R.string.printquality);
        String qualityValue = "最佳";
        // Falls back to "最佳" when quality + 1 runs past qualityNames.
        if (quality + 1 < qualityNames.length) qualityValue = qualityNames[quality + 1];

        return qualityTitle + "\n" + qualityValue;
    }

    public String getSpeedLabel() {
        String speedTitle = activity.getResources().getString(R.string.printspeed);
        String speedValue = "最快";
        // Falls back to "最快" when speed + 1 runs past speedNames.
        if (speed + 1 < speedNames.length) speedValue = speedNames[speed + 1];
        return speedTitle + "\n" + speedValue;
    }

    public BasePrinter getConnectionType() {
        return getPrinter().connection;
    }

    public String getPrinterInfo() {
        PrinterDevice printerDevice = getPrinterStatus();
        String firstLine = printerDevice.getName() + "(" + printerDevice.getAddress() + ")";
        String secondLine = printerDevice.getConnectionType().toString();
        String lastLine = getPrinter().isConnected() ? "已连接" : "未连接";

        // The connection type and the connect status share the second line with no separator
        // between them.
        return firstLine + "\n" + secondLine + lastLine;
    }

    public void increaseCopies() {
        // Copies are capped at 99.
        if (++copies > 99) copies = 99;
    }

    public void increaseDensity() {
        // Density is capped at 15.
        if (++density > 15) density = 15;
    }

    public void initialize(Activity activity) {
        // The activity is updated on every call, even after setup is done, so getters and
        // broadcasts use the newest one.
        this.activity = activity;

        if (configured) return;

        Logger.logPlain("设置打印机环境");
        loadSavedConfig();
        Activity mainAct = KMApplication.getLaunchActivity();
        // Returning here leaves configured false, so the next call reloads the saved config and
        // tries the permission step again.
        if (mainAct == null) {
            Logger.logPlain("mainAct 为空！");
            return;
        }

        if (PermissionManager.hasBluetoothPermission(mainAct) && !configured) {
            app.util.LocationHelper.start(mainAct);
            app.util.LocationHelper.requestUpdates();
            configured = true;
        }
    }

    @SuppressLint("HandlerLeak")
    public void registerReceivers(Activity activity) {
        // Receivers of an earlier activity are dropped first, so each broadcast is handled once.
        unregisterReceivers();
        // 注册蓝牙设备状态发生改变时的广播接收器
        stateReceiver = new BluetoothEventReceiver(new Handler(Looper.getMainLooper()) {
            // Any message from the Bluetooth receiver resets the printer status, whatever action
            // caused it.
            @Override
            public void handleMessage(Message msg) {
                getPrinterStatus().reset();
            }
        });

        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        stateFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        stateFilter.addAction(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        activity.registerReceiver(stateReceiver, stateFilter);

        // 注册监听打印机联接广播接收器
        activityRef = new WeakReference<>(activity);
        connectReceiver = new PrinterControlReceiver();
        // 注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brabevia.kmeditor.BLUEPRINTER_CONNECT");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app, such as
        // broadcastConnect.
        activity.registerReceiver(connectReceiver, intentFilter, android.content.Context.RECEIVER_NOT_EXPORTED);
    }

    public boolean isConnected() {
        return getPrinter().isConnected();
    }

    /**
     * Settings go first, then the device fields when the engine holds a device; one commit at the
     * end writes all of it.
     */
    public void saveSettings() {
        PrefsHelper prefs = PrefsHelper.getInstance();
        // 保存打印机参数设置
        prefs.putByte("PrintQuality", quality);
        prefs.putByte("PrintDensity", density);
        prefs.putByte("PrintSpeed", speed);
        prefs.putByte("GapType", gapType);
        prefs.putFloat2("GapSize", gapSize);

        // 保存连接打印机的配置信息
        PrinterDevice pnt = getPrinter().getDevice();
        if (pnt != null) {
            prefs.putString2("PREVPrinterMac", pnt.getAddress());
            prefs.putString2("PREVPrinterName", pnt.getName());
            // loadSavedConfig reads this back through EnumUtils.parseEnum, so the text must be one
            // parseEnum accepts.
            prefs.putString2("PREVAddressType", pnt.getConnectionType().toString());
            // Announces the saved printer name; like broadcastRespond everywhere, it needs
            // this.activity to be set.
            PrinterManager.broadcastRespond(pnt.getName());
        }

        prefs.commit();
    }

    public enum PageRange {PAGEALL, PAGECUR, PAGELIST}
}
