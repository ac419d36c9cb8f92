/*
 * Builds its whole view tree in code. A vertical body holds a 36 dp icon above white text, padded
 * by 8 dp, and an 18 dp operation image is pinned over the top-end corner. The icon, text and
 * operation image are all set from outside. A click on the operation image is forwarded to the
 * listener with the whole item as the view.
 */
package com.brabevia.kmeditor.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.screen.ScreenUtil;

/**
 * 工具编辑页的一个工具:图标加文字,右上角是添加或删除按钮
 */
public class ToolItemView extends FrameLayout {
    private ImageView iconView;
    private TextView textView;
    private ImageView operationView;
    /**
     * May stay null, in which case clicks on the operation image are ignored.
     */
    private OperationListener addDelListener;

    public interface OperationListener {
        void onClick(View v);
    }

    public ToolItemView(Context context) {
        super(context);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = ScreenUtil.dpToPx(context, 8);
        body.setPadding(pad, pad, pad, pad);
        iconView = new ImageView(context);
        int size = ScreenUtil.dpToPx(context, 36);
        body.addView(iconView, new LinearLayout.LayoutParams(size, size));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        body.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(body);
        operationView = new ImageView(context);
        int opSize = ScreenUtil.dpToPx(context, 18);
        // Added after the body, so the FrameLayout draws it over the body's corner.
        addView(operationView, new LayoutParams(opSize, opSize, Gravity.TOP | Gravity.END));
        operationView.setOnClickListener(v -> {
            if (addDelListener != null) {
                // Passes this item rather than the small image, so the listener knows which tool
                // was tapped.
                addDelListener.onClick(ToolItemView.this);
            }
        });
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    // 右上角按钮的图标(添加或删除)
    public void setOperation(int resId) {
        operationView.setImageResource(resId);
    }

    public void setAddDelListener(OperationListener listener) {
        addDelListener = listener;
    }
}
