/*
 * Shows a bottom-anchored, full-width dialog with seven text rows. Row labels come from the
 * caller's string array, and each click is reported to one optional listener as a position from 0
 * to 6. The constructor does all the setup: it inflates the layout, sizes the window, wires every
 * row to the dispatch class and fills in the texts. The array must therefore be complete at
 * construction. The listener is read only at click time, so it can be attached later.
 */
package com.brabevia.kmeditor.setting;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

public class BottomMenuDialog extends Dialog {
    private final Context context;
    /**
     * Labels for the seven rows. The array must hold at least seven entries, because bindItemTexts
     * reads indexes 0 through 6 while the constructor is still running.
     */
    private final String[] items;
    /**
     * Optional. While it is null, clicks on rows do nothing.
     */
    private OnItemClickListener listener;
    private TextView item1View;
    private TextView item2View;
    private TextView item21View;
    private TextView item22View;
    private TextView item23View;
    private TextView item24View;
    private TextView item3View;

    public BottomMenuDialog(Context context, String[] items) {
        super(context, R.style.Dialog);

        this.context = context;
        this.items = items;

        initViews();
    }


    private void initViews() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setContentView below attaches it to the dialog.
        View view = inflater.inflate(R.layout.bottom_anim_dialog_layout, null);

        Window window = getWindow();
        if(window!=null) {
            // Anchors the window to the bottom edge; together with the width below, the menu spans
            // the screen's full width.
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;//如果不设置宽度，那么即使xml里设置的是充满屏幕也无效
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        item1View= view.findViewById(R.id.tv_item1);
        item2View= view.findViewById(R.id.tv_item2);
        item21View= view.findViewById(R.id.tv_item21);
        item22View= view.findViewById(R.id.tv_item22);
        item23View= view.findViewById(R.id.tv_item23);
        item24View= view.findViewById(R.id.tv_item24);
        item3View= view.findViewById(R.id.tv_item3);


        // Each row gets its own router instance. All routers read the same listener field and pick
        // the position from the clicked view's id.
        item1View.setOnClickListener(new ItemClickRouter());
        item2View.setOnClickListener(new ItemClickRouter());
        item21View.setOnClickListener(new ItemClickRouter());
        item22View.setOnClickListener(new ItemClickRouter());
        item23View.setOnClickListener(new ItemClickRouter());
        item24View.setOnClickListener(new ItemClickRouter());
        item3View.setOnClickListener(new ItemClickRouter());

        setContentView(view);

        bindItemTexts();
    }


    /**
     * The array order is not the id order: indexes 2 to 5 fill the item21 to item24 views, and
     * index 6 fills item3.
     */
    private void bindItemTexts() {
        item1View.setText(items[0]);
        item2View.setText(items[1]);
        item21View.setText(items[2]);
        item22View.setText(items[3]);
        item23View.setText(items[4]);
        item24View.setText(items[5]);
        item3View.setText(items[6]);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Maps ids to positions in the same order as bindItemTexts, so the reported position is the
     * index of the clicked label in items. For example, a tap on tv_item22 reports 3. The router
     * never dismisses the dialog itself.
     */
    private class ItemClickRouter implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_item1:
                    if (listener != null) {
                        listener.onItemClick(0);
                    }
                    break;
                case R.id.tv_item2:
                    if (listener != null) {
                        listener.onItemClick(1);
                    }
                    break;
                case R.id.tv_item21:
                    if (listener != null) {
                        listener.onItemClick(2);
                    }
                    break;
                case R.id.tv_item22:
                    if (listener != null) {
                        listener.onItemClick(3);
                    }
                    break;
                case R.id.tv_item23:
                    if (listener != null) {
                        listener.onItemClick(4);
                    }
                    break;
                case R.id.tv_item24:
                    if (listener != null) {
                        listener.onItemClick(5);
                    }
                    break;
                case R.id.tv_item3:
                    if (listener != null) {
                        listener.onItemClick(6);
                    }
                    break;
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
