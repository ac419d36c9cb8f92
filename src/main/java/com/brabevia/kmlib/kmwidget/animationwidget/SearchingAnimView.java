/*
 * Image view that spins its image around its centre. startAnim starts a repeating rotation and
 * stopAnim clears it.
 */
package com.brabevia.kmlib.kmwidget.animationwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 搜索中动画:图片绕中心不停旋转
 */
public class SearchingAnimView extends AppCompatImageView {

    public SearchingAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnim() {
        // The pivot is half the view's own width and height, so the image turns around its centre.
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        // The turn repeats without end, and the linear interpolator keeps the speed constant with
        // no easing at the start of each turn.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        // Calling startAnim again replaces the running animation with a new one.
        startAnimation(anim);
    }

    public void stopAnim() {
        clearAnimation();
    }
}
