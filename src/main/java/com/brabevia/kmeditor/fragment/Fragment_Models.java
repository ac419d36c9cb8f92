/*
 * Shows a home screen with a banner carousel above a grid of label templates, and switches the
 * grid among three lists: the most recent label, the saved label list, and the print history. Each
 * loader clears and refills the shared listLabel and posts message 0, which tells the adapter
 * built over that list to redraw; curpage records which list is showing so onResume can reload it.
 * Banners come first from a JSON string cached in KMini, then from an OkHttp request whose parsed
 * result reaches the UI through message 1 and is cached again. Deleting a label removes its
 * database row and its files, then calls onResume to reload the current list. onCreateView must
 * run before anything else, because it binds every view field the other methods use.
 */
package com.brabevia.kmeditor.fragment;

import android.app.Dialog;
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
import com.google.gson.JsonSyntaxException;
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
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The fragment is its own click, touch and banner-click listener, and is passed to
 * GridViewLocalAdapter as the UpActivityData in initView; getDialog is the only callback of that
 * interface with a body here.
 */
public class Fragment_Models extends Fragment implements View.OnClickListener, OnBannerListener, View.OnTouchListener,
        UpActivityData
{
    /**
     * Built over listLabel, so changes to that list appear only after notifyDataSetChanged runs
     * through message 0.
     */
    public BaseAdapter adapter;
    public MyImageLoader mMyImageLoader;
    public ImageView iv_show_null;
    public ImageView iv_printer;
    public TextView iv_title;
    public TextView iv_scan_qr_code;
    public Banner mBanner;
    public GridView gridView;
    public TextView tv_hot_template;
    public TextView tv_common_templates;
    public TextView tv_history_printing;
    public LinearLayout ll_new_built_mould;
    /**
     * Replaced as a whole, either by the cache read in loadBanners or by message 1; OnBannerClick
     * indexes it by carousel position.
     */
    public ArrayList<HomeBannerEntity> listBanner;
    /**
     * Never filled in this class, so the carousel is given an empty title list.
     */
    public ArrayList<String> listBannerTitle;
    public List<BeanModel> listLabel;
    /**
     * 0 = last label, 1 = label list, 2 = print history; each loader sets it and onResume switches
     * on it.
     */
    private int curpage = 0;
    /**
     * A Handler made without a Looper argument binds to the thread that creates the fragment,
     * which lets the OkHttp callback on a background thread hand banner results to the views
     * through message 1.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    // The cache path sends message 1 with no object because listBanner is already
                    // set there, so the current list is used as is.
                    if (msg.obj != null) {
                        listBanner = (ArrayList<HomeBannerEntity>) msg.obj;
                    }
                    // Calling start again restarts the carousel, so banners shown from the cache
                    // are swapped for the network list when it arrives.
                    mBanner.setImages(listBanner).start();
                    break;
                case 2:
                    iv_show_null.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    iv_show_null.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Built once per instance from KMConfig.HttpServer.
     */
    public String urlBanner = KMConfig.HttpServer+"/getBanners";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // onTouch always returns true, so the root view consumes every touch that reaches it and
        // none falls through to whatever lies behind the fragment.
        view.setOnTouchListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root_view = inflater.inflate(R.layout.fragment_student__homepage, container, false);
        //主页面布置
        iv_title = (TextView) root_view.findViewById(R.id.iv_title);
        iv_title.setOnClickListener(this);

        iv_scan_qr_code = (TextView) root_view.findViewById(R.id.iv_scan_qr_code);
        iv_scan_qr_code.setOnClickListener(this);

        iv_printer = (ImageView) root_view.findViewById(R.id.iv_printer);
        iv_printer.setOnClickListener(this);

        mBanner = (Banner) root_view.findViewById(R.id.banner);
        gridView = (GridView) root_view.findViewById(R.id.gv_test);

        tv_hot_template = (TextView) root_view.findViewById(R.id.tv_hot_template);
        tv_hot_template.setOnClickListener(this);
        tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));

        tv_common_templates = (TextView) root_view.findViewById(R.id.tv_common_templates);
        tv_common_templates.setOnClickListener(this);

        tv_history_printing = (TextView) root_view.findViewById(R.id.tv_history_printing);
        tv_history_printing.setOnClickListener(this);

        iv_show_null = (ImageView) root_view.findViewById(R.id.iv_show_null);
        ll_new_built_mould = (LinearLayout) root_view.findViewById(R.id.ll_new_built_mould);
        ll_new_built_mould.setOnClickListener(this);

        // Both lists must exist before initData clears listLabel and before initView hands them to
        // the adapter and the carousel.
        listLabel = new ArrayList<>();
        listBannerTitle = new ArrayList<>();
        // adapter is still null here; this works because message 0 is only queued and is handled
        // after onCreateView returns, by which time initView has created the adapter.
        initData();

        // Message 1 from the cached banners is likewise handled after initView has configured the
        // carousel.
        loadBanners();

        initView();

        // Routes Clog output to the txtMsg view until Clog.end runs in onDestroy.
        Clog.init("", (TextView)root_view.findViewById(R.id.txtMsg));

        return root_view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //刷新数据
        switch (curpage)
        {
            case 0:
                initData();
                break;
            case 1:
                initDataTest(null);
                break;
            case 2:
                initGetHistory();
                break;
        }

        // Registers the printer icon with kmhelperGlobal on every resume.
        kmhelperGlobal.getInstance().setPrintHandler(getActivity(), iv_printer);
    }

    @Override
    public void onDestroy()
    {
        Clog.end();

        super.onDestroy();
    }

    public void loadBanners()
    {
        KMini K = new KMini("KMUserApp");
        String banners = K.getString("banners","");
        // A missing cache yields the empty default and is skipped; Gson returns null for a cached
        // literal null, which is also skipped.
        if(!TextUtils.isEmpty(banners)) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<HomeBannerEntity>>() {}.getType();
            listBanner = gson.fromJson(banners, type);
            if(listBanner != null)
                handler.sendEmptyMessage(1);
        }

        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(urlBanner)
                    .build();
            Call call = client.newCall(request);
            // enqueue runs the request on OkHttp's own threads; onFailure does nothing, so
            // whatever banners are already shown stay on screen.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx response is closed and ignored, leaving the carousel and the cache
                    // unchanged.
                    if (!response.isSuccessful()) {
                        response.close();
                        return;
                    }
                    String banners = response.body().string();
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<HomeBannerEntity>>(){}.getType();
                    // The parsed list is passed to message 1, which replaces listBanner on the
                    // main thread together with the carousel.
                    ArrayList<HomeBannerEntity> list;
                    try {
                        list = gson.fromJson(banners, type);
                    } catch (JsonSyntaxException e) {
                        // Malformed JSON likewise leaves the carousel and the cache unchanged.
                        return;
                    }
                    if(list != null) {
                        handler.obtainMessage(1, list).sendToTarget();

                        // The raw body is cached only after it parses to a non-null list, so the
                        // next load shows these banners before the request completes.
                        KMini K = new KMini("KMUserApp");
                        K.putStr("banners",banners);
                        K.commit();
                    }
                }
            });
        } catch (Exception ignored){ }
    }

    private void initView()
    {
        // The loaders only clear and refill listLabel and never reassign it, so the list passed
        // here remains the one the fragment updates.
        adapter = new GridViewLocalAdapter(listLabel, getContext(),this);
        gridView.setAdapter(adapter);
        mMyImageLoader = new MyImageLoader();
        //设置banner样式
        mBanner.setBannerStyle(0);
        //设置图片加载器
        mBanner.setImageLoader(mMyImageLoader);
        //设置动画 - 专场效果
        mBanner.setBannerAnimation(Transformer.ZoomOutSlide);
        mBanner.setBannerTitles(listBannerTitle);
        //设置轮播时间
        mBanner.setDelayTime(3000);
        //设置是否可以自动轮播
        mBanner.isAutoPlay(true);
        //设置指示器位置（当banner模式中包含指示器时）
        mBanner.setIndicatorGravity(6);

        mBanner.setOnBannerListener(this);
    }

    /*******轮播图的监听方法************/
    @Override
    public void OnBannerClick(int position)
    {
        // The same imgUrl is both the picture MyImageLoader loads and the page opened on click.
        String url2web = listBanner.get(position).getImgUrl();
        if(TextUtils.isEmpty(url2web))
        {
            // With an empty URL only a toast appears, numbered from 1: position 0 reads as the
            // first banner.
            KMToast.show("你点了第" + (position + 1) + "张轮播图:" + url2web);
        } else {
            Intent i = new Intent(getContext(), KMBrowserActivity.class);
            // The browser is titled with the current text of iv_title.
            i.putExtra("title",iv_title.getText());
            i.putExtra("url",url2web);
            startActivity(i);
        }
    }

    //弹出删除标签的提示框
    @Override
    public void getDialog(final String projectid, String labelFilePath, String labelTitle, String createTime, String projectSize)
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage("删除标签后 不可恢复 是否要进行删除此标签");
        builder.setTitle("您正在进行删除的操作");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The row goes first, then every file named after the id, and onResume then
                // reloads the current list so the deleted label disappears.
                KMModelLabelDBHelper.DeleteLabel(projectid);
                deleteLocalFile(projectid);
                onResume();
                dialog.dismiss();
                Toast.makeText(getActivity(), "删除成功！！", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Toast.makeText(getActivity(), "取消删除！！", Toast.LENGTH_SHORT).show();
            }
        });
        builder.create().show();

    }

    /**
     * Deletes every file in the label folder whose name, extension removed, is fileName.
     * With "42", both "42.xml" and "42.png" match, so several files can go at once; "142.xml" stays.
     */
    public void deleteLocalFile(String fileName)
    {
        // The search covers only the top level of KMConfig.getLabelPath().
        File file = new File(KMConfig.getLabelPath());
        File[] array = file.listFiles();
        for (int i = 0; i < array.length; i++)
        {
            String fname = array[i].getAbsolutePath();
            String onlyfilename = KMFile.getFileNameWithoutExt(String.valueOf(array[i]));
            // String.equals is case-sensitive, so "A42" and "a42" do not match each other.
            if (onlyfilename.equals(fileName))
            {
                File deletefile = new File(fname);
                deletefile.delete();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // The three list tabs share one pattern: highlight the chosen tab orange, reset the other
        // two to white, and reload through the matching loader.
        switch (v.getId())
        {
            case R.id.iv_title:
                Intent i = new Intent(getContext(), KMBrowserActivity.class);
                i.putExtra("title",iv_title.getText());
                // The title opens KMConfig.urlmain in the in-app browser, while the scan button
                // below opens KMConfig.urlnews titled "资讯".
                i.putExtra("url",KMConfig.urlmain);
                startActivity(i);
                break;
            case R.id.iv_scan_qr_code:
                Intent ii = new Intent(getContext(), KMBrowserActivity.class);
                ii.putExtra("title","资讯");
                ii.putExtra("url",KMConfig.urlnews);
                startActivity(ii);
                break;
            case R.id.iv_printer:
                kmhelperGlobal.getInstance().showPrinterSetting(getActivity());
                break;
            case R.id.tv_hot_template:
                listLabel.clear();
                tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));
                tv_common_templates.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                tv_history_printing.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                initData();
                break;
            case R.id.tv_common_templates:
                listLabel.clear();
                tv_common_templates.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));
                tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                tv_history_printing.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                initDataTest(KMConfig.getLabelPath());
                break;
            case R.id.tv_history_printing:
                listLabel.clear();
                initGetHistory();
                tv_history_printing.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));
                tv_common_templates.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                tv_hot_template.setTextColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                break;
            case R.id.ll_new_built_mould:
                // Opens DialogNewModel; this is the handler for the new-template button that only
                // the last-label list shows.
                Dialog dialog_new = new DialogNewModel(getActivity());
                dialog_new.create();
                dialog_new.show();
                break;
        }
    }

    /**
     * Single-column view of just the most recently saved label, with the new-template button
     * visible.
     */
    public void initData()
    {
        // The empty image stays hidden even when no last label exists.
        iv_show_null.setVisibility(View.GONE);
        ll_new_built_mould.setVisibility(View.VISIBLE);
        gridView.setNumColumns(1);
        curpage=0;
        listLabel.clear();
        BeanModel lastLabel = KMModelLabelDBHelper.getLastLabel();
        // With no last label the list stays empty and the grid is refreshed to show it empty.
        if(lastLabel!=null){
            listLabel.add(lastLabel);
        }
        handler.sendEmptyMessage(0);
    }

    /**
     * Two-column view of KMModelLabelDBHelper.getLabelList(0); the empty image appears when that
     * returns null or an empty list.
     */
    public void initDataTest(String labelPath)
    {
        ll_new_built_mould.setVisibility(View.GONE);
        gridView.setNumColumns(2);
        listLabel.clear();
        curpage=1;
        List<BeanModel>listBeanModels= KMModelLabelDBHelper.getLabelList(0);
        if(listBeanModels != null && listBeanModels.size()>0)
        {
            iv_show_null.setVisibility(View.GONE);
            listLabel.addAll(listBeanModels);
        }else {
            iv_show_null.setVisibility(View.VISIBLE);
        }
        handler.sendEmptyMessage(0);
    }

    /**
     * Two-column view of the print history from KMModelLabelDBHelper.GetLastPrint.
     */
    public void initGetHistory()
    {
        ll_new_built_mould.setVisibility(View.GONE);
        gridView.setNumColumns(2);
        curpage=2;
        List<BeanModel> listHistoryPrint=KMModelLabelDBHelper.GetLastPrint();
        listLabel.clear();
        // Only a null result shows the empty image; an empty list hides it and refreshes the grid
        // to empty.
        if(listHistoryPrint == null){
            iv_show_null.setVisibility(View.VISIBLE);
        }else {
            iv_show_null.setVisibility(View.GONE);
            listLabel.addAll(listHistoryPrint);
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return true;
    }

    @Override
    public void visibleUi() {

    }

    @Override
    public void upDataUi() {

    }

    @Override
    public void goneUi() {

    }

    /**
     * Carousel items are the HomeBannerEntity objects themselves rather than URL strings, so
     * displayImage casts each item and loads its imgUrl; Glide is given the application context so
     * the load is tied to the application rather than to the activity.
     */
    public static class MyImageLoader extends ImageLoader
    {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView)
        {
            HomeBannerEntity bannerEntity = (HomeBannerEntity) path;
            Glide.with(context.getApplicationContext())
                    .load(bannerEntity.getImgUrl())
                    .into(imageView);
        }
    }
}
