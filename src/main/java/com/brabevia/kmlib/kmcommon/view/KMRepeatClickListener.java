/*
 * Turns taps and held presses on a view into repeated click callbacks. observeView routes a tap to
 * onRepeatClick with counter 0 and a long press with counter 1. The long press then starts a
 * main-handler runnable that, while the view stays pressed, raises the counter and fires again at
 * intervals from getRepeatDelayMillis. By default every callback reaches the owner
 * OnClickListener; subclasses override the counter overload to tell taps from repeats.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.view.View;

public class KMRepeatClickListener {

    /**
     * With no owner set, the call does nothing.
     */
    public void onRepeatClick(View v) {
        if (owner != null) {
            owner.onClick(v);
        }
    }

    //    默认处理；调整下重复计数的相关参数
    //    1. counter=0：一次点击，counter==1:长按激活点击
    public void onRepeatClick(View v, long counter) {
        onRepeatClick(v);
    }

    public KMRepeatClickListener() {
    }

    public KMRepeatClickListener(View.OnClickListener ow) {
        this(ow, null);
    }

    public KMRepeatClickListener(View.OnClickListener ow, View v) {
        setOwner(ow);
        if (v != null) {
            observeView(v);
        }
    }

    public void setOwner(View.OnClickListener l) {
        this.owner = l;
    }

    /**
     * 监听点击事件
     * .1. setOnClick返回参数counter=0
     * .2  setOnLongClick ，这个会临时开启一个定时器
     * 不断激活点击事件，返回counter>1，直到松开按键，移除该定时器
     *
     * @param v
     */
    public void observeView(View v) {
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRepeatClick(v, 0);
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onRepeatClick(v, 1);
                    // Each long press gets a new runnable with its own counter starting at 1. The
                    // runnable stops on the first run that finds the view no longer pressed.
                    RepeatCheckerRunnable db = new RepeatCheckerRunnable(v);
                    KMHandler.getMainHandler().postDelayed(db, Repeat_Phase1_DelayMillis);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire when the finger lifts.
                    return true;
                }
            });
        }
    }

    /**
     * Ramps linearly from the 200 ms phase 1 delay to the 50 ms phase 2 delay, using integer
     * division. Counters up to 5 wait 200 ms. Counter 10 waits 200 - 5*150/15 = 150 ms, and
     * counter 19 waits 200 - 14*150/15 = 60 ms. Counter 20 and above wait 50 ms.
     */
    public static long getRepeatDelayMillis(long counter) {
        if (counter <= Repeat_Phase1_Counter) {
            return Repeat_Phase1_DelayMillis;
        } else if (counter < Repeat_Phase1_Counter + Repeat_Phase1_To_2_Counter) {
            return Repeat_Phase1_DelayMillis
                    - (counter - Repeat_Phase1_Counter) * (Repeat_Phase1_DelayMillis - Repeat_Phase2_DelayMillis) / Repeat_Phase1_To_2_Counter;
        } else {
            return Repeat_Phase2_DelayMillis;
        }
    }

    // 定时检查范围内才可能触发重复事件
    private class RepeatCheckerRunnable implements Runnable {
        View v;
        long RepeatCounter = 1;

        public RepeatCheckerRunnable(View vv) {
            this.v = vv;
        }

        @Override
        public void run() {
            if (!v.isPressed()) {
                return;
            }
            RepeatCounter++;
            onRepeatClick(v, RepeatCounter);
            // Reposts itself, so the first repeat comes 200 ms after the long press and the chain
            // runs until the press ends.
            KMHandler.getMainHandler().postDelayed(this, getRepeatDelayMillis(RepeatCounter));
        }
    }

    static public final long Repeat_Phase1_DelayMillis = 200;
    static public final long Repeat_Phase2_DelayMillis = 50;
    static public final long Repeat_Phase1_Counter = 5L;
    static public final long Repeat_Phase1_To_2_Counter = 15L;
    private View.OnClickListener owner;
}
