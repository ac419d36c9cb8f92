/*
 * Dialog listing name/value pairs through DialogEditListAdapter, sized to a share of the screen.
 * Confirm passes the adapter's current values to the callback, and both buttons then cancel the
 * dialog.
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

public class DialogEditList extends Dialog implements View.OnClickListener {
    private Context context;
    private OnCallback monCallback;
    private List<String> namlist, vallist;
    private DialogEditListAdapter adapter;

    /**
     * ctx must be an Activity, because onCreate casts it to read the display size.
     */
    public DialogEditList(Context ctx, List<String> namlist, List<String> vallist, OnCallback callback) {
        super(ctx);
        this.context = ctx;
        this.namlist = namlist;
        this.vallist = vallist;
        this.monCallback = callback;
        // A null value list becomes an empty one, so the adapter always receives a list.
        if (vallist == null) this.vallist = new ArrayList<>();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_editlist);
        ListView lv = (ListView) findViewById(R.id.listvw);
        adapter = new DialogEditListAdapter(context);
        adapter.setData(this.namlist, this.vallist);
        lv.setAdapter(adapter);

        //设置窗口大小
        Display d = ((Activity) this.context).getWindowManager().getDefaultDisplay();
        Window win = getWindow();
        if(win != null) {
            win.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = win.getAttributes();

            Point szWindow = new Point();
            d.getSize(szWindow);
            //设置dialogWindow高和宽
            lp.width = szWindow.x * 4 / 5;//设置宽度

            // Width is four fifths and height three fifths of the display; for example, 1080×1920
            // gives 864×1152.
            lp.height = szWindow.y * 3 / 5;
            getWindow().setAttributes(lp);
        }
        setCanceledOnTouchOutside(false);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any other click, including Cancel, skips the callback; the dialog is cancelled either
        // way.
        if(view.getId() == R.id.btnConfirm){
            if(monCallback != null)
                monCallback.onConfirm(adapter.getData());
        }
        this.cancel();
    }

    /**
     * Receives the edited values when Confirm is pressed.
     */
    public interface OnCallback {
        void onConfirm(List<String> vallist);
    }
}
