/*
 * Lets the user enter an old and a new category for one template and sends the new one to the
 * server's rename endpoint. showRenameDialog stores the dialog, which keeps the template id, in a
 * static field. It then blocks in a nested message loop that the OK and Cancel buttons and the
 * cancel listener end by throwing DialogExitException. On OK (-1) the request is posted with the
 * user id, the template id and the new category, the reply is toasted, and the dialog is
 * dismissed.
 */
package com.brabevia.kmeditor.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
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

class ModelTypeRenameDialog extends Dialog
{
    private Context context;
    private EditText oldCategoryEdit;
    private EditText newCategoryEdit;
    /**
     * Held per dialog, unlike the static results; renameCategory reads it through instance.
     */
    private String modelId;

    static ModelTypeRenameDialog	instance;
    /**
     * -1 after OK and -2 after Cancel or a cancel by back or outside touch; showRenameDialog reads
     * it once the loop unwinds.
     */
    static int						resultCode;

    static String oldCategory;
    static String newCategory;

    public ModelTypeRenameDialog(Activity context, String modelId, DateFormatter dateFormatter)
    {
        super(context, R.style.RoundCornerDialog);
        this.context = context;
        this.modelId =  modelId;
    }

    /**
     * Both texts are copied to static fields before the throw, so showRenameDialog can pass them
     * on after the loop has ended.
     */
    View.OnClickListener	clickListener	= new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // 抛出异常以退出 showRenameDialog 中的 Looper.loop()
            switch(v.getId()){
                case R.id.btnok:
                    resultCode = -1;
                    oldCategory = oldCategoryEdit.getText().toString();
                    newCategory = newCategoryEdit.getText().toString();
                    throw new DialogExitException();

                case R.id.btncancel:
                    resultCode = -2;
                    throw new DialogExitException();
            }
        }
    };

    private static void dismissDialog()
    {
        if (instance != null) {
            instance.dismiss();
            instance = null;
        }
    }

    /**
     * Reads modelId and context from instance, so it must run before dismissDialog clears it. The
     * request sends the user id, "modelid" and the new category under the key "category".
     */
    private static void renameCategory(String oldCategory, String newCategory)
    {
        String userId = KMApplication.getInstance().getUserId_2();

        RequestParams requestParams = new RequestParams();
        requestParams.put("userId", userId);
        requestParams.put("modelid", instance.modelId);
        requestParams.put("category", newCategory);
        String url = AppConfig.serverUrl + "/templete/renamemodelcategory";
        HttpClient.requestWithCallback(instance.context, url, requestParams, new NetworkCallback() {
            // Overrides the library's response hook so that the raw body is toasted as received.
            @Override
            public void onResponse(String body, HttpClient.ResultCode code) {
                ToastUtil.showText(body);
            }

            @Override
            public void onData(String body) {
                final JsonWrapper json = new JsonWrapper(body);

                String statusCode = json.getString("code");
                String msg = json.getString("msg");
                // When the reply has no msg, the whole body is shown instead.
                if (TextUtils.isEmpty(msg)) {
                    msg = body;
                }

                ToastUtil.showText(msg);
            }
        });
    };

    /**
     * Blocks the caller by running a nested message loop until a button is pressed or the dialog
     * is cancelled. A looper is prepared first if this thread has none.
     */
    public static void showRenameDialog(Activity parent, String modelId)
    {
        instance = new ModelTypeRenameDialog(parent, modelId, null);
        instance.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resultCode = -2;
                throw new DialogExitException();
            }
        });

        // A thread without a looper gets one here, because Looper.loop below requires it.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        try {
            instance.show();
            Looper.loop();
        }
        catch(DialogExitException ignored) {
        }

        // Only OK reaches the request; Cancel and back leave -2.
        if (resultCode == -1) {
            renameCategory(oldCategory, newCategory);
        }

        dismissDialog();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_modeltyperename);

        ViewUtil.setOnClickListener(this, R.id.btnok, this.clickListener);
        ViewUtil.setOnClickListener(this, R.id.btncancel, this.clickListener);

        this.oldCategoryEdit = findViewById(R.id.editText);
        this.newCategoryEdit = findViewById(R.id.editNew);
        // Old and new paths are entered in advance, so OK without edits submits "AAA/BBB/DDD" as
        // the new category.
        this.oldCategoryEdit.setText("AAA/BBB/CCC");
        this.newCategoryEdit.setText("AAA/BBB/DDD");
    }
}
