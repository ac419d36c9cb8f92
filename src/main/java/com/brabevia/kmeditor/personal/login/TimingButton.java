/*
 * Button that counts down for 60 seconds after startCountdown, ticking once a second. While
 * counting it is disabled and shows the seconds left; at the end it is re-enabled with the 重新获取
 * label.
 */
package com.brabevia.kmeditor.personal.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.brabevia.kmeditor.R;

public class TimingButton extends AppCompatButton {
    private int countdownMs = 60000;
    private int tickIntervalMs = 1000;
    private String finishedText = "重新获取";

    public TimingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.n_login_getcode);
    }

    public void startCountdown() {
        new Countdown(countdownMs, tickIntervalMs).start();
    }

    public class Countdown extends CountDownTimer {
        private long tickInterval;

        public Countdown(long time, long interval) {
            super(time, interval);
            tickInterval = interval;
        }

        @Override
        public void onFinish() {
            TimingButton.this.setText(finishedText);
            TimingButton.this.setEnabled(true);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long total) {
            TimingButton.this.setEnabled(false);
            // total is the milliseconds left; integer division gives whole seconds, so 59600 /
            // 1000 shows 59.
            TimingButton.this.setText((total / tickInterval) + "秒后重新获取");
        }
    }
}
