/*
 * Shows one package template. Its name and size come from intent extras, its preview bitmap from a
 * .xlsd file under the user's root directory, and its condition rows from the /pkgmodel/detail
 * server call. The network callback fills itemList and labelName, then sends message 0 to
 * updateHandler, which on the main thread sets the label name and tells the TemplateAdapter to
 * redraw. The placeholder image is toggled through posts to the main looper. onCreate reads the
 * label id out of the named .xlsd file, and both the edit button and onResume use that id to find
 * the edited copy.
 */
package com.brabevia.kmeditor.pkgproject;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.pkgproject.adapter.TemplateAdapter;
import com.brabevia.kmeditor.ui.LabelEditActivity;

import app.AppPaths;
import app.net.http.CloudCallback;
import app.net.http.HttpClient;
import app.net.http.RequestParams;
import app.util.KMApplication;
import app.util.JsonWrapper;
import app.table.XlsdCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KMPkgModelInfoActivity extends AppCompatActivity implements View.OnClickListener {

    public ListView listView;
    /**
     * Rows shown by TemplateAdapter, each a map with the keys modelId, key1, value1, key2 and
     * value2; loadModelDetail clears and refills this one list object.
     */
    public List<Map<String, String>> itemList;
    public BaseAdapter listAdapter;
    public String userId;
    public ImageView finishButton;
    public TextView labelNameText;
    public TextView templateSizeText;
    public TextView templateNameText;
    public ImageView templateImage;
    public Button editButton;
    public ImageView noTemplateImage;

    /**
     * Copied from the response's img field; the value "0" here, or in labelName or conditions,
     * selects the placeholder branch.
     */
    public String imgFlag;
    public String labelName;
    /**
     * Label id read from the .xlsd file named after the template; it names the edited copy,
     * <labelId>.xlsd, in the user's root directory.
     */
    public String labelId;

    /**
     * 更新消息
     */
    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message code 0 is acted on; it arrives after the row list has been rebuilt, so
            // the adapter redraws from the new rows.
            if (msg.what == 0) {
                labelNameText.setText(labelName);
                listAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * 判断是否存在
     */
    public static boolean fileExists(String strFile) {
        // A missing path gives false, and so does any exception thrown while checking.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;

        }

        return true;
    }

    private void postNoTemplateVisibility(final int visibility) {
        // Posting through a main-looper Handler lets the network callback change the view from
        // whatever thread it runs on; the change applies later, in order with other posts.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                noTemplateImage.setVisibility(visibility);
            }
        });
    }

    /**
     * 获取模版下标签属性
     */
    public void loadModelDetail(String userId, String modelId) {

        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("modelid", modelId);
        params.put("itemid", "");

        String url = AppConfig.serverUrl + "/pkgmodel/detail";
        HttpClient.requestWithCallback(this, url, params, new CloudCallback() {
            @Override
            public void handleResult(JsonWrapper jsonWrapper) {
                // The list is cleared before parsing so a repeated load replaces the rows. The
                // else branch and a parse failure send the refresh message afterwards.
                try {
                    itemList.clear();
                    imgFlag = jsonWrapper.getString("img");
                    labelName = jsonWrapper.getString("labelName");
                    String conditions = jsonWrapper.getString("conditions");
                    // Any of the three fields equal to "0" counts as no conditions; in this branch
                    // itemList is left cleared and no refresh message goes out.
                    if (imgFlag.equals("0") || labelName.equals("0") || conditions.equals("0")) {
                        //当从模版分组进入后，如果没有分组，显示提示图框，否则隐藏
                        postNoTemplateVisibility(View.VISIBLE);

                    } else {
                        //如果有分组，获取分组名字来填充
                        postNoTemplateVisibility(View.GONE);


                        // conditions is a JSON array string, and every element needs all five
                        // keys. getString throws on a missing key, which ends the loop: the catch
                        // below empties itemList, refreshes and shows the placeholder image.
                        JSONArray jsonArray = new JSONArray(conditions);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Map<String, String> itemMap = new HashMap<>();
                            JSONObject itemObject = jsonArray.getJSONObject(i);
                            String modelId = itemObject.getString("modelId");
                            String key1 = itemObject.getString("key1");
                            String value1 = itemObject.getString("value1");
                            String key2 = itemObject.getString("key2");
                            String value2 = itemObject.getString("value2");

                            itemMap.put("modelId", modelId);
                            itemMap.put("key1", key1);
                            itemMap.put("value1", value1);
                            itemMap.put("key2", key2);
                            itemMap.put("value2", value2);

                            KMPkgModelInfoActivity.this.itemList.add(itemMap);

                        }
                        // One refresh after the whole array is parsed, so the list is redrawn once
                        // per load.
                        KMPkgModelInfoActivity.this.updateHandler.sendEmptyMessage(0);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rows added before the bad element are dropped, so a failed parse shows no
                    // partial rows.
                    itemList.clear();
                    KMPkgModelInfoActivity.this.updateHandler.sendEmptyMessage(0);
                    postNoTemplateVisibility(View.VISIBLE);
                }
            }

        });


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_project_template_details_finish:
                finish();
                break;
            case R.id.btn_edit_mould:
                // Opens LabelEditActivity on the template's file. Example: with the name field
                // "box" and labelId "L7", lname is "box.xlsd" and xpath is the root directory
                // string followed by "L7.xlsd", with no separator added between them.
                Intent data = new Intent();
                data.putExtra("from", "TemplateDetailsActivity");
                data.putExtra("action", "edit");

                data.putExtra("lid", labelId);
                data.putExtra("lname", templateNameText.getText().toString() + ".xlsd");
                String upath = AppPaths.getUserRootDir(KMApplication.getInstance().getUid());
                data.putExtra("xpath", upath + labelId + ".xlsd");

                data.setClass(this, LabelEditActivity.class);
                startActivity(data);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pkgentity_model_detail_activity);
        //模版名字
        labelNameText = (TextView) findViewById(R.id.tv_show_labelname);
        //模版尺寸
        templateSizeText = (TextView) findViewById(R.id.tv_show_template_size);
        //元素名字
        templateNameText = (TextView) findViewById(R.id.tv_show_template_labelname);
        //模版图片
        templateImage = (ImageView) findViewById(R.id.iv_show_template);

        //模版元素
        listView = (ListView) findViewById(R.id.lv_show_template_details);

        finishButton = (ImageView) findViewById(R.id.iv_project_template_details_finish);
        finishButton.setOnClickListener(this);
        editButton = (Button) findViewById(R.id.btn_edit_mould);
        editButton.setOnClickListener(this);
        noTemplateImage = (ImageView) findViewById(R.id.iv_show_no_template_details);

        // Created before loadModelDetail is called, since the callback clears and fills it.
        itemList = new ArrayList<>();

        //用户编号
        userId = KMApplication.getInstance().getUserId_2();

        Intent intent = getIntent();
        // The request is issued before the adapter is attached; updates reach the screen only
        // through updateHandler, which uses listAdapter when message 0 arrives.
        loadModelDetail(userId, intent.getStringExtra("id"));
        listAdapter = new TemplateAdapter(itemList, this.getApplication());

        listView.setAdapter(listAdapter);

        templateSizeText.setText(intent.getStringExtra("size"));
        templateNameText.setText(intent.getStringExtra("name"));

        String path = AppPaths.getUserRootDir(KMApplication.getInstance().getUid());
        // The name extra must be present: calling toString on a missing extra throws here.
        Bitmap tempImage = XlsdCodec.loadPreviewBitmap(path + intent.getStringExtra("name").toString() + ".xlsd");
        templateImage.setImageBitmap(tempImage);

        // loadFile parses the .xlsd named after the template text, which was just set from the
        // name extra, and keeps only its labelId for the edit button and onResume.
        labelId = XlsdCodec.loadFile(path + templateNameText.getText().toString() + ".xlsd").labelId;

    }

    @Override
    protected void onResume() {

        String path = AppPaths.getUserRootDir(KMApplication.getInstance().getUid());
        //判断模版编辑后存储的图片是否存在
        Bitmap tempImage;
        // onResume also runs right after onCreate, so this check picks the first picture shown:
        // the <labelId>.xlsd copy if it exists, otherwise the file named after the template.
        if (fileExists(path + labelId + ".xlsd")) {
            tempImage = XlsdCodec.loadPreviewBitmap(path + labelId + ".xlsd");
        } else {
            //模版编辑后才会生成图片，未编辑，则获取原模版图片
            tempImage = XlsdCodec.loadPreviewBitmap(path + templateNameText.getText().toString() + ".xlsd");
        }

        templateImage.setImageBitmap(tempImage);


        super.onResume();

    }
}
