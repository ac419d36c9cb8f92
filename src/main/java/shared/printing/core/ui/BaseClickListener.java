/*
 * Sorts clicks into quick or normal by the time since the previous click, read from the
 * elapsed-realtime clock.
 */
package shared.printing.core.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * 点击监听：与上次点击间隔不足1秒的算快速点击（onQuickClick），否则为正常点击（onNormalClick）
 */
public abstract class BaseClickListener implements View.OnClickListener {
    private static final long QUICK_CLICK_INTERVAL = 1000;
    /**
     * Starting one interval back makes the first click normal: a click at 500 ms gives 500 -
     * (-1000) = 1500, which is at least 1000.
     */
    private long lastClickTime = -QUICK_CLICK_INTERVAL;

    protected abstract void onQuickClick(View v);

    protected abstract void onNormalClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        boolean quick = now - lastClickTime < QUICK_CLICK_INTERVAL;
        // Updated on quick clicks too, so a steady run under one second apart stays quick.
        lastClickTime = now;
        if (quick)
            onQuickClick(v);
        else
            onNormalClick(v);
    }
}
