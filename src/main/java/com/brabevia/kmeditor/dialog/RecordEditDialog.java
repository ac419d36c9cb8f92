/*
 * A centred dialog that lists labels with editable values through RecordAdapter. Confirm passes
 * the edited values, in label order, to the OnConfirmListener. Both Confirm and Cancel then cancel
 * the dialog.
 */
package com.brabevia.kmeditor.dialog;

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

import com.brabevia.kmeditor.R;

import java.util.ArrayList;
import java.util.List;

public class RecordEditDialog extends Dialog implements View.OnClickListener {

    public interface OnConfirmListener {
        void onConfirm(List<String> values);
    }

    private List<String> labels;
    private List<String> values;
    private Context context;
    private RecordAdapter itemAdapter;
    private OnConfirmListener listener;

    public RecordEditDialog(Context context, List<String> strings, List<String> values,
                            OnConfirmListener listener) {
        super(context);
        this.context = context;
        this.labels = strings;
        this.values = values;
        this.listener = listener;
        // A null values list becomes an empty list, so every row starts with "".
        if (values == null) {
            this.values = new ArrayList<>();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnConfirm) {
            if (listener != null) {
                listener.onConfirm(itemAdapter.getValues());
            }
        }
        // Every click ends in cancel(), so the dialog closes on Confirm as well as Cancel.
        cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_recordedit);

        ListView listView = (ListView) findViewById(R.id.listvw);
        itemAdapter = new RecordAdapter(context);
        itemAdapter.setItems(labels, values);
        listView.setAdapter(itemAdapter);

        // context must be an Activity to reach its WindowManager.
        Display mDisplay = ((Activity)context).getWindowManager().getDefaultDisplay();
        Window mWindow = getWindow();
        if (mWindow != null) {
            mWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = mWindow.getAttributes();

            mDisplay.getSize(new Point());

            // 宽为屏幕的4/5，高为屏幕的3/5
            Point size = new Point();
            mDisplay.getSize(size);
            // The window is four fifths of the display wide and three fifths high, so 1080 × 1920
            // gives 864 × 1152.
            params.width = size.x * 4 / 5;
            params.height = size.y * 3 / 5;

            mWindow.setAttributes(params);
        }

        // Touches outside are ignored, so the dialog closes only through its buttons or Back.
        this.setCanceledOnTouchOutside(false);

        this.findViewById(R.id.btnCancel).setOnClickListener(this);
        this.findViewById(R.id.btnConfirm).setOnClickListener(this);
    }
}
