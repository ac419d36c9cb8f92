/*
 * Draws a ball, a filled circle with a highlight bitmap, and moves it along queued Paths one after
 * another. startAnimation builds a ValueAnimator over the first path's length. Each frame samples
 * the position with PathMeasure into x and y and redraws. When one path ends, the end callback
 * builds the next path's animator and starts it after mGapTime ms; after the last path it calls
 * the listener's onEnd. m_bRunning gates this chaining, so pausing or stopping halts it.
 */
package com.brabevia.kmlib.kmwidget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.appcompat.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.View;

import com.brabevia.kmlib.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 球动画支持 Bitmap
 */
public class FlyballView extends View {

    private final int DEFAULT_BALL_COLOR = Color.BLACK;
    private final int DEFAULT_LIGHT_COLOR = Color.WHITE;
    private final int DEFAULT_BALL_RADIUS = 30;

    /**
     * Speed: the duration is (path length / mMoveDistance) * mMoveTime ms, so by default each 10
     * px takes 100 ms.
     */
    protected int mMoveDistance = 10;
    protected int mGapTime = 10;
    protected int mMoveTime = 100;


    private int mBallColor; // 球颜色
    private int mLightColor;
    private int mBallRadius; // 球半径
    private Bitmap mLititleBitmap; // 高光图片
    private PathMeasure mMeasure;
    private List<Path> m_PathList = new ArrayList<>();
    private Paint paint;
    /**
     * Index of the path being animated; it is reset to 0 by start and stop.
     */
    private int m_nextPath = 0;
    private ValueAnimator mValueAnim = null;
    private List<PointF> mAnimHistoryPoints = new ArrayList<>();
    private boolean m_bRunning=false;
    int x=0,y=0;
    protected OnAnimListener mListener = null;
    Context mcontext;




    public FlyballView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mcontext=context;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlyballView);
        mBallColor = typedArray.getColor(R.styleable.FlyballView_ballColor, DEFAULT_BALL_COLOR);
        mLightColor = typedArray.getColor(R.styleable.FlyballView_lightColor, DEFAULT_LIGHT_COLOR);
        mBallRadius = typedArray.getColor(R.styleable.FlyballView_ballRadius, DEFAULT_BALL_RADIUS);
        // 默认球形图片
        Drawable drawable = typedArray.getDrawable(R.styleable.FlyballView_ballImage);
        if (drawable == null) {
            drawable = AppCompatResources.getDrawable(context, R.drawable.white_round);
        }
        if (drawable != null) {
            // A ballImage attribute must resolve to a BitmapDrawable for this cast to succeed.
            mLititleBitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        typedArray.recycle();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        paint.setColor(mBallColor);
        canvas.drawCircle(x, y, mBallRadius, paint);
        // 绘制高光
        paint.setColor(mLightColor);
        // The bitmap's top-left sits 30 px up and left of the centre, so a 60 px square image is
        // centred on the ball whatever the radius.
        canvas.drawBitmap(mLititleBitmap, x-30, y-30, paint);
    }

    /**
     * Builds and configures the animator for m_nextPath but does not start it; callers start it.
     * It builds nothing when not running or past the last path.
     */
    private void setNextAnimPath()
    {
        if(!m_bRunning)
            return;

        if(m_nextPath>=m_PathList.size())
        {
            m_bRunning=false;
            return;
        }

        mAnimHistoryPoints.clear();

        if(mMeasure==null)
            mMeasure = new PathMeasure();
        // forceClosed is false, so the length is that of the open path.
        mMeasure.setPath(m_PathList.get(m_nextPath), false);
        mValueAnim = ValueAnimator.ofFloat(0,mMeasure.getLength());
        mValueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // One array is reused for every frame; each position is copied into a new PointF.
            protected  float[] newPos = new float[2];
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is the distance along the path, from 0 to its length.
                float value = (Float) animation.getAnimatedValue();
                mMeasure.getPosTan(value, newPos, null);
                mAnimHistoryPoints.add(new PointF(newPos[0], newPos[1]));
                x = (int) newPos[0];
                y = (int) newPos[1];
                invalidate();
            }
        });
        mValueAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // cancel() also triggers onAnimationEnd, so a stopped or paused run returns here
                // without moving to the next path.
                if(!m_bRunning)
                    return;
                m_nextPath++;
                if(m_nextPath<m_PathList.size())
                {
                    // This replaces mValueAnim at once, so the delayed runnable starts the new
                    // path's animator, not the one that just ended.
                    setNextAnimPath();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mValueAnim.start();
                        }
                    },mGapTime);
                }
                else
                {
                    m_bRunning=false;
                    invalidate();
                    if (mListener!=null)
                    {
                        mListener.onEnd();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // The quotient is truncated before the multiply: a 255 px path gives 25 * 100 = 2500 ms,
        // and a path shorter than 10 px gets 0 ms.
        long duration=(long)(mMeasure.getLength()/mMoveDistance)*mMoveTime;
        mValueAnim.setDuration(duration);
    }



    public void startAnimation()
    {
        m_bRunning=true;
        m_nextPath=0;
        // With no paths, setNextAnimPath builds nothing and clears m_bRunning.
        setNextAnimPath();
        if(mValueAnim!=null)
            mValueAnim.start();
    }

    protected void pauseAnimation()
    {
        m_bRunning=false;
        if(mValueAnim!=null)
            mValueAnim.pause();
    }

    protected void resumeAnimation()
    {
        m_bRunning=true;
        if(mValueAnim!=null)
            mValueAnim.resume();
    }

    protected void stopAnimation()
    {
        // The flag is cleared before cancel so that the end callback it triggers does not chain.
        m_bRunning=false;
        m_nextPath=0;
        mAnimHistoryPoints.clear();
        if(mValueAnim!=null)
            mValueAnim.cancel();
    }

    public void addPath(Path path)
    {
        // The path count is checked at each path end, so paths added during a run are still
        // played.
        m_PathList.add(path);
    }

    public void setAnimListener(OnAnimListener listener)
    {
        mListener=listener;
    }


}
