/*
 * Runs an RFID inventory screen. On create it builds one InventoryBase reader, chosen by
 * AppConfig.printMode and given the main-thread handler, then reacts to the handler's numbered
 * messages for connection state, tags, timer ticks and detail dialogs. Each read tag goes through
 * addTag, which counts every read, keeps one ScanItem per EPC in both scanItems and itemsByEpc,
 * and logs to tblHunanLog the first sighting of an EPC that matches a DataItem. The reader field
 * is static and shared, so onCreate releases any earlier reader before creating its own, and
 * onDestroy releases it again. InventoryThread drains tags from the SingletonReader off the main
 * thread and posts them back as messages.
 */
package com.brabevia.kmeditor.rfid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.rfid.UHFble.BleRfidConnector;
import com.brabevia.kmeditor.rfid.UHFble.MathUtils;
import com.brabevia.kmeditor.rfid.UHFble.UHFbleDeviceSelectActivity;
import com.brabevia.kmeditor.rfid.UHFble.UHFbleTestActivity;
import com.brabevia.kmeditor.rfid.base.InventoryBase;
import com.brabevia.kmeditor.rfid.uhf.InventoryPresenter;
import com.brabevia.kmeditor.rfid.reader.ReaderInventory;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ResourceUtil;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.print.progress.InputCallback;
import app.database.DatabaseManager;
import app.util.KMApplication;
import app.util.LocationHelper;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util.StringUtils;
import app.util.ToastUtil;

import reader.SingletonReader;
import model.TagData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RfidInventory extends BaseActivity {

    /**
     * Static, so a reader outlives this activity instance until releaseReader sets it back to
     * null; it is null before createReader runs and after any release.
     */
    public static InventoryBase reader;
    private List<UHFbleTestActivity.ConnectionListener> deviceList;
    private DataScanAdapter scanAdapter;
    private List<ScanItem> scanItems;
    /**
     * Index of scanItems by EPC; addTag puts the same ScanItem object in both, and clearList
     * empties both, so the duplicate check and the list stay in step.
     */
    private Map<String, ScanItem> itemsByEpc = new HashMap<>();
    private List<String> epcList;
    /**
     * Drives updateConnectView; set by handler messages 111 and 112 and cleared by the disconnect
     * and connect buttons.
     */
    private boolean connected = false;
    private LinearLayout connectLayout;
    private LinearLayout disconnectLayout;
    private static final int REQUEST_ENABLE_BT = 2;

    public SingletonReader readerManager;
    public BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set by InventoryThread when polling starts; each 987 tick shows the seconds elapsed since
     * this time.
     */
    private long startTime;

    /**
     * Blocks startInventoryThread from launching a second thread until the running one has posted
     * its start message.
     */
    private boolean scanning;
    /**
     * Chooses the first argument of MathUtils.round in the timer tick: 1 when true, 3 otherwise.
     */
    boolean perMinute;
    /**
     * Counts every read, repeats of one EPC included; clearList resets it to 0.
     */
    int totalCount;
    /**
     * Counts distinct EPCs, so it always equals scanItems.size() between clears.
     */
    int uniqueCount;
    ImageView statusIcon;
    TextView deviceView;
    TextView numView;
    TextView totalView;
    TextView msgView;
    TextView timerView;
    RecyclerView scanList;
    TextView idView;
    TextView startButton;
    Button lightButton;
    private Button inventoryButton;

    {
        // An instance initializer runs before onCreate, so readerManager and both lists exist
        // before any lifecycle callback uses them.
        this.readerManager = SingletonReader.getInstance();
        this.deviceList = new ArrayList<>();
        this.epcList = new ArrayList<>();
    }

    /**
     * Several cases read reader.polling without a null check, so they depend on createReader()
     * having assigned a reader in onCreate.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        // Ids without a case do nothing.
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.goback: {
                    finish();
                    break;
                }
                case R.id.tv_test: {  // 测试按钮
                    testTag();
                    break;
                }
                case R.id.tv_clear: { // 清空
                    clearList();
                    break;
                }
                case R.id.tv_submit: { // 提交记录
                    submitRecords();
                    break;
                }
                case R.id.btn_light: {
                    // Reads back the EPC last put in idView by handler message 997 and lights it
                    // with the same reader.inventory(epc, 5) call that message 120 uses.
                    String epc = idView.getText().toString();
                    Logger.logPlain("点灯:" + epc);
                    if (reader != null) {
                        reader.inventory(epc, 5);
                    }
                    break;
                }
                case R.id.tv_single: {
                    singleScan();
                    break;
                }
                case R.id.tv_start: {
                    if (reader.polling) {
                        stopSearch();
                    } else {
                        startBatchSearch();
                    }
                    break;
                }
                case R.id.tv_shutdown: {
                    Logger.logPlain("断开RFID读写器");
                    // The layouts are not refreshed here; they change with the next 111 or 112
                    // message or the next connect click.
                    connected = false;
                    if (reader != null) {
                        reader.stop();
                    }
                    break;
                }
                case R.id.tv_connect: {
                    // Three outcomes: a polling reader or one pending restart only gets a toast; a
                    // reader that is not running opens device selection with its history list and
                    // returns early, skipping the toast; a running reader is stopped.
                    String text;
                    if (reader.polling) {
                        text = "正在读卡";
                    } else if (reader.needsRestart()) {
                        text = "正在联接";
                    } else {
                        if (!reader.isRunning()) {
                            Logger.logPlain("联接断开RFID读写器");
                            openDeviceSelect(true);
                            connected = false;
                            updateConnectView();
                            return;
                        }
                        reader.stop();
                        break;
                    }
                    ToastUtil.showText(text);
                    break;
                }
                case R.id.tv_query: {
                    Intent intent = new Intent(RfidInventory.this, RfidQuery.class);
                    startActivity(intent);
                    break;
                }
                case R.id.btInventoryPerMinute: {
                    reader.startInventory();
                    break;
                }
            }
        }
    };

    /**
     * Only lightButton follows the argument; inventoryButton is enabled in both cases, so
     * setButtonsEnabled(false) during a batch search disables lighting but leaves the per-minute
     * button clickable.
     */
    public void setButtonsEnabled(boolean start) {
        lightButton.setEnabled(start);
        inventoryButton.setEnabled(true);
    }

    /**
     * 读取标签消息处理
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so every view update here happens on the UI thread even when
        // the reader or InventoryThread posts from a background thread.
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 113: { // 开始联接
                    msgView.setText("正在联接中...");
                    break;
                }
                case 111: { // 联接成功
                    connected = true;
                    updateConnectView();
                    break;
                }
                case 112: { // 连接失败
                    connected = false;
                    updateConnectView();
                    break;
                }
                case 961: { // 标签识别
                    TagData tag = (TagData) message.obj;
                    onReadTag(tag);
                    BeepPlayer.play(1);
                    break;
                }
                case 987: { // 记时
                    // Elapsed time in seconds since startTime; for example 2350 ms gives 2.35
                    // before rounding.
                    float sec = (float) (System.currentTimeMillis() - startTime) / 1000f;
                    timerView.setText(MathUtils.round(perMinute ? 1 : 3, sec) + "s");
                    break;
                }
                case 117: { // 显示消息
                    msgView.setText(message.obj.toString());
                    break;
                }
                case 999:  // 收到测试标签
                    // Parses the form built by testTag: "EPC:000000000000000000000001@07" splits
                    // on "EPC:" into an empty part and "000000000000000000000001@07", then on "@"
                    // into EPC "000000000000000000000001" and rssi "07". Text without "EPC:"
                    // returns at once, skipping the beep.
                    String str= "" + message.obj;
                    String[] tags=str.split("EPC:");
                    if (tags.length<=1) return;
                    String[] subtags=tags[1].split("@");
                    addTag(subtags[0],subtags[1]);
                    BeepPlayer.play(1);
                    break;
                case 960: // 收到标签或标签列表
                    // Batches come from drainTags in InventoryThread; each entry goes through
                    // addTag, and one beep plays per batch, not per tag.
                    List<TagData> tagList=(List<TagData>) message.obj;
                    addTags(tagList);
                    BeepPlayer.play(1);
                    break;
                case 120: {
                    // Lights the EPC carried in the message with the same call as the light
                    // button; nothing happens while no reader exists.
                    String epc = (String) message.obj;
                    Logger.logPlain("点灯：" + epc);
                    if (reader != null) {
                        reader.inventory(epc, 5);
                    }
                    break;
                }
                case 990: {  //  终止监听
                    // arg1 10 means the stop succeeded and re-enables lighting; any other value
                    // plays sound 2 and shows a failure toast.
                    if (message.arg1 == 10) {
                        setButtonsEnabled(true);
                    } else {
                        BeepPlayer.play(2);
                        ToastUtil.showText("停止失败");
                    }
                    break;
                }
                case 988: {  //  开始监听
                    // InventoryThread sets arg1 to 10 only when the SingletonReader was open;
                    // otherwise arg1 stays 0 and this only beeps with sound 2.
                    if (message.arg1 == 10) {
                        setButtonsEnabled(false);
                    } else {
                        BeepPlayer.play(2);
                    }
                    break;
                }
                case 995: {
                    // Messages 995 and 996 open two dialogs that can open each other: the
                    // DataDetailDialog callback posts 996 with its input, which is looked up as an
                    // EPC in itemsByEpc, and the ScanDetailDialog callback posts 995, which is
                    // looked up with DataItem.findByCode. A failed lookup ends the chain without a
                    // dialog.
                    DataItem item = DataItem.findByCode((String) message.obj);
                    if (item == null) break;
                    Dialog dialog = new DataDetailDialog(RfidInventory.this, item, new InputCallback() {
                        @Override
                        public boolean onInput(String str) {
                            Message msg = handler.obtainMessage(996);
                            msg.obj = str;
                            handler.sendMessage(msg);
                            return true;
                        }
                    });
                    dialog.show();
                    break;
                }
                case 996: {
                    ScanItem item = itemsByEpc.get((String) message.obj);
                    if (item == null) break;
                    Dialog dialog = new ScanDetailDialog(RfidInventory.this, item, new InputCallback() {
                        @Override
                        public boolean onInput(String str) {
                            Message msg = handler.obtainMessage(995);
                            msg.obj = str;
                            handler.sendMessage(msg);
                            return true;
                        }
                    });
                    dialog.show();

                    break;
                }
                case 997: {
                    // Stores the EPC that the light button later reads from idView.
                    idView.setText((String) message.obj);
                    break;
                }
                case 998: {
                    // arg1 selects the sound passed to BeepPlayer.play.
                    BeepPlayer.play(message.arg1);
                    break;
                }
            }
        }
    };
    /**
     * With Bluetooth off it asks the user to turn it on under request code REQUEST_ENABLE_BT;
     * otherwise it stops the current reader and opens device selection under request code 1. Both
     * results come back through onActivityResult, which forwards them to the reader.
     */
    private void openDeviceSelect(boolean showhistory) {
        if (this.bluetoothAdapter == null) {
            ToastUtil.showText("手机无蓝牙接口");
        } else {
            if (!this.bluetoothAdapter.isEnabled()) {
                Log.i("MainActivity", "蓝牙未打开");
                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                this.startActivityForResult(intent,REQUEST_ENABLE_BT);
            } else {
                if (this.reader!=null) this.reader.stop();
                Intent intent = new Intent(RfidInventory.this, UHFbleDeviceSelectActivity.class);
                intent.putExtra("showHistoryConnectedList", showhistory);  // 显示已经联接的设备
                startActivityForResult(intent, 1);
            }
        }
    }

    private void updateConnectView() {
        // The status icon gets the same image in either state; only the two layouts swap, one
        // shown and the other gone.
        if (this.statusIcon != null) this.statusIcon.setImageResource(R.drawable.icon_title_close);
        if (connected) {
            connectLayout.setVisibility(View.GONE);
            disconnectLayout.setVisibility(View.VISIBLE);
        } else {
            connectLayout.setVisibility(View.VISIBLE);
            disconnectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Works only on a connected reader: the button turns into a stop button with its icon and
     * lighting is disabled, and no polling call is made here. Otherwise it falls back to
     * stopSearch, a failure toast and sound 2.
     */
    private void startBatchSearch() {
        Logger.logPlain("启动批量搜索");
        if (reader.isConnected()) {
            startButton.setText("停止");
            Drawable dw = ResourceUtil.getDrawable(R.mipmap.f_stop);
            if (dw != null) {
                // setCompoundDrawables draws nothing without bounds, so the drawable is first
                // sized to its minimum width and height.
                dw.setBounds( 0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
                startButton.setCompoundDrawables(dw, null, null, null);
            }
            setButtonsEnabled(false);
        } else {
            stopSearch();
            ToastUtil.showText("启动盘存失败");
            BeepPlayer.play(2);
        }
    }

    /**
     * Does nothing unless the reader is polling; then it re-enables lighting, calls
     * reader.connect() and restores the start label and icon.
     */
    private void stopSearch() {
        if (reader.polling) {
            setButtonsEnabled(true);
            reader.connect();
            startButton.setText("开始");
            Drawable dw = ResourceUtil.getDrawable(R.mipmap.f_start);
            if (dw != null) {
                dw.setBounds( 0, 0, dw.getMinimumWidth(), dw.getMinimumHeight());
                startButton.setCompoundDrawables(dw, null, null, null);
            }
        }
    }

    /**
     * Writes one tblHunanLog row per scanned item, with label as rssi, a fresh UUID, the current
     * location, the user id and the database's CURRENT_TIMESTAMP. Returns without action when no
     * database is open, and leaves scanItems as it is afterwards.
     */
    private void submitRecords() {
        SQLiteDatabase db = DatabaseManager.getDatabase();
        if (db==null) return;
        for(int i=0;i< scanItems.size();i++) {
            String epc = scanItems.get(i).epc;
            String rssi = scanItems.get(i).label;
            db.execSQL("insert into tblHunanLog(uuid,epc,rssi,rtime,loc,_userid) values(?,?,?,CURRENT_TIMESTAMP,?,?)",
                    new Object[]{StringUtils.randomUuid(), epc, rssi, LocationHelper.getLocationString(), KMApplication.getInstance().getUserId_2()});
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        long now = System.currentTimeMillis();
        if (reader != null) {
            // Every touch is reported to the reader before normal dispatch.
            reader.onUserActivity();
        }
        return super.dispatchTouchEvent(ev);
    }

    private synchronized List<TagData> drainTags() {
        // Returns whatever SingletonReader.getTagList yields; InventoryThread treats null or an
        // empty list as nothing read.
        return readerManager.getTagList();
    }

    private void insertLog(String epc, String rssi) {
        // Same row layout as submitRecords; called by addTag only for the first read of an EPC
        // that matches a DataItem.
        SQLiteDatabase db = DatabaseManager.getDatabase();
        if (db!=null) {
            db.execSQL("insert into tblHunanLog(uuid,epc,rssi,rtime,loc,_userid) values(?,?,?,CURRENT_TIMESTAMP,?,?)",
                    new Object[]{StringUtils.randomUuid(), epc, rssi, LocationHelper.getLocationString(), KMApplication.getInstance().getUserId_2()});
        }
    }
    private void addTag(String epc,String rssi) {
        // totalCount rises on every call, even for an empty EPC, which then returns before
        // touching the list. A repeated EPC increments its ScanItem.id as a read count and takes
        // the latest rssi as label. Example: reads of A, A, B leave totalCount 3, uniqueCount 2
        // and A.id 2.
        totalCount++;
        totalView.setText(String.valueOf(totalCount));
        if (TextUtils.isEmpty(epc)) return;
        if (itemsByEpc.containsKey(epc)) {
            ScanItem item = itemsByEpc.get(epc);
            item.id = (item.id + 1);
            item.label = rssi;
        } else {  //第一次
            // A new EPC starts with id 1; if DataItem.findByCode matches it, the item is marked
            // selected, takes the DataItem's text1 as data and gets one log row.
            ScanItem item = new ScanItem();
            item.epc = epc;
            item.label = rssi;
            item.id = 1;
            DataItem di=DataItem.findByCode(epc);
            if (di!=null) {
                item.selected=true;
                item.data=di.text1;
                insertLog(epc,rssi);
            }
            scanItems.add(item);
            itemsByEpc.put(epc, item);
            uniqueCount++;
            numView.setText(String.valueOf(uniqueCount));
        }
        scanAdapter.notifyDataSetChanged();
    }

    private void onReadTag(TagData tagData) {
        addTag(tagData.getEpc(),tagData.getRssi());
    }

    private void addTags(List<TagData> tagDatas) {
        for(int i=0;i< tagDatas.size();i++){
            TagData tagData=tagDatas.get(i);
            addTag(tagData.getEpc(),tagData.getRssi());
        }
    }

    private void requestLocationPermission() {
        // Requests fine location at runtime only on API 23 and later; 0 is
        // PackageManager.PERMISSION_GRANTED and 100 is the request code.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0) {
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"},100);
        }
    }

    private void clearList() {
        // Resets both counters, the timer text and all three collections together, so addTag's
        // duplicate check starts fresh; the reader and its connection are left untouched.
        totalCount=0;
        uniqueCount=0;
        totalView.setText(String.valueOf(0));
        numView.setText(String.valueOf(uniqueCount));
        timerView.setText("0s");
        epcList.clear();
        itemsByEpc.clear();
        scanItems.clear();
        scanAdapter.notifyDataSetChanged();
    }

    private void releaseReader() {
        // Stops the reader before releasing it, then clears the static field so later null checks
        // see no reader.
        if (reader != null) {
            reader.stop();
            reader.release();
            reader = null;
        }
    }

    private void createReader() {
        // Modes 0, 1 and 2 pick the three reader types, and only the BLE connector is reset right
        // after creation. Any other value leaves reader as it was, which in onCreate means null
        // after releaseReader.
        switch (AppConfig.printMode) {
            case 0:
                reader = new ReaderInventory(this, handler);
                break;
            case 1:
                reader = new InventoryPresenter(this, handler);
                break;
            case 2:
                reader = new BleRfidConnector(this, handler);
                reader.reset();
                break;
        }

    }

    private void singleScan() {
        // Stops any running batch search first, then asks the reader for a single poll.
        if (reader != null) {
            stopSearch();
            reader.poll();
        }
    }
    private void testTag() {
        // Sends a fixed test EPC through message 999 without using any reader.
        Message msg = handler.obtainMessage();
        msg.what = 999;
        msg.obj = "EPC:000000000000000000000001@07";
        handler.sendMessage(msg);
    }

    public void startInventoryThread() {
        if (scanning)
            return;
        scanning = true;
        new InventoryThread().start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rfid_inventory_activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (reader ==null) createReader();
        reader.onActivityResult(requestCode,resultCode,data);
    }

    @TargetApi(10)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestLocationPermission();
        readerManager.init(getApplicationContext());
        BeepPlayer.init(getApplicationContext());
        bluetoothAdapter= BluetoothAdapter.getDefaultAdapter(); // 获取蓝牙适配器
        deviceView = findViewById(R.id.tv_device);
        numView = findViewById(R.id.tv_num);
        totalView = findViewById(R.id.tv_total);
        statusIcon = findViewById(R.id.iv_status);
        inventoryButton = findViewById(R.id.btInventoryPerMinute);
        inventoryButton.setOnClickListener(clickListener);

        startButton = findViewById(R.id.tv_start);
        lightButton = findViewById(R.id.btn_light);

        ViewUtil.setOnClickListener(this, R.id.goback, clickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_query, clickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_connect, clickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_start, clickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_shutdown, clickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_single, clickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_clear, clickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_submit, clickListener);
        ViewUtil.setOnClickListener(this, R.id.tv_test, clickListener);
        ViewUtil.setOnClickListener(this, R.id.btn_light, clickListener);

        idView = findViewById(R.id.tv_id);
        scanList = findViewById(R.id.lstScan);
        scanItems = new ArrayList<ScanItem>();

        // The adapter shares the scanItems list that addTag and clearList change in place, so
        // notifyDataSetChanged is enough to refresh it.
        scanAdapter =new DataScanAdapter(this,scanItems, handler);
        scanList.setAdapter(scanAdapter);
        scanAdapter.notifyDataSetChanged();

        timerView = findViewById(R.id.tv_timer);
        msgView = findViewById(R.id.tv_msg);

        // Shows the last saved device name, or empty text if none was saved.
        deviceView.setText(PrefsHelper.getInstance().getString("RFID_DEVICE",""));

        connectLayout=findViewById(R.id.ll_connect);
        disconnectLayout=findViewById(R.id.ll_disconnect);
        updateConnectView();
        // A reader left by an earlier screen is released before this screen builds its own from
        // the current printMode.
        releaseReader();
        createReader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Releases the shared static reader, so a reader outlives this screen only up to here.
        releaseReader();
        BeepPlayer.release();
        deviceList.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always reports the item as handled, whatever the superclass returns.
        super.onOptionsItemSelected(item);
        return true;
    }
    /**
     * BeepPlayer is paired here with the release in onStop. The reader built in onCreate stays,
     * with its connection, across a restart.
     */
    protected void onStart() {
        super.onStart();
        BeepPlayer.init(this);
    }

    protected void onStop() {
        BeepPlayer.release();
        super.onStop();
    }

    /**
     * Only when the SingletonReader is open does it set paused and polling on the reader, record
     * startTime and mark message 988 with arg1 10. It then loops while current.paused stays true,
     * posting each non-empty tag batch as 960 and a 987 tick at most once per 100 ms, sleeping 1
     * ms when nothing was read. Once paused is cleared elsewhere, it calls connect on the reader
     * it captured, not on whatever the static field holds by then.
     */
    class InventoryThread extends Thread {
        @Override
        public void run() {
            Message msg = handler.obtainMessage(988);
            InventoryBase current = reader;
            try {
                if (readerManager.isOpen()) {
                    current.paused = true;
                    current.polling=true;
                    startTime = System.currentTimeMillis();
                    msg.arg1 = 10;
                }
            } catch (Exception e) {
            }
            handler.sendMessage(msg);
            // Cleared after the start message, so a new thread can be launched while this one is
            // still looping.
            scanning = false;
            long time = System.currentTimeMillis();
            while (current.paused) {
                List<TagData> tags =drainTags();
                if (tags == null || tags.size() == 0) {
                    SystemClock.sleep(1);
                } else {
                    handler.sendMessage(handler.obtainMessage(960, tags));
                }
                long now = System.currentTimeMillis();
                // Example: 150 ms after the last tick, a 987 message is sent and the next 100 ms
                // window starts from now.
                if (now-time>100) {
                    time = now;
                    handler.sendEmptyMessage(987);
                }
            }
            current.connect();
        }
    }


}
