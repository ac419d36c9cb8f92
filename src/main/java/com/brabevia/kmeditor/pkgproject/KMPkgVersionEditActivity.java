/*
 * Edits or deletes one project version. onCreate reads the project id, version name and remark
 * from the intent and fills the two text fields. Save sends the edited name and remark with isNew
 * false to /version/save, and delete sends the original name to /version/delete. Each request is
 * made from a new thread through HttpUtil2.httpGet, and its callback parses the status field into
 * the shared status member. A status of "1" shows a success toast and closes the screen, any other
 * value shows a failure toast, and a transport failure is only logged while the screen stays open.
 */
package com.brabevia.kmeditor.pkgproject;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;

import app.net.http.HttpUtil2;
import app.util.KMApplication;
import app.util.ToastUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KMPkgVersionEditActivity extends AppCompatActivity implements View.OnClickListener {
    public EditText nameEdit;
    public EditText markEdit;
    public ImageView closeImage;
    public Button saveButton;
    public Button deleteButton;
    /**
     * Project id from the edit_version_pid extra, sent with every save and delete.
     */
    public String pid;
    public String userId;
    /**
     * The version name as passed in; edits to the name field do not change it.
     */
    public String versionName;
    public String versionMark;
    /**
     * Written by both the save and the delete callbacks; a reply that fails to parse leaves the
     * value from the previous request, and that value then decides the toast.
     */
    public String status;


    public void deleteVersion(String pid, String version, String userId) {
        new Thread(new Runnable() {
            //runnable接口是创建一个子线程用的
            public void run() {

                Map<String, String> map = new HashMap<>();

                map.put("pid", pid);
                map.put("version", version);
                map.put("userId", userId);

                HttpUtil2.httpGet(AppConfig.serverUrl + "/version/delete", map, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        Log.e("login error", "onFailure: ", e);

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // The body is read fully into a string here; an OkHttp response body can
                        // be consumed only once.
                        String message = response.body().string();

                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            status = jsonObject.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A Toast needs a Looper, and this callback thread has none, so the toast
                        // and the close run on the main thread.
                        if ("1".equals(status)) {
                            runOnUiThread(() -> {
                                Toast.makeText(KMPkgVersionEditActivity.this, "删除成功！！", Toast.LENGTH_SHORT).show();

                                //删除成功后关闭页面
                                KMPkgVersionEditActivity.this.finish();

                            });

                        } else {
                            // A failed delete leaves the screen open with the fields as they were.
                            runOnUiThread(() -> {
                                Toast.makeText(KMPkgVersionEditActivity.this, "删除失败 请重试！！", Toast.LENGTH_SHORT).show();
                            });
                        }


                    }

                });
            }

        }).start();
    }


    /**
     * Saves the edited name as version along with mark; isNew false sets it apart from the
     * new-version screen, which sends true to the same endpoint.
     */
    public void saveVersion(String pid, String version, String mark, String userId) {

        new Thread(new Runnable() {
            //runnable接口是创建一个子线程用的
            public void run() {

                Map<String, String> map = new HashMap<>();
                map.put("isNew", "false");
                map.put("pid", pid);
                map.put("version", version);
                map.put("mark", mark);
                map.put("userId", userId);

                HttpUtil2.httpGet(AppConfig.serverUrl + "/version/save", map, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        Log.e("login error", "onFailure: ", e);

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        String message = response.body().string();

                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            status = jsonObject.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Same status rule as delete: only the exact string "1" counts as success,
                        // and a null status falls through to the failure toast.
                        if ("1".equals(status)) {

                            runOnUiThread(() -> {

                                Toast.makeText(KMPkgVersionEditActivity.this, "保存成功！！", Toast.LENGTH_SHORT).show();

                                //保存成功后关闭页面
                                KMPkgVersionEditActivity.this.finish();

                            });

                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(KMPkgVersionEditActivity.this, "保存失败 请重试！！", Toast.LENGTH_SHORT).show();
                            });
                        }


                    }

                });
            }

        }).start();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_edit_projectversion:
                // Only an exactly empty name is refused; a name made of spaces is sent as typed,
                // and the remark may be empty.
                if(nameEdit.getText().toString().equals("")){
                    ToastUtil.showText("请输入版本号");
                } else {
                    // The name field text becomes the version sent to the server, so after an edit
                    // the save request carries the new name, not versionName.
                    saveVersion(pid, nameEdit.getText().toString(), markEdit.getText().toString(), userId);
                }
                break;
            case R.id.btn_delete_edit_projectversion:
                // Delete names the version the screen was opened with, whatever the name field holds.
                deleteVersion(pid, versionName, userId);
                break;
            case R.id.iv_edit_projectversion_finish:
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_version);

        Intent intent = getIntent();
        pid = intent.getStringExtra("edit_version_pid");
        versionName = intent.getStringExtra("version_name");
        versionMark = intent.getStringExtra("version_mark");

        //用户编号
        userId = KMApplication.getInstance().getUserId_2();

        //初始化版本名
        nameEdit = (EditText) findViewById(R.id.et_edit_projectversion_name);
        // Both fields start from the extras, so saving without edits resends the same name and
        // remark.
        nameEdit.setText(versionName);

        //初始化备注
        markEdit = (EditText) findViewById(R.id.et_edit_projectversion_mark);
        markEdit.setText(versionMark);

        saveButton = (Button) findViewById(R.id.btn_save_edit_projectversion);
        saveButton.setOnClickListener(this);

        deleteButton = (Button) findViewById(R.id.btn_delete_edit_projectversion);
        deleteButton.setOnClickListener(this);


        // The close icon only finishes the screen; nothing unsaved is sent.
        closeImage = (ImageView) findViewById(R.id.iv_edit_projectversion_finish);
        closeImage.setOnClickListener(this);

    }


}
