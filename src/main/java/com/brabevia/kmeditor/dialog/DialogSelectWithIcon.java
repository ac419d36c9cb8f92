/*
 * Shows a bottom sheet with a grid of icon-and-label items and reports the position of the tapped
 * item. The four-argument constructor stores the arrays; onCreate turns them into one map per item
 * through getData and binds the "image" and "text" keys to R.id.image and R.id.text with a
 * SimpleAdapter. show() stretches the window to full width and a third of the screen height at the
 * bottom. A tap passes the grid position to the listener set through setClickListener, then
 * dismisses.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogSelectWithIcon extends Dialog {
    public Dialog dialog;

    private GridView gview;
    private List<Map<String, Object>> data_list;
    private SimpleAdapter item_adapter;
    private int[] mVals;
    private String[] mNames;
    private int[] mIcons;
    private String mTitle;
    private DialogSelectWithIconClickListener clickListener;

    public interface DialogSelectWithIconClickListener {
        void positive(int index);
    }

    /**
     * names must have at least as many entries as icons, since getData reads both at each icon
     * index. The tap reports the grid position, not values[index].
     */
    public DialogSelectWithIcon(Context context, String title, int[] icons, String[] names, int[] values) {
        this(context, R.style.ActionSheetDialogStyle);
        mTitle = title;
        mIcons = icons;
        mNames = names;
        mVals = values;
    }

    public DialogSelectWithIcon(Context context, int theme) {
        super(context, theme);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_select_withicon);

        Window window = getWindow();
        // With no window, onCreate stops here, leaving the grid unbound and the dialog empty.
        if (null == window) return;

        gview = (GridView) findViewById(R.id.gv_show_textthing);

        data_list = new ArrayList<Map<String, Object>>();
        // getData appends to data_list, so it must run after the list is created and before the
        // adapter takes it.
        getData();
        String[] from = {"image", "text"};
        int[] to = {R.id.image, R.id.text};
        item_adapter = new SimpleAdapter(getContext(), data_list, R.layout.itemicon, from, to);
        gview.setAdapter(item_adapter);

        gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                if(clickListener != null){
                    clickListener.positive(index);
                }
                DialogSelectWithIcon.this.dismiss();
            }
        });
    }

    /**
     * Appends instead of replacing: each call adds another copy of every item to data_list.
     */
    public List<Map<String, Object>> getData() {
        //  icons and names
        for (int i = 0; i < mIcons.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", mIcons[i]);
            map.put("text", mNames[i]);
            data_list.add(map);
        }
        return data_list;
    }

    /**
     * 显示这个dialog
     */
    @Override
    public void show() {
        super.show();

        Window window = getWindow(); // 得到对话框
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Integer division of UnitConvert.mScreenHeight: a height of 1920 gives 640.
            lp.height = UnitConvert.mScreenHeight /3;
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        }
        setCanceledOnTouchOutside(true);
    }

    public DialogSelectWithIcon setClickListener(DialogSelectWithIconClickListener listener) {
        this.clickListener = listener;
        return this;
    }
}
