/*
 * Hosts a BrushView whose aspect ratio comes from the image being edited, or else from the current
 * label. On confirm it stores the rendered bitmap in AppState.imageData for the caller. The view
 * keeps one Path that grows with every touch. The same drawStrokes routine draws it over the
 * optional background, both on screen and into an offscreen bitmap. Cancel finishes without a
 * result, so the caller sees RESULT_CANCELED.
 */
package com.brabevia.kmeditor.brushdraw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;

import app.element.Label;

/**
 * 手绘:在画板上用手指作图,确定后图片(透明底,只有笔画)放入 AppState.imageData 并返回 RESULT_OK。
 * 画板取标签的宽高比,编辑器按此比例把图放进标签;mode=update 时以 AppState.imageData 中原有的
 * 图片为底图继续画,画板取该图的宽高比。
 */
public class BrushesActivity extends AppCompatActivity {
    private BrushView brushView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brushes);
        brushView = findViewById(R.id.brushview);
        Label label = AppState.getCurrentLabel();
        if ("update".equals(getIntent().getStringExtra("mode"))) {
            // In update mode the previous drawing becomes the background, so new strokes are drawn
            // on top of it.
            brushView.background = AppState.imageData;
        }
        Bitmap bg = brushView.background;
        // The background's ratio wins over the label's, e.g. a 400×200 image gives 2.0. With
        // neither, ratio stays 0 and the view keeps its measured size.
        if (bg != null) {
            brushView.ratio = (float) bg.getWidth() / bg.getHeight();
        } else if (label != null) {
            brushView.ratio = label.width / label.height;
        }
        // clear() also drops the background, so clearing in update mode starts from a blank board.
        findViewById(R.id.btn_clear).setOnClickListener(v -> brushView.clear());
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // AppState.imageData is replaced only here; cancel leaves the old image untouched.
            AppState.imageData = brushView.getBitmap();
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * 画板:白底黑线,记录手指轨迹;ratio 大于 0 时画板取此宽高比
     */
    public static class BrushView extends View {
        /**
         * A single Path accumulates every stroke; clear() is the only reset.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap background;
        float ratio;

        public BrushView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        void clear() {
            background = null;
            path.reset();
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // A ratio of 0 or less keeps the measurement the parent gave.
            if (ratio <= 0) return;
            int w = getMeasuredWidth(), h = getMeasuredHeight();
            // Shrinks one side to fit the ratio inside the measured box. With 1000×600 and ratio
            // 2, 1000 > 1200 is false, so h becomes 500. With ratio 1, 1000 > 600 holds, so w
            // becomes 600.
            if (w > h * ratio) w = Math.round(h * ratio); else h = Math.round(w / ratio);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // White is painted only on screen; getBitmap skips it, so the exported image is
            // transparent wherever no background or stroke covers it.
            canvas.drawColor(Color.WHITE);
            drawStrokes(canvas);
        }

        private void drawStrokes(Canvas canvas) {
            if (background != null) {
                // The background is stretched to the view's size; a null source rect means the
                // whole bitmap.
                canvas.drawBitmap(background, null, new Rect(0, 0, getWidth(), getHeight()), null);
            }
            canvas.drawPath(path, paint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each down starts a new sub-path, so separate strokes are not joined by a
                    // line.
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    // Other actions, e.g. cancel, are not consumed and cause no redraw.
                    return false;
            }
            invalidate();
            return true;
        }

        Bitmap getBitmap() {
            // At least 1×1, because createBitmap throws for zero sizes, e.g. before layout; the
            // output resolution follows the view's on-screen size.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            drawStrokes(new Canvas(bitmap));
            return bitmap;
        }
    }
}
