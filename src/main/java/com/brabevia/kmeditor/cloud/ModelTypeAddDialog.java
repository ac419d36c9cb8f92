/*
 * Asks the user for a new category name and id and sends them to the server's add-category
 * endpoint for a given zone. showAddDialog creates the dialog, stores it and the zone in static
 * fields, shows it, then blocks in a nested Looper.loop. The OK and Cancel buttons and the cancel
 * listener end that loop by throwing DialogExitException. After the loop, an OK result (-1) sends
 * the request and its reply message is toasted, and the dialog is dismissed. Because this state is
 * static, a second call while one dialog is open overwrites it.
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

class ModelTypeAddDialog extends Dialog
{
    private Context context;
    private EditText categoryNameEdit;
    private EditText categoryIdEdit;

    static ModelTypeAddDialog instance;
    /**
     * -1 after OK and -2 after Cancel or a cancel by back or outside touch; showAddDialog reads it
     * once the loop has ended.
     */
    static int resultCode;

    static String zone;
    static String categoryName;     // name
    static String categoryId;       // id

    public ModelTypeAddDialog(Activity context, DateFormatter dateFormatter)
    {
        super(context, R.style.RoundCornerDialog);
        this.context = context;
    }

    /**
     * The entered text is copied into static fields before the throw, because showAddDialog reads
     * the result from there once the loop unwinds.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 抛出异常以退出 showAddDialog 中的 Looper.loop()
            switch(v.getId()){
                case R.id.btnok:
                    resultCode = -1;
                    categoryName = categoryNameEdit.getText().toString();
                    categoryId = categoryIdEdit.getText().toString();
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
     * Reads instance.context, so it has to run before dismissDialog sets instance to null;
     * showAddDialog keeps that order.
     */
    private static void addCategory(String name, String id) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("zone", zone);
        requestParams.put("userId", KMApplication.getInstance().getUserId_2());
        requestParams.put("categoryId", id);
        requestParams.put("category", name);
        String url = AppConfig.serverUrl + "/templete/addcategory";
        HttpClient.requestWithCallback(instance.context, url, requestParams, new NetworkCallback() {
            @Override
            public void onData(String body) {
                JsonWrapper json = new JsonWrapper(body);

                String code = json.getString("code");
                String msg = json.getString("msg");

                ToastUtil.showText(msg);
            }
        });
    };

    public static void showAddDialog(KMCloudFileActivity parent, String zone) {
        ModelTypeAddDialog.zone = zone;
        instance = new ModelTypeAddDialog(parent, null);
        instance.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resultCode = -2;
                throw new DialogExitException();
            }
        });

        // Looper.loop needs a looper on this thread. On the main thread one already exists, and
        // the loop then runs nested inside the current one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        try {
            instance.show();
            // Ends when a button or the cancel listener throws DialogExitException, which
            // propagates out of the click dispatch and is caught here.
            Looper.loop();
        } catch (DialogExitException ignored) {
        }

        if (resultCode == -1) {
            addCategory(categoryName, categoryId);
        }

        dismissDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_modeltypeadd);

        ViewUtil.setOnClickListener(this, R.id.btnok, this.clickListener);
        ViewUtil.setOnClickListener(this, R.id.btncancel, this.clickListener);

        this.categoryNameEdit = findViewById(R.id.editText);
        this.categoryIdEdit = findViewById(R.id.editID);
        // The fields open prefilled, so pressing OK without editing sends these values as they
        // are.
        this.categoryNameEdit.setText("AAA/BBB/CCC");
        this.categoryIdEdit.setText("123456");
    }
}
