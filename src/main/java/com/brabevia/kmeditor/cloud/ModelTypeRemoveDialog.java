/*
 * Asks for a category to delete in a given zone and sends it to the server's remove-category
 * endpoint. showRemoveDialog shows the dialog and blocks in a nested message loop. The OK and
 * Cancel buttons and the cancel listener leave that loop by throwing DialogExitException after
 * setting the static resultCode. On OK (-1) the captured category is posted with the user id and
 * zone and the reply's msg is toasted, and the dialog is then dismissed. The dialog, zone, result
 * and category live in static fields that these steps share.
 */
package com.brabevia.kmeditor.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.print.progress.DateFormatter;
import app.print.progress.DialogExitException;
import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.util.JsonWrapper;
import app.util.KMApplication;
import app.util.ToastUtil;

class ModelTypeRemoveDialog extends Dialog
{
    private Context context;
    private EditText categoryEdit;

    /**
     * Set by showRemoveDialog and cleared by dismissDialog. removeCategory reads its context, so
     * the request must be started before the dismissal.
     */
    static ModelTypeRemoveDialog instance;
    static int resultCode;

    static String category;
    static String zone;

    public ModelTypeRemoveDialog(Activity context, DateFormatter dateFormatter)
    {
        super(context, R.style.RoundCornerDialog);
        this.context = context;
    }

    /**
     * The category is captured before the throw, because showRemoveDialog reads it from the static
     * field after the loop unwinds.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // 抛出异常以退出 showRemoveDialog 中的 Looper.loop()
            switch (v.getId()) {
                case R.id.btnok:
                    resultCode = -1;
                    category = categoryEdit.getText().toString();
                    throw new DialogExitException();

                case R.id.btncancel:
                    resultCode = -2;
                    throw new DialogExitException();
            }
        }
    };

    private static void dismissDialog() {
        if (instance != null) {
            instance.dismiss();
            instance = null;
        }
    }

    /**
     * The request carries the user id, the zone stored by showRemoveDialog and the typed category.
     * Only msg from the reply is shown.
     */
    private static void removeCategory(String category) {
        String userId = KMApplication.getInstance().getUserId_2();

        RequestParams requestParams = new RequestParams();
        requestParams.put("userId", userId);
        requestParams.put("zone", zone);
        requestParams.put("category", category);

        String url = AppConfig.serverUrl + "/templete/removecategory";
        HttpClient.requestWithCallback(instance.context, url, requestParams, new NetworkCallback() {
            @Override
            public void onData(String body) {
                final JsonWrapper json = new JsonWrapper(body);

                String statusCode = json.getString("code");
                String msg = json.getString("msg");

                ToastUtil.showText(msg);
            }
        });
    };

    /**
     * Blocks the caller by running a nested message loop until a button is pressed or the dialog
     * is cancelled, preparing a looper first if the thread lacks one.
     */
    public static void showRemoveDialog(KMCloudFileActivity parent, String zone)
    {
        ModelTypeRemoveDialog.zone = zone;
        instance = new ModelTypeRemoveDialog(parent, null);
        instance.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resultCode = -2;
                throw new DialogExitException();
            }
        });

        // Looper.loop below fails on a thread without a looper, so one is prepared first.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        try {
            instance.show();
            Looper.loop();
        } catch (DialogExitException ignored) {
        }

        // Cancel and back both leave -2 here, so the request is sent only after OK.
        if (resultCode == -1) {
            removeCategory(category);
        }

        dismissDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_modeltyperemove);

        ViewUtil.setOnClickListener(this, R.id.btnok, this.clickListener);
        ViewUtil.setOnClickListener(this, R.id.btncancel, this.clickListener);

        this.categoryEdit = findViewById(R.id.editText);
        // Opens with this text already entered, so OK without editing sends it as the category.
        categoryEdit.setText("AAA/BBB/CCC");
    }
}
