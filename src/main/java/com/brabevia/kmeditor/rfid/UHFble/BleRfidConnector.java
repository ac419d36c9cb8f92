/*
 * Drives a Bluetooth LE RFID reader held by the shared SingletonReader and reports progress to the
 * UI by posting Messages on the inherited handler. Connection changes arrive in
 * ConnectionStateHandler on the UI thread. On connect it records the device, saves it to history
 * and sends status text. If a disconnect time is set in preferences, it starts a Timer whose
 * CountdownTask lowers disconnectDelay by timerPeriod on each tick. After a drop with
 * auto-reconnect enabled, retryConnect calls connect again, and inventory repeats readTagData
 * every 500 ms until its count runs out.
 */
package com.brabevia.kmeditor.rfid.UHFble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.rfid.RfidInventory;
import com.brabevia.kmeditor.rfid.base.InventoryBase;

import app.util.Logger;
import app.util.PrefsHelper;
import app.util.ToastUtil;
import reader.SingletonReader;
import api.Callback;
import api.ConnectionState;
import model.TagData;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BleRfidConnector extends InventoryBase {
    public BluetoothDevice device = null;

    public SingletonReader connection = SingletonReader.getInstance();

    private ConnectionStateHandler stateHandler = new ConnectionStateHandler();

    /**
     * Starts true, so retryConnect does nothing until a first successful connection clears it;
     * every disconnect call here sets it back to true.
     */
    private boolean manualDisconnect = true;

    /**
     * Reconnect budget lowered by retryConnect and restored to Integer.MAX_VALUE on each
     * successful connection.
     */
    private int reconnectRetries = Integer.MAX_VALUE;

    public String deviceName = "";

    public String deviceAddress = "";

    private static final int MESSAGE_CONNECTION_STATUS = 117;
    private static final int MESSAGE_DISCONNECT_COUNTDOWN = 111;
    private static final int MESSAGE_AUTO_TEST_STOP = 112;

    private List<StateListener> stateListeners = new ArrayList<>();
    /**
     * Milliseconds left in the countdown; CountdownTask subtracts timerPeriod after each run and
     * onStart resets it to 0.
     */
    private long disconnectDelay;
    private CountdownTask countdownTask;
    private Timer countdownTimer;
    /**
     * Countdown tick of 30 s, also the step taken off disconnectDelay.
     */
    private long timerPeriod = 1000L * 30L;

    /**
     * Reset by onUserActivity; a countdown text is shown only once more than 30 s have passed
     * since this time.
     */
    private long lastConnectTime = System.currentTimeMillis();
    /**
     * Guards isConnected against starting a second inventory thread while one start is in
     * progress.
     */
    private boolean startingInventory;

    public BleRfidConnector(Activity activity, Handler mHandler) {
        super(activity, mHandler);
    }

    /**
     * Cancels any countdown through onStart, stores the flag that retryConnect checks, then calls
     * connection.connect().
     */
    private void disconnect(boolean manualDisconnect) {
        onStart();
        this.manualDisconnect = manualDisconnect;
        connection.connect();
    }

    /**
     * Posts only while CONNECTED; the default text is replaced only when not paused, more than 30
     * s after lastConnectTime, with a countdown task present. Example: 150000 ms gives seconds 150
     * and vMinute 2, so the minute string with 2; 45000 gives vMinute 0 and the second string with
     * 45.
     */
    private void sendDisconnectCountdown(long disconnectDelay) {
        Message msg = new Message();
        String connTime = "断开";
        if (connection.getState() == ConnectionState.CONNECTED) {
            long time = System.currentTimeMillis() - lastConnectTime;
            if (!paused && time > 1000L * 30L && countdownTask != null) {
                long seconds = disconnectDelay / 1000L;
                long vMinute = seconds / 60;
                if (vMinute > 0) {
                    connTime = activity.getResources().getString(R.string.disConnectForMinute, vMinute);
                } else {
                    connTime = activity.getString(R.string.disConnectForSecond, seconds);
                }
            }

            msg.what = MESSAGE_DISCONNECT_COUNTDOWN;
            msg.obj = connTime;
            handler.sendMessage(msg);
        }
    }



    private void retryConnect(String address) {
        // Needs a prior successful connection (manualDisconnect false) and retries left; the
        // budget drops after each attempt.
        if (!manualDisconnect && reconnectRetries > 0) {
            connect(address);
            reconnectRetries -= 1;
        }
    }

    private void sendStatusMessage(String statusText) {
        handler.sendMessage(handler.obtainMessage(MESSAGE_CONNECTION_STATUS, statusText));
    }

    private void startCountdown(long disconnectDelay) {
        // run now, then once per timer period
        this.disconnectDelay = disconnectDelay;
        // One Timer is reused across countdowns until release cancels and clears it.
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        // A fresh task each time, because a TimerTask that was cancelled or already scheduled
        // cannot be scheduled again.
        countdownTask = new CountdownTask();
        countdownTimer.schedule(countdownTask, 0, timerPeriod);
    }

    public void connect(String deviceAddress) {
        // A second request during an attempt only shows a toast; otherwise stateHandler is
        // registered and later states reach ConnectionStateHandler.
        if (connection.getState() == ConnectionState.CONNECTING) {
            ToastUtil.showText("正在联接RFID设备中");
            return;
        }
        String content = "开始联接RFID设备";
        Logger.logPlain(content);
        connection.registerCallback(deviceAddress, stateHandler);
    }

    /**
     * Posts the last tag as what 961 when one exists, then always posts 987; an exception from
     * getLastTag is swallowed so 987 still goes out.
     */
    private void sendDeviceInfo() {
        long time = System.currentTimeMillis();
        try {
            TagData t = connection.getLastTag();
            if (t != null) {
                Message msg = handler.obtainMessage(961);
                msg.obj = t;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
        }
        handler.sendEmptyMessage(987);
    }

    private void sendConnectionState() {
        ConnectionState state = connection.getState();
        Message msg = handler.obtainMessage(990);
        // arg1 is 10 when the reader is ready or disconnected, 11 otherwise.
        msg.arg1 = ((connection.isReady() || state == ConnectionState.DISCONNECTED) ? 10 : 11);
        paused = false;
        handler.sendMessage(msg);
    }

    public void readTagData(String memBank, String wordAddress, String accessPassword, int accessTag, String writeData, int type, int length, int isChecked) {
       // Empty writeData selects a read, anything else a write; memBank and wordAddress must be
       // decimal strings or parseInt throws.
       String ret = TextUtils.isEmpty(writeData) ? connection.readTag(accessPassword, accessTag, Integer.parseInt(memBank), Integer.parseInt(wordAddress)) :
                connection.writeTag(accessPassword, isChecked, type, length, writeData, accessTag, Integer.parseInt(memBank), Integer.parseInt(wordAddress));
        Message msg = handler.obtainMessage(991);
        // A null or empty result is posted as arg1 0 with no text.
        if(ret != null && ret.length() > 0){
            msg.arg1= 1;
            msg.obj = ret;
        } else {
            msg.arg1= 0;
        }
        handler.sendMessage(msg);
    }

    public static interface StateListener {
        void onStateChanged(ConnectionState state);
    }

    /**
     * Removes the first entry whose first element equals name, then inserts {name, address} at
     * index 0, so the most recent entry leads and a name appears once.
     */
    public void saveRecentDevice(String name, String address) {
        List<String[]> list = DeviceHistory.load();
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.get(i)[0])) {
                list.remove(list.get(i));
                break;
            }
        }

        list.add(0, new String[]{name, address});
        DeviceHistory.save(list);
    }

    @Override
    public void onStart() {
        disconnectDelay =  0L;
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    @Override
    public void stop() {
        Logger.logPlain("MAN:OFF");
        paused = false;
        // The true flag keeps the following disconnected state from auto-reconnecting.
        disconnect(true);
        handler.sendEmptyMessage(MESSAGE_AUTO_TEST_STOP);
    }

    @Override
    public void release() {
        disconnect(true);
        onStart();
        cancelTimer();
        // After this, startCountdown has to create a new Timer.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void reset() {
        connection.init(activity.getApplicationContext());
    }

    @Override
    public boolean isRunning() {
        return connection.getState() == ConnectionState.CONNECTED;
    }

    @Override
    public boolean needsRestart() {
        return connection.getState() == ConnectionState.CONNECTING;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 returns a chosen device address in the extra; request 2 only reports whether
        // Bluetooth was turned on.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ConnectionState state = connection.getState();
                    if (state == ConnectionState.CONNECTED) {
                        // Marks the change as manual and stops the countdown before switching
                        // devices.
                        disconnect(true);
                    }
                    String address = data.getStringExtra("android.bluetooth.device.extra.DEVICE");
                    if (!TextUtils.isEmpty(address)) {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // The only place device is set, so auto-reconnect works only for devices
                        // picked here.
                        device =  mBluetoothAdapter.getRemoteDevice(address);
                        Logger.logPlain("联接BLE蓝牙设备:" + address);
                        String deviceAddress = device.getAddress();
                        Logger.logPlain("设备地址:" + deviceAddress);
                        connect(address);
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    ToastUtil.showText("蓝牙已经打开");
                } else {
                    ToastUtil.showText("打开蓝牙时出错");
                }
                break;
        }
    }

    @Override
    public void onUserActivity() {
        // Restarts the 30 s grace period, then reloads the delay and refreshes the countdown text.
        lastConnectTime = System.currentTimeMillis();
        onStop();
    }

    @Override
    public void onStop() {
        // Read as milliseconds, the unit sendDisconnectCountdown divides by 1000; 0 turns the
        // countdown off.
        long diffDeviceTestDelay = PrefsHelper.getInstance().getInt("RFID_DISCONNECT_TIME", 0);
        disconnectDelay =  diffDeviceTestDelay;
        if (disconnectDelay > 0) {
            sendDisconnectCountdown(disconnectDelay);
        }
    }

    @Override
    public boolean isConnected() {
        Logger.logPlain("isRunning=" + startingInventory);
        // Returns false while a start is underway; otherwise sets polling and starts the thread,
        // which needs activity to be an RfidInventory or the cast throws.
        if (startingInventory) {
            return  false;
        }
        startingInventory = true;
        polling = true;
        ((RfidInventory)activity).startInventoryThread();
        startingInventory = false;
        return true;
    }

    @Override
    public void connect() {
        paused = false;
        cancelTimer();
        boolean connected = connection.isReady();
        // Acts only while polling; when CONNECTED a second 990 from sendConnectionState is posted
        // before this one, then polling is cleared.
        if ( (polling) ) {
            ConnectionState state = connection.getState();
            Message msg = handler.obtainMessage(990);
            msg.arg1 = ((connected || state == ConnectionState.DISCONNECTED) ? 10 : 11);
            if (connection.getState() == ConnectionState.CONNECTED) {
                sendConnectionState();
            }
            polling = false;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void poll() {
        sendDeviceInfo();
    }

    @Override
    public void inventory(String accessPassword, int readCount) {
        try {
            String memBank = "4";
            String wordAddress = "1";
            String accessTag = "00000000";
            int type = 32;
            int isChecked = 1;
            int length = 96;
            readTagData(memBank, wordAddress, accessTag, 0, accessPassword, type, length, isChecked);
            readCount--;
            if (readCount <= 0) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        Handler handler = new android.os.Handler();
        // The lambda can only capture an effectively final local.
        int finalReadCount = readCount;
        handler.postDelayed(() -> inventory(accessPassword, finalReadCount), 500);
    }

    class ConnectionStateHandler implements Callback<Object> {
        @Override
        public void onStateChanged(ConnectionState state, Object message) {
            Logger.logPlain("获取状态：" + state.toString());

            // The rest runs on the UI thread, so fields and listeners are touched there.
            activity.runOnUiThread(() -> {
                BluetoothDevice dev = (BluetoothDevice) message;
                // Cleared first so states other than CONNECTED and DISCONNECTED leave them empty.
                deviceName = "";
                deviceAddress = "";
                if (state == ConnectionState.CONNECTED) {
                    deviceName = dev.getName();
                    deviceAddress = dev.getAddress();
                    if (!TextUtils.isEmpty(deviceAddress)) {
                        saveRecentDevice(deviceAddress, deviceName);
                        PrefsHelper.getInstance().putString("RFID_DEVICE", String.format("%s(%s)", deviceName, deviceAddress));
                    }
                    sendStatusMessage(String.format("%s(%s)\nconnected", deviceName, deviceAddress));
                    disconnectDelay =  PrefsHelper.getInstance().getInt("RFID_DISCONNECT_TIME", 0);
                    // A positive delay starts the countdown; otherwise only the countdown text is
                    // refreshed.
                    if (disconnectDelay > 0) {
                        startCountdown(disconnectDelay);
                    } else {
                        sendDisconnectCountdown(disconnectDelay);
                    }
                    // Allows auto-reconnect from now on and restores the full retry budget.
                    manualDisconnect = false;
                    reconnectRetries = Integer.MAX_VALUE;
                } else if (state == ConnectionState.DISCONNECTED) {
                    // Stops any countdown before reporting the drop.
                    onStart();
                    sendDisconnectCountdown(disconnectDelay);

                    String statusText = "disconnected";
                    if (message != null) {
                        deviceName = dev.getName();
                        deviceAddress = dev.getAddress();
                        statusText = String.format("%s(%s)\ndisconnected", deviceName, deviceAddress);
                    }
                    sendStatusMessage(statusText);
                    // Reconnects only when the preference is on and a device was picked in
                    // onActivityResult.
                    boolean autoReconnect = PrefsHelper.getInstance().getBoolean("RFID_AUTO_RECONNECT", false);
                    if (device != null && autoReconnect) {
                        retryConnect(device.getAddress());
                    }
                }
                // Every state is forwarded; null entries are skipped.
                for (StateListener listener : stateListeners) {
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            });
        }
    }

    /**
     * Runs on the Timer thread every timerPeriod. While polling it reloads the delay through
     * onStop instead of counting down; otherwise a delay of 0 or less calls disconnect(true),
     * which cancels this task. Example: 60000 runs at 60000, then 30000, then 0, which disconnects
     * on the third run.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            sendDisconnectCountdown(disconnectDelay);
            if (polling) {
                onStop();
            } else if (disconnectDelay <= 0) {
                disconnect(true);
            }
            // Subtracted after the check, so reaching 0 disconnects on the next run.
            disconnectDelay -= timerPeriod;
        }
    }
}
