/*
 * Creates a new version under a project by posting a non-blank version name and an optional remark
 * to the server's /version/save endpoint. The project id comes from the "pid" Intent extra and the
 * user id from the "phones" shared preferences. The save button checks the name, then
 * saveNewProjectVersion builds the form on a new thread and hands it to OkHttpUtil.post. The
 * callback parses the status, closes the screen on "1" and shows a retry message otherwise, both
 * on the UI thread.
 */
package com.brabevia.kmeditor.myproject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.okhttp.OkHttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建版本
 */
public class AddNewVersionActivity extends AppCompatActivity implements View.OnClickListener {
    public EditText et_projectversion_name;
    public EditText et_projectversion_mark;
    public Button btn_save_projectversion;
    public ImageView iv_addnew_projectversion_finish;
    public String pid;
    public SharedPreferences getuseridSP;
    public String status;
    public String userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_version);
        Intent intent = getIntent();
        // pid is null if the launcher did not put a "pid" extra.
        pid = intent.getStringExtra("pid");
        getuseridSP = getSharedPreferences("phones", Context.MODE_PRIVATE);
        // Falls back to an empty string when no "userid" has been stored.
        userid = getuseridSP.getString("userid", "");
        et_projectversion_name = (EditText) findViewById(R.id.et_projectversion_name);
        iv_addnew_projectversion_finish = (ImageView) findViewById(R.id.iv_addnew_projectversion_finish);
        iv_addnew_projectversion_finish.setOnClickListener(this);
        et_projectversion_mark = (EditText) findViewById(R.id.et_projectversion_mark);
        btn_save_projectversion = (Button) findViewById(R.id.btn_save_projectversion);
        btn_save_projectversion.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_addnew_projectversion_finish:
                finish();
                break;
            case R.id.btn_save_projectversion:
                // The version name is trimmed only for this check and sent as typed; the remark is
                // not checked.
                if (et_projectversion_name.getText().toString().trim().length() > 0) {
                    saveNewProjectVersion(pid, et_projectversion_name.getText().toString(), et_projectversion_mark.getText().toString(), userid);
                } else {
                    Toast.makeText(AddNewVersionActivity.this, "请输入版本号", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 保存新建的版本
     *
     * @param pid:     项目id
     * @param version: 版本名称
     * @param mark:    备注
     * @param userid:  用户id
     */
    public void saveNewProjectVersion(final String pid, final String version, final String mark, final String userid) {
        // A worker thread builds the form; the result arrives later through the Callback passed to
        // OkHttpUtil.post.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // isNew is always "true" from this screen.
                params.put("isNew", "true");
                params.put("pid", pid);
                params.put("version", version);
                params.put("mark", mark);
                params.put("userId", userid);
                // The endpoint is the configured server base with "/version/save" appended.
                String URL = KMConfig.HttpServer + "/version/save";
                OkHttpUtil.post(URL, params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged; no toast is shown and the screen stays
                        // open.
                        Log.e("login error", "onFailure: ", e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read once as a string before it is parsed.
                        String body = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            // If parsing fails, status is not reassigned and keeps any value from
                            // an earlier response on this screen.
                            status = jsonObject.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Only "1" counts as success; null or any other status shows the retry
                        // message.
                        if ("1".equals(status)) {
                            // The toast and finish run on the UI thread, so this callback thread
                            // returns.
                            runOnUiThread(() -> {
                                Toast.makeText(AddNewVersionActivity.this, "保存成功！！", Toast.LENGTH_SHORT).show();
                                finish();
                            });
                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(AddNewVersionActivity.this, "保存失败 请重试！！", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        }).start();
    }
}
