/*
 * Shows a list of Option entries in a dialog so they can be edited, and hands back their values
 * when the user confirms. onCreate inflates the layout, loads the options into an EditItemAdapter,
 * sizes the window against the display and wires both buttons to onClick. onClick passes the
 * adapter's current values to the OnConfirmListener only for the confirm button, then closes the
 * dialog. The context must be an Activity, because onCreate casts it to reach the window manager.
 */
package com.brabevia.kmeditor.appchain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.adapter.EditItemAdapter;
import com.brabevia.kmeditor.appchain.project.Option;

import java.util.List;

class RecordEditDialog extends Dialog implements View.OnClickListener
{
    private OnConfirmListener listener;
    private TextView textView_Title;
    private Context context;
    private EditItemAdapter adapter;
    private List<Option> listOptions;

    public interface OnConfirmListener
    {
        /**
         * Receives one string per option, in the order of the options list, holding the values as
         * edited in the list.
         */
        void onConfirm(List<String> params);
    }

    public RecordEditDialog(Context context,List<Option> options, OnConfirmListener listener)
    {
        super(context);
        this.context = context;
        this.listOptions = options;
        this.listener = listener;
    }

    public void setTitleText(String text)
    {
        // textView_Title is assigned only in onCreate, so a call made before the dialog is created
        // is dropped, not stored for later.
        if (textView_Title != null)
            textView_Title.setText(text);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btnConfirm)
        {
            if (listener != null)
                listener.onConfirm(adapter.getValues());
        }
        // Runs for every click, so both buttons close the dialog; confirm delivers the values
        // before closing.
        cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_recordedit);
        ListView listview =this.findViewById(R.id.listvw);
        // The adapter copies the list but keeps the same Option objects, so edits made in the list
        // change the caller's options as well.
        adapter =  new EditItemAdapter(context);
        adapter.setItems(listOptions);
        listview.setAdapter(adapter);

        textView_Title = this.findViewById(R.id.textTitle);

        Activity activity = (Activity)context;
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        Window window = this.getWindow();
        if (window != null)
        {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            Point point_last = new Point();
            display.getSize(point_last);

            display.getSize(point_last);

            // Multiplication happens before integer division, e.g. a 1080x1920 display gives
            // 1080*4/5 = 864 wide and 1920*3/5 = 1152 high.
            layoutParams.width = point_last.x*4/5;
            layoutParams.height = point_last.y*3/5;
            getWindow().setAttributes(layoutParams);
        }
        // A touch outside the window does not close the dialog, so the buttons end it.
        this.setCanceledOnTouchOutside(false);
        this.findViewById(R.id.btnCancel).setOnClickListener(this);
        this.findViewById(R.id.btnConfirm).setOnClickListener(this);
    }
}
