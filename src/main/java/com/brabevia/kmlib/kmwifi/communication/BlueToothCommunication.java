/*
 * Opens an RFCOMM link to the printer's Bluetooth address and retries the connect up to
 * RECONNECT_TIME times, pausing one second after each failure. It publishes progress into the
 * shared protocol's mState and its UI messages. connect calls connectCallBack both when socket
 * creation fails and after the retry loop, which clears the protocol's pending-connect flag.
 * disconnect closes the streams before the socket.
 */
package com.brabevia.kmlib.kmwifi.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmwifi.handler.UIHandler;
import com.brabevia.kmlib.kmwifi.iprint.IProtocol;
import com.brabevia.kmlib.kmwifi.protocol.BaseProtocol;

import java.io.IOException;
import java.util.UUID;

/**
 * 蓝牙连接方式
 */
public class BlueToothCommunication extends BaseCommunication {

    /**
     * The Serial Port Profile service UUID, used to locate the printer's RFCOMM channel.
     */
    public static final UUID UUID_PRINT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket mBluetoothSocket;

    @Override
    public void connect(PrinterDevice address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.getAddr());
        try {
            // If socket creation fails, connect reports CONNECTFAIL and releases the
            // pending-connect flag without making any connect attempt.
            mBluetoothSocket = device.createRfcommSocketToServiceRecord(UUID_PRINT);
        } catch (IOException e) {
            mProtocol.mState = IProtocol.STATE_DISCONNECT;
            mProtocol.sendMessageToUi(UIHandler.W_CONNECTFAIL, e);
            mProtocol.connectCallBack();
            return;
        }
        // With RECONNECT_TIME 5, failures on attempts 0 to 3 set STATE_RECONNECT. A failure on
        // attempt 4 sets STATE_DISCONNECT, reports CONNECTFAIL and disconnects, so a full failure
        // takes about five seconds of sleeps.
        for (int i = 0; i < mProtocol.RECONNECT_TIME; i++) {
            try {
                mBluetoothSocket.connect();
                mInputStream = mBluetoothSocket.getInputStream();
                mOutputStream = mBluetoothSocket.getOutputStream();
                mProtocol.mState = IProtocol.STATE_CONNECT;
                mProtocol.sendMessageToUi(UIHandler.W_CONNECTED);
                break;
            } catch (Exception e) {
                if (i == mProtocol.RECONNECT_TIME - 1) {
                    mProtocol.mState = IProtocol.STATE_DISCONNECT;
                    mProtocol.sendMessageToUi(UIHandler.W_CONNECTFAIL, e);
                    // This disconnect closes the socket and also posts W_DISCONNECTSUCCESS right
                    // after the failure message.
                    disconnect();
                } else {
                    mProtocol.mState = IProtocol.STATE_RECONNECT;
                }
                // The sleep also runs after the last failed attempt, before connectCallBack.
                SystemClock.sleep(1000);
            }

        }
        mProtocol.connectCallBack();
    }

    @Override
    public synchronized void disconnect() {
        // A null socket means nothing is open, yet W_DISCONNECTSUCCESS is still posted.
        if (mBluetoothSocket != null) {
            shutdownStream();
            try {
                mBluetoothSocket.close();
                mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTSUCCESS);
            } catch (IOException e) {
                mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTFAIL, e);
            }
            // The socket and state are reset even when close threw, so the next connect creates a
            // new socket.
            mBluetoothSocket = null;
            mProtocol.mState = IProtocol.STATE_DISCONNECT;
        } else {
            mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTSUCCESS);
        }
    }

    public BlueToothCommunication(BaseProtocol protocol) {
        super(protocol);
    }
}
