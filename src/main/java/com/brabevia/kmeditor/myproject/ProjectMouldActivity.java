/*
 * Lists the entries returned by /proTemplate/list for a user id and a label id taken from the
 * starting intent. A fetch runs on a new thread, turns the JSON reply into row maps and sends them
 * to the main-thread handler, which refills projectMouldList in place so the adapter redraws.
 * onCreate, onResume, the swipe gesture, the settings menu item and the UpMouldData getMouldlList
 * hook all start the same fetch. The upload text opens UpProjectMouldActivity with the ids, and
 * the back image finishes the screen.
 */
package com.brabevia.kmeditor.myproject;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ProjectMouldAdapter;
import com.brabevia.kmeditor.listutil.WaveSwipeRefreshLayout;
import com.brabevia.kmeditor.setting.UpMouldData;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.okhttp.OkHttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectMouldActivity extends AppCompatActivity implements View.OnClickListener, UpMouldData, WaveSwipeRefreshLayout.OnRefreshListener {
    /**
     * Read from the extras userId, lableId and projectId. The project id is never sent in a
     * request here; it is only forwarded to the upload screen.
     */
    public String getUserId, getLableId, getProjectId;
    public ListView lv_show_project_mould;
    /**
     * Row maps with keys userid, id, size, name and seq; the adapter holds this instance.
     */
    public List<Map<String, String>> projectMouldList;
    public BaseAdapter adapter;
    public ImageView iv_projectmould_finish, iv_show_no_projectmouldlist;
    public TextView tv_up_prooject_mould;
    public WaveSwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_mould);
        Intent intent = getIntent();
        getUserId = intent.getStringExtra("userId");
        getLableId = intent.getStringExtra("lableId");
        getProjectId = intent.getStringExtra("projectId");
        swipeRefreshLayout = (WaveSwipeRefreshLayout) findViewById(R.id.main_swipe);
        // -1 is opaque white as an ARGB int.
        swipeRefreshLayout.setColorSchemeColors(-1, -1);
        //设置刷新事件触发监听
        swipeRefreshLayout.setOnRefreshListener(ProjectMouldActivity.this);
        swipeRefreshLayout.setWaveColor(Color.argb(100, 255, 0, 0));

        iv_projectmould_finish = (ImageView) findViewById(R.id.iv_projectmould_finish);
        iv_projectmould_finish.setOnClickListener(ProjectMouldActivity.this);
        iv_show_no_projectmouldlist = (ImageView) findViewById(R.id.iv_show_no_projectmouldlist);
        lv_show_project_mould = (ListView) findViewById(R.id.lv_show_project_mould);
        lv_show_project_mould.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap only recolors the refresh wave with a random value added to a fixed
                // constant.
                swipeRefreshLayout.setWaveColor(new Random().nextInt(0xffffff) + 2131099723);
            }
        });
        tv_up_prooject_mould = (TextView) findViewById(R.id.tv_up_prooject_mould);
        tv_up_prooject_mould.setOnClickListener(ProjectMouldActivity.this);
        projectMouldList = new ArrayList<>();
        // Safe to start before the adapter exists, because the rows arrive only through a handler
        // message run after onCreate returns.
        getUserProjectModelList(getUserId, getLableId);
        adapter = new ProjectMouldAdapter(projectMouldList, ProjectMouldActivity.this, ProjectMouldActivity.this);
        lv_show_project_mould.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so the first open sends two requests; the reply handled last
        // wins.
        getUserProjectModelList(getUserId, getLableId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_projectmould_finish:
                finish();
                break;
            case R.id.tv_up_prooject_mould:
                Intent intent = new Intent(ProjectMouldActivity.this, UpProjectMouldActivity.class);
                // Forwarded under the keys userid, lableid and getProjectId.
                intent.putExtra("userid", getUserId);
                intent.putExtra("lableid", getLableId);
                intent.putExtra("getProjectId", getProjectId);
                startActivity(intent);
                break;
        }
    }

    /**
     * The label id from the intent arrives here as modelId and is sent under that name.
     */
    public void getUserProjectModelList(String userid, String modelId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("userId", userid);
                paramsMap.put("modelId", modelId);
                String httpUrl = KMConfig.HttpServer + "/proTemplate/list";
                OkHttpUtil.post(httpUrl, paramsMap, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //请求失败
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String resstr = response.body().string();
                        try {
                            // Built fresh before parsing, so any status other than "1" leaves the
                            // list empty.
                            final List<Map<String, String>> newList = new ArrayList<>();
                            JSONObject jo = new JSONObject(resstr);
                            String status = jo.getString("status");
                            // content must be present even when status is 0; otherwise the reply
                            // is dropped by the catch.
                            String content = jo.getString("content");
                            // Status 0 shows the empty image, and newList stays empty, so the
                            // message below clears the list.
                            if (status.equals("0")) {
                                new Handler(ProjectMouldActivity.this.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv_show_no_projectmouldlist.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else if (status.equals("1")) {
                                new Handler(ProjectMouldActivity.this.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv_show_no_projectmouldlist.setVisibility(View.GONE);
                                    }
                                });
                                // Example: content
                                // [{"id":"5","name":"m","size":"40x30","seq":"1"}] gives one row.
                                // A missing key throws, though the visibility post has already
                                // been queued.
                                JSONArray ja = new JSONArray(content);
                                for (int i = 0; i < ja.length(); i++) {
                                    Map<String, String> map = new HashMap<>();
                                    JSONObject js = ja.getJSONObject(i);
                                    String id = js.getString("id");
                                    String name = js.getString("name");
                                    String size = js.getString("size");
                                    String seq = js.getString("seq");
                                    // Each row carries the user id argument, not a value from the
                                    // reply.
                                    map.put("userid", userid);
                                    map.put("id", id);
                                    map.put("size", size);
                                    map.put("name", name);
                                    map.put("seq", seq);
                                    newList.add(map);
                                }
                            }
                            // Sent for both statuses so the list is replaced on the main thread
                            // and the adapter redraws after it changed.
                            handler.obtainMessage(0, newList).sendToTarget();
                        } catch (JSONException e) {
                            // Parse errors are only logged, and no message is sent, so the old
                            // rows stay.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void editLable(String mouldid, String mouldname, String mouldwidth, String moudheight, String seq) {

    }

    @Override
    public void getMouldlList() {
        // Reloads with the stored user and label ids for callers holding this activity as
        // UpMouldData.
        getUserProjectModelList(getUserId, getLableId);
    }

    /**
     * Created along with the activity on the main thread, so handleMessage runs there, as
     * notifyDataSetChanged requires. what == 0 carries the parsed rows in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // Clearing and refilling keeps the instance the adapter was given.
                projectMouldList.clear();
                projectMouldList.addAll((List<Map<String, String>>) msg.obj);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onRefresh() {
        refresh();
    }

    private void refresh() {
        // After a fixed 3000 ms it fetches and then stops the spinner at once, before the reply
        // arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getUserProjectModelList(getUserId, getLableId);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 3000L);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item turns the spinner on itself, since no swipe started it.
        if (item.getItemId() == R.id.action_settings) {
            swipeRefreshLayout.setRefreshing(true);
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
