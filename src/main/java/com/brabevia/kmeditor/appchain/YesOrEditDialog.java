/*
 * Shows a small confirmation dialog: yes reports "1" to the listener and closes it, while no
 * reports "2" and leaves it open. show() makes it full width and content height, centres it
 * vertically, and lets a tap outside close it.
 */
package com.brabevia.kmeditor.appchain;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

public class YesOrEditDialog extends Dialog{
    private YesOrEditListener listener;

    public YesOrEditDialog(Context context) {
        super(context);
    }

    public YesOrEditDialog setListener(YesOrEditListener listener){
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appchain_embed_yesoredit_dialog);
        if (getWindow() == null){
            return;
        }
        TextView tv_no = findViewById(R.id.tv_delete_no);
        TextView tv_yes = findViewById(R.id.tv_delete_yes);

        // The listener is optional; without one, yes still closes the dialog.
        tv_yes.setOnClickListener(v->{
            if (listener != null){
                listener.onSelect("1");
            }
            dismiss();
        });

        tv_no.setOnClickListener(v->{
            if (listener != null){
                listener.onSelect("2");
            }
        });
    }

    @Override
    public void show() {
        // The layout params are applied after super.show(), once the window has been shown.
        super.show();
        Window window = getWindow();
        if(window == null){
            return;
        };
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.CENTER_VERTICAL);
        setCanceledOnTouchOutside(true);
    }

    public interface YesOrEditListener{
        void onSelect(String code);
    }
}
