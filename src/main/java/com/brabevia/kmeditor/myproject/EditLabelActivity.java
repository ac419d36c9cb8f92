/*
 * Edits one label of a model: its name, its terminal type, and the key/value rows shown in a
 * preview list. The label id, name and type arrive as intent extras, and the user id comes from
 * the "phones" preferences. Each server call starts a new thread and posts form parameters with
 * OkHttpUtil. The list load hands its parsed rows to the handler, while saves and deletes toast
 * through runOnUiThread and then either reload the list via getMouldlList or close the screen.
 * editLable copies a picked row into the edit fields and records its id in getModelid for later
 * row saves and deletes.
 */
package com.brabevia.kmeditor.myproject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ProjectlabelEditAdapter;
import com.brabevia.kmeditor.setting.UpMouldData;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.okhttp.OkHttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditLabelActivity extends AppCompatActivity implements View.OnClickListener,UpMouldData {

    public ImageView iv_edit_projectlabel_finish;
    public Button btn_save_edit_label;
    public Button btn_delete_edit_label;
    public EditText et_edit_label_one;
    public EditText et_edit_label_two;
    public EditText et_projectlabel_one;
    public EditText et_projectlabel_two;
    public Button btn_save_projectlabel;
    public Button btn_delete_projectlabel;

    public BaseAdapter adapter;
    /**
     * Backing list shared with ProjectlabelEditAdapter; only the handler changes its contents,
     * always on the UI thread.
     */
    public List<Map<String, String>> projectLabelEditList;
    public SharedPreferences getuseridSP ;

    /**
     * Holds the "lableId" extra and is sent as modelId in every request this screen makes.
     */
    public String modelId;
    public String userid;
    public EditText et_projecteditlabel_name;
    public Spinner spinner_editlabbel_three;

    /**
     * Last status string parsed by a save or delete callback; it is written on the callback
     * thread, and reset to null when the body is not valid JSON so an earlier "1" is not reused.
     */
    public String status;
    /**
     * Text of the current spinner choice, "手机" or "电脑"; it stays null until the spinner reports a
     * selection.
     */
    public String getTypeThree;

    private ArrayAdapter<String> arr_adapter;
    /**
     * Network callbacks run off the main thread. They post what=0 with the parsed rows in obj here
     * so that the list swap and adapter refresh happen on the thread that created this handler,
     * which is the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Clearing before addAll makes each load replace the rows; when the server
                    // status is not "1" an empty list arrives and the preview becomes empty.
                    projectLabelEditList.clear();
                    projectLabelEditList.addAll((List<Map<String, String>>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
    public String lableName;
    public ListView lv_show_label_edit;
    public String lableType;
    /**
     * Spinner items, filled once by spinnerGetTermThree with the label's current type first.
     */
    public List<String> listone;
    public LinearLayout ll_edit_all_label;
    /**
     * Id of the preview row last picked through editLable; null until a row is picked, and sent as
     * the id for row saves and deletes.
     */
    public String getModelid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_label);

        //获取ModelID
        Intent intent = getIntent();
        modelId = intent.getStringExtra("lableId");
        lableName = intent.getStringExtra("lableName");
        lableType = intent.getStringExtra("lableType");

        getuseridSP  = getSharedPreferences("phones",MODE_PRIVATE);
        // An empty string is used when no user id was ever stored.
        userid = getuseridSP.getString("userid", "");

        //预览框输入
        et_edit_label_one = (EditText) findViewById(R.id.et_edit_label_one);
        et_edit_label_two = (EditText) findViewById(R.id.et_edit_label_two);
        //目标框输入
        et_projectlabel_one = (EditText) findViewById(R.id.et_projectlabel_one);
        et_projectlabel_two = (EditText) findViewById(R.id.et_projectlabel_two);

        //编辑标签完成
        iv_edit_projectlabel_finish = (ImageView) findViewById(R.id.iv_edit_projectlabel_finish);
        iv_edit_projectlabel_finish.setOnClickListener(this);
        //保存标签
        btn_save_edit_label = (Button) findViewById(R.id.btn_save_edit_label);
        btn_save_edit_label.setOnClickListener(this);
        //删除标签
        btn_delete_edit_label = (Button) findViewById(R.id.btn_delete_edit_label);
        btn_delete_edit_label.setOnClickListener(this);
        //保存项目标签
        btn_save_projectlabel = (Button) findViewById(R.id.btn_save_projectlabel);
        btn_save_projectlabel.setOnClickListener(this);
        //删除项目标签
        btn_delete_projectlabel = (Button) findViewById(R.id.btn_delete_projectlabel);
        btn_delete_projectlabel.setOnClickListener(this);
        //标签名称
        et_projecteditlabel_name = (EditText) findViewById(R.id.et_projecteditlabel_name);
        // 终端
        spinner_editlabbel_three = (Spinner) findViewById(R.id.spinner_editlabbel_three);
        //标签编辑区域
        ll_edit_all_label = (LinearLayout) findViewById(R.id.ll_edit_all_label);

        listone = new ArrayList<>();

        et_projecteditlabel_name.setText(lableName);

        //预览
        lv_show_label_edit = (ListView) findViewById(R.id.lv_show_label_edit);
        projectLabelEditList = new ArrayList<>();
        // Starting the load before the adapter exists works because rows reach the list only
        // through the handler, whose message runs on the UI thread after onCreate has returned and
        // the adapter is set.
        getProjectlabelEditList(userid,modelId);
        adapter = new ProjectlabelEditAdapter(projectLabelEditList, this,this);
        lv_show_label_edit.setAdapter(adapter);
        
        

        // Needs lableType from the intent, since the list order depends on it.
        spinnerGetTermThree();
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //编辑标签完成
            case R.id.iv_edit_projectlabel_finish: {
                finish();
                break;
            }
            //保存标签
            case R.id.btn_save_edit_label: {
                // Saving a row needs a non-blank first key and first value; the second pair must
                // be either both filled or both left empty.
                if (et_edit_label_one.getText().toString().trim().length() > 0 && et_projectlabel_one.getText().toString().trim().length() > 0) {

                    // Both second fields non-blank: the row is saved with all four values as
                    // typed, untrimmed.
                    if (et_projectlabel_two.getText().toString().trim().length() > 0 && et_edit_label_two.getText().toString().trim().length() > 0) {
                        saveEditLabelValue(getModelid,modelId,userid,
                                et_edit_label_one.getText().toString(),et_projectlabel_one.getText().toString(),
                                et_edit_label_two.getText().toString(),et_projectlabel_two.getText().toString());
                    } else if (et_projectlabel_two.getText().toString().trim().length() == 0 && et_edit_label_two.getText().toString().trim().length() ==0) {
                        // Blank after trimming is not enough here: key2 "" with value2 "" saves an
                        // empty second pair, but key2 " " with value2 "" fails equals("") and only
                        // toasts.
                        if (et_edit_label_two.getText().toString().equals("") && et_projectlabel_two.getText().toString().equals("")) {
                            saveEditLabelValue(getModelid,modelId,userid,
                                    et_edit_label_one.getText().toString(),et_projectlabel_one.getText().toString(),
                                    et_edit_label_two.getText().toString(),et_projectlabel_two.getText().toString());
                        }else{
                            Toast.makeText(this, "请输入参数！！", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(this, "请输入参数！！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "请输入参数！！", Toast.LENGTH_SHORT).show();
                }

                break;
            }
            //删除标签
            case R.id.btn_delete_edit_label: {
                // Sends whatever getModelid holds, so the row picked last through editLable is the
                // one deleted; if none was picked, the id is null.
                deleteEditLabelValue(getModelid,modelId,userid);
                break;
            }

            //保存项目标签
            case R.id.btn_save_projectlabel: {

                String type;
                // Maps the spinner text to a type code: "手机" gives "1", any other choice gives
                // "0". getTypeThree has to be set by the spinner before this click.
                if(getTypeThree.equals("手机")){
                    type = "1";
                }else {
                    type = "0";
                }
                if (et_projecteditlabel_name.getText().toString().trim().length() > 0) {
                    // The name is checked trimmed but sent as typed, with any surrounding spaces.
                    saveEditLabel(modelId,userid,et_projecteditlabel_name.getText().toString(),type);
                }else{
                    Toast.makeText(this, "请完善信息！！", Toast.LENGTH_SHORT).show();
                }
                
                break;
            }
            //删除项目标签
            case R.id.btn_delete_projectlabel: {
                // Unlike the row delete, this uses only modelId and userid, not getModelid.
                deleteEditLabel(modelId,userid);
                break;
            }
        }
    }

    //获取终端类型
    public void spinnerGetTermThree() {
        // Puts the label's current type first so the spinner's default position 0 matches it; e.g.
        // lableType "电脑" gives ["电脑", "手机"], and getTypeThree becomes "电脑" once position 0 is
        // reported.
        if (lableType.equals("手机")) {
            listone.add("手机");
            listone.add("电脑");
        } else {
            listone.add("电脑");
            listone.add("手机");
        }

        // simple_spinner_item draws the closed spinner; the dropdown resource set next draws the
        // open list.
        arr_adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listone);

        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_editlabbel_three.setAdapter(arr_adapter);
        spinner_editlabbel_three.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //选中后的操作内容
                getTypeThree = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // 获取项目标签预览
    public void getProjectlabelEditList(final String userid ,final String modelId) {
        // Runs on a worker thread. The rows are parsed inside the OkHttp callback, and then handler
        // message 0 swaps them into the list and notifies the adapter on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId",userid);
                params.put("modelId",modelId);
                // Posts userId and modelId to /label/conditions; onFailure posts no message, so
                // the preview keeps its current rows.
                OkHttpUtil.post(KMConfig.HttpServer + "/label/conditions" ,params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        String res= response.body().string();
                        try {
                            // Collected into a fresh list so that each reload replaces the previous
                            // rows.
                            final List<Map<String, String>> rows = new ArrayList<>();
                            JSONObject jsonObject = new JSONObject(res);
                            // getString throws JSONException when status or content is missing;
                            // the catch then skips the handler message and nothing changes on
                            // screen.
                            String status = jsonObject.getString("status");
                            String content = jsonObject.getString("content");

                            if(status.equals("1")){
                                // content is itself JSON array text and is parsed a second time;
                                // an element lacking id, key1, value1, key2 or value2 throws, and
                                // the whole load is dropped through the catch.
                                JSONArray project = new JSONArray(content);
                                for (int i = 0; i < project.length(); i++) {
                                    Map<String, String> projectMap = new HashMap<>();
                                    JSONObject projectArration = project.getJSONObject(i);
                                    String id = projectArration.getString("id");
                                    String key1 = projectArration.getString("key1");
                                    String value1 = projectArration.getString("value1");
                                    String key2 = projectArration.getString("key2");
                                    String value2 = projectArration.getString("value2");
                                    projectMap.put("id", id);
                                    projectMap.put("key1", key1);
                                    projectMap.put("value1", value1);
                                    projectMap.put("key2", key2);
                                    projectMap.put("value2", value2);
                                    rows.add(projectMap);
                                }
                            }
                            // Message 0 carries the new rows to the handler; the shared list is
                            // not touched here because this callback is not on the UI thread.
                            handler.obtainMessage(0, rows).sendToTarget();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void getMouldlList() {
        // Reloads the preview with the stored userid and modelId; the row save and row delete
        // success paths call it too.
        getProjectlabelEditList(userid,modelId);
    }

    @Override
    public void editLable(String key1, String value1, String key2, String value2, String id) {
        // Keys go into the et_edit_label fields and values into the et_projectlabel fields, the
        // same pairing saveEditLabelValue reads back on save.
        et_edit_label_one.setText(key1);
        et_projectlabel_one.setText(value1);
        et_edit_label_two.setText(key2);
        et_projectlabel_two.setText(value2);
        getModelid = id;
        // The row editing area is shown only once a row has been picked here.
        ll_edit_all_label.setVisibility(View.VISIBLE);
    }

    //删除项目标签预览
    public void deleteEditLabelValue(final String id,final String modelId,final String userid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // editType tells the three /label/save requests apart: "1" from
                // saveEditLabelValue, "2" from saveEditLabel, and "3" here.
                params.put("editType","3");
                params.put("id",id);
                params.put("modelId",modelId);
                params.put("userId",userid);

                OkHttpUtil.post(KMConfig.HttpServer + "/label/save" ,params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged; no toast is shown and the list is not
                        // reloaded.
                        Log.e("login error", "onFailure: ", e);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        String res= response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            status = jsonObject.getString("status");

                        } catch (JSONException e) {
                            // Nulling status makes the check below fail, so a bad body shows the
                            // failure toast.
                            status = null;
                            e.printStackTrace();
                        }

                        // Comparing with the literal first also handles a null status.
                        if("1".equals(status)){

                            runOnUiThread(() -> {
                                Toast.makeText(EditLabelActivity.this, "删除成功！！", Toast.LENGTH_SHORT).show();

                                // A successful delete reloads the preview, which starts another
                                // background request.
                                getMouldlList();

                            });
                        }else{
                            runOnUiThread(() -> {
                                Toast.makeText(EditLabelActivity.this, "删除失败 请重试！！", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        }).start();
    }

    //保存项目标签
    public void saveEditLabel(final String modelid,final String userId,final String labelName,final String type ) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // Sends the edited name and the spinner's type code for this label.
                params.put("editType","2");
                params.put("modelId",modelid);
                params.put("userId",userId);
                params.put("labelname",labelName);
                params.put("type",type);
                OkHttpUtil.post(KMConfig.HttpServer + "/label/save" ,params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("login error", "onFailure: ", e);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        String res= response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            status = jsonObject.getString("status");

                        } catch (JSONException e) {
                            status = null;
                            e.printStackTrace();
                        }

                        if("1".equals(status)){

                            runOnUiThread(() -> {
                                Toast.makeText(EditLabelActivity.this, "保存成功！！", Toast.LENGTH_SHORT).show();

                                // After saving the label itself the screen closes instead of
                                // reloading.
                                finish();

                            });
                        }else{
                            runOnUiThread(() -> {
                                Toast.makeText(EditLabelActivity.this, "保存失败 请重试！！", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        }).start();
    }

    //删除项目标签
    public void deleteEditLabel(final String modelId,final String userId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // No editType here; the whole label is removed through the separate /label/delete
                // endpoint.
                params.put("modelId",modelId);
                params.put("userId",userId);
                OkHttpUtil.post(KMConfig.HttpServer + "/label/delete" ,params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("login error", "onFailure: ", e);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        String res= response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            status = jsonObject.getString("status");
                        } catch (JSONException e) {
                            status = null;
                            e.printStackTrace();
                        }
                        if("1".equals(status)){
                            runOnUiThread(() -> {
                                Toast.makeText(EditLabelActivity.this, "删除成功！！", Toast.LENGTH_SHORT).show();
                                // The label no longer exists after a successful delete, so the
                                // screen closes.
                                finish();
                            });
                        }else{
                            runOnUiThread(() -> {
                                Toast.makeText(EditLabelActivity.this, "删除失败 请重试！！", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        }).start();
    }

    //保存项目标签预览
    public void saveEditLabelValue(final String id,final String modelId,final String userid,
                                   final String key1,final String value1,
                                   final String key2,final String value2) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // id is getModelid from onClick, so the save applies to the row last picked
                // through editLable.
                params.put("editType","1");
                params.put("id",id);
                params.put("modelId",modelId);
                params.put("userId",userid);
                params.put("key1",key1);
                params.put("value1",value1);
                params.put("key2",key2);
                params.put("value2",value2);

                OkHttpUtil.post(KMConfig.HttpServer + "/label/save" ,params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("login error", "onFailure: ", e);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        String res= response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            status = jsonObject.getString("status");

                        } catch (JSONException e) {
                            status = null;
                            e.printStackTrace();
                        }

                        if("1".equals(status)){

                            runOnUiThread(() -> {
                                Toast.makeText(EditLabelActivity.this, "保存成功！！", Toast.LENGTH_SHORT).show();

                                // Reloads the preview so the saved row's new values show in the
                                // list.
                                getMouldlList();

                            });
                        }else{
                            runOnUiThread(() -> {
                                Toast.makeText(EditLabelActivity.this, "保存失败 请重试！！", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        }).start();
    }
}
