/*
 * Opens a TCP socket to the printer's address and port, using the same retry rules as the
 * Bluetooth link. There are up to RECONNECT_TIME attempts with a one-second sleep after each
 * failure, and mState moves through STATE_RECONNECT to either STATE_CONNECT or STATE_DISCONNECT.
 * connectCallBack runs once the loop ends. disconnect closes the streams, then the socket, and
 * resets the state.
 */
package com.brabevia.kmlib.kmwifi.communication;

import android.os.SystemClock;

import com.brabevia.kmlib.kmcommon.device.PrinterDevice;
import com.brabevia.kmlib.kmwifi.handler.UIHandler;
import com.brabevia.kmlib.kmwifi.iprint.IProtocol;
import com.brabevia.kmlib.kmwifi.protocol.BaseProtocol;

import java.io.IOException;
import java.net.Socket;

/**
 * wifi连接方式
 */
public class WifiCommunication extends BaseCommunication {

    private Socket mSocket;

    @Override
    public void connect(PrinterDevice address) {
        for (int i = 0; i < mProtocol.RECONNECT_TIME; i++) {
            try {
                // Each attempt builds a new Socket, whose constructor blocks until it connects or
                // throws.
                mSocket = new Socket(address.getAddr(), address.getPort());
                mOutputStream = mSocket.getOutputStream();
                mInputStream = mSocket.getInputStream();
                mProtocol.mState = IProtocol.STATE_CONNECT;
                mProtocol.sendMessageToUi(UIHandler.W_CONNECTED);
                break;
            } catch (IOException e) {
                // Only the last failed attempt reports CONNECTFAIL and disconnects. That
                // disconnect closes a socket left by a partly failed attempt, or only posts
                // W_DISCONNECTSUCCESS when mSocket is null.
                if (i == mProtocol.RECONNECT_TIME - 1) {
                    mProtocol.mState = IProtocol.STATE_DISCONNECT;
                    mProtocol.sendMessageToUi(UIHandler.W_CONNECTFAIL, e);
                    disconnect();
                } else {
                    mProtocol.mState = IProtocol.STATE_RECONNECT;
                }
                SystemClock.sleep(1000);
            }
        }
        mProtocol.connectCallBack();
    }

    @Override
    public synchronized void disconnect() {
        // With no socket open, it only posts W_DISCONNECTSUCCESS.
        if (mSocket != null) {
            shutdownStream();
            try {
                mSocket.close();
                mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTSUCCESS);
            } catch (IOException e) {
                mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTFAIL, e);
            }
            // Nulled even when close threw, so a later connect starts with a new socket.
            mSocket = null;
            mProtocol.mState = IProtocol.STATE_DISCONNECT;
        } else {
            mProtocol.sendMessageToUi(UIHandler.W_DISCONNECTSUCCESS);
        }

    }

    public WifiCommunication(BaseProtocol protocol) {
        super(protocol);
    }
}
