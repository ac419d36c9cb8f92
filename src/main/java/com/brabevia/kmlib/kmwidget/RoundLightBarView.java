/*
 * Draws a white ring, a colour-gradient arc lying on it, and a lamp bitmap with a white dot at the
 * arc's head, then animates the arc around the ring. A ValueAnimator counts from 0 to 1440 over
 * 3000 ms. Its update listener turns each value into angle = 1440 - value and invalidates the
 * view. onDraw uses that angle as the start of both the arc and the gradient. onSizeChanged
 * supplies the centre and size that onDraw reads.
 */
package com.brabevia.kmlib.kmwidget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.R;

import app.screen.ScreenUtil;

public class RoundLightBarView extends AppCompatImageView {
    //渐变圆弧和发光点光效
    private final Context context;
    private int width;
    private int height;
    private int centerX;
    private int centerY;
    private Paint ringPaint; //外围圆环画笔
    private Paint arcPaint;
    private Paint dotPaint;
    private Matrix matrix;
    private float[] lightPos;
    private float[] posBuffer;
    private int strokeWidth;
    /**
     * Start angle of the arc in degrees. Values above 360 are allowed, because drawArc and
     * setRotate wrap them.
     */
    private int angle = 359;
    private Bitmap lampBitmap;  //小灯圆点

    private boolean animating;  //动画是否激活
    private boolean autoStop = true; //自动停止为true, 否则手动运行stopAnimation停止

    /**
     * Gap between the view edge and the ring. It is subtracted, together with strokeWidth, from
     * both the circle radius and the arc rectangle, so the arc sits on the ring.
     */
    private float ringInset;

    private ValueAnimator animator = null;
    protected OnAnimListener animListener = null;

    public RoundLightBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.ringInset = ScreenUtil.pxToDp(context,50);
        initPaints(); //初始化画笔
        initBitmap();
        animator = ValueAnimator.ofInt(0, 1440);  //动画数值范围
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int tempAni = (Integer) animation.getAnimatedValue();
                // Angle falls from 1440 to 0. For example, an animated value of 360 gives angle
                // 1080, which is the same screen angle as the start, one full turn later.
                angle = 1440 - tempAni;
                invalidate();
                // With autoStop on, the first update that brings angle below 1080 cancels the
                // animation, so the bar turns once. Cancelling also triggers onAnimationEnd, so
                // the end listener runs either way.
                if (angle < 1080 && autoStop) {
                    animator.cancel();
                }
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Runs both when the animation finishes and when it is cancelled, so the view
                // redraws its final state and animListener is notified in both cases.
                animating = false;
                invalidate();
                if (animListener != null) {
                    animListener.onEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        //动画执行总时间
        animator.setDuration(3000);
    }

    private void initBitmap() {
        matrix = new Matrix();
        lightPos = new float[2];
        posBuffer = new float[2];
        // onDraw reads the lamp bitmap's size, so this drawable has to resolve to a
        // BitmapDrawable.
        BitmapDrawable lampBitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.white_lamp);
        if(lampBitmapDrawable!=null) lampBitmap = lampBitmapDrawable.getBitmap();
    }

    private void initPaints() {
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);
        ringPaint.setFilterBitmap(true);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The ring and the arc share this stroke width, and it also sets the inset in onDraw.
        strokeWidth = ScreenUtil.pxToDp(context,120);
        ringPaint.setStrokeWidth(strokeWidth);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setDither(true);
        arcPaint.setFilterBitmap(true);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);
        // SRC_ATOP keeps the alpha already on the destination, so the arc and the lamp show only
        // where pixels such as the white ring have already been drawn.
        arcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        dotPaint = new Paint();
        dotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);
    }

    public void setAutoStop(boolean sign) {
        autoStop = sign;
    }

    public void startAnimation() {
        if (animator != null) {
            animator.start();
        }
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        //画出背景
        canvas.drawCircle(centerX, centerY, centerX - strokeWidth - ringInset, ringPaint);

        // The last colour repeats the first, so the sweep joins without a seam at 360 degrees.
        int[] color = {0xFFEEEEEE, 0xFF7ac9d3, 0xFF3bbaea, 0xFF000000, 0xFFEEEEEE};
        SweepGradient sweepGradient = new SweepGradient(centerX, centerY, color, null); //灯圈颜色
        Matrix gradientMatrix = new Matrix();
        // The gradient is rotated by the same angle as the arc's start, so the colour bands stay
        // fixed relative to the moving arc.
        gradientMatrix.setRotate(angle, centerX, centerY); //渐变点设置
        sweepGradient.setLocalMatrix(gradientMatrix);
        arcPaint.setShader(sweepGradient);
        RectF rectF = new RectF(0 + strokeWidth + ringInset, 0 + strokeWidth + ringInset, width - strokeWidth - ringInset, height - strokeWidth - ringInset);
        //画出渐变圆
        canvas.drawArc(rectF, angle + 1, 350, false, arcPaint); //350-灯带 +1-灯头前进方向

        //白点
        Path path = new Path();
        // This path runs 6 degrees past the 350-degree arc's end. Its end point, angle + 357, is
        // where the lamp is placed.
        path.addArc(rectF, angle + 1, 356);//356-灯头
        //PathMeasure测量路径长度和路径坐标
        PathMeasure mPathMeasure = new PathMeasure(path, false);
        // Sampling at the full length gives the path's end point. posBuffer receives the tangent,
        // which the drawing code does not use.
        mPathMeasure.getPosTan(mPathMeasure.getLength(), lightPos, posBuffer); //posBuffer为tangent坐标
        matrix.reset();
        matrix.postScale(2, 2);
        // Scaled 2x and then moved back by one bitmap width and height, the lamp is centred on the
        // head; a 20 px bitmap covers x - 20 to x + 20.
        matrix.postTranslate(lightPos[0] - lampBitmap.getWidth(), lightPos[1] - lampBitmap.getHeight());
        canvas.drawBitmap(lampBitmap, matrix, dotPaint);

        dotPaint.setColor(Color.WHITE);
        canvas.drawCircle(lightPos[0], lightPos[1], 5, dotPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        width = w;
        height = h;
        // Integer halves: a 301 px wide view gives centerX 150.
        centerX = width / 2;
        centerY = height / 2;
    }

    public void setAnimListener(OnAnimListener listener) {
        animListener = listener;
    }
}
