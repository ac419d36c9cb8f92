/*
 * Abstract base for a device driver. Subclasses implement connecting, RFID search, reading,
 * writing, brightness and release. The base keeps the owning activity and a handler for results.
 */
package com.brabevia.hunan.deviceBase;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public abstract class DeviceBase {

    protected Handler m_handler;

    protected boolean m_onConnected;
    protected boolean m_onLoopSearch;

    protected Activity parentActivity;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public DeviceBase(Activity activity, Handler handler) {
        parentActivity = activity;
        m_handler = handler;
    }

    abstract public void initDevice();

    abstract public void searchSingleRfid();

    abstract public boolean searchRfidStart();

    abstract public void searchRfidStop();

    abstract public void connectDevice();

    abstract public void disconnectDevice();

    abstract public void setBright(String bright);

    abstract public void readRfid(
            String blockType,
            String blockIndex,
            String blockSect,
            int sectorIndex,
            String password,
            int startIndex,
            int dataLength,
            int deviceID);

    abstract public void writeRfid();

    abstract public void free();

    /**
     * Reports the last value a subclass stored in m_onConnected. The base never sets that flag, so
     * subclasses must update it when the connection changes.
     */
    public boolean isConnect() {
        return m_onConnected;
    }
}
