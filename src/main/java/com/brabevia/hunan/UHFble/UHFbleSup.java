/*
 * Drives a Bluetooth UHF RFID reader through the shared SingletonReader and reports every outcome
 * to the host as messages on m_handler. Connecting runs from connectDevice, which opens a device
 * picker (or asks to enable Bluetooth), through onActivityResult, which calls connect with the
 * chosen address, to BTStatus, which receives the reader's state changes. On CONNECTED it may
 * start an idle-disconnect countdown; on DISCONNECTED it may reconnect; each change is passed on
 * to IConnectStatus listeners. Scanning runs on TagThread, which polls the tag list until loopFlag
 * is cleared. loopFlag, isScanning and timeCountCur are shared between the UI thread, the two
 * Timer threads and the scan thread.
 */
package com.brabevia.hunan.UHFble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.brabevia.hunan.HunanSup;
import com.brabevia.hunan.deviceBase.DeviceBase;
import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.bluetooth.BluetoothUtils;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmcommon.helper.PrinterType;
import com.brabevia.kmlib.kmpresent.KMPrintHelper;
import com.brabevia.kmeditor.rfid.UHFble.DateFormatUtil;
import com.brabevia.kmeditor.rfid.UHFble.UHFbleDeviceSelectActivity;

import api.Callback;
import api.ConnectionState;
import model.TagData;
import reader.SingletonReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class UHFbleSup extends DeviceBase {

    /**
     * Set by TagThread and inventoryPerMinute and cleared on stop; while true, the disconnect
     * countdown keeps reloading and the connect button shows no countdown.
     */
    public boolean isScanning = false;
    public BluetoothDevice mDevice = null;
    public SingletonReader uhf = SingletonReader.getInstance();
    ProgressDialog progressDialog;
    BTStatus btStatus = new BTStatus();
    /**
     * True means the last disconnect was asked for here, which blocks reConnect. It starts true
     * and is cleared on every CONNECTED.
     */
    private boolean mIsActiveDisconnect = true;
    /**
     * Integer.MAX_VALUE makes the reconnect budget unbounded in practice; it is restored on each
     * CONNECTED.
     */
    private static final int RECONNECT_NUM = Integer.MAX_VALUE;
    private int mReConnectCount = RECONNECT_NUM;
    private Timer mTimer = new Timer();// 定时器
    private TimerTask mInventoryPerMinuteTask;

    public String remoteBTName = "";
    public String remoteBTAdd = "";

    private ArrayList<BluetoothDevice> foundDevices;
    private int iNetorBTcomm;

    private boolean isRunning = false;
    private static final String TAG = "Frag_connect";

    public static final String SHOW_HISTORY_CONNECTED_LIST = "showHistoryConnectedList";
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    private List<IConnectStatus> connectStatusList = new ArrayList<>();

    private Timer mDisconnectTimer = new Timer();// 定时器

    private DisconnectTimerTask timerTask;
    /**
     * Interval for both timers, in ms; the idle countdown drops by this amount per tick, so it
     * moves in 30 s steps.
     */
    private long period = 30000; // 30s
    private long timeCountCur;

    /**
     * formatConnectButton shows a countdown only once more than 30000 ms have passed since this
     * time.
     */
    private long lastTouchTime = System.currentTimeMillis();
    private static final int TR_CONNECTING = 1, TR_CONNECTING_OK = 2, TR_CONNECTING_FAILE = 3;


    public UHFbleSup(Activity parent, Handler handler) {
        super(parent, handler);
    }

    @Override
    public void initDevice() {
        uhf.init(parentActivity.getApplicationContext());
    }

    @Override
    public void free() {
        // The reader is released first: the state callbacks its release sends may still schedule on the timers.
        uhf.release();
        mTimer.cancel();
        mDisconnectTimer.cancel();
    }

    @Override
    public void connectDevice() {
        chooseRFIDMonitor();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After REQUEST_ENABLE_BT only a toast is shown, so connectDevice must be called again to
        // pick a device.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    KMToast.show("Bluetooth has turned on ");
                } else {
                    KMToast.show("Problem in BT Turning ON ");
                }
                break;
            case REQUEST_SELECT_DEVICE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // true marks the drop of the current link as requested, so its DISCONNECTED
                    // callback does not start a reconnect.
                    if (uhf.getState() == ConnectionState.CONNECTED) {
                        disconnect(true);
                    }
                    String address = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (!TextUtils.isEmpty(address)) {
                        // Remembered so that an unrequested drop can be reconnected to this
                        // address.
                        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                        connect(address);
                    }
                }
                break;

        }
    }

    PrinterDevice myDev;

    /**
     * getRFIDMonitor may block in a nested dialog loop before this continues. The actual connect
     * then runs on a worker thread, which first drops any existing link.
     */
    private void connectInBackground() {
        myDev = getRFIDMonitor();

        if (myDev == null) return;
        iNetorBTcomm = 0;

        m_handler.sendEmptyMessage(HunanSup.MSG_CONNECTING);
        Thread connectThread = new Thread() {
            @Override
            public void run() {
                if (uhf.getState() == ConnectionState.CONNECTED) {
                    disconnect(true);
                }
                String address = myDev.getAddr();

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    mDevice = adapter.getRemoteDevice(address);
                    // Goes through m_handler, so the text is shown on the handler's thread, not on
                    // this worker thread.
                    showMessage(String.format("%s(%s): 正在联接...", mDevice.getName(), address));
                    connect(address);
                }

            }
        };
        connectThread.start();
    }

    private void chooseRFIDMonitor() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            KMToast.show("Bluetooth is not available");
            return;
        }
        // 當藍芽尚未打開的時候，詢問用戶開啟藍芽的權限
        if (!mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "onClick - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            parentActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        // 藍芽已開啟，則顯示藍芽裝置選擇清單
        else {
            Intent newIntent = new Intent(parentActivity, UHFbleDeviceSelectActivity.class);
            newIntent.putExtra(SHOW_HISTORY_CONNECTED_LIST, false);
            parentActivity.startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
            // The idle countdown is stopped while the picker is open, so it cannot drop the
            // current link in the meantime.
            cancelDisconnectTimer();
        }
    }

    private void showMessage(String msg) {
        Message message = m_handler.obtainMessage(HunanSup.MSG_SHOWMSG, msg);
        m_handler.sendMessage(message);
    }

    /**
     * While the reader reports CONNECTING, only a toast is shown. Otherwise the connection is
     * requested by registering btStatus for the address, and the result arrives later in
     * BTStatus.onStateChanged.
     */
    public void connect(String pairs) {
        if (uhf.getState() == ConnectionState.CONNECTING) {
            KMToast.show("正在联接");
        } else {
            Clog.v("正式联接");
            uhf.registerCallback(pairs, btStatus);
        }
    }

    public void disconnect( boolean b) {
        // Stops the idle countdown first, so the timer cannot call this method again.
        cancelDisconnectTimer();
        // The flag must be set before the reader disconnects so the DISCONNECTED callback knows whether
        // to reconnect.
        mIsActiveDisconnect = b;
        uhf.connect();   // 读写器接口的connect即断开联接
    }

    @Override
    public void disconnectDevice() {

    }

    @Override
    public void writeRfid() {

    }

    public void readSingleTag() {

    }

    @Override
    public void searchSingleRfid() {
        // One-shot read: it posts whatever uhf.getLastTag() returns rather than polling the tag
        // list.
        inventory();
    }

    @Override
    public boolean searchRfidStart() {

        Clog.v("isRunning=" + isRunning);
        // isRunning is true only until TagThread has posted MSG_FLAG_START, so this returns false
        // only for a start request made inside that window.
        if (isRunning) return false;
        isRunning = true;
        TagThread tag = new TagThread();
        tag.start();
        return true;
    }

    @Override
    public void searchRfidStop() {
        // Clearing loopFlag ends TagThread's loop after its current pass; the thread then reports
        // its own stop through stopInventory.
        loopFlag = false;
        boolean isSucc;
        cancelInventoryTask();
        isSucc = uhf.isReady();
        if (isScanning) {
            ConnectionState status = uhf.getState();
            Message msg = m_handler.obtainMessage(HunanSup.MSG_FLAG_STOP);
            // arg1 is 0 only when the reader is not ready and still not DISCONNECTED. For example,
            // not ready while CONNECTED gives 0, and not ready while DISCONNECTED gives 1.
            if (!isSucc && status != ConnectionState.DISCONNECTED) {
                msg.arg1 = 0;
            } else {
                msg.arg1 = 1;
            }
            isScanning = false;
            m_handler.sendMessage(msg);
        }
    }

    /**
     * Nulling the cancelled task lets the next cancel or schedule skip it.
     */
    private void cancelInventoryTask() {
        if (mInventoryPerMinuteTask != null) {
            mInventoryPerMinuteTask.cancel();
            mInventoryPerMinuteTask = null;
        }
    }

    /**
     * Runs inventory() on mTimer's thread with no initial delay and then every period ms. Any
     * earlier task is cancelled first, so only one repeats.
     */
    private void inventoryPerMinute() {
        cancelInventoryTask();
        isScanning = true;
        mInventoryPerMinuteTask = new TimerTask() {

            @Override
            public void run() {
                String curTime = DateFormatUtil.formatNow("yyyy-MM-dd HH:mm:ss");

                int result = uhf.getCount();

                inventory();
            }
        };

        mTimer.schedule(mInventoryPerMinuteTask, 0, period);
    }

    /////////////////////////////////////////////////////////////////////////////////
    public PrinterDevice getRFIDMonitor() throws RuntimeException {
        final List<PrinterDevice> printers = new ArrayList<>();

        final PrinterDevice pdev = new PrinterDevice();
        try {
            Set<BluetoothDevice> pairedDevices = BluetoothUtils.getBondedDevices();
            if (pairedDevices != null) {
                for (BluetoothDevice device : pairedDevices) {
                    String address = device.getAddress();
                    String name = device.getName().toUpperCase();
                    if (!isSupported(name)) continue;
                    printers.add(new PrinterDevice(name, address));
                }
            }

            // With no bonded devices a device marked NOPRINTER is returned; with exactly one, that
            // device is returned without asking.
            if (printers.size() == 0) {
                PrinterDevice d = new PrinterDevice();
                d.setType(PrinterType.NOPRINTER);
                return d;
            } else if (printers.size() == 1) {
                PrinterDevice d = printers.get(0);
                d.checkType();
                return d;
            }

            // 显示对话框
            int count = printers.size();
            String[] kms = new String[count];
            for (int i = 0; i < count; i++) {
                // Each entry is "NAME\naddress", and its index matches printers, so a click's
                // which maps straight back to its device.
                kms[i] = printers.get(i).getName() + "\n" + printers.get(i).getAddr();
            }

            // A thread without a Looper gets one, so the dialog can run and Looper.loop() can
            // block here.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            new AlertDialog.Builder(parentActivity)
                    .setTitle("选择蓝牙设备")
                    .setCancelable(true)
                    .setSingleChoiceItems(kms, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            pdev.assign(printers.get(which));
                            // Throwing is what leaves the nested Looper.loop(); the empty catch
                            // then lets the method return pdev.
                            throw new KMPrintHelper.SelectviewException();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A CANCEL type tells the caller that no device was chosen.
                            pdev.setType(PrinterType.CANCEL);

                            dialog.dismiss();
                            throw new KMPrintHelper.SelectviewException();
                        }
                    }).show();
            Looper.loop();

        } catch (Exception e) {
        }
        Clog.v("!!!完成选择");
        return pdev;
    }

    private boolean isSupported(String name) {
        return true;
    }

    private boolean shouldShowDisconnected() {
        // True when the disconnect was requested or the reconnect budget is used up.
        if (mIsActiveDisconnect || mReConnectCount == 0) {
            return true;
        }

        return false;
    }

    /**
     * Listeners are called on the UI thread, in the order they were added, for every state change;
     * null entries are skipped.
     */
    public void addConnectStatusNotice(IConnectStatus iConnect) {
        connectStatusList.add(iConnect);
    }

    public void removeConnectStatusNotice(IConnectStatus iConnect) {
        connectStatusList.remove(iConnect);
    }

    /**
     * 连接状态
     */
    class BTStatus implements Callback<Object> {
        @Override
        public void onStateChanged(ConnectionState connectionStatus, final Object device) {
            Clog.v("获取状态：" + connectionStatus.toString());
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice remoteDevice = (BluetoothDevice) device;
                    remoteBTName = "";
                    remoteBTAdd = "";
                    if (connectionStatus == ConnectionState.CONNECTED) {
                        remoteBTName = remoteDevice.getName();
                        remoteBTAdd = remoteDevice.getAddress();
                        showMessage(String.format("%s(%s)\nconnected", remoteBTName, remoteBTAdd));

                        // The stored value is in ms, because the countdown subtracts period (ms).
                        // Its default of 0 means no countdown, and only the button text is
                        // refreshed.
                        timeCountCur = KMini.getInstance().getInt("RFID_DISCONNECT_TIME", 0);
                        if (timeCountCur > 0) {
                            startDisconnectTimer(timeCountCur);
                        } else {
                            formatConnectButton(timeCountCur);
                        }

                        TextUtils.isEmpty(remoteBTAdd);

                        // The new link counts as not deliberately dropped, and the reconnect
                        // budget is refilled.
                        mIsActiveDisconnect = false;
                        mReConnectCount = RECONNECT_NUM;
                    } else if (connectionStatus == ConnectionState.DISCONNECTED) {
                        cancelDisconnectTimer();
                        // cancelDisconnectTimer has just set timeCountCur to 0, so the button is
                        // formatted with no countdown.
                        formatConnectButton(timeCountCur);

                        if (remoteDevice != null) {
                            remoteBTName = remoteDevice.getName();
                            remoteBTAdd = remoteDevice.getAddress();
                            showMessage(String.format("%s(%s)\ndisconnected", remoteBTName, remoteBTAdd));
                        } else {
                            showMessage("disconnected");
                        }

                        // Reconnect needs the RFID_AUTO_RECONNECT setting and a previously chosen
                        // device; reConnect also needs an unrequested drop and some budget left.
                        boolean isAutoConnect = KMini.getInstance().getBool("RFID_AUTO_RECONNECT", false);
                        if (mDevice != null && isAutoConnect) {
                            reConnect(mDevice.getAddress());
                        }
                    }

                    // 调用接口
                    for (IConnectStatus listener : connectStatusList) {
                        if (listener != null) {
                            listener.getStatus(connectionStatus);
                        }
                    }
                }
            });
        }
    }

    /**
     * 遍历线程
     */
    class TagThread extends Thread {
        @Override
        public void run() {
            Message msg = m_handler.obtainMessage(HunanSup.MSG_FLAG_START);
            // When the reader is not open, loopFlag is not set here and arg1 0 reports a failed
            // start.
            if (uhf.isOpen()) {
                loopFlag = true;
                isScanning = true;
                mStrTime = System.currentTimeMillis();
                msg.arg1 = 1;
            } else {
                msg.arg1 = 0;
            }

            m_handler.sendMessage(msg);
            isRunning = false;
            Clog.v("isRunning=" + isRunning);

            long timeMs = System.currentTimeMillis();
            while (loopFlag) {
                List<TagData> list = getUHFInfo();

                Clog.v("循环搜索返回：" + list);
                // An empty poll sleeps 1 s before the next one, while a non-empty list plays a
                // sound and is posted whole.
                if (list == null || list.size() == 0) {
                    SystemClock.sleep(1000);
                } else {
                    HunanSup.playSound(1);
                    m_handler.sendMessage(m_handler.obtainMessage(HunanSup.MSG_FLAG_UHFINFO_LIST, list));
                }

                // Time updates are posted at most every 100 ms; during empty polls the 1 s sleep
                // makes it about once a second.
                if (System.currentTimeMillis() - timeMs > 100) {
                    timeMs = System.currentTimeMillis();
                    m_handler.sendEmptyMessage(HunanSup.MSG_FLAG_UPDATE_TIME);
                }
            }

            stopInventory();
        }
    }

    private long mStrTime;

    private void inventory() {
        mStrTime = System.currentTimeMillis();

        TagData info = uhf.getLastTag();
        if (info != null) {
            Message msg = m_handler.obtainMessage(HunanSup.MSG_FLAG_UHFINFO);
            msg.obj = info;
            m_handler.sendMessage(msg);
        }

        m_handler.sendEmptyMessage(HunanSup.MSG_FLAG_UPDATE_TIME);
    }

    /**
     * Uses the same arg1 rule as searchRfidStop: 0 only when the reader is not ready and not
     * DISCONNECTED.
     */
    private void stopInventory() {
        loopFlag = false;
        ConnectionState status = uhf.getState();
        Message msg = m_handler.obtainMessage(HunanSup.MSG_FLAG_STOP);
        if (!uhf.isReady() && status != ConnectionState.DISCONNECTED) {
            msg.arg1 = 0;
        } else {
            msg.arg1 = 1;
        }
        isScanning = false;
        m_handler.sendMessage(msg);
    }

    /**
     * The first tick runs at once, then one runs every period ms on mDisconnectTimer.
     */
    private void startDisconnectTimer(long duration) {
        timeCountCur = duration;
        timerTask = new DisconnectTimerTask();
        mDisconnectTimer.schedule(timerTask, 0, period);
    }

    /**
     * For a setting of 90000, ticks post 90000, 60000 and 30000 and then 0, and that fourth tick,
     * at 90 s, calls disconnect(true), which cancels this task. While scanning, each tick reloads
     * the setting before subtracting, so the link is never dropped mid-scan.
     */
    private class DisconnectTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.e(TAG, "timeCountCur = " + timeCountCur);
            Message msg = m_handler.obtainMessage(HunanSup.MSG_RUNNING_DISCONNECT_TIMER, timeCountCur);
            m_handler.sendMessage(msg);

            if (isScanning) {
                resetDisconnectTime();
            } else {
                if (timeCountCur <= 0) {
                    disconnect(true);
                }
            }

            timeCountCur -= period;
        }
    }

    public void cancelDisconnectTimer() {
        // Zeroing together with nulling timerTask means formatConnectButton shows no countdown
        // afterwards.
        timeCountCur = 0;

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public void resetDisconnectTime() {
        // When the setting is absent, the default here is 100 ms, not the 0 used on CONNECTED.
        timeCountCur = KMini.getInstance().getInt("RFID_DISCONNECT_TIME", 100);
    }

    /**
     * Not connected gives "联接"; connected gives "断开", or a countdown when not scanning, a timer is
     * running and lastTouchTime is over 30 s old. duration is ms: 150000 becomes 150 s, which is 2
     * minutes, so the minute string is used; 45000 becomes 45 s with 0 minutes, so the seconds
     * string is used.
     */
    private void formatConnectButton(long duration) {
        String text = "联接";
        if (uhf.getState() == ConnectionState.CONNECTED) {
            text = "断开";

            if (!isScanning) {
                if (System.currentTimeMillis() - lastTouchTime > 30000 && timerTask != null) {   // 断开按钮显示倒计时
                    long time = duration / 1000;
                    long count = time / 60;

                    if (count > 0) {
                        text = parentActivity.getResources().getString(R.string.disConnectForMinute, count);
                    } else {
                        text = parentActivity.getString(R.string.disConnectForSecond, time);
                    }
                }
            }
        }

        Message msg = m_handler.obtainMessage(HunanSup.MSG_UPDATEBTNCONNECT);
        msg.obj = text;
        m_handler.sendMessage(msg);
    }

    private void reConnect(String btAddress) {
        // Each attempt spends one unit of the budget; mReConnectCount reaching 0 makes
        // shouldShowDisconnected true.
        if (!mIsActiveDisconnect && mReConnectCount > 0) {
            connect(btAddress);
            mReConnectCount -= 1;

        }
    }

    @Override
    public void readRfid(String mAddr,
                         String mLenth,
                         String card,
                         int dior,
                         String filterStr,
                         int filterBank,
                         int ptr,
                         int cnt
    ) {
        String strs;
        // mAddr and mLenth are parsed as decimal ints, and non-numeric text throws
        // NumberFormatException. With a filter, the filter bank, pointer and count go to
        // uhf.writeTag along with the read range. An empty or null result gives arg1 0; otherwise
        // arg1 is 1 and obj holds the text.
        if (TextUtils.isEmpty(filterStr)) {    // 直接读取
            strs = uhf.readTag(card, dior, Integer.parseInt(mAddr), Integer.parseInt(mLenth));
        } else {     // 根据数据过滤
            strs = uhf.writeTag(card, cnt, filterBank, ptr, filterStr, dior, Integer.parseInt(mAddr), Integer.parseInt(mLenth));
        }
        Message msg = m_handler.obtainMessage(HunanSup.MSG_READDATA);
        if (strs == null || strs.length() <= 0) {
            msg.arg1 = 0;
        } else {
            msg.arg1 = 1;
            msg.obj = strs;
        }

        m_handler.sendMessage(msg);
    }

    @Override
    public void setBright(String strLevel) {
        // strLevel becomes filterStr, so a non-empty level takes the writeTag branch with bank 32,
        // pointer 0x60 and count 1; an empty level falls to readTag.
        readRfid("4", "1", "00000000", 0, strLevel, 32, 0x60, 1);
    }

    public void stopLoopScan() {
    }

    /**
     * Written on caller threads and read by TagThread on every pass; volatile makes the loop see a
     * cleared flag.
     */
    private volatile boolean loopFlag = false;

    /**
     * Synchronized on this instance, so calls to getTagList made through here never overlap.
     */
    private synchronized List<TagData> getUHFInfo() {
        return uhf.getTagList();
    }

    /**
     * Receives each reader state from BTStatus, on the UI thread, after that state has been
     * handled here.
     */
    public interface IConnectStatus {
        void getStatus(ConnectionState connectionStatus);
    }

}
