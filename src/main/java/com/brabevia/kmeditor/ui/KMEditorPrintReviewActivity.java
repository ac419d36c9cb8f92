/*
 * Shows one past print job: onCreate reads a print id from the launching intent, looks up its
 * record, and fills the preview image, the time, position, user, device, serial and label fields,
 * and a key/value list built from the record's JSON content. The edit control reopens the linked
 * label in LabelEditActivity when it can still be loaded, and the back control or back key closes
 * the screen. When no record is found, the views keep their layout defaults.
 */
package com.brabevia.kmeditor.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanPrintRecord;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.ImportanceAdapter;

import app.table.XlsdCodec;
import app.util.StringUtils;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KMEditorPrintReviewActivity extends BaseActivity implements View.OnClickListener {

    private ImageView previewImage;

    private void setPreviewImage(ImageView mImageView, Bitmap bmp) {
        mImageView.setImageBitmap(bmp);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kmeditor_activity_printreview;
    }

    /**
     * Shared by the back key and the back control as the exit path.
     */
    void exitPage() {
        finish();
    }

    /**
     * Set in onCreate; the edit handler relies on printRecord being null when the lookup failed.
     */
    String printId;
    BeanPrintRecord printRecord;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.goback) {
            exitPage();
            finish();
        } else if (id == R.id.ll_Edit) {
            // If the label record has been deleted, and we cannot find the label itself, then cancel the editing.
            if (printRecord == null || LabelManager.loadLabel(printRecord.modelid,
                    null, false) == null) {
                ToastUtil.showText("不能编辑。无关联标签，可能未保存或已删除");
            } else {
                //更改Action标识为edit，并且跳转
                Intent intent = new Intent();
                // LabelEditActivity receives action "edit" and the record's modelid under "lid";
                // finish() afterwards closes this review screen.
                intent.putExtra("action", "edit");
                intent.putExtra("lid", printRecord.modelid);
                intent.setClass(KMEditorPrintReviewActivity.this, LabelEditActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleText("打印回顾");

        ViewUtil.setOnClickListener(this, R.id.goback, this);
        ViewUtil.setOnClickListener(this, R.id.ll_Edit, this);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String action = intent.getStringExtra("from");

        // String.valueOf on the Object from bundle.get turns a missing "printid" key into the text
        // "null"; only an intent without extras gives null.
        printId = bundle == null ? null : String.valueOf(bundle.get("printid"));
        printRecord = ModelDatabase.findPrintRecord(printId);
        if (printRecord != null) {
            Bitmap bmp = XlsdCodec.loadPreviewBitmap(printRecord.pngpath);
            previewImage = (ImageView) findViewById(R.id.printviewlabelimage);
            setPreviewImage(previewImage, bmp);
            // printtime must hold a decimal millisecond count, since Long.parseLong throws on
            // anything else.
            ViewUtil.setTextOfView(this, R.id.tv_time, StringUtils.formatDateTimeMillis(Long.parseLong(printRecord.printtime)));
            ViewUtil.setTextOfView(this, R.id.tv_position, printRecord.printpos);
            ViewUtil.setTextOfView(this, R.id.tv_user, printRecord.userid);
            ViewUtil.setTextOfView(this, R.id.tv_dev, printRecord.devname);
            ViewUtil.setTextOfView(this, R.id.tv_serial, printRecord.serialid);
            ViewUtil.setTextOfView(this, R.id.labelName, printRecord.labelspec);

            ListView listView_Content = (ListView) findViewById(R.id.content);
            List<Map<String, String>> contentDatas = new ArrayList<>();
            JSONObject obj;
            try {
                // Each top-level key of the content JSON becomes one row, e.g.
                // {"name":"A","qty":"3"} gives the rows name/A and qty/3.
                obj = new JSONObject(printRecord.content);
                Iterator keys = obj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String val = obj.getString(key);
                    Map<String, String> itemData = new HashMap<>();
                    itemData.put("key", key);
                    itemData.put("val", val);
                    contentDatas.add(itemData);
                }
            } catch (JSONException e) {
            }
            // Rows use the keys "key" and "val", bound to tv_key and tv_val in item_keyvalue;
            // after a parse error the rows collected so far are still shown.
            listView_Content.setAdapter(new ImportanceAdapter(KMEditorPrintReviewActivity.this, contentDatas, R.layout.item_keyvalue,
                    new String[]{"key", "val"}, new int[]{R.id.tv_key, R.id.tv_val}));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key here routes it through exitPage and keeps the default handling
        // from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
