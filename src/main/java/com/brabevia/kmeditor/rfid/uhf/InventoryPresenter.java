package com.brabevia.kmeditor.rfid.uhf;

import android.app.Activity;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.rfid.base.InventoryBase;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

public class InventoryPresenter extends InventoryBase {

    public boolean connected = false;

    public InventoryPresenter(Activity activity, Handler mHandler) {
        super(activity, mHandler);
        ImageView iv_status = ViewUtil.findViewSafe(activity, R.id.iv_status);
        TextView tv_add = ViewUtil.findViewSafe(activity, R.id.tv_address);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void connect() {

    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void poll() {

    }

    @Override
    public void stop() {
        if (connected) {
            ReaderProvider.getReader().disconnect();
            connected = false;
            if (handler != null)
                handler.sendEmptyMessage(112);
        } else {
            if (handler != null)
                handler.obtainMessage(117, "未联接").sendToTarget();
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void inventory(String data, int count) {
        readTag("4", "1", "00000000", 00, data, 32, 96, 1);
    }

    public void readTag(String mem, String adr, String apass, int wordnum, String wdata, int bitLen,
                        int rpc, int epc) {

    }

}
