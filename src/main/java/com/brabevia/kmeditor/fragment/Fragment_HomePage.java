/*
 * Home screen fragment that shows a banner carousel above a grid of labels, with three tabs
 * feeding the grid: the most recent label, the default templates, and the print history.
 * onCreateView binds the views, fills the grid with the first tab, and loads banners first from a
 * local cache and then from the server. Each loader refills the shared listLabel in place and
 * posts message 0 to the handler so the adapter redraws on the handler's thread; banner data
 * arrives as message 1. curpage records the open tab so onResume, and the delete dialog through
 * it, reload the same tab.
 */
package com.brabevia.kmeditor.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.GridViewLocalAdapter;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.bean.HomeBannerEntity;
import com.brabevia.kmeditor.database.KMModelLabelDBHelper;
import com.brabevia.kmeditor.setting.CustomDialog;
import com.brabevia.kmeditor.setting.DialogNewModel;
import com.brabevia.kmeditor.setting.UpActivityData;
import com.brabevia.kmeditor.ui.KMBrowserActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMFile;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Fragment_HomePage extends Fragment implements View.OnClickListener, OnBannerListener
       ,View.OnTouchListener, UpActivityData {

    public TextView iv_title;
    public TextView iv_scan_qr_code;
    public ImageView iv_printer;
    public Banner mBanner;
    public TextView tv_hot_template;
    public TextView tv_common_templates;
    public TextView tv_history_printing;
    public GridView gridView;
    public LinearLayout ll_new_built_mould;
    public BaseAdapter adapter;
    public List<BeanModel> listLabel;
    public ArrayList<String> listBannerTitle;
    //轮播图的地址（链接）
    public ArrayList<HomeBannerEntity> listBanner;

    public MyImageLoader mMyImageLoader;
    public ImageView iv_show_null;
    /**
     * Endpoint polled once per onCreateView by loadBanners; the reply must be a JSON array of
     * HomeBannerEntity.
     */
    public String urlBanner = KMConfig.HttpServer + "/getBanners";

    /**
     * Open tab: 0 for the latest label, 1 for default templates, 2 for print history. Each loader
     * sets it, and onResume uses it to pick which one to rerun.
     */
    private int curpage = 0;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returning true in onTouch makes this root view consume touches that no child takes.
        view.setOnTouchListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the current tab on every resume, so labels added or printed on other screens
        // show up when the user comes back.
        switch (curpage) {
            case 0:
                // 本地化
                initData();
                break;
            case 1:
                // 默认模版
                initDataTest(null);
                break;
            case 2:
                // 历史打印
                initGetHistory();
                break;
        }
        // Rebinds the printer handler to iv_printer on each resume, since another screen may have
        // taken it while this one was paused.
        kmhelperGlobal.getInstance().setPrintHandler(getActivity(), iv_printer);
    }

    @Override
    public void onDestroy() {
        // Pairs with the Clog.init call in onCreateView.
        Clog.end();
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fragment__homepage, container, false);

        iv_title = view.findViewById(R.id.iv_title);
        iv_title.setOnClickListener(this);

        iv_scan_qr_code = view.findViewById(R.id.iv_scan_qr_code);
        iv_scan_qr_code.setOnClickListener(this);

        iv_printer = view.findViewById(R.id.iv_printer);
        iv_printer.setOnClickListener(this);

        mBanner = view.findViewById(R.id.banner);

        gridView = view.findViewById(R.id.gv_test);

        //热门模版
        tv_hot_template = view.findViewById(R.id.tv_hot_template);
        tv_hot_template.setOnClickListener(this);
        // Orange marks the selected tab. The first tab starts selected because initData is the
        // first loader to run.
        tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));
        tv_common_templates = view.findViewById(R.id.tv_common_templates);
        tv_common_templates.setOnClickListener(this);
        tv_history_printing = view.findViewById(R.id.tv_history_printing);
        tv_history_printing.setOnClickListener(this);
        iv_show_null = view.findViewById(R.id.iv_show_null);

        ll_new_built_mould = view.findViewById(R.id.ll_new_built_mould);
        ll_new_built_mould.setOnClickListener(this);

        listLabel = new ArrayList<>();
        listBannerTitle = new ArrayList<>();
        // initData runs before initView has created the adapter. This still works because
        // notifyDataSetChanged is called only later, when the handler processes message 0.
        initData();

        loadBanners();
        initView();

        TextView tv = (TextView) view.findViewById(R.id.txtMsg);
        // Sends log output to the txtMsg view until onDestroy calls Clog.end.
        Clog.init("", tv);

        return view;
    }
    /**
     * Shows cached banners at once, then asks the server in the background. A good reply replaces
     * both the banners on screen and the cache.
     */
    public void loadBanners() {
        // 加载缓存
        KMini mKMini = new KMini("KMUserApp");
        String str = mKMini.getString("banners", "");
        if (!TextUtils.isEmpty(str)) {
            listBanner = new Gson().fromJson(str, new TypeToken<ArrayList<HomeBannerEntity>>() {
            }.getType());
            if (listBanner != null) {
                // An empty message leaves obj null, so the handler shows the listBanner just
                // parsed from the cache.
                handler.sendEmptyMessage(1);
            }
        }
        // 从服务器更新
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(urlBanner).build();
            Call call = client.newCall(request);
            // The callbacks run on an OkHttp worker thread, so the list is passed to the UI
            // through the handler instead of touching views here. A network failure leaves the
            // cached banners in place.
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        return;
                    }
                    // The body can be read only once, so the same string is both parsed and stored
                    // as the new cache.
                    String body = response.body().string();
                    ArrayList<HomeBannerEntity> list;
                    try {
                        list = new Gson().fromJson(body, new TypeToken<ArrayList<HomeBannerEntity>>() {
                        }.getType());
                    } catch (JsonParseException e) {
                        // Malformed JSON is dropped, and neither the screen nor the cache changes.
                        return;
                    }
                    if (list != null) {
                        handler.obtainMessage(1, list).sendToTarget();
                        KMini mKMini = new KMini("KMUserApp");
                        // The cache is written only after the reply has parsed into a non-null
                        // list, so the next launch can always read it.
                        mKMini.putStr("banners", body);
                        mKMini.commit();
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    private void initView() {
        //设置GridView的适配器
        adapter = new GridViewLocalAdapter(listLabel, getContext(), this);
        gridView.setAdapter(adapter);
        // Banner items are HomeBannerEntity objects, not URL strings, so this loader is needed to
        // pull the image URL out of each one.
        mMyImageLoader = new MyImageLoader();
        //设置style
        mBanner.setBannerStyle(0);
        //设置图片加载器
        mBanner.setImageLoader(mMyImageLoader);
        //设置动画
        mBanner.setBannerAnimation(Transformer.ZoomOutSlide);
        //设置标题集合（当banner样式有显示title时）
        mBanner.setBannerTitles(listBannerTitle);
        //设置轮播间隔时间
        mBanner.setDelayTime(3000);
        //设置是否为自动轮播
        mBanner.isAutoPlay(true);
        //设置指示器的位置
        mBanner.setIndicatorGravity(6);
        //设置点击事件
        mBanner.setOnBannerListener(this);
    }

    //轮播图点击事件
    @Override
    public void OnBannerClick(int position) {
        // Position indexes listBanner, the same list handed to setImages in the handler.
        String url = listBanner.get(position).getImgUrl();
        if (TextUtils.isEmpty(url)) {
            // With no URL there is nothing to open, so a toast shows the 1-based slide number. For
            // example, position 0 reads as slide 1.
            KMToast.show("你点了第" + (position + 1) + "张轮播图:" + url);
        } else {
            Intent intent = new Intent(getContext(), KMBrowserActivity.class);
            // The browser page takes the header text of this screen as its title.
            intent.putExtra("title", iv_title.getText());
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    @Override
    public void getDialog(final String projectid,String field1,String field2,String field3,String field4) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        // 设置信息框的内容
        builder.setMessage("删除标签后 不可恢复 是否要进行删除此标签");
        // 设置信息框的标题
        builder.setTitle("您正在进行删除的操作");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //删除数据库中保存的模板数据
                KMModelLabelDBHelper.DeleteLabel(projectid);
                //删除本地的模板数据
                deleteLocalFile(projectid);
                //刷新界面显示
                onResume();
                dialog.dismiss();
                //弹出删除成功时的消息提示
                Toast.makeText(getActivity(), "删除成功！！", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //弹出取消删除时的消息提示
                Toast.makeText(getActivity(), "取消删除！！", Toast.LENGTH_SHORT).show();
            }
        });
        builder.create().show();
    }

    /**
     * 删除本地的模板数据，传入参数为模板数据的项目ID（projectid）
     * @param projectid
     */
    public void deleteLocalFile(String projectid) {
        // listFiles returns null when the label folder is missing or cannot be read, and the
        // method then does nothing.
        File[] files = new File(KMConfig.getLabelPath()).listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            String path = files[i].getAbsolutePath();
            // The name is taken from the file's full path with its extension removed, then
            // compared to projectid exactly, including case.
            String NoFile = KMFile.getFileNameWithoutExt(String.valueOf(files[i]));
            // Matches every file whose name without extension is projectid. Several files,
            // such as the same name with different extensions, can be removed together.
            if (NoFile.equals(projectid)) {
                File file = new File(path);
                file.delete();
            }
        }
    }

    //按钮点击事件
    @Override
    public void onClick(View v) {
        // The three tab cases share a pattern: clear the list, color the chosen tab orange and the
        // other two white, then run that tab's loader.
        switch (v.getId()) {
            case R.id.iv_title:
                // Opens the main site in the app browser, with the header text as its title.
                AppKMEditor.gotoBrowser(getContext(), iv_title.getText(), KMConfig.urlmain);
                break;
            case R.id.iv_scan_qr_code:
                Intent intent = new Intent(getContext(), KMBrowserActivity.class);
                intent.putExtra("title", "资讯");
                intent.putExtra("url", KMConfig.urlnews);
                startActivity(intent);
                break;
            // 热门模版点击事件
            case R.id.tv_hot_template:
                // Clearing here matters because the loader refills the same list object the
                // adapter holds.
                listLabel.clear();
                tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));
                tv_common_templates.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                tv_history_printing.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                initData();
                break;
            // 常用模版点击事件
            case R.id.tv_common_templates:
                listLabel.clear();
                tv_common_templates.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));
                tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                tv_history_printing.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                initDataTest(KMConfig.getLabelPath());
                break;
            // 历史打印点击事件
            case R.id.tv_history_printing:
                listLabel.clear();
                initGetHistory();
                tv_history_printing.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));
                tv_common_templates.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                break;
            // 打印按钮图标的点击事件
            case R.id.iv_printer:
                kmhelperGlobal.getInstance().showPrinterSetting(getActivity());
                break;
            // 新建标签点击事件
            case R.id.ll_new_built_mould:
                DialogNewModel dialog = new DialogNewModel(getContext());
                // create is called before show so the dialog is built before it appears.
                dialog.create();
                dialog.show();
                break;
        }
    }

    /**
     * 新建标签的list集合刷新
     */
    public void initData() {
        // The latest-label tab uses one column and shows the new-label button above the grid.
        iv_show_null.setVisibility(View.GONE);
        ll_new_built_mould.setVisibility(View.VISIBLE);
        gridView.setNumColumns(1);
        curpage = 0;
        listLabel.clear();
        BeanModel lastLabel = KMModelLabelDBHelper.getLastLabel();
        if (lastLabel != null) {
            // This tab holds at most one item. With no saved label it stays empty, and the empty
            // placeholder is not shown.
            listLabel.add(lastLabel);
        }
        // Refreshes the grid through the handler even when the list is empty, so a previous tab's
        // items are cleared from view.
        handler.sendEmptyMessage(0);
    }

    /**
     * 系统默认模版 list集合刷新
     */
    public void initDataTest(String path) {
        // Two columns, and the new-label button is hidden while templates are listed.
        ll_new_built_mould.setVisibility(View.GONE);
        gridView.setNumColumns(2);
        listLabel.clear();
        curpage = 1;
        // The templates come from the database query for type 0. The path argument does not change
        // what is loaded.
        List<BeanModel> labelList = KMModelLabelDBHelper.getLabelList(0);
        // Null and empty results are treated the same: the placeholder image replaces the grid.
        if (labelList != null && labelList.size() > 0) {
            iv_show_null.setVisibility(View.GONE);
            listLabel.addAll(labelList);
        } else {
            iv_show_null.setVisibility(View.VISIBLE);
        }
        handler.sendEmptyMessage(0);
    }

    /**
     * 历史打印 list集合刷新
     */
    public void initGetHistory(){
        ll_new_built_mould.setVisibility(View.GONE);
        gridView.setNumColumns(2);
        curpage = 2;
        List<BeanModel> labelList = KMModelLabelDBHelper.GetLastPrint();
        listLabel.clear();
        // A null result only shows the placeholder. The grid is refreshed only on the branch that
        // has data.
        if(labelList == null){
            iv_show_null.setVisibility(View.VISIBLE);
        }else{
            iv_show_null.setVisibility(View.GONE);
            listLabel.addAll(labelList);
            handler.sendEmptyMessage(0);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The adapter holds the same listLabel instance, so this call is enough to
                    // show whatever the loaders put into it.
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    if (msg.obj != null) {
                        // When the server sends a list it replaces listBanner. Without obj, the
                        // list already in the field is used.
                        listBanner = (ArrayList<HomeBannerEntity>) msg.obj;
                    }
                    // The banner is restarted with the whole list each time, so a server reply
                    // replaces the cached slides instead of adding to them.
                    mBanner.setImages(listBanner).start();
                    break;
                case 2:
                    // Cases 2 and 3 set the placeholder image's visibility through the handler.
                    iv_show_null.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    iv_show_null.setVisibility(View.GONE);
                    break;
            }
        }

    };

    @Override
    public void visibleUi() {

    }

    @Override
    public void goneUi() {

    }

    @Override
    public void upDataUi() {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Every touch that reaches the root view is reported as handled.
        return true;
    }

    //创建类继承ImageLoader，重写displayImage()方法
    public static class MyImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            // The Banner passes each element of the list given to setImages as path, so every
            // element must be a HomeBannerEntity or this cast fails.
            HomeBannerEntity entity = (HomeBannerEntity) path;
            // The application context is used so that Glide does not tie the load to the context
            // passed in.
            Glide.with(context.getApplicationContext()).load(entity.getImgUrl()).into(imageView);
        }
    }
}
