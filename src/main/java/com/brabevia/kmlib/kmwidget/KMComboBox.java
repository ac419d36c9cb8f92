/*
 * Text view that acts as a drop-down. A click opens a single-choice AlertDialog over the current
 * data list. Picking an item closes the dialog, shows that item's text through setSelected, and
 * then calls the OnItemClickListener with its position.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉框:显示当前选项,点击弹出列表,选中后通知 OnItemClickListener
 */
public class KMComboBox extends AppCompatTextView {
    /**
     * Holds the caller's own list, not a copy, so later changes to that list appear the next time
     * the dialog opens.
     */
    private List<String> data = new ArrayList<>();
    /**
     * -1 means nothing is chosen, so the dialog opens with no item checked.
     */
    private int selected = -1;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public KMComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setOnClickListener(v -> {
            // With no items, the click does nothing and no dialog opens.
            if (data.isEmpty())
                return;
            new AlertDialog.Builder(getContext())
                    .setSingleChoiceItems(data.toArray(new String[0]), selected, (dialog, which) -> {
                        dialog.dismiss();
                        // The selection is updated before the listener runs, so getSelected and
                        // getText already return the new item inside onItemClick.
                        setSelected(which);
                        if (listener != null)
                            listener.onItemClick(which);
                    })
                    .show();
        });
    }

    /**
     * Neither selected nor the shown text is reset here, so an earlier index stays even if the new
     * list is shorter.
     */
    public void setData(List<String> list) {
        data = list == null ? new ArrayList<>() : list;
    }

    // 选中第 index 项并显示,超出范围时不变
    public void setSelected(int index) {
        if (index < 0 || index >= data.size())
            return;
        selected = index;
        setText(data.get(index));
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Narrows the return type to String so callers get the shown text without calling toString.
     */
    @Override
    public String getText() {
        return super.getText().toString();
    }

    public void setListViewOnClickListener(OnItemClickListener l) {
        listener = l;
    }
}
