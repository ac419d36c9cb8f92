package com.brabevia.kmeditor.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.MallGridViewAdapter;
import com.brabevia.kmeditor.tagdetails.SearchForActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;
import com.brabevia.okhttp.OkHttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mall界面
 */
public class Fragment_Mall extends Fragment implements View.OnClickListener, View.OnTouchListener {


    public EditText et_mall_look_up;
    public TextView tv_search;     //        搜索
    public ImageView iv_loading;    //加载中
    public LinearLayout ll_show_loading;   //加载中外躯

    public BaseAdapter adapter;
    public GridView gridView;

    public List<Map<String, Object>> dataList;
    public String result;
    public String userUrl = String.format("%s/product/list", KMConfig.HttpServer);

    /**
     * Message 0 carries the rows of the response callback; they replace dataList's rows and the
     * grid is refreshed in the same step, on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    dataList.clear();
                    dataList.addAll((List<Map<String, Object>>) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;

            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); //软键盘弹出时平移界面
        // With a null root, the layout parameters on the layout's root element are not applied.
        View view = inflater.inflate(R.layout.fragment_mall,null);
        tv_search = view.findViewById(R.id.tv_search);
        tv_search.setOnClickListener(this);
        et_mall_look_up = view.findViewById(R.id.et_mall_look_up);  //编辑框
        iv_loading = view.findViewById(R.id.iv_loading);  // 加载动画
        ll_show_loading = view.findViewById(R.id.ll_show_loading);  // 加载动画的外躯


         gridView=view.findViewById(R.id.gv_show_mall);




        // dataList must exist before initDataTest, because its message 0 clears and fills it.
        // Message 0 runs later on the main thread, by which time the adapter below is set.
        setAnimator();   // 加载动画显示
        dataList = new ArrayList<>();
        initDataTest();     // 初始化数据源
        adapter =new MallGridViewAdapter(dataList,getContext());
        gridView.setAdapter(adapter);

        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@Nullable View view,@Nullable Bundle savedInstanceState) {
        view.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_search:
                // Input that is empty or only spaces is rejected. The search text is sent
                // untrimmed under the key "sarchefor", together with type "2".
                if (et_mall_look_up.getText().toString().trim().length() <= 0) {
                    Toast.makeText(getActivity(),"请输入搜索内容！！！",Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getActivity(), SearchForActivity.class);
                    intent.putExtra("sarchefor",et_mall_look_up.getText().toString());
                    intent.putExtra("type","2");
                    startActivity(intent);
                }

                break;
        }
    }

    /**
     * Posts to the main looper because it is called from the response callback, which need not run
     * on the main thread.
     */
    public void viewGone() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ll_show_loading.setVisibility(View.GONE);
            }
        });

    }

    // 加载数据源
    public void initDataTest() {
        ll_show_loading.setVisibility(View.VISIBLE);    // 加载动画显示
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String,String> parmas = new HashMap<>();
                parmas.put("userId","1111aaa");
                OkHttpUtil.post(userUrl,parmas,new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call,IOException e) {
                        viewGone();
                    }

                    @Override
                    public void onResponse(Call call,Response response) throws IOException {
                        // The loading view is hidden after a full parse, and after onFailure or a
                        // JSONException too, so a failed load does not leave it turning.
                        String result = response.body().string();    // 异步耗时操作的地方
                        // The rows are handed to the handler, which puts them in place of the
                        // earlier rows, so a reload replaces the grid rather than appending to it.
                        List<Map<String,Object>> rows = new ArrayList<>();
                        try {
                            JSONArray array = new JSONArray(result);
                            for (int i = 0; i < array.length(); i++) {
                                Map<String,Object> mp =new HashMap<>();
                                JSONObject object = array.getJSONObject(i);
                                // Map keys follow the JSON fields, not the local names: "id" holds
                                // productId and "price" holds price. getString throws if a field
                                // is missing, which stops the loop, drops the rows parsed so far
                                // and skips the refresh.
                                String id =object.getString("price");
                                String name = object.getString("productName");
                                String url = object.getString("productId");
                                String size=object.getString("productSize");
                                String image = object.getString("imgSmall");  // 图片的Base64字符串
                                mp.put("id",url);
                                // The Base64 image is decoded to a Bitmap here, off the main
                                // thread, once per product.
                                mp.put("img", Base64Utils.stringToBitmap(image));  // 将String转化为Bitmap图片
                                mp.put("price",id);
                                mp.put("name",name);
                                mp.put("size",size);
                                rows.add(mp);
                            }
                            handler.obtainMessage(0, rows).sendToTarget();
                            viewGone();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            viewGone();
                        }
                    }
                });
            }
        }).start();
    }

    // 加载动画启动了
    private void setAnimator() {
        // Each 2000 ms turn from 0 to 360 degrees starts a new animator when it ends, so the
        // spinner rotates without stopping.
        ObjectAnimator animator = ObjectAnimator.ofFloat(iv_loading,"rotation",0,360);
        animator.setInterpolator(new LinearInterpolator());   // 保证匀速旋转
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setAnimator();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(2000);
        animator.start();
    }

    // 透传到最顶层，不让其他的地方获取触摸的事件
    @Override
    public boolean onTouch(View v,MotionEvent event) {
        return true;
    }
}
