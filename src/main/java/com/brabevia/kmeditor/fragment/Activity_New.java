/*
 * Shows a two-level browser of label templates with a grid of template previews, plus a text
 * search and a code scanner that both open SearchForActivity. At start the first-level names are
 * fetched into the horizontal bar; the first reply chains to a fetch of that name's second-level
 * titles, and that fetch chains to page 1 of the template grid. Each request runs on a worker
 * thread with an OkHttp callback. Grid rows reach dataListContext only through the handler on the
 * main thread: message 1 replaces them and message 0 appends them. Scrolling to the end calls
 * loadData, which asks for the next page of the category in allName, or of firstallName if no
 * title row has been clicked.
 */
package com.brabevia.kmeditor.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.setting.ScanActivity;
import com.brabevia.kmeditor.adapter.GridViewAdapter;
import com.brabevia.kmeditor.adapter.HorizontalListViewAdapter;
import com.brabevia.kmeditor.adapter.ListView_TitleShow_Adapter;
import com.brabevia.kmeditor.setting.DialogNewModel;
import com.brabevia.kmeditor.setting.MyListView;
import com.brabevia.kmeditor.tagdetails.SearchForActivity;
import com.brabevia.kmeditor.ui.HorizontalListView;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.KMToast;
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
 * Also acts as the load listener of the grid list, so paging starts in loadData.
 */
public class Activity_New  extends KMBaseActivity implements View.OnClickListener, MyListView.ILoadListener{
    public BaseAdapter adapter;
    public BaseAdapter contextShowAdapter;
    /**
     * Title rows, each a map with a single "text" key holding a second-level name.
     */
    public List<Map<String, String>> dataList;
    /**
     * Grid rows with keys "mark", "id", "img" (a decoded bitmap) and "text"; shared with
     * GridViewAdapter.
     */
    public List<Map<String, Object>> dataListContext;
    public HorizontalListView ff_new_lv;
    public BaseAdapter horAdapter;
    /**
     * First-level names as maps keyed "text"; filled on the reply thread of getFragmentpreType.
     */
    public List<Map<String, Object>> horListContext;
    public LinearLayout ll_new_template;
    public LinearLayout ll_sweep_code_tempalte;
    public EditText et_lookup_text;
    public TextView tv_search;
    /**
     * Holds the title row map that was clicked last.
     */
    public HashMap<String, String> hashMap = new HashMap<>();
    public SharedPreferences getuseridSP;
    /**
     * Second-level names for the current first-level name; copied from each levelTwo reply on the
     * main thread.
     */
    public ArrayList<String> stringArrayList = new ArrayList<>();
    public ListView lv_title_show;
    public MyListView lv_content_show;
    /**
     * Category of a clicked title row, as prefix plus title, for example "Labels_Large"; null
     * means use firstallName.
     */
    public  String allName;
    /**
     * Default category, the current first-level name joined by "_" to its first title.
     */
    public  String firstallName;
    /**
     * Last page asked for in the grid; each category change resets it to 1 and loadData raises it
     * before asking.
     */
    private int pageNo = 1;
    /**
     * First entry of the levelOne reply; static, so every instance shares it.
     */
    public static String firstName;
    public String fName;
    public String userid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft keyboard pans the window instead of resizing it, so the layout keeps its size
        // while the search field is edited.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        tv_search=(TextView)findViewById(R.id.tv_search);
        tv_search.setOnClickListener(this);
        et_lookup_text=(EditText)findViewById(R.id.et_lookup_text);
        ll_new_template=(LinearLayout)findViewById(R.id.ll_new_template);
        ll_new_template.setOnClickListener(this);
        ll_sweep_code_tempalte=(LinearLayout)findViewById(R.id.ll_sweep_code_tempalte);
        ll_sweep_code_tempalte.setOnClickListener(this);
        ff_new_lv=(HorizontalListView)findViewById(R.id.ff_new_lv);
        horListContext = new ArrayList<Map<String, Object>>();
        // The request only starts here; its reply fills horListContext after the adapter below has
        // been set and refreshes it with message 2.
        getFragmentpreType();
        horAdapter = new HorizontalListViewAdapter(horListContext,Activity_New.this);
        ff_new_lv.setAdapter(horAdapter);
        // Message 2 only refreshes the horizontal bar, which is still empty at this point.
        handler.sendEmptyMessage(2);
        ff_new_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pageNo = 1;
                // item is a map rendered as "{text=value}"; extract the value
                String s=ff_new_lv.getAdapter().getItem(position)+"";
                // For "{text=Labels}" this gives "Labels}", and the next line drops the closing
                // brace, leaving "Labels".
                String elementname=s.substring(s.indexOf("=")+1);
                String name = elementname.substring(0,elementname.length() -1);
                getFragmentTypeList(name);
                // The current-item state sits in static fields of the adapter, which draws the
                // clicked item as selected on the refresh that message 2 triggers.
                HorizontalListViewAdapter.setCurrentItem(position);
                HorizontalListViewAdapter.setClick(true);
                handler.sendEmptyMessage(2);
            }
        });
        lv_title_show = (ListView)findViewById(R.id.lv_title_show);
        lv_content_show=(MyListView)findViewById(R.id.lv_content_show_fornewff);
        lv_content_show.setOnILoadListener(this);
        // Mode 0 is a private preferences file; a missing user id becomes "", which is sent as
        // userId on every template request.
        getuseridSP=getSharedPreferences ("phones",0);
        userid=getuseridSP.getString("userid","");
        dataList = new ArrayList<Map<String, String>>();
        dataListContext = new ArrayList<Map<String, Object>>();
        contextShowAdapter = new GridViewAdapter(dataListContext,Activity_New.this);
        lv_content_show.setAdapter(contextShowAdapter);
        setBackHome(true);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_newlabel;
    }


    @Override
    public void onActivityResult(int requestCode,int returnCode,Intent intent){
        super.onActivityResult(requestCode, returnCode, intent);
        // Any request code other than -1 is handed to the scanner parser, which returns null for
        // results that are not its own.
        if(requestCode != -1){
            IntentResult sweepresult= IntentIntegrator.parseActivityResult(requestCode, returnCode, intent);
            if(sweepresult!=null){
                if(sweepresult.getContents()==null){
                    KMToast.show("扫描取消！！！");
                }else{
                    Intent intent1=new Intent(this,SearchForActivity.class);
                    intent1.putExtra("sarchefor",sweepresult.getContents());
                    // Scanned text goes to the same screen and with the same extras as typed
                    // search text.
                    intent1.putExtra("type","1");
                    startActivity(intent1);
                }
            }
        }
    }

    /**
     * The reply threads hand their rows over in obj and the grid's list changes only here, on the
     * main thread, together with its change notice: message 0 appends a later page, message 1
     * replaces the rows with the first page.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler=new Handler(){
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // Message 2 refreshes the first-level bar and leaves the grid untouched.
            switch (msg.what){
                case 0:
                    dataListContext.addAll((List<Map<String, Object>>) msg.obj);
                    contextShowAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    dataListContext.clear();
                    dataListContext.addAll((List<Map<String, Object>>) msg.obj);
                    contextShowAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    horAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Loads the first-level names and then cascades into getFragmentTypeList for the first of
     * them; a failed request changes nothing on screen.
     */
    public void getFragmentpreType(){
        Thread thread=new Thread(new Runnable(){
            @Override
            public void run() {
                final Map<String, String> params = new HashMap<String, String>();
                // The body is sent with no parameters; the reply is a JSON array of names.
                OkHttpUtil.post(KMConfig.HttpServer + "/templete/levelOne", params, new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String templatetypename=response.body().string();
                        try {
                            // The bar's list is cleared and filled on the reply thread, and the
                            // highlight goes back to the first item before the refresh.
                            horListContext.clear();
                            HorizontalListViewAdapter.setCurrentItem(0);
                            JSONArray jsonArrayOne=new JSONArray(templatetypename);
                            for(int i=0;i<jsonArrayOne.length();i++){
                                Map<String, Object> m = new HashMap<String, Object>();
                                String s=jsonArrayOne.getString(i);
                                // Rewritten with element 0 on every pass; if the array is empty
                                // the loop never runs and firstName keeps its earlier value.
                                firstName=jsonArrayOne.getString(0);
                                m.put("text", s);
                                horListContext.add(m);
                            }
                            handler.sendEmptyMessage(2);
                            // The next level is fetched with the first name, so the bar and the
                            // title list open on the same category.
                            getFragmentTypeList(firstName);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Fetches the whole second-level map with no parameters and keeps only the entry keyed by
     * Name, for example {"Labels":["Small","Large"]} gives the titles Small and Large.
     */
    public void getFragmentTypeList(String Name){
       Thread thread=new Thread(new Runnable() {
           @Override
           public void run() {
               Map<String,String> params=new HashMap<>();
               OkHttpUtil.post(KMConfig.HttpServer+"/templete/levelTwo",params, new okhttp3.Callback() {
                   @Override
                   public void onFailure(Call call, IOException e) {

                   }

                   @Override
                   public void onResponse(Call call, Response response) throws IOException {
                       String nameList=response.body().string();
                       try {
                           JSONObject object=new JSONObject(nameList);
                           // A reply without the key Name throws JSONException here; it is caught
                           // below, and the title list and grid stay as they were.
                           String ss=object.getString(Name);
                           JSONArray jsonArraytest=new JSONArray(ss);
                           // The names are gathered in a list of this reply's own, then put in
                           // place of the title rows on the main thread, so an overlapping reply
                           // neither mixes its names in nor clears a list being drawn.
                           final ArrayList<String> names=new ArrayList<>();
                           for(int i=0;i<jsonArraytest.length();i++){
                                String s=jsonArraytest.getString(i);
                                names.add(s);
                           }
                           // A local Handler on the main looper; it shadows the handler field and
                           // runs only the Runnable below.
                           Handler handler=new Handler(getMainLooper());
                           handler.post(new Runnable() {
                               @Override
                               public void run() {
                                   dataList.clear();
                                   stringArrayList.clear();
                                   stringArrayList.addAll(names);
                                   // With an empty title array fName keeps its earlier value, so
                                   // firstallName may name a title from another category.
                                   if(!names.isEmpty()) fName=names.get(0);
                                   initDataTT(stringArrayList,Name+"_");
                                   ListView_TitleShow_Adapter.changeSelected(0);
                                   // Default category for paging until a title row of these titles
                                   // is clicked and sets allName; one clicked under the category
                                   // shown before no longer counts.
                                   allName = null;
                                   // With Name "Labels" and first title "Small" the default
                                   // category is "Labels_Small", and page 1 of it replaces the
                                   // grid.
                                   firstallName = Name+"_"+fName;
                                   initDataTest(firstallName);
                               }
                           });
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
                   }
               });
           }
       });
       thread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_search:
                if(et_lookup_text.getText().toString().trim().length()<=0){
                    Toast.makeText(this, "请输入搜索内容！！！", Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent=new Intent(this,SearchForActivity.class);
                    intent.putExtra("sarchefor",et_lookup_text.getText().toString());
                    intent.putExtra("type","1");
                    startActivity(intent);
                }
                break;
            case R.id.ll_new_template:
                Dialog dialog=new DialogNewModel(this);
                dialog.create();
                dialog.show();
                break;
            case R.id.ll_sweep_code_tempalte:
                // The scanner's answer comes back through onActivityResult.
                new IntentIntegrator(this).setCaptureActivity(ScanActivity.class).initiateScan();
                break;
        }
    }

    /**
     * Appends a row per name to dataList, so callers clear it first; each call makes a new
     * adapter, whose click listener keeps this call's prefix in test.
     */
    public void initDataTT(ArrayList<String> stringArrayList,final String test) {
        String[] stringArray=stringArrayList.toArray(new String[stringArrayList.size()]);
        for (int i = 0; i < stringArray.length; i++) {
            Map<String, String> m = new HashMap<String, String>();
            m.put("text", stringArray[i]);
            dataList.add(m);
        }
        adapter = new ListView_TitleShow_Adapter(dataList, this);
        lv_title_show.setAdapter(adapter);
        lv_title_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A newly clicked title starts its paging again from page 1.
                pageNo = 1;
                ListView_TitleShow_Adapter.changeSelected(position);
                adapter.notifyDataSetChanged();
                // The title adapter returns the row maps of dataList, so the cast gets back the
                // map built above.
                hashMap = (HashMap<String, String>) lv_title_show.getItemAtPosition(position);
                String str = hashMap.get("text");
                // The prefix already ends in "_", so "Labels_" and "Large" give "Labels_Large".
                allName=test+str;
                initDataTest(allName);
            }
        });
    }

    /**
     * Always requests page 1, whose rows replace dataListContext, so the grid is replaced rather
     * than extended.
     */
    public void initDataTest(final String names) {
        Thread thread=new Thread(new Runnable(){
            @Override
            public void run() {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("categoryName",names);
                params.put("userId",userid);
                // The page is fixed at 1, while pageNo itself was reset by the caller.
                params.put("page","1");
                OkHttpUtil.post(KMConfig.HttpServer + "/templete/listOnApp", params, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String nameList=response.body().string();
                        List<Map<String, Object>> rows=new ArrayList<Map<String, Object>>();
                        try {
                            JSONObject jsonObject=new JSONObject(nameList);
                             String status=jsonObject.getString("status");
                             String content=jsonObject.getString("content");
                             // Status "0" means no templates, so the grid is replaced by no rows
                             // and shows empty. Any status other than "0" or "1" leaves the grid
                             // as it was.
                             if(status.equals("0")){
                                 // Posting an empty list with message 1 clears the grid.
                                 handler.obtainMessage(1, rows).sendToTarget();
                             }else if(status.equals("1")){
                                 JSONArray jsonArraytest=new JSONArray(content);
                                 for(int i=0;i<jsonArraytest.length();i++){
                                     Map<String, Object> m=new HashMap<String, Object>();
                                     JSONObject jsonObject1=jsonArraytest.getJSONObject(i);
                                     String id=jsonObject1.getString("id");
                                     String name=jsonObject1.getString("name");
                                     String previewImg=jsonObject1.getString("previewImg");
                                     m.put("mark","1");
                                     m.put("id",id);
                                     // Each preview is decoded from Base64 on the reply thread, so
                                     // the main thread receives finished bitmaps.
                                     m.put("img",Base64Utils.stringToBitmap(previewImg));
                                     m.put("text",name);
                                     rows.add(m);
                                 }
                                 // Message 1 makes the rows of this page take the place of every
                                 // row in the grid.
                                 handler.obtainMessage(1, rows).sendToTarget();
                             }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Same request as initDataTest for a given page, but rows are appended on the main thread and
     * nothing is cleared.
     */
    public void addInitDataTest(final String names, final String page) {
        Thread thread=new Thread(new Runnable(){
            @Override
            public void run() {
                final Map<String, String> params = new HashMap<String, String>();
                params.put("categoryName",names);
                params.put("userId",userid);
                params.put("page",page);
                OkHttpUtil.post(KMConfig.HttpServer + "/templete/listOnApp", params, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String nameList=response.body().string();
                        List<Map<String, Object>> rows=new ArrayList<Map<String, Object>>();
                        try {
                            JSONObject jsonObject=new JSONObject(nameList);
                            String status=jsonObject.getString("status");
                            String content=jsonObject.getString("content");
                            // Status "0" means there are no more pages: the load footer is closed
                            // and an empty list is appended, so the grid stays as it is.
                            if(status.equals("0")){
                                lv_content_show.loadFinish();
                                handler.obtainMessage(0, rows).sendToTarget();
                            }else if(status.equals("1")){
                                JSONArray jsonArraytest=new JSONArray(content);
                                for(int i=0;i<jsonArraytest.length();i++){
                                    Map<String, Object> m=new HashMap<String, Object>();
                                    JSONObject jsonObject1=jsonArraytest.getJSONObject(i);
                                    String id=jsonObject1.getString("id");
                                    String name=jsonObject1.getString("name");
                                    String previewImg=jsonObject1.getString("previewImg");
                                    m.put("mark","1");
                                    m.put("id",id);
                                    m.put("img",Base64Utils.stringToBitmap(previewImg));
                                    m.put("text",name);
                                    rows.add(m);
                                }
                                // Message 0 appends after the rows already shown, which keeps
                                // earlier pages in place.
                                handler.obtainMessage(0, rows).sendToTarget();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public void loadData() {
       // This Handler uses the looper of the calling thread, and the delay of 2000 ms keeps the
       // load footer on screen before the request starts.
       Handler handler= new Handler();
       handler.postDelayed(new Runnable() {
           @Override
           public void run() {
            // pageNo is raised before the request, so after page 1 the first scroll asks for page
            // 2, and a failed request does not lower it again.
            pageNo++;
            // allName stays null until a title row of the shown category is clicked, so the
            // default second-level category is used.
            if(allName==null){
                addInitDataTest(firstallName,String.valueOf(pageNo));
            }else {
                addInitDataTest(allName,String.valueOf(pageNo));
            }
            // The new page comes later through message 0, so this refresh and loadFinish run
            // before its rows are in the list.
            contextShowAdapter.notifyDataSetChanged();
            lv_content_show.loadFinish();
           }
       },2000);
    }

}
