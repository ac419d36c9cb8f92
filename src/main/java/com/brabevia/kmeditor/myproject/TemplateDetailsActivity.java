/*
 * Shows one project template's preview image, size and name from the launching intent, and loads
 * the template's condition rows from the server in the background. onCreate reads the user id from
 * the "phones" preferences, starts the request, then binds ProjectTemplateAdapter to
 * projectMouldList. The network callback parses the JSON into a fresh list and passes it to
 * handler, which swaps the list contents and refreshes the adapter on the UI thread. Failures and
 * "0" markers in the reply show the no-data image instead. onResume and the edit button both rely
 * on lbid, the model id read from the local label file at the end of onCreate.
 */
package com.brabevia.kmeditor.myproject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ProjectTemplateAdapter;
import com.brabevia.kmeditor.ui.LabelEdit2Activity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmprintsdk.entity.LabelXml;
import com.brabevia.okhttp.OkHttpUtil;

import java.io.File;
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

/**
 * 项目模板列表
 */
public class TemplateDetailsActivity extends AppCompatActivity implements View.OnClickListener{

    public ImageView iv_project_template_details_finish;
    //lv列表
    public ListView lv_show_template_details;
    public TextView tv_show_template_size, tv_show_template_labelname,tv_show_labelname;
    //没有数据时的ImageView
    public ImageView iv_show_no_template_details;

    public BaseAdapter adapter;
    //lv数据
    public List<Map<String, String>> projectMouldList;
    public String userid, imag, labelname,lbid;

    public SharedPreferences getuseridSP;
    public ImageView iv_show_template;
    public Button btn_edit_mould;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_details);

        tv_show_labelname=(TextView) findViewById(R.id.tv_show_labelname);
        tv_show_template_size = (TextView) findViewById(R.id.tv_show_template_size);
        tv_show_template_labelname = (TextView) findViewById(R.id.tv_show_template_labelname);
        iv_show_template = (ImageView) findViewById(R.id.iv_show_template);
        lv_show_template_details = (ListView) findViewById(R.id.lv_show_template_details);
        iv_project_template_details_finish = (ImageView) findViewById(R.id.iv_project_template_details_finish);
        iv_project_template_details_finish.setOnClickListener(this);

        btn_edit_mould=(Button)findViewById(R.id.btn_edit_mould);
        btn_edit_mould.setOnClickListener(this);
        //没有数据显示的图片
        iv_show_no_template_details = (ImageView) findViewById(R.id.iv_show_no_template_details);

        projectMouldList = new ArrayList<>();

        // The user id is whatever a login stored under "userid"; with none stored an empty string
        // is sent to the server.
        getuseridSP = getSharedPreferences("phones", MODE_PRIVATE);
        userid = getuseridSP.getString("userid", "");

        Intent intent = getIntent();
        String getid = intent.getStringExtra("id");
        // The request starts before the adapter exists below; this is harmless because the result
        // reaches handler as a queued main-thread message, which cannot run until onCreate
        // returns.
        getUserProjectTemplateDetails(userid, getid);

        // The adapter keeps this exact list instance, so later updates must change its contents
        // rather than assign a new list.
        adapter = new ProjectTemplateAdapter(projectMouldList, getApplication());
        lv_show_template_details.setAdapter(adapter);

        String size = intent.getStringExtra("size");
        String tname = intent.getStringExtra("name");
        tv_show_template_size.setText(size);
        tv_show_template_labelname.setText(tname);

        // The "name" extra must be present, since toString() is called on it; the preview comes
        // from the local file <label path><name>.xlsd.
        Bitmap bitmap1 = LabelXml.loadPngFromPath(KMConfig.getLabelPath() + intent.getStringExtra("name").toString() + ".xlsd");

        iv_show_template.setImageBitmap(bitmap1);

        // lbid is the ModelId stored inside that same name-based file; onResume and the edit
        // button build paths of the form <label path><lbid>.xlsd from it.
        lbid = LabelXml.loadLabelFromFile(KMConfig.getLabelPath() + tv_show_template_labelname.getText().toString() + ".xlsd").ModelId;
    }

    /**
     * Created during field initialisation on the main thread, so messages run on the UI thread.
     * what == 0 carries the rows read from the response in obj; labelname was filled from it too.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Cleared and refilled in place so the adapter, which holds this list
                    // reference, sees the new rows.
                    projectMouldList.clear();
                    projectMouldList.addAll((List<Map<String, String>>) msg.obj);
                    // labelname was set by the network thread before this message was sent, so it
                    // is current when read here.
                    tv_show_labelname.setText(labelname);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_project_template_details_finish:
                finish();
                break;


            case R.id.btn_edit_mould:
                Intent intent=new Intent();
                // LabelEdit2Activity receives the model id, the displayed label name with .xlsd
                // appended, and a save path named by the model id.
                intent.putExtra("from","TemplateDetailsActivity");
                intent.putExtra("action", "edit");
                intent.putExtra("lid",lbid);
                intent.putExtra("lname",tv_show_template_labelname.getText().toString()+".xlsd");
                // This is the id-named path that onResume checks first, so a label saved there is
                // what the preview shows after returning.
                intent.putExtra("xpath",KMConfig.getLabelPath()+lbid+".xlsd");
                intent.setClass(this,LabelEdit2Activity.class);
                startActivity(intent);
                break;

        }

    }
    @Override
    protected void onResume() {
        //优先显示以模板id命名的本地文件，没有就显示以标签名命名的文件
        if(fileIsExists(KMConfig.getLabelPath()+lbid+".xlsd")){
            Bitmap bitmap2 = LabelXml.loadPngFromPath(KMConfig.getLabelPath()+lbid+".xlsd");
            iv_show_template.setImageBitmap(bitmap2);
        }else {

            Bitmap bitmap1 = LabelXml.loadPngFromPath(KMConfig.getLabelPath() + tv_show_template_labelname.getText().toString() + ".xlsd");
            iv_show_template.setImageBitmap(bitmap1);


        }

        super.onResume();
    }
    /**
     * 判断文件是否存在
     * @param strFile
     * @return
     */
    public static boolean fileIsExists(String strFile)
    {
        // Any exception from the check, such as a SecurityException from exists(), counts as the
        // file being missing.
        try
        {
            File f=new File(strFile);
            if(!f.exists())
            {
                return false;
            }

        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Shows the no-data image from the main looper, so it may be called from the request
     * callbacks.
     */
    private void showNoTemplateDetails() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                iv_show_no_template_details.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 得到项目模板列表
     *
     * @param userid     用户id
     * @param templateId 项目模板id
     */
    public void getUserProjectTemplateDetails(final String userid, final String templateId) {

        // Every view change made from the callbacks below goes through a main-looper Handler or
        // the field handler, never directly.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> map = new HashMap<>();
                //用户id
                map.put("userId", userid);
                //项目模板id
                map.put("templateId", templateId);

                // Posts userId and templateId as form fields to HttpServer + "/proTemplate/img";
                // onFailure covers network errors and only shows the no-data image.
                OkHttpUtil.post(KMConfig.HttpServer + "/proTemplate/img", map, new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        showNoTemplateDetails();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // The body is read once into a string; every later step parses this copy.
                        String result = response.body().string();

                        try {
                            //新数据先放入items,由handler替换原来数据
                            final List<Map<String, String>> items = new ArrayList<>();
                            JSONObject jsonObject = new JSONObject(result);

                            // imag and labelname are fields written on this thread; labelname is
                            // later read by handler when the message arrives.
                            imag = jsonObject.getString("img");
                            labelname = jsonObject.getString("labelName");
                            String conditionsJson = jsonObject.getString("conditions");
                            //先判断返回数据里面是否有数据
                            if (imag.equals("0") || labelname.equals("0") || conditionsJson.equals("0")) {

                                showNoTemplateDetails();

                            } else {

                                // Hidden before parsing the conditions; if parsing then throws,
                                // the catch below shows the image again.
                                new Handler(getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv_show_no_template_details.setVisibility(View.GONE);
                                    }
                                });

                                // conditions arrives as a string holding a JSON array, so it is
                                // parsed a second time here.
                                JSONArray array = new JSONArray(conditionsJson);

                                for (int i = 0; i < array.length(); i++) {
                                    Map<String, String> itemMap = new HashMap<>();

                                    JSONObject object = array.getJSONObject(i);
                                    // Each element needs all five keys. A missing key stops the
                                    // loop, leaves the list as it was and shows the no-data image.
                                    String modelId = object.getString("modelId");
                                    String key1 = object.getString("key1");
                                    String value1 = object.getString("value1");
                                    String key2 = object.getString("key2");
                                    String value2 = object.getString("value2");

                                    itemMap.put("modelId", modelId);
                                    itemMap.put("key1", key1);
                                    itemMap.put("value1", value1);
                                    itemMap.put("key2", key2);
                                    itemMap.put("value2", value2);

                                    items.add(itemMap);
                                }
                                // The whole list is sent in one message, so the visible rows
                                // change only after every element parsed.
                                handler.obtainMessage(0, items).sendToTarget();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showNoTemplateDetails();
                        }
                    }
                });
            }
        }).start();
    }

}
