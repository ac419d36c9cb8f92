/*
 * Form for adding a version to the project whose id arrives in the pid extra. The id is shown on
 * screen with the project name left blank. Pressing save checks the name and, from a new thread,
 * sends userId, pid, version, mark and isNew true to /version/save. VersionNewCallback writes the
 * reply status into the status field and closes this screen on success.
 */
package com.brabevia.kmeditor.pkgproject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.net.http.HttpUtil2;
import app.util.KMApplication;

import java.util.HashMap;
import java.util.Map;

public class KMPkgVersionNewActivity extends BaseActivity implements View.OnClickListener {
    public EditText nameEdit;
    public EditText markEdit;

    public Button saveButton;
    public String pid;
    public String userId;
    public String status;

    /**
     * Names this screen's layout for BaseActivity.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_new_version;
    }

    public void saveNewVersion(String pid, String version, String mark, String userId) {

        new Thread(() -> {

            Map<String, String> map = new HashMap<>();
            map.put("userId", userId);
            map.put("pid", pid);
            map.put("version", version);
            map.put("mark", mark);
            map.put("isNew", "true");

            // Inside the lambda, this is the enclosing activity, so the callback can set its
            // status and finish it.
            HttpUtil2.httpGet(AppConfig.serverUrl + "/version/save", map, new VersionNewCallback(this));

        }).start();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_projectversion:
                // The check trims, so "   " is refused, but the text sent is untrimmed: " v2 "
                // goes out with its spaces.
                if (nameEdit.getText().toString().trim().length() <= 0) {
                    Toast.makeText(KMPkgVersionNewActivity.this, "请输入版本号", Toast.LENGTH_SHORT).show();
                } else {
                    saveNewVersion(pid, nameEdit.getText().toString(), markEdit.getText().toString(), userId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeaderTitle("新增版本");

        Intent intent = getIntent();
        pid = intent.getStringExtra("pid");
        userId = KMApplication.getInstance().getUserId_2();

        ViewUtil.setTextAndGet(this, R.id.tv_projectid, pid);
        // The project name field is set empty; only the id is known here.
        ViewUtil.setTextAndGet(this, R.id.tv_projectname, "");

        nameEdit = (EditText) findViewById(R.id.et_projectversion_name);

        markEdit = (EditText) findViewById(R.id.et_projectversion_mark);

        saveButton = (Button) findViewById(R.id.btn_save_projectversion);
        saveButton.setOnClickListener(this);

    }


}
