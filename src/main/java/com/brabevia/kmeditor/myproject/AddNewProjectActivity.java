/*
 * Creates a new project by posting a name, printers and a remark to the server's /project/save
 * endpoint, together with the user id read from the "phones" shared preferences. The save button
 * goes through isNullMessage, which requires a non-blank name before saveNewProject starts a
 * thread that makes the asynchronous post. The response status chooses between a success message
 * that closes the screen, a separate message for "-1", and a generic failure message.
 */
package com.brabevia.kmeditor.myproject;

import android.content.Context;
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
import com.brabevia.kmlib.kmcommon.common.KMToast;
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
 * 新建项目
 */
public class AddNewProjectActivity extends AppCompatActivity implements View.OnClickListener {
    public EditText et_project_name;
    public EditText et_project_printers;
    public EditText et_project_mark;
    public Button btn_save_project;
    public ImageView iv_addnew_project_finish;
    /**
     * Holds the "phones" preferences, the same store that AddNewVersionActivity reads the user id
     * from.
     */
    public SharedPreferences getuseridSP;
    /**
     * Set to an empty string when no "userid" has been stored.
     */
    public String userid;
    /**
     * Written on the network callback thread with the status parsed from the response.
     */
    public String status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_project);
        et_project_name = (EditText) findViewById(R.id.et_project_name);
        et_project_printers = (EditText) findViewById(R.id.et_project_printers);
        et_project_mark = (EditText) findViewById(R.id.et_project_mark);
        getuseridSP = getSharedPreferences("phones", Context.MODE_PRIVATE);
        userid = getuseridSP.getString("userid", "");
        btn_save_project = (Button) findViewById(R.id.btn_save_project);
        btn_save_project.setOnClickListener(this);
        iv_addnew_project_finish = (ImageView) findViewById(R.id.iv_addnew_project_finish);
        iv_addnew_project_finish.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_addnew_project_finish:
                finish();
                break;
            case R.id.btn_save_project:
                isNullMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Only the project name is validated; printers and mark may be empty and are sent as typed.
     */
    public void isNullMessage() {
        if (et_project_name.getText().toString().trim().length() > 0) {
            // The name is trimmed for the check but sent untrimmed.
            saveNewProject(et_project_name.getText().toString(), et_project_printers.getText().toString(), et_project_mark.getText().toString(), userid);
        } else {
            Toast.makeText(AddNewProjectActivity.this, "请完善信息", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存新建的项目
     *
     * @param projectName: 项目名称
     * @param printers:    打印机
     * @param mark:        备注
     * @param userId:      用户id
     */
    public void saveNewProject(final String projectName, final String printers, final String mark, final String userId) {
        // A worker thread builds the form and hands it to OkHttpUtil.post, which reports back
        // through the Callback below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // isNew is always "true" from this screen.
                params.put("isNew", "true");
                params.put("projectName", projectName);
                params.put("printers", printers);
                params.put("mark", mark);
                params.put("userId", userId);
                String URL = KMConfig.HttpServer + "/project/save";
                OkHttpUtil.post(URL, params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged, so the user sees no message and the
                        // screen stays open.
                        Log.e("login error", "onFailure: ", e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read once as a string before it is parsed.
                        String body = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            status = jsonObject.getString("status");
                        } catch (JSONException e) {
                            status = null;
                            e.printStackTrace();
                        }
                        // Comparing from the literal keeps a null status on the failure branch.
                        // Status is null when the body is not JSON with a status field.
                        if ("1".equals(status)) {
                            KMToast.show("新建成功！！");
                            finish();
                        } else if ("-1".equals(status)) {
                            // A "-1" status gets its own message and the screen stays open, so the
                            // name can be changed and saved again.
                            KMToast.show("项目名称重复 请重新输入！！");
                        } else {
                            KMToast.show("新建项目失败 请重试！！");
                        }
                    }
                });
            }
        }).start();
    }
}
