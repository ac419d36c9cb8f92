/*
 * Single-line edit box that reports committed edits. The Done or Enter action and loss of focus
 * both call commit. commit compares against committedText, the text as of the last commit or
 * setText, and passes old and new values to the listener. Focus gain and clicks are forwarded as
 * onEditStart and onViewClicked.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 单行文字输入框:按下完成(回车)或失去焦点时提交,
 * 通过 onValueChanged(view, 原文字, 新文字, true) 通知
 */
public class KMEDTextView extends AppCompatEditText {
    private OnMultiCheckChangedListener valueListener;
    /**
     * Changed by every setText and every commit, so text set in code is never reported as an edit.
     */
    private String committedText;

    public KMEDTextView(Context context) {
        this(context, null);
    }

    public KMEDTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnEditorActionListener((v, actionId, event) -> {
            // Search actions and Enter key-up events also commit, covering keyboards that do not
            // send the Done action.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                commit();
            }
            // Returning false leaves the action unconsumed, so the default editor handling, such
            // as closing the keyboard, still runs.
            return false;
        });
        setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (valueListener != null) {
                    valueListener.onEditStart(this);
                }
            } else {
                // Pressing Done and then losing focus can commit twice; the second report has
                // matching old and new text.
                commit();
            }
        });
        setOnClickListener(v -> {
            if (valueListener != null) {
                valueListener.onViewClicked(this);
            }
        });
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // A null text is stored as "", matching what commit reads from an empty box.
        committedText = text == null ? "" : text.toString();
    }

    private void commit() {
        String text = getText() == null ? "" : getText().toString();
        String old = committedText;
        committedText = text;
        if (valueListener != null) {
            // Called on every commit even when old equals text, and fromUser is always true.
            valueListener.onValueChanged(this, old, text, true);
        }
    }

    public void setOnValueChangedListener(OnMultiCheckChangedListener listener) {
        valueListener = listener;
    }
}
