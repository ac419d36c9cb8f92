/*
 * Shows a record's option values read-only, with a photo, and lets the user choose to edit or
 * remove it. onCreate fills a ShowItemAdapter, points the ImagePhoto at the first two option
 * values, loads it, sizes the window against the display and wires the three buttons to onClick.
 * onClick passes the adapter's values to onEdit or onRemove according to the button, and any
 * button closes the dialog. The context must be an Activity and the options list must hold at
 * least two entries.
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
import com.brabevia.kmeditor.appchain.adapter.ShowItemAdapter;
import com.brabevia.kmeditor.appchain.project.Option;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.photo.ImagePhoto;

import java.util.List;

class RecordShowDialog extends Dialog implements View.OnClickListener
{
    private ShowItemAdapter adapter;
    private OnRecordActionListener listener;
    private ImagePhoto imagePhoto;
    private Context context;
    private List<Option> listOptions;

    public interface OnRecordActionListener
    {
        /**
         * Both callbacks receive the option values in list order, the same list getValues builds
         * from the adapter.
         */
        void onEdit(List<String> params);
        void onRemove(List<String> params);
    }

    public RecordShowDialog(Context context,List<Option> options, OnRecordActionListener listener)
    {
        super(context);
        this.context = context;
        this.listOptions = options;
        this.listener = listener;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        // Cancel matches neither branch, so it only closes the dialog.
        if(id == R.id.btnEdit)
        {
            if (listener != null)
                listener.onEdit(adapter.getValues());
        }
        else if(id == R.id.btnRemove)
        {
            if (listener != null)
                listener.onRemove(adapter.getValues());
        }
        // Called after the listener returns, so the dialog is still showing while onEdit or
        // onRemove runs.
        cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_recordshow);
        ListView listview =this.findViewById(R.id.listvw);
        adapter =  new ShowItemAdapter(context);
        adapter.setItems(listOptions);
        listview.setAdapter(adapter);

        TextView textViewTitle = this.findViewById(R.id.textTitle);
        imagePhoto = this.findViewById(R.id.v_photo);
        // Passes the values of the first two options, with a fixed file name, to ImagePhoto;
        // List.get throws if the list has fewer than two entries.
        imagePhoto.setImageInfo(null, listOptions.get(0).value, listOptions.get(1).value, "main.jpg");
        imagePhoto.loadImage();

        Window dialogWindow = this.getWindow();
        if (dialogWindow != null)
        {
            dialogWindow.setGravity(Gravity.CENTER);

            Activity activity = (Activity)context;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point_last = new Point();
            display.getSize(point_last);

            WindowManager.LayoutParams wLayoutParams = dialogWindow.getAttributes();
            // For example, a 1080x1920 display gives 1080*5/6 = 900 wide and 1920*4/5 = 1536 high.
            wLayoutParams.width = point_last.x*5/6; // 宽度
            wLayoutParams.height = point_last.y*4/5;// 高度
            dialogWindow.setAttributes(wLayoutParams);
        }
        this.setCanceledOnTouchOutside(false);
        // All three buttons route to this dialog's onClick, which tells them apart by view id.
        ViewUtil.setOnClickListener(this, R.id.btnCancel,this);
        ViewUtil.setOnClickListener(this, R.id.btnRemove,this);
        ViewUtil.setOnClickListener(this, R.id.btnEdit,this);
    }
}
