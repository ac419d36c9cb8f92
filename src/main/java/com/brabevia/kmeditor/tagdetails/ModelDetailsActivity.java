/*
 * Shows the details of one label template and starts purchase, editing and sharing from them.
 * initData reads the template id from the intent and the user id from the "phones" preferences,
 * then getModelInfo posts both to the server. The response callback copies the JSON fields into
 * this object's string fields and sends message 0 to the handler. The handler, on the main thread,
 * derives the numeric paper type, fills the views and loads the preview into localBitmap. onClick
 * reads those same fields, so editing depends on the response having arrived.
 */
package com.brabevia.kmeditor.tagdetails;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.Cjson;
import com.brabevia.kmeditor.shopping.PurchasePaperOrEquipmenActivity;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmeditor.ui.LabelEdit2Activity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.okhttp.OkHttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ModelDetailsActivity extends KMBaseActivity implements View.OnClickListener {

    public TextView tv_show_tailDirection;
    public Button btn_buying_pape;
    public Button btn_buying_printers;
    public LinearLayout ll_compatible;

    public Intent intent;

    public ImageView iv_context_show_tag_details;
    public TextView tv_show_tag_details_size;
    public TextView tv_show_tag_details_name;
    public LinearLayout ll_edit_details;
    public TextView tv_show_printers;
    public LinearLayout ll_send_WX;
    /**
     * This is filled only by Glide's callback once the preview image is decoded, and it is later
     * encoded as PNG Base64 for the editor.
     */
    private Bitmap localBitmap;
    //模板id
    public String tag_id;
    public SharedPreferences userSH;
    public String labelName;
    public String labelSize;
    public String imageSize;
    public String previewImg;
    //选择设备
    public String printers;
    public String tailDirection;
    public String category;
    public String quantity;
    public String material;
    public String paperdirection;
    public String papertype;
    public String description;
    public String code;
    public String id;
    /**
     * These are defaults passed to the editor. The handler overwrites ipapertype from papertype,
     * while density, speed and quality are never changed in this class and go out as they are.
     */
    public int ipapertype = 2;
    public int density = 5;
    public int speed = 3;
    public int quality = 1;

    /**
     * The handler is created during construction on the main thread, so the no-argument
     * constructor binds it to the main looper. handleMessage can therefore touch views even though
     * the data is set from the network callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // An empty or null paper type is shown as "间隙纸" (gap paper) with code 2. "连续纸"
                    // (continuous) maps to 0, "黑标纸" (black mark) maps to 1, and any other text
                    // also maps to 2.
                    if(TextUtils.isEmpty(papertype)){
                        papertype = "间隙纸";
                        ipapertype = 2;
                    } else {
                        switch (papertype) {
                            case "连续纸":
                                ipapertype = 0;
                                break;
                            case "黑标纸":
                                ipapertype = 1;
                                break;
                            default:
                                ipapertype = 2;
                                break;
                        }
                    }
                    //获取图片
                    Glide.with(ModelDetailsActivity.this).asBitmap().load(previewImg).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady( Bitmap resource,  Transition<? super Bitmap> transition) {
                            iv_context_show_tag_details.setImageBitmap(resource);
                            localBitmap = resource;
                        }
                    });
                    // For example, labelSize "40x30+10mm" and imageSize "50x30" display as
                    // "40x30+10mm(50x30)".
                    tv_show_tag_details_size.setText(labelSize +"("+ imageSize +")");
                    tv_show_tag_details_name.setText(labelName);
                    tv_show_tailDirection.setText(tailDirection);
                    tv_show_printers.setText(printers);

                    KMView.setText(ModelDetailsActivity.this,R.id.tv_direction,paperdirection);
                    KMView.setText(ModelDetailsActivity.this,R.id.tv_paper_type,papertype);
                    KMView.setText(ModelDetailsActivity.this,R.id.tv_category,category);
                    KMView.setText(ModelDetailsActivity.this,R.id.tv_quantity,quantity);
                    KMView.setText(ModelDetailsActivity.this,R.id.tv_material,material);
                    KMView.setText(ModelDetailsActivity.this,R.id.tv_description,description);
                    KMView.setText(ModelDetailsActivity.this,R.id.tv_ean13,code);
                    break;
            }
        }

    };

    @Override
    protected int getLayoutId() {
        return R.layout.activitymodeldetail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackHome(false);
        setTitle("模板详情");
        // init must run before initData, because the handler later writes into the views that init
        // looks up.
        init();
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void init(){
        tv_show_tailDirection = (TextView) findViewById(R.id.tv_show_tailDirection);
        btn_buying_pape = (Button) findViewById(R.id.btn_buying_pape);
        btn_buying_pape.setOnClickListener(this);
        btn_buying_printers = (Button) findViewById(R.id.btn_buying_printers);
        btn_buying_printers.setOnClickListener(this);
        ll_compatible = (LinearLayout) findViewById(R.id.ll_compatible);
        ll_compatible.setOnClickListener(this);
        iv_context_show_tag_details = (ImageView) findViewById(R.id.iv_context_show_tag_details);
        tv_show_tag_details_size = (TextView) findViewById(R.id.tv_show_tag_details_size);
        tv_show_tag_details_name = (TextView) findViewById(R.id.tv_show_tag_details_name);
        ll_edit_details = (LinearLayout) findViewById(R.id.ll_edit_details);
        ll_edit_details.setOnClickListener(this);
        tv_show_printers = (TextView) findViewById(R.id.tv_show_printers);
        ll_send_WX = findViewById(R.id.ll_send_WX);
        ll_send_WX.setOnClickListener(this);
    }

    public void initData() {
        // The template id comes from the launching intent's "id" extra. If no user is stored, an
        // empty user id is sent.
        tag_id = getIntent().getStringExtra("id");
        userSH = getSharedPreferences("phones", MODE_PRIVATE);
        String userid = userSH.getString("userid", "");
        getModelInfo(tag_id,userid);
    }
    /**
     * 加载数据
     */
    public void getModelInfo(final String tagid, final String userid) {
        // The request is issued from a new thread. Its callback writes all fields and then hands
        // off through handler message 0, so views are only touched on the main thread.
        Thread downloadTread = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String,String> params = new HashMap<>();
                params.put("userId", userid);
                params.put("templetId", tagid);
                OkHttpUtil.post(KMConfig.HttpServer + "/templete/infoOnApp2",params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {}
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The whole body is read as one string and wrapped in Cjson. Each field is
                        // taken by its JSON key, and the key names differ from the field names in
                        // places, e.g. "paperDirection" and "templetSize".
                        String s = response.body().string();
                        Cjson jsonObject = new Cjson(s);
                        //赋值
                        labelName =  jsonObject.getStr("templetName");
                        labelSize =  jsonObject.getStr("templetSize");
                        imageSize =  jsonObject.getStr("size");
                        previewImg =  jsonObject.getStr("templetPreviewImg");
                        printers =  jsonObject.getStr("printers");
                        tailDirection =  jsonObject.getStr("tailDirection");
                        category =  jsonObject.getStr("category");
                        quantity =  jsonObject.getStr("quantity");
                        material =  jsonObject.getStr("material");
                        paperdirection =  jsonObject.getStr("paperDirection");
                        papertype =  jsonObject.getStr("papertype");
                        description =  jsonObject.getStr("description");
                        code =  jsonObject.getStr("code");
                        id =  jsonObject.getStr("id");

                        // The message is sent only after every field has been assigned, so the
                        // handler reads a complete set.
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        });
        downloadTread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_buying_pape:
                Intent paper = new Intent(ModelDetailsActivity.this, PurchasePaperOrEquipmenActivity.class);
                // The paper button sends ids "1" with the template id. The printer button below
                // sends ids "2" with the printer text.
                paper.putExtra("ids", "1");
                paper.putExtra("content",tag_id);
                startActivity(paper);
                break;

            case R.id.btn_buying_printers:
                Intent machine = new Intent(ModelDetailsActivity.this, PurchasePaperOrEquipmenActivity.class);
                machine.putExtra("ids", "2");
                // This reads the printer name from the view the handler fills, not from the
                // printers field.
                machine.putExtra("content",tv_show_printers.getText().toString());
                startActivity(machine);
                break;

            case R.id.ll_edit_details:
                //设计模板
                // Before the details arrive, or when their request failed, there is no size to
                // design with, and the tap does nothing.
                if (labelSize == null) break;
                Intent in = new Intent(ModelDetailsActivity.this, LabelEdit2Activity.class);
                in.putExtra("from","ModelDetailsActivity");
                //模板后腋长度
                float taillength = 0;
                in.putExtra("name", labelName);
                // Splitting on "+" turns "40x30+10mm" into "40x30" and "10mm". The "mm" suffix is
                // then cut, giving a tail length parsed by KMString as 10. With no "+", the tail
                // length stays 0.
                String[] lengths = labelSize.split("\\+");
                //纸的宽高
                if (lengths.length > 1) {
                    int endIndex = lengths[1].indexOf("mm");
                    if(lengths[1].contains("mm")) {
                        lengths[1] = lengths[1].substring(0, endIndex);
                    }
                    taillength = KMString.parseStringToFloat(lengths[1]);
                }
                if (!TextUtils.isEmpty(imageSize)) {
                    // The separators are 'x', ',' and '*'. With imageSize "50x30" and a tail of
                    // 10, width is 50 - 10 = 40.0, sent as "40.0", and height is "30". Without
                    // imageSize, both values come unreduced from the part before "+", e.g. "40"
                    // and "30".
                    String[] sizes =imageSize.split("[x,\\*]");
                    in.putExtra("width", String.valueOf(KMString.parseStringToFloat(sizes[0]) - taillength));
                    in.putExtra("height", sizes[1]);
                } else {
                    String[] sizes = lengths[0].split("[x,\\*]");
                    in.putExtra("width", sizes[0]);
                    in.putExtra("height", sizes[1]);
                }
                //纸张打印方向
                in.putExtra("rotation",KMString.parseStringToInt(paperdirection));
                //纸张类型
                in.putExtra("papertype",ipapertype);
                //打印深度
                in.putExtra("density",density);
                //打印精度
                in.putExtra("quality",quality);
                //打印类型
                if (taillength != 0) {
                    in.putExtra("style", 1);
                    in.putExtra("taillength", taillength);
                    in.putExtra("tailpos", "右下".equals(tailDirection) ? 1 : 0);
                } else {
                    //单标签没有后腋
                    in.putExtra("style", 0);
                }
                in.putExtra("isOriginBmp", true);
                //打印速度
                in.putExtra("speed", speed);
                //传图片
                in.putExtra("img", Base64Utils.bitmapToBase64(localBitmap, Bitmap.CompressFormat.PNG));
                in.putExtra("action", "newlabel");
                startActivity(in);
                break;
            case R.id.ll_send_WX:
                // On API 23 and above, a permission request with code 123 is shown. The share
                // intent below starts at once, without waiting for the user's answer.
                if (Build.VERSION.SDK_INT >= 23) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_LOGS,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.SET_DEBUG_APP,
                            Manifest.permission.SYSTEM_ALERT_WINDOW,
                            Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.WRITE_APN_SETTINGS}, 123);
                }

                // The ACTION_SEND intent is limited to one target package and any MIME type. It
                // carries a file URI built from KMConfig.getLabelPath() plus a fixed file name and
                // is shown through a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage("com.tencent.mm");
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(KMConfig.getLabelPath() + "abc.xlsd")));
                startActivity(Intent.createChooser(intent, "分享文件测试"));
                break;
        }
    }
}
