/*
 * Drives a test screen for a Bluetooth UHF RFID reader. It connects through the shared
 * SingletonReader, runs single, continuous or timed reads, and lists each distinct EPC with its
 * read count. Worker threads and Timer tasks hand view updates to the main thread by posting
 * numbered messages to uiHandler, or to timeHandler for the countdown label. Connection results
 * arrive in ConnectionCallback, which updates the address label, saves device history, starts an
 * idle-disconnect countdown and notifies ConnectionListeners. The flags reading, inventoryActive
 * and readerStarting are written from both the UI thread and the workers, and they gate which
 * buttons and actions are allowed.
 */
package com.brabevia.kmeditor.rfid.UHFble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.rfid.BeepPlayer;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.Logger;
import app.util.PrefsHelper;
import app.util.ToastUtil;
import reader.SingletonReader;
import api.Callback;
import api.ConnectionState;
import model.TagData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UHFbleTestActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
    /**
     * True while a continuous or timed read is running. It blocks device search and connect
     * clicks, and it keeps the countdown from disconnecting.
     */
    public boolean reading = false;

    private TextView addressView;
    private Button connectButton;
    private Button searchButton;
    private Button inventoryButton;
    private Button stopButton;
    private Button clearButton;
    private Button inventoryLoopButton;
    private Button inventoryPerMinuteButton;

    public String deviceName = "";
    public String deviceAddress = "";
    public BluetoothDevice bluetoothDevice = null;

    public BluetoothAdapter bluetoothAdapter = null;

    public SingletonReader reader = SingletonReader.getInstance();
    ConnectionCallback connectionCallback = new ConnectionCallback();

    /**
     * Set by startInventory and cleared by InventoryThread after it posts its start message, so a
     * second tap cannot launch a second thread.
     */
    private boolean readerStarting;
    /**
     * Loop condition of InventoryThread; stopReading clears it to end the polling loop.
     */
    boolean inventoryActive;
    private boolean silentMode = true;
    /**
     * shouldSilence tests this against zero. It is reset to Integer.MAX_VALUE on each successful
     * connection.
     */
    private int failCount = Integer.MAX_VALUE;

    private Timer timer = new Timer();
    private CountdownTask countdownTask;
    /**
     * Period of both the countdown and the battery-log tasks, in milliseconds (30 s). It is also
     * the amount subtracted from disconnectTimeCount on each tick.
     */
    private long disconnectInterval = 30 * 1000;
    /**
     * Milliseconds left before an idle disconnect. It is loaded from the RFID_DISCONNECT_TIME
     * preference and reduced by disconnectInterval on each CountdownTask run.
     */
    private long disconnectTimeCount;
    private long lastTouchTime = System.currentTimeMillis();
    private long startTime;

    private ListView tagListView;

    /**
     * Row map most recently built by addTag or addTags; a new map is created for every tag.
     */
    private HashMap<String, String> tagItem = new HashMap<>();
    /**
     * Adapter rows, kept index-aligned with tagEpcs, so an index found in tagEpcs addresses the
     * same tag's row here.
     */
    private ArrayList<HashMap<String, String>> tagList;

    private SimpleAdapter tagAdapter;
    private List<String> tagEpcs = new ArrayList<>();
    /**
     * Total accepted reads, including repeats; tagCountView instead shows the number of distinct
     * rows.
     */
    private long readCount = 0;
    private TextView tagCountView;
    private TextView totalCountView;
    private TextView timeView;

    private TimerTask batteryTask;
    private String batteryLogPath;

    /**
     * The no-argument Handler constructor binds to the looper of the thread creating the activity,
     * so message 10 is handled on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 10) {
                // The long was autoboxed by CountdownTask's obtainMessage call, hence the Long
                // cast.
                long curTime = ((Long) message.obj).longValue();
                refreshConnectButton(curTime);
            }
        }
    };

    /**
     * Clears both the rows and the parallel EPC list together; clearing only one would misalign
     * findTagIndex results.
     */
    private void clearTags() {
        readCount = 0;
        tagCountView.setText("0");
        totalCountView.setText("0");
        timeView.setText("0s");
        tagList.clear();
        tagEpcs.clear();
        tagAdapter.notifyDataSetChanged();
    }

    private void sendLightCommand(String epc) {

        sendReadCommand(epc);
    }

    /**
     * Chooses the connect button's label. Not connected shows the connect text. Connected and idle
     * more than 30 s since the last touch, with a countdown running, shows the remaining time.
     * Otherwise it shows the disconnect text.
     */
    private void refreshConnectButton(long timeCount) {
        String text;
        if (this.reader.getState() != ConnectionState.CONNECTED) {
            text = "联接";
        } else if (!this.reading && System.currentTimeMillis() - lastTouchTime > 30 * 1000 && countdownTask != null) {
            // Integer division rounds down. For example, 90000 ms gives 1 minute, while 45000 ms
            // gives 0 minutes, so the seconds form with 45 is used.
            long minuteLong = (timeCount / 1000) / 60;
            if (minuteLong <= 0) {
                long secondLong = timeCount / 1000;
                connectButton.setText(getString(R.string.disConnectForSecond, new Object[]{Long.valueOf(secondLong)}));
                return;
            }
            connectButton.setText(getString(R.string.disConnectForMinute, new Object[]{Long.valueOf(minuteLong)}));
            return;
        } else {
            text = "断开";
        }
        connectButton.setText(text);
    }

    /**
     * Synchronized on the activity, so concurrent pollers take turns calling reader.getTagList.
     */
    private synchronized List<TagData> pollTags() {
        return reader.getTagList();
    }

    /**
     * Runs from a button click and also from the battery TimerTask thread, so results go through
     * uiHandler. Message 3 carries the tag only when one exists, and message 2 always refreshes
     * the elapsed-time label measured from startTime.
     */
    private void readSingleTag() {
        this.startTime = System.currentTimeMillis();
        TagData tagModel = reader.getLastTag();
        if (tagModel != null) {
            Message msg = uiHandler.obtainMessage(3);
            msg.obj = tagModel;
            uiHandler.sendMessage(msg);
        }
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Battery log files are written under BluetoothReader in external storage, one file per
     * logging run.
     */
    private String logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "BluetoothReader" + File.separator;

    /**
     * Starts a timed read that puts the screen into reading state. It logs a timestamped
     * reader.getCount() percentage line and performs a single tag read, immediately and then every
     * disconnectInterval. It runs on countdownTimer until stopReading or onDestroy cancels it.
     */
    private void startBatteryLogging() {
        // Cancels any earlier logging task first, so only one logs at a time.
        cancelBatteryTask();
        inventoryPerMinuteButton.setEnabled(false);
        inventoryButton.setEnabled(false);
        inventoryLoopButton.setEnabled(false);
        stopButton.setEnabled(true);
        reading = true;
        // The timestamp embedded in the file name makes each run write a new file.
        batteryLogPath = logDirectory + "battery_" + DateFormatUtil.formatNow("yyyy-MM-dd HH:mm:ss") + ".txt";
        batteryTask = new TimerTask() {
            public void run() {
                String content = DateFormatUtil.formatNow("yyyy-MM-dd HH:mm:ss")
                        + "\t" + "电量：" + reader.getCount() + "%\n";
                DeviceHistory.appendToFile(batteryLogPath, content, true);
                readSingleTag();
            }
        };
        countdownTimer.schedule(batteryTask, 0, disconnectInterval);
    }

    /**
     * 此方法用于初始化主activity的控件
     */
    protected void initViews() {
        // 获取适配器
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // 绑定控件
        addressView = (TextView) findViewById(R.id.tvAddress);
        connectButton = (Button) findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(this);

        searchButton = (Button) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);

        tagListView = (ListView) findViewById(R.id.LvTags);
        inventoryButton = (Button) findViewById(R.id.btInventory);
        inventoryLoopButton = (Button) findViewById(R.id.InventoryLoop);
        stopButton = (Button) findViewById(R.id.btStop);
        stopButton.setEnabled(false);
        clearButton = (Button) findViewById(R.id.btClear);

        tagCountView = (TextView) findViewById(R.id.tv_count);
        totalCountView = (TextView) findViewById(R.id.tv_total);
        timeView = ((TextView) findViewById(R.id.tv_time));

        // 注册点击事件
        inventoryLoopButton.setOnClickListener(this);
        inventoryButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);

        ViewUtil.setOnClickListener(this, R.id.btnLight, this);

        //分钟内
        inventoryPerMinuteButton = (Button) findViewById(R.id.btInventoryPerMinute);
        inventoryPerMinuteButton.setOnClickListener(this);

        tagList = new ArrayList<>();

        tagAdapter = new SimpleAdapter(this, tagList, R.layout.rfid_listtag_items,
                new String[]{"tagData", "tagLen", "tagCount", "tagRssi"},
                new int[]{R.id.TvTagUii, R.id.TvTagLen, R.id.TvTagCount, R.id.TvTagRssi});
        tagListView.setAdapter(tagAdapter);

    }

    /**
     * Same result as String.equals for non-null strings. Differing length or hash code rejects a
     * pair early, before the character loop. A null argument throws NullPointerException.
     */
    static boolean sameText(String a, String b) {
        if (a.length() != b.length()) {
            return false;
        }

        if (a.hashCode() != b.hashCode()) {
            return false;
        }

        char[] buffer1 = a.toCharArray();
        char[] buffer2 = b.toCharArray();
        for (int i = 0; i < buffer1.length; i++) {
            if (buffer1[i] != buffer2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 执行命令
     */
    public void executeCommand(String startAdds, String len, String pwd, int bank, String data, int writeLen, int passwordAllLen, int type) {
        // An empty data string selects a read; anything else is written. startAdds and len are
        // parsed as decimal, so non-numeric text throws NumberFormatException.
        String result;
        if (TextUtils.isEmpty(data)) {
            result = reader.readTag(pwd, bank, Integer.parseInt(startAdds), Integer.parseInt(len));
        } else {
            result = reader.writeTag(pwd, type, writeLen, passwordAllLen, data, bank, Integer.parseInt(startAdds), Integer.parseInt(len));
        }
        Logger.logPlain("读取的结果=" + result);
        Message msg = uiHandler.obtainMessage(991);
        // arg1 marks success (1, with the result text in obj) or an empty or null result (0).
        if (result != null && result.length() > 0) {
            msg.arg1 = 1;
            msg.obj = result;
        } else {
            msg.arg1 = 0;
        }
        uiHandler.sendMessage(msg);
    }

    /**
     * Reloads the full timeout from preferences. Because dispatchTouchEvent calls this on every
     * touch, any touch restarts the idle countdown from its configured value.
     */
    public void refreshDisconnectTime() {
        this.disconnectTimeCount = PrefsHelper.getInstance().getInt("RFID_DISCONNECT_TIME", 0);
        if (this.disconnectTimeCount > 0) {
            refreshConnectButton(this.disconnectTimeCount);
        }
    }

    /**
     * 发送固定的命令，参数epc未使用
     *
     * @param epc
     */
    public void sendReadCommand(String epc) {
        // 调用接口
        executeCommand("4", "1", "00000000", 0, "00000000000000000000000C", 32, 96, 1);
    }

    class InventoryThread extends Thread {
        public void run() {
            // Message 0 reports the start: arg1 10 when the reader is open, which disables the
            // start buttons, or 11, which plays a beep.
            Message msg = uiHandler.obtainMessage(0);
            if (reader.isOpen()) {
                inventoryActive = true;
                reading = true;
                startTime = System.currentTimeMillis();
                msg.arg1 = 10;
            } else {
                msg.arg1 = 11;
            }
            uiHandler.sendMessage(msg);
            // Cleared only after the start message is queued, which lets startInventory accept a
            // new start again.
            readerStarting = false;

            long timeUpdate = System.currentTimeMillis();
            while (inventoryActive) {
                List<TagData> tags = pollTags();
                // Sleeps 1 ms on an empty poll; a non-empty batch beeps once and goes to the UI as
                // message 5.
                if (tags == null || tags.size() == 0) {
                    SystemClock.sleep(1);
                } else {
                    BeepPlayer.play(1);
                    uiHandler.sendMessage(uiHandler.obtainMessage(5, tags));
                }
                // Throttles the elapsed-time label to at most about ten updates per second.
                if ((System.currentTimeMillis() - timeUpdate) > 100) {
                    timeUpdate = System.currentTimeMillis();
                    uiHandler.sendEmptyMessage(2);
                }
            }
            // Runs after stopReading has already cleared inventoryActive. By then reading is
            // false, so this second call posts no further stop message.
            stopReading();
        }

    }

    private void cancelBatteryTask() {
        if (batteryTask != null) {
            batteryTask.cancel();
            batteryTask = null;
        }
    }

    /**
     * Views are bound before the reader and beeper are initialised, so callbacks arriving later
     * find their views set.
     */
    @Override
    @TargetApi(10)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uhfble_main);
        setTitle(String.format("%s(v%s)", getString(R.string.app_name), "1.1.0"));
        initViews();// 此方法用于初始化主activity的控件

        this.requestLocationPermission();

        this.reader.init(getApplicationContext());

        BeepPlayer.init(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the reader and beeper, then cancels both tasks and both Timers. A cancelled Timer
     * accepts no new schedules.
     */
    @Override
    protected void onDestroy() {
        reader.release();
        BeepPlayer.release();
        listeners.clear();
        cancelCountdown();
        cancelBatteryTask();
        timer.cancel();
        countdownTimer.cancel();
        super.onDestroy();// 销毁
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Connection toasts are shown only when this returns true, which happens while silentMode is
     * set or failCount is zero.
     */
    private boolean shouldSilence() {
        return silentMode || failCount == 0;
    }

    /**
     * Removes at most the first stored entry with the same address, then puts the device at the
     * front, so the list stays ordered most recent first.
     */
    public void saveHistory(String deviceAddress, String deviceName) {
        List<String[]> histories = DeviceHistory.load();
        for (int i = 0; i < histories.size(); i++) {
            String[] values = histories.get(i);
            if (deviceAddress.equals(values[0])) {
                histories.remove(histories.get(i));
                break;
            }
        }
        String[] values = new String[]{deviceAddress, deviceName};
        histories.add(0, values);
        DeviceHistory.save(histories);
    }

    public interface ConnectionListener {
        void onConnectionChanged(ConnectionState state);
    }

    /**
     * With Bluetooth off, it asks the system to enable it and returns through REQUEST_ENABLE_BT.
     * Otherwise it opens the device picker, passing whether to show connection history, and stops
     * the idle countdown while picking.
     */
    private void selectDevice(boolean history) {
        if (bluetoothAdapter == null) {
            ToastUtil.showText("Bluetooth is not available");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Log.i("UHFbleTestActivity", "onClick - BT not enabled yet");
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            final Intent intent = new Intent(this, UHFbleDeviceSelectActivity.class);
            intent.putExtra("showHistoryConnectedList", history);
            startActivityForResult(intent, REQUEST_SELECT_DEVICE);
            cancelCountdown();
        }
    }

    @Override
    public void onClick(View view) {

        String str = null;
        switch (view.getId()) {
            case R.id.btn_search:
                // Searching is refused while reading or while a connection is in progress.
                if (reading) {
                    ToastUtil.showText("title_stop_read_card");
                } else if (reader.getState() == ConnectionState.CONNECTING) {
                    ToastUtil.showText("connecting");
                } else {
                    selectDevice(false);
                }
                return;
            // Toggles the link: connected means disconnect, idle means pick from history. While
            // reading or connecting, it only shows a toast.
            case R.id.btn_connect:
                if (reading) {
                    str = "停止读卡";
                } else if (reader.getState() == ConnectionState.CONNECTING) {
                    str = "正在联接";
                } else if (reader.getState() == ConnectionState.CONNECTED) {
                    disconnect(true);
                    return;
                } else {
                    selectDevice(true);
                    return;
                }
                ToastUtil.showText(str);
                return;
            case R.id.btInventory:
                readSingleTag();
                return;
            case R.id.InventoryLoop:
                startInventory();
                return;
            case R.id.btnLight:
                sendLightCommand("00000000000000000000000C");
                return;
            case R.id.btClear:
                clearTags();
                return;
            case R.id.btStop:
                // Stop is ignored unless the reader reports CONNECTED.
                if (reader.getState() == ConnectionState.CONNECTED)
                    stopReading();
                return;
            case R.id.btInventoryPerMinute:
                startBatteryLogging();
                return;
            default:
                return;
        }
    }

    /**
     * Registers connectionCallback for this address; the state changes reported to it are handled
     * in ConnectionCallback.onStateChanged.
     */
    public void connectDevice(String address) {
        if (reader.getState() == ConnectionState.CONNECTING) {
            ToastUtil.showText(getString(R.string.connecting));
        } else {
            reader.registerCallback(address, connectionCallback);
        }
    }

    /**
     * Listeners are notified for every state change and cleared in onDestroy.
     */
    private List<ConnectionListener> listeners = new ArrayList<>();
    /**
     * Separate from timer, which runs the countdown task; this one runs the battery-log task.
     */
    private Timer countdownTimer = new Timer();

    /**
     * A TimerTask cannot be scheduled twice, so each start creates a new CountdownTask. The first
     * tick runs at once and then every 30 s.
     */
    private void startCountdown(long countMillis) {
        disconnectTimeCount = countMillis;
        countdownTask = new CountdownTask();
        timer.schedule(countdownTask, 0, disconnectInterval);
    }

    /**
     * Zeroing the count and dropping the task also makes refreshConnectButton stop showing
     * countdown text, since that needs countdownTask to be non-null.
     */
    public void cancelCountdown() {
        disconnectTimeCount = 0;
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    public void disconnect(boolean silent) {
        cancelCountdown();
        // silentMode is set before the reader call, so the toast logic in the resulting state
        // callback sees it.
        silentMode = silent;
        reader.connect();
    }

    private void requestLocationPermission() {
        // Runtime permission checks apply only from API 23 (M) onward; earlier versions grant it
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkPermission = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                }, 100);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                //When the device selection activity returns, with the selected device address
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // An existing link is dropped before connecting to the newly chosen device.
                    if (reader.getState() == ConnectionState.CONNECTED) {
                        disconnect(true);
                    }
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    // getRemoteDevice rejects a malformed address with IllegalArgumentException.
                    bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                    addressView.setText(String.format("%s(%s)\nconnecting", bluetoothDevice.getName(), deviceAddress));
                    connectDevice(deviceAddress);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns

                if (resultCode == Activity.RESULT_OK) {
                    ToastUtil.showText("Bluetooth has turned on ");

                } else {
                    // User did not enable Bluetooth or an error occurred
                    ToastUtil.showText("Problem in BT Turning ON ");
                }
                break;
            default:
                break;
        }
    }


    /**
     * Receives reader state changes on any thread and moves all handling onto the UI thread with
     * runOnUiThread.
     */
    class ConnectionCallback implements Callback<Object> {

        @Override
        public void onStateChanged(final ConnectionState state, final Object object) {
            runOnUiThread(() -> {
                // The callback object is cast to a BluetoothDevice; on disconnect it may be null,
                // which is checked below.
                BluetoothDevice device = (BluetoothDevice) object;
                UHFbleTestActivity.this.deviceName = "";
                UHFbleTestActivity.this.deviceAddress = "";
                if (state == ConnectionState.CONNECTED) {
                    UHFbleTestActivity.this.deviceName = device.getName();
                    UHFbleTestActivity.this.deviceAddress = device.getAddress();
                    addressView.setText(String.format("%s(%s)\nconnected", deviceName, deviceAddress));

                    if (shouldSilence()) {
                        ToastUtil.showText("联接成功");
                    }

                    // A positive stored timeout starts the idle countdown. Zero only relabels the
                    // button.
                    disconnectTimeCount = PrefsHelper.getInstance().getInt("RFID_DISCONNECT_TIME", 0);
                    if (disconnectTimeCount > 0) {
                        startCountdown(disconnectTimeCount);
                    } else {
                        refreshConnectButton(disconnectTimeCount);
                    }
                    if (!TextUtils.isEmpty(deviceAddress)) {
                        saveHistory(deviceAddress, deviceName);
                    }
                    // After the first successful connection, toasts depend on later
                    // disconnect(silent) calls.
                    silentMode = false;
                    failCount = Integer.MAX_VALUE;

                } else if (state == ConnectionState.DISCONNECTED) {
                    cancelCountdown();
                    refreshConnectButton(disconnectTimeCount);
                    if (device != null) {
                        deviceName = device.getName();
                        deviceAddress = device.getAddress();
                        addressView.setText(String.format("%s(%s)\ndisconnected", deviceName, deviceAddress));
                    } else {
                        addressView.setText("disconnected");
                    }
                    if (shouldSilence()) {
                        ToastUtil.showText(getString(R.string.disconnect));
                    }
                }

                // Runs for every state, including states other than connected and disconnected,
                // after the label has been updated.
                for (ConnectionListener listener : listeners) {
                    if (listener != null) {
                        listener.onConnectionChanged(state);
                    }
                }
            });
        }
    }

    /**
     * Returns a position that is valid in both tagEpcs and tagList, or -1 for an empty EPC or an
     * unseen tag.
     */
    public int findTagIndex(String epc) {
        if (TextUtils.isEmpty(epc)) {
            return -1;
        }
        return indexOfEpc(tagEpcs, epc);
    }

    // Searches from both ends towards the middle
    static int indexOfEpc(List<String> epcs, String epc) {
        // Example with size 5: it checks indices 0 and 4, then 1 and 3, then only 2 once low
        // equals high. With size 4 it checks 0, 3, 1, 2 and exits when low passes high. An empty
        // list skips the loop.
        int size = epcs.size();
        int low = 0;
        int high = size - 1;

        while (low <= high) {
            if (sameText(epcs.get(low), epc)) {
                return low;
            }
            if (low == high) {
                return -1;
            }
            if (sameText(epcs.get(high), epc)) {
                return high;
            }

            low++;
            high--;
        }

        return -1;
    }

    /**
     * A new EPC appends a row with count 1, plus its key in tagEpcs. A known EPC with
     * increaceCount replaces its row, for example turning a count of "2" into "3". Otherwise it
     * returns before the totals, adapter and beep are touched.
     */
    private void addTag(TagData tag, boolean increaceCount) {
        if (TextUtils.isEmpty(tag.getEpc())) {
            return;
        }

        int index = findTagIndex(tag.getEpc());
        // One shared builder is reused; it is reset here before the display text for this tag is
        // assembled.
        tagDataBuilder.setLength(0);
        tagDataBuilder.append("EPC:").append(tag.getEpc());
        if (!TextUtils.isEmpty(tag.getTid())) {
            tagDataBuilder.append("\r\nTID:").append(tag.getTid());
        }
        if (!TextUtils.isEmpty(tag.getUser())) {
            tagDataBuilder.append("\r\nUSER:").append(tag.getUser());
        }
        tagItem = new HashMap<>();
        tagItem.put("tagEpc", tag.getEpc());
        tagItem.put("tagData", tagDataBuilder.toString());
        tagItem.put("tagCount", String.valueOf(1));
        tagItem.put("tagRssi", tag.getRssi());
        if (index == -1) {
            tagList.add(tagItem);
            tagEpcs.add(tag.getEpc());
            // The adapter is backed by tagList, so its count equals the number of distinct EPCs.
            this.tagCountView.setText(String.valueOf(this.tagAdapter.getCount()));
        } else if (increaceCount) {
            int tagcount = Integer.parseInt(tagList.get(index).get("tagCount"), 10) + 1;
            tagItem.put("tagCount", String.valueOf(tagcount));
            tagList.set(index, tagItem);
        } else {
            return;
        }
        totalCountView.setText(String.valueOf(++readCount));
        tagAdapter.notifyDataSetChanged();
        BeepPlayer.play(1);
    }

    private void onTagRead(TagData tag) {
        addTag(tag, true);
    }


    /**
     * Same merge rules as addTag, but for a whole batch. It notifies the adapter once after the
     * loop and does not beep, since InventoryThread already beeps per batch.
     */
    private void addTags(List<TagData> tags, boolean increaceCount) {
        for (int i = 0; i < tags.size(); i++) {
            TagData tag = tags.get(i);
            if (TextUtils.isEmpty(tag.getEpc())) {
                continue;
            }

            int index = findTagIndex(tag.getEpc());
            tagDataBuilder.setLength(0);
            tagDataBuilder.append("EPC:").append(tag.getEpc());
            if (!TextUtils.isEmpty(tag.getTid())) {
                tagDataBuilder.append("\r\nTID:").append(tag.getTid());
            }
            if (!TextUtils.isEmpty(tag.getUser())) {
                tagDataBuilder.append("\r\nUSER:").append(tag.getUser());
            }
            tagItem = new HashMap<>();
            tagItem.put("tagEpc", tag.getEpc());
            tagItem.put("tagData", tagDataBuilder.toString());
            tagItem.put("tagCount", String.valueOf(1));
            tagItem.put("tagRssi", tag.getRssi());
            if (index == -1) {
                tagList.add(tagItem);
                tagEpcs.add(tag.getEpc());
                this.tagCountView.setText("" + this.tagAdapter.getCount());
            } else {
                if (increaceCount) {
                    int tagcount = Integer.parseInt(tagList.get(index).get("tagCount"), 10) + 1;
                    tagItem.put("tagCount", String.valueOf(tagcount));
                    tagList.set(index, tagItem);
                } else {
                    continue;
                }
            }
            totalCountView.setText(String.valueOf(++readCount));
        }
        tagAdapter.notifyDataSetChanged();
    }

    /**
     * The readerStarting guard drops repeat taps until the thread has posted its start message.
     */
    public void startInventory() {
        if (this.readerStarting) {
            return;
        } else {
            this.readerStarting = true;
            new InventoryThread().start();
            return;
        }
    }

    /**
     * Clears inventoryActive first so the polling loop ends, then stops any battery logging. It
     * posts message 1 only if reading was set. arg1 is 10 when the reader is ready or
     * disconnected, which re-enables the buttons, and 11 otherwise, which beeps and shows a
     * stop-failed toast.
     */
    private void stopReading() {
        inventoryActive = false;
        cancelBatteryTask();
        boolean stopped = reader.isReady();
        if (reading) {
            ConnectionState state = reader.getState();
            Message message = uiHandler.obtainMessage(1);
            message.arg1 = (stopped || state == ConnectionState.DISCONNECTED) ? 10 : 11;
            reading = false;
            uiHandler.sendMessage(message);
        }

    }

    /**
     * Every touch records activity time and reloads the countdown, so the disconnect label and
     * timer track user idleness.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastTouchTime = System.currentTimeMillis();
        refreshDisconnectTime();

        return super.dispatchTouchEvent(ev);
    }

    private static final int REQUEST_ENABLE_BT = 2;
    private final static int REQUEST_SELECT_DEVICE = 1;
    /**
     * Bound to the main looper, so messages posted from InventoryThread and from Timer threads
     * update views safely on the UI thread.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {

                case 0:                                // 开始盘点
                    if (message.arg1 == 10) {
                        clearButton.setEnabled(false);
                        stopButton.setEnabled(true);
                        inventoryLoopButton.setEnabled(false);
                        inventoryButton.setEnabled(false);
                        inventoryPerMinuteButton.setEnabled(false);
                    } else {
                        BeepPlayer.play(2);
                    }
                    break;
                case 1:                                // 停止盘点
                    if (message.arg1 == 10) {
                        clearButton.setEnabled(true);
                        stopButton.setEnabled(false);
                        inventoryLoopButton.setEnabled(true);
                        inventoryButton.setEnabled(true);
                        inventoryPerMinuteButton.setEnabled(true);
                    } else {
                        BeepPlayer.play(2);
                        Toast.makeText(UHFbleTestActivity.this, "停止失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 5:                                // 多个标签
                    List<TagData> tags = (List<TagData>) message.obj;
                    addTags(tags, true);
                    break;

                case 3:                                // 单个标签
                    TagData tag = (TagData) message.obj;
                    onTagRead(tag);
                    break;

                case 2:                                // 显示扫码用时
                    // Elapsed seconds since startTime. The first argument to MathUtils.round is 1
                    // during continuous inventory and 3 otherwise.
                    float secs = (System.currentTimeMillis() - startTime) / 1000.0f;
                    timeView.setText(MathUtils.round(inventoryActive ? 1 : 3, secs) + "s");
                    break;
                default:
                    break;
            }
        }
    };
    private StringBuilder tagDataBuilder = new StringBuilder();

    /**
     * Each tick posts the remaining time to timeHandler, then subtracts 30 s. With a stored 60000
     * ms, the ticks post 60000, then 30000, then 0, and the third tick calls disconnect. While
     * reading, it instead asks the UI thread to reload the full timeout, which postpones the
     * disconnect.
     */
    private class CountdownTask extends TimerTask {
        public void run() {
            Log.e("UHFbleTestActivity", "timeCountCur = " + disconnectTimeCount);
            Message timeMsg = timeHandler.obtainMessage(10, disconnectTimeCount);
            timeHandler.sendMessage(timeMsg);

            if (reading) {
                runOnUiThread(() -> refreshDisconnectTime());

            } else if (disconnectTimeCount <= 0) {
                disconnect(true);
            }
            disconnectTimeCount -= disconnectInterval;
        }
    }
}
