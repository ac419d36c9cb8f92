/*
 * Builds a themed dialog from a standard layout with a title, a message or custom content area,
 * and up to two buttons. Callers chain Builder setters to collect values, then call create, which
 * inflates the layout and applies them. Nothing reaches a dialog before create runs. Each create
 * call builds a new dialog from the values collected so far.
 */
package com.brabevia.kmeditor.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String positiveText;
        private String negativeText;
        private String message;
        private View contentView;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The message takes precedence over contentView: when both are set, the custom view is
         * ignored and the default content area keeps its message view.
         */
        public CustomDialog create(){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_normal_layout, null);

            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            //set up title
            ((TextView)layout.findViewById(R.id.title)).setText(title);
            //set up button
            if (positiveText != null) {
                ((Button)layout.findViewById(R.id.positiveButton)).setText(positiveText);
                // A button with text but no listener stays visible, yet it has no click handler,
                // so tapping it neither reports anything nor closes the dialog.
                if (positiveListener != null) {
                    ((Button)layout.findViewById(R.id.positiveButton)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The listener receives the dialog itself, so closing it is up to the
                            // caller's callback.
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                // A null text hides the button with GONE, so it takes no space in the layout.
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }
            if (negativeText != null) {
                ((Button)layout.findViewById(R.id.negativeButton)).setText(negativeText);
                if (negativeListener != null) {
                    ((Button)layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // Same rule as the positive button: without text, the negative button is removed
                // from the layout.
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }
            //set up content
            if (message != null) {
                ((TextView)layout.findViewById(R.id.message)).setText(message);
            } else if(contentView != null) {
                ((LinearLayout)layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout)layout.findViewById(R.id.content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            dialog.setContentView(layout);
            return dialog;
        }

        public Builder setMessageRes(int resId){
            // Writes the same field as setMessage, so whichever of the two is called last decides
            // the message.
            message = (String)context.getText(resId);
            return this;
        }

        public Builder setMessage(String message){
            this.message = message;
            return this;
        }

        /**
         * Text and listener are stored together; if the text is null, create hides the button and
         * never uses the listener.
         */
        public Builder setNegativeButton(String btnText, OnClickListener listener){
            negativeText = btnText;
            negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String btnText, OnClickListener listener){
            positiveText = btnText;
            positiveListener = listener;
            return this;
        }

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }
    }
}
