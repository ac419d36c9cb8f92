/*
 * Calls a listener repeatedly for as long as the image is held down after a long press. The
 * long-click listener starts a background thread running RepeatRunnable, which polls isPressed and
 * posts a message to RepeatHandler on every fifth poll. The handler was created on the
 * constructing thread, so it invokes repeatListener there rather than on the polling thread.
 * setRepeat or setLongClickRepeatListener supply the listener and interval, and both fields are
 * read again on each poll or message.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;

public class KMLongClickImageView extends AppCompatImageView {

    /**
     * Created in the constructor, so it is bound to the Looper of the thread that built the view.
     */
    private RepeatHandler repeatHandler;
    /**
     * 回调
     */
    private RepeatListener repeatListener;
    /**
     * 重复的时间间隔
     */
    private long repeatInterval;

    public KMLongClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRepeat();
    }

    /**
     * 初始化
     */
    private void initRepeat() {

        repeatHandler = new RepeatHandler(this);
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                /*
                 * 触发长按事件以后，执行一个线程（线程里面一直寻找执行重复回调的方法）
                 */
                new Thread(new RepeatRunnable()).start();

                // Returning true marks the long press as handled, so releasing the press does not
                // also perform a normal click.
                return true;
            }
        });
    }

    /**
     * 为长按事件重设定参数
     *
     * @param listener 回调类 listener
     * @param interval 重复的时间间隔
     */
    public void setRepeat(RepeatListener listener, long interval) {
        this.repeatListener = listener;
        this.repeatInterval = interval;
    }

    /**
     * 为长按事件设置重复回调，间隔为100毫秒
     *
     * @param listener 回调类
     */
    public void setLongClickRepeatListener(RepeatListener listener) {
        // Example: 100 ms means a poll every 20 ms and a callback on every fifth poll, about every
        // 100 ms.
        setRepeat(listener, 100);
    }

    /**
     * 一个回调类
     */
    public interface RepeatListener {
        void onRepeat(View view);
    }

    private static class RepeatHandler extends Handler {
        /*
         * 使用弱引用，防止handler中出现对外部类的引用造成的内存泄漏
         */
        private WeakReference<KMLongClickImageView> viewRef;

        RepeatHandler(KMLongClickImageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The view may already have been collected when a queued message is handled.
            KMLongClickImageView view = viewRef.get();

            /*
             * 弱引用可能是一个null值，如果是这样,直接返回
             */
            if (view == null) {
                return;
            }
            /*
             * 如果repeatListener不为空触发回调函数
             */
            if (view.repeatListener != null) {
                view.repeatListener.onRepeat(view);
            }
        }
    }

    private class RepeatRunnable implements Runnable {
        /**
         * Counts polls for one press only; each long press starts a new runnable with the count at
         * zero.
         */
        private int pressCount;

        @Override
        public void run() {
//            如果当前一直处于按下状态
            while (isPressed()) {
//                每循环5次（即一个重复间隔）发送一次消息
                if (++pressCount % 5 == 0) {
                    repeatHandler.sendEmptyMessage(1);
                }
//                每次休眠重复间隔的五分之一
                SystemClock.sleep(repeatInterval / 5);
            }
        }
    }

}
