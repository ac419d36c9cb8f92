/*
 * A PrinterPort over classic Bluetooth RFCOMM with the Serial Port Profile UUID. open() goes to
 * connect(), which cancels discovery, tries a secure socket, and on failure waits two seconds and
 * tries an insecure one. On success it takes the socket streams and sets state 101; otherwise it
 * sets 102 and closes. Each state change is posted to the Handler as a message whose what is the
 * state code. read polls available() every 50 ms until data arrives or the timeout runs out, and
 * write sends and flushes the whole array.
 */
package printer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import app.util.MessageLog;
import app.util.Stopwatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

//使用传统蓝牙连接到打印机
public class BluetoothSppPort implements PrinterPort {
    /**
     * The well-known Serial Port Profile UUID, used for both socket attempts.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public  BluetoothDevice device;
    private Handler handler;
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    /**
     * These codes are also the what values of messages sent to the handler.
     */
    private int state; // socket状态: 101 成功, 102 失败, 103 初始

    /**
     * Set by each successful connect; close() leaves them set.
     */
    private InputStream inputStream;
    private OutputStream outputStream;

    public BluetoothSppPort(BluetoothDevice device, Handler handler) {
        this.handler = handler;
        this.device = device;
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = 103;
    }

    @Override
    public boolean isConnected() {
        // Checks the socket only; after close() the socket is null, so this gives false.
        return (socket != null && socket.isConnected());
    }

    @Override
    public void close() {
        MessageLog.logInfo("BluetoothPort", "close()");
        try {
            // The socket is set to null below even when closing it throws.
            if (socket != null) socket.close(); //关闭本身socket
        } catch (IOException e) {
            MessageLog.logInfo("BluetoothPort", "close socket failed");
            e.printStackTrace();
        }

        //关闭时清空
        socket = null;

        // connect() sets 102 before calling close(), so this keeps the failed state instead of
        // resetting it at once.
        if (state != 102)   //其它状态都变成初始状态
            setState(103);
    }

    @Override
    public boolean open() {
        // Example: after a failed attempt the state is 102, so open() first calls close() (which
        // keeps 102), then connect(); success then posts 101 to the handler.
        if (state == 101 || state == 103) {
            ;       //正常状态就行
        } else {    //异常情况先关闭！
            close();
        }

        return connect();
    }

    /**
     * 当连接失败之后，重新去连接一次。
     * 需要重新创建一个socket
     *
     * @return 是否连接失败
     */
    private boolean retryConnect() {
        // Returns true on failure. The insecure socket is closed on error but not set to null;
        // connect() then calls close(), which clears it.
        boolean connectFailed = true;
        try {
            MessageLog.logPlain("retryConnect...");
            socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
            socket.connect();
            connectFailed = false;
        } catch (Exception e) {
            MessageLog.logErrorTagged("BluetoothPort", "retryConnect failed:" + e.getMessage());
            if (socket != null) {
                MessageLog.logErrorTagged("BluetoothPort", "retryConnect_close");
                try {
                    socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return connectFailed;
    }

    private boolean connect() {
        // An already connected socket returns true without touching state or streams.
        if (socket != null && socket.isConnected()) return true;

        boolean connectFailed = false;
        // Device discovery slows RFCOMM connects, so it is stopped first.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        try {
            MessageLog.logPlain("ConnectThread联接...");
            socket = device.createRfcommSocketToServiceRecord(sppUuid);   //两种方式,这里未必连得上
            socket.connect();
        } catch (IOException e) {
            MessageLog.logPlain("ConnectThread失败. retry.");
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            connectFailed = true;
        } catch (Exception ex) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            connectFailed = true;
        }

        if (connectFailed) { //再试一次
            // connect() blocks for the socket attempts plus this pause, so open() belongs off the
            // UI thread.
            Stopwatch.sleep(2000);
            connectFailed = retryConnect();
        }

        if (!connectFailed) {
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException ioe) {
                MessageLog.logErrorTagged("BluetoothPort", "Get Stream failed");
                ioe.printStackTrace();
                connectFailed = true;
            }
        }

        if (connectFailed) {
            setState(102);  //失败
            close();  //申请失败回收一下
        } else {
            setState(101);
        }

        return !connectFailed;
    }

    /**
     * Set the current state of the bluetooth connection
     *
     * @param st An integer defining the current connection state
     */
    private synchronized void setState(int st) {
        // Repeating the same state posts nothing; synchronized keeps the check and the update
        // together.
        if (state == st) return;
        state = st;

        // Give the new state to the Handler so the UI Activity can update
        if (handler != null)
            handler.obtainMessage(st).sendToTarget();
    }


    /**
     * @param buffer
     * @param milliseconds
     * @return 读取的字节数; -1 读取错误或超时
     */
    @Override
    public int read(byte[] buffer, int milliseconds) {
        // Example: milliseconds 120 with no data sleeps 50, 50 and 50 (120, 70, 20, -30) and
        // returns -1 after about 150 ms; 0 still waits one 50 ms step. With data, it returns at
        // most buffer.length bytes, and the rest is left for the next call.
        int r = -1;
        int totalSleep = milliseconds;

        try {
            // With no stream from a successful connect the loop is skipped and -1 is returned.
            while (inputStream != null) {
                r = inputStream.available();

                if (r > 0) {  //已存在的数据后读出
                    r = inputStream.read(buffer);  //最多为buffer大小，返后有剩则下次继继
                    break;
                } else {  //等50ms再读
                    int sleep = 50;
                    Stopwatch.sleep(sleep);
                    totalSleep -= sleep;
                }

                if (totalSleep <= 0) {
                    r = -1; //超时
                    break;
                }
            }

        } catch (IOException e) {
            return -1;  //读取发生意外
        }
        return r;
    }

    /**
     * @param data
     * @return -1 写错误 -2 一般错误 -3 未连接
     */
    @Override
    public int write(byte[] data) {
        // On success returns data.length; a null array throws NullPointerException, caught below
        // as -2.
        int r;

        try {
            // The streams are never cleared, so -3 occurs only before the first successful
            // connect.
            if (outputStream == null) {
                return -3;
            }

            outputStream.write(data);
            outputStream.flush();
            r = data.length;
        } catch (IOException e) {
            MessageLog.logWarning("BluetoothPort", "write error." + e.getMessage());
            return -1;
        } catch (Exception e) {
            MessageLog.logWarning("BluetoothPort", "write error." + e.getMessage());
            return -2;
        }
        return r;
    }
}
