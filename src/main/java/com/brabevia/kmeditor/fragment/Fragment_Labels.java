/*
 * Home screen that shows a banner carousel above a grid of labels, with the grid in one of three
 * modes picked by the tab text views: the last label, all labels, or print history. Each loader
 * clears and refills listLabel, which the grid adapter also holds, records its mode in curpage,
 * then posts message 0 so the handler refreshes the grid. onResume reloads whichever mode curpage
 * names, and the delete dialog calls onResume to show the result. Banners come first from JSON
 * cached in the "KMUserApp" settings, then from the server through OkHttp, and message 1 hands
 * them to the carousel on the handler's thread.
 */
package com.brabevia.kmeditor.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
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

/**
 * 首页面
 */
public class Fragment_Labels extends Fragment implements View.OnClickListener, OnBannerListener, View.OnTouchListener, UpActivityData {

    // 轮播图的调用
    public Banner mBanner;
    /**
     * Created in initView and given to the banner; it turns each banner item into an image through
     * Glide.
     */
    public MyImageLoader mMyImageLoader;
    public ArrayList<String> listBannerTitle; //标题
    /**
     * Built once when the fragment is constructed, so it takes the value KMConfig.HttpServer has
     * at that time.
     */
    public String urlBanner = String.format("%s/getBanners", KMConfig.HttpServer);

    public TextView iv_title, tv_common_templates, tv_history_printing, tv_hot_template;
    public TextView iv_scan_qr_code;
    public ImageView iv_printer, iv_show_null;
    public GridView gridView;
    public BaseAdapter adapter;
    /**
     * This one list object is passed to GridViewLocalAdapter in initView, so loaders must clear
     * and refill it rather than assign a new list, or the adapter would keep showing the old one.
     */
    public List<BeanModel> listLabel;
    public LinearLayout ll_new_built_mould;

    /**
     * Null until the cached JSON or a server response is parsed; OnBannerClick indexes it by
     * carousel position, so it must stay the list last given to setImages.
     */
    public ArrayList<HomeBannerEntity> listBanner;

    /**
     * Display mode: 0 shows the last label, 1 shows all labels, 2 shows print history; each loader
     * sets it and onResume reads it.
     */
    private int curpage = 0;

    /**
     * The no-argument Handler runs messages on the looper of the thread that constructed the
     * fragment, and the OkHttp callback relies on this to reach the views from its worker thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    if (msg.obj != null) {
                        // The cache path sends message 1 with no obj after assigning listBanner
                        // itself, so an empty message keeps the current list.
                        listBanner = (ArrayList<HomeBannerEntity>) msg.obj;
                    }
                    // The items are HomeBannerEntity objects, which MyImageLoader casts back to
                    // load each image URL.
                    mBanner.setImages(listBanner).start();
                    break;
                case 2:
                    iv_show_null.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    iv_show_null.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_student__homepage, container, false);
        iv_title = view.findViewById(R.id.iv_title);
        iv_title.setOnClickListener(this);

        iv_scan_qr_code = (TextView) view.findViewById(R.id.iv_scan_qr_code);
        iv_scan_qr_code.setOnClickListener(this);


        iv_printer = (ImageView) view.findViewById(R.id.iv_printer);
        iv_printer.setOnClickListener(this);


        // 轮播图的调用
        mBanner = (Banner) view.findViewById(R.id.banner);
        gridView = (GridView) view.findViewById(R.id.gv_test);

        tv_hot_template = view.findViewById(R.id.tv_hot_template);
        tv_hot_template.setOnClickListener(this);
        // Mode 0 is loaded first, so its tab starts highlighted.
        tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));

        tv_common_templates = view.findViewById(R.id.tv_common_templates);
        tv_common_templates.setOnClickListener(this);

        tv_history_printing = view.findViewById(R.id.tv_history_printing);
        tv_history_printing.setOnClickListener(this);

        iv_show_null = (ImageView) view.findViewById(R.id.iv_show_null);

        ll_new_built_mould = view.findViewById(R.id.ll_new_built_mould);
        ll_new_built_mould.setOnClickListener(this);

        // Both lists must exist before loadLabelsLast and initView; the messages sent by the
        // loaders run only after onCreateView returns, by which time initView has set the adapter
        // and configured the banner.
        listLabel = new ArrayList<>();
        listBannerTitle = new ArrayList<>();

        loadLabelsLast();
        loadBanners();
        initView();

        final TextView txtMsg = (TextView) view.findViewById(R.id.txtMsg);
        // Set up here and ended by Clog.end in onDestroy.
        Clog.init("",txtMsg);

        return view;
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        // Touches that reach the root view go to onTouch below.
        view.setOnTouchListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the current mode so edits made elsewhere show up; loadLabelsAll does not read
        // its path argument, so null gives the same result as the label path.
        switch (curpage) {
            case 0:
                loadLabelsLast();
                break;
            case 1:
                loadLabelsAll(null);
                break;
            case 2:
                initGetHistory();
                break;
        }

        // Passes the printer icon to the global helper again on each resume.
        kmhelperGlobal.getInstance().setPrintHandler(getActivity(), iv_printer);
    }

    @Override
    public void onDestroy() {
        Clog.end();
        super.onDestroy();
    }

    // 这里采用异步进行轮播图数据的一个包装；把他包装成一个集合放到我们自定义创建好的javaBean中去
    public void loadBanners() {
        // The cached copy is shown at once, and the network request below replaces it when a
        // usable response arrives.
        KMini configs = new KMini("KMUserApp");
        String s = configs.getString("banners", "");
        if (!TextUtils.isEmpty(s)) {
            Gson gson = new Gson();
            listBanner = gson.fromJson(s, new TypeToken<ArrayList<HomeBannerEntity>>() {
            }.getType());
            // Gson gives null for JSON "null", so no message is sent then and the carousel waits
            // for the network.
            if (listBanner != null) {
                handler.sendEmptyMessage(1);
            }
        }

        try {
            // Each call builds a new client; enqueue returns at once and the callback runs on an
            // OkHttp thread.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(urlBanner)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Runs on an OkHttp worker thread. The parsed list is passed to message 1,
                    // which replaces listBanner and updates the carousel. The surrounding try only
                    // covers building and enqueuing the request, not this callback.
                    if (!response.isSuccessful()) {
                        // An unsuccessful response is closed without reading, and the cache and
                        // carousel stay as they were.
                        response.close();
                        return;
                    }
                    String s = response.body().string();
                    Gson gson = new Gson();//json 文件的解析
                    ArrayList<HomeBannerEntity> list;
                    try {
                        // Malformed JSON makes this throw and return, so the cache is not
                        // overwritten with text that cannot be parsed.
                        list = gson.fromJson(s, new TypeToken<ArrayList<HomeBannerEntity>>() {
                        }.getType());
                    } catch (JsonParseException e) {
                        return;
                    }


                    if (list != null) {
                        handler.obtainMessage(1, list).sendToTarget();

                        // The raw text is cached only after it parsed to a non-null list, so the
                        // next loadBanners can read it back.
                        KMini configs = new KMini("KMUserApp");
                        configs.putStr("banners", s);
                        configs.commit();
                    }
                }

            });
        } catch (Exception e) {

        }
    }

    // 数据源的加载
    private void initView() {
        // 首页的适配器
        adapter = new GridViewLocalAdapter(listLabel, getContext(), this);
        // The adapter gets this fragment, which implements UpActivityData; getDialog is one of its
        // callbacks.
        gridView.setAdapter(adapter);

        // 设置图片加载器，加载图片
        mMyImageLoader = new MyImageLoader();
        // Items come later through message 1; three-second auto-play, zoom-out slide, and taps go
        // to OnBannerClick.
        mBanner
                .setBannerStyle(0)//设置指示器样式
                .setImageLoader(mMyImageLoader)//设置图片加载器
                .setBannerAnimation(Transformer.ZoomOutSlide)// 设置图片轮播动画效果
                .setBannerTitles(listBannerTitle)// 设置标题集合（当不为null的时候，标题数量和图片数量必须一致）
                .setDelayTime(3000)// 设置轮播图图间隔时间
                .isAutoPlay(true)// 设置图片轮播是否自动进行
                .setIndicatorGravity(6)// 设置轮播图指示器放置的位置
                .setOnBannerListener(this);// 设置图片点击事件
    }

    /**
     * Glide is given the application context, so the load is not tied to the lifecycle of the
     * activity that holds the banner.
     */
    public static class MyImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            HomeBannerEntity bean = (HomeBannerEntity) path;
            Context c = context.getApplicationContext();
            Glide.with(c)
                    .load(bean.getImgUrl())
                    .into(imageView);
        }
    }

    @Override
    public void OnBannerClick(int position) {
        // The position is zero-based, so for the first slide the toast reads "1".
        String url = listBanner.get(position).getImgUrl();

        if(TextUtils.isEmpty(url))
        {
            KMToast.show("你点了第" + (position + 1) + "张轮播图:" + url);
        }
        else
        {
            // Opens the in-app browser, passing the home title's text and using the banner's image
            // URL as the page URL.
            Intent intent = new Intent(getContext(), KMBrowserActivity.class);
            intent.putExtra("title", iv_title.getText());
            intent.putExtra("url",    url);
            startActivity(intent);
        }
    }

    @Override
    public void goneUi() {

    }

    @Override
    public void visibleUi() {

    }

    @Override
    public void upDataUi() {
    }

    /**
     * Only projectid is read; the width, height, paper type and count arguments go unused here.
     */
    @Override
    public void getDialog(final String projectid, String width, String height, String PaperType, String printCount) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage("删除标签后 不可恢复 是否要进行删除此标签");

        builder.setTitle("您正在进行删除的操作");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override

            public void onClick(DialogInterface dialog, int which) {
                // Deletion order: database row, then files named by the id, then onResume reloads
                // the current mode so the grid drops the label.
                KMModelLabelDBHelper.DeleteLabel(projectid);//通过标签的ID删除标签
                deleteLocalFile(projectid);
                // Calling onResume directly also registers the printer icon with the global helper
                // again.
                onResume();
                dialog.dismiss();
                Toast.makeText(getActivity(), "删除成功！！", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(getActivity(), "取消删除！！", Toast.LENGTH_SHORT).show();
            }
        });

        builder.create().show();
    }

    //删除硬盘上的本地文件
    public void deleteLocalFile(String projectId) {

        // listFiles gives null when the label folder is missing or not a directory, so the method
        // returns with nothing deleted.
        File path = new File(KMConfig.getLabelPath());
        File[] files = path.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            String filePath = files[i].getAbsolutePath();
            String fileName = KMFile.getFileNameWithoutExt(String.valueOf(files[i]));
            // Any file whose name without extension is the id is removed, whatever its
            // extension. For example, "42.png" and "42.xml" both go for id "42", "142.xml" stays.
            if (fileName.equals(projectId)) {
                // The result of delete is not checked, so a file that cannot be removed stays
                // without any notice.
                File file = new File(filePath);
                file.delete();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_printer://  设置打印机连接的状态

                // The printer icon opens the printer settings screen of the global helper.
                kmhelperGlobal.getInstance().showPrinterSetting(getActivity());
                break;
            case R.id.iv_title://  跳转到原网页
            {
                Intent intent = new Intent(getContext(), KMBrowserActivity.class);
                intent.putExtra("title", iv_title.getText());
                intent.putExtra("url",   KMConfig.urlmain);
                startActivity(intent);

                break;
            }

            case R.id.iv_scan_qr_code://  跳转到资讯页面
            {
                Intent intent = new Intent(getContext(), KMBrowserActivity.class);
                intent.putExtra("title", "资讯");
                intent.putExtra("url",   KMConfig.urlnews);
                startActivity(intent);

                break;
            }

            case R.id.tv_hot_template://      热门模板

                // Each tab clears the grid list, colours its own text orange and the other two
                // white, then loads its mode.
                listLabel.clear();
                tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));
                tv_common_templates.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                tv_history_printing.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                loadLabelsLast();
                break;

            case R.id.tv_common_templates://  创建的本地图库

                listLabel.clear();
                tv_common_templates.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));
                tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                tv_history_printing.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                // The path passed here is not read by loadLabelsAll, which takes its labels from
                // the database.
                loadLabelsAll(KMConfig.getLabelPath());

                break;

            case R.id.tv_history_printing://  历史打印的图库

                listLabel.clear();
                // Here the load runs before the colour change; both happen in the same click, so
                // the order has no visible effect.
                initGetHistory();
                tv_history_printing.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));
                tv_common_templates.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));

                break;

            case R.id.ll_new_built_mould:

                // create is called before show on the new-model dialog.
                Dialog dialog = new DialogNewModel(getActivity());
                dialog.create();
                dialog.show();

                break;

        }
    }

    public void loadLabelsLast() {
        // Mode 0 always hides the empty icon and shows the new-model button in a single column,
        // even when there is no last label.
        iv_show_null.setVisibility(View.GONE);
        ll_new_built_mould.setVisibility(View.VISIBLE);
        gridView.setNumColumns(1);
        curpage = 0;
        listLabel.clear();
        // A null result leaves the list empty, so the grid shows nothing while the empty icon
        // stays hidden.
        BeanModel lastLabel = KMModelLabelDBHelper.getLastLabel();
        if(lastLabel != null)
        {
            listLabel.add(lastLabel);
        }
        handler.sendEmptyMessage(0);
    }

    public void loadLabelsAll(String path) {

        ll_new_built_mould.setVisibility(View.GONE);
        gridView.setNumColumns(2);
        listLabel.clear();
        curpage = 1;

        //从数据中获取所有的标签
        List<BeanModel> list = KMModelLabelDBHelper.getLabelList(0);
        // A null or empty list shows the empty icon; either way message 0 refreshes the grid.
        if (list != null && list.size() > 0) {
            iv_show_null.setVisibility(View.GONE);
            listLabel.addAll(list);
        } else {
            iv_show_null.setVisibility(View.VISIBLE);
        }
        handler.sendEmptyMessage(0);
    }

    public void initGetHistory() {

        ll_new_built_mould.setVisibility(View.GONE);
        gridView.setNumColumns(2);
        curpage = 2;
        // A null result shows the empty icon and sends no refresh; a non-null list, even an empty
        // one, hides the icon and refreshes the grid.
        List<BeanModel> list = KMModelLabelDBHelper.GetLastPrint();

        listLabel.clear();
        if (list == null) {
            iv_show_null.setVisibility(View.VISIBLE);
        } else {
            iv_show_null.setVisibility(View.GONE);
            listLabel.addAll(list);
            handler.sendEmptyMessage(0);
        }
    }

    // 透传到最顶层，不让其他的地方获取触摸的事件
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Child views that handle a touch still receive it first; only touches left to the root
        // view are consumed here.
        return true;
    }
}
