/*
 * Shows one project's details, prefilled from intent extras, and saves edits to the server.
 * intentGetPut puts the id in project_id and copies the name, printers, mark and version extras
 * into the views. The save button checks the name and calls saveEditProject, which posts the form
 * from a new thread and closes the screen on a "1" status. The delete button and the close icon
 * both just finish the activity.
 */
package com.brabevia.kmeditor.myproject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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

public class EditProjectActivity extends AppCompatActivity implements View.OnClickListener {

    public Button btn_save_edit_project;
    public Button btn_delete_project;
    public ImageView iv_edit_project_finish;
    public String project_id;
    public EditText et_edit_project_name;           //项目名称
    public EditText et_edit_project_printers;       //打印机
    public EditText edit_project_mark;              //备注
    public TextView tv_show_project_version;        //项目版本
    /**
     * Status string parsed from the save response, written on the callback thread.
     */
    public String status;
    public SharedPreferences getuseridSP;
    public String userid ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_project);

        getuseridSP  = getSharedPreferences("phones",MODE_PRIVATE);
        // An empty string is used when no user id was ever stored.
        userid = getuseridSP.getString("userid", "");

        //保存修改项目
        btn_save_edit_project = (Button) findViewById(R.id.btn_save_edit_project);
        btn_save_edit_project.setOnClickListener(this);
        //删除项目
        btn_delete_project = (Button) findViewById(R.id.btn_delete_project);
        btn_delete_project.setOnClickListener(this);
        //取消
        iv_edit_project_finish = (ImageView) findViewById(R.id.iv_edit_project_finish);
        iv_edit_project_finish.setOnClickListener(this);
        et_edit_project_name = (EditText) findViewById(R.id.et_edit_project_name);
        et_edit_project_printers = (EditText) findViewById(R.id.et_edit_project_printers);
        edit_project_mark = (EditText) findViewById(R.id.edit_project_mark);
        tv_show_project_version = (TextView) findViewById(R.id.tv_show_project_version);

        // Must run after the views are looked up, because it writes the extras into them.
        intentGetPut();
    }
    //取值
    public void intentGetPut(){
        Intent intent = getIntent();
        // Kept only in this field and sent back as id when saving.
        project_id = intent.getStringExtra("id");
        et_edit_project_name.setText(intent.getStringExtra("name"));
        et_edit_project_printers.setText(intent.getStringExtra("printers"));
        edit_project_mark.setText(intent.getStringExtra("mark"));
        // The version is shown here and read back from this TextView as versionNum on save, so it
        // goes out as it was received.
        tv_show_project_version.setText(intent.getStringExtra("version"));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //保存修改项目
            case R.id.btn_save_edit_project:{
                // Only the name is required, checked after trimming; printers and mark may be
                // empty, and every value is sent as typed.
                if (et_edit_project_name.getText().toString().trim().length() > 0) {
                    saveEditProject(et_edit_project_name.getText().toString(),
                                project_id,et_edit_project_printers.getText().toString(),
                                edit_project_mark.getText().toString(),userid,
                                tv_show_project_version.getText().toString());
                } else {
                    Toast.makeText(this, "请完善信息", Toast.LENGTH_SHORT).show();
                }
                break;
            }case R.id.btn_delete_project:{
                // No request is made; this only closes the screen.
                finish();
                break;
            }case R.id.iv_edit_project_finish:{
                finish();
                break;
            }
        }
    }

    //项目修改保存
    public void saveEditProject(final String name, final String id, final String printers, final String mark,final String userid,final String versionNum) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // isNew goes out as "false" together with the existing project id.
                params.put("isNew","false");
                params.put("id",id);
                params.put("projectName",name);
                params.put("printers",printers);
                params.put("mark",mark);
                params.put("userId",userid);
                params.put("versionNum",versionNum);

                OkHttpUtil.post(KMConfig.HttpServer + "/project/save" ,params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged; the form stays open with no toast.
                        Log.e("login error", "onFailure: ", e);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        String res= response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            status = jsonObject.getString("status");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Only a "1" status shows the success toast and closes the screen; any
                        // other value, including null, keeps the form open with the failure toast.
                        if("1".equals(status)){

                            runOnUiThread(() -> {
                                Toast.makeText(EditProjectActivity.this, "保存成功！！", Toast.LENGTH_SHORT).show();

                                finish();

                            });
                        }else{
                            runOnUiThread(() -> {
                                Toast.makeText(EditProjectActivity.this, "保存失败 请重试！！", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        }).start();
    }
}
