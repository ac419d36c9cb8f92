/*
 * Lists the labels of one project version, fetched from /label/list with the project and version
 * ids from the intent and the user id saved in the phones shared preferences. Each fetch runs on a
 * new thread. A status 1 reply is parsed into row maps and passed to the main-thread handler,
 * which refills projectLabelList in place for the adapter. A status 0 reply instead clears the
 * list directly on the main looper and swaps the list view for the empty image. The three images
 * close the screen, open AddNewLabelActivity, or open ProjectFileActivity, each time passing the
 * same three ids.
 */
package com.brabevia.kmeditor.myproject;

import android.content.Intent;
import android.content.SharedPreferences;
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

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ProjectLabelAdapter;
import com.brabevia.kmeditor.listutil.WaveSwipeRefreshLayout;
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

public class ProjectLabelActivity extends AppCompatActivity implements View.OnClickListener, WaveSwipeRefreshLayout.OnRefreshListener {
    public ImageView iv_show_no_projectlabel, iv_projectlabel_finish, iv_add_new_prooject_label, iv_in_project_txt;
    public ListView lv_show_project_label;
    /**
     * Row maps with keys userId, projectid, id, type, name and addTime. The adapter holds this
     * instance, so it is changed only in place.
     */
    public List<Map<String, String>> projectLabelList;
    public BaseAdapter adapter;
    public SharedPreferences getuseridSP;
    public String userid, projectId, version;
    public WaveSwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_label);
        iv_show_no_projectlabel = (ImageView) findViewById(R.id.iv_show_no_projectlabel);
        iv_projectlabel_finish = (ImageView) findViewById(R.id.iv_projectlabel_finish);
        iv_projectlabel_finish.setOnClickListener(ProjectLabelActivity.this);
        iv_add_new_prooject_label = (ImageView) findViewById(R.id.iv_add_new_prooject_label);
        iv_add_new_prooject_label.setOnClickListener(ProjectLabelActivity.this);
        iv_in_project_txt = (ImageView) findViewById(R.id.iv_in_project_txt);
        iv_in_project_txt.setOnClickListener(ProjectLabelActivity.this);
        lv_show_project_label = (ListView) findViewById(R.id.lv_show_project_label);
        swipeRefreshLayout = (WaveSwipeRefreshLayout) findViewById(R.id.main_swipe);
        // -1 is opaque white as an ARGB int.
        swipeRefreshLayout.setColorSchemeColors(-1, -1);
        //设置刷新事件触发监听
        swipeRefreshLayout.setOnRefreshListener(ProjectLabelActivity.this);
        // Red at alpha 100 of 255.
        swipeRefreshLayout.setWaveColor(Color.argb(100, 255, 0, 0));
        lv_show_project_label.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap only recolors the refresh wave with a random value added to a fixed
                // constant.
                swipeRefreshLayout.setWaveColor(new Random().nextInt(0xffffff) + 2131099723);
            }
        });
        Intent intent = getIntent();
        projectId = intent.getStringExtra("projectId");
        version = intent.getStringExtra("version");
        getuseridSP = getSharedPreferences("phones", MODE_PRIVATE);
        // If no user id has been saved, an empty string is sent as userId.
        userid = getuseridSP.getString("userid", "");
        projectLabelList = new ArrayList<>();
        // Started before the adapter exists. Both result paths post to the main looper, which
        // cannot run them until onCreate has returned and the adapter is set.
        getUserProjectlabelList(userid, projectId, version);
        // The adapter receives the application context rather than this activity.
        adapter = new ProjectLabelAdapter(projectLabelList, getApplication());
        lv_show_project_label.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        // Also runs right after onCreate, so the first open sends two requests; the reply handled
        // last decides what is shown.
        getUserProjectlabelList(userid, projectId, version);
        super.onResume();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    private void refresh() {
        // Waits a fixed 3000 ms, then starts the fetch and stops the spinner at once without
        // waiting for the reply.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getUserProjectlabelList(userid, projectId, version);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 3000L);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item shows the spinner itself, since no swipe started it.
        if (item.getItemId() == R.id.action_settings) {
            swipeRefreshLayout.setRefreshing(true);
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_projectlabel_finish:
                finish();
                break;
            case R.id.iv_add_new_prooject_label:
                Intent intent = new Intent(ProjectLabelActivity.this, AddNewLabelActivity.class);
                intent.putExtra("userid", userid);
                intent.putExtra("projectId", projectId);
                intent.putExtra("version", version);
                startActivity(intent);
                break;
            case R.id.iv_in_project_txt:
                // Opens the document list for the same project; the projectId and version keys
                // match what ProjectFileActivity reads.
                Intent fileIntent = new Intent(ProjectLabelActivity.this, ProjectFileActivity.class);
                fileIntent.putExtra("userid", userid);
                fileIntent.putExtra("projectId", projectId);
                fileIntent.putExtra("version", version);
                startActivity(fileIntent);
                break;
        }
    }

    /**
     * projectId and version shadow the fields, and userId differs from the field userid only in
     * case, so the arguments, not the fields, build the request and the rows.
     */
    public void getUserProjectlabelList(String userId, String projectId, String version) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("userId", userId);
                paramsMap.put("projectId", projectId);
                paramsMap.put("version", version);
                String httpUrl = KMConfig.HttpServer + "/label/list";
                OkHttpUtil.post(httpUrl, paramsMap, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //请求失败
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String resstr = response.body().string();
                        try {
                            // Rows are collected here and swapped into the shared list on the
                            // main thread.
                            final List<Map<String, String>> rows = new ArrayList<>();
                            JSONObject jo = new JSONObject(resstr);
                            String status = jo.getString("status");
                            // content must be present even for status 0, or the read throws and
                            // the catch drops the whole reply.
                            String content = jo.getString("content");
                            // Status 0 clears the list and notifies the adapter here, not through
                            // the handler, and hides the list view behind the empty image.
                            if (status.equals("0")) {
                                new Handler(ProjectLabelActivity.this.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        projectLabelList.clear();
                                        adapter.notifyDataSetChanged();
                                        iv_show_no_projectlabel.setVisibility(View.VISIBLE);
                                        lv_show_project_label.setVisibility(View.GONE);
                                    }
                                });
                            } else if (status.equals("1")) {
                                // Status 1 reverses the swap made for status 0.
                                new Handler(ProjectLabelActivity.this.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        lv_show_project_label.setVisibility(View.VISIBLE);
                                        iv_show_no_projectlabel.setVisibility(View.GONE);
                                    }
                                });
                                // Example: content
                                // [{"id":"3","type":"1","name":"n","addTime":"t"}] gives one row.
                                // A missing key throws, but the visibility post above has already
                                // been queued.
                                JSONArray ja = new JSONArray(content);
                                for (int i = 0; i < ja.length(); i++) {
                                    Map<String, String> map = new HashMap<>();
                                    JSONObject js = ja.getJSONObject(i);
                                    String id = js.getString("id");
                                    String type = js.getString("type");
                                    String name = js.getString("name");
                                    String addTime = js.getString("addTime");
                                    // userId and projectid come from the method arguments, not
                                    // from the reply.
                                    map.put("userId", userId);
                                    map.put("projectid", projectId);
                                    map.put("id", id);
                                    map.put("type", type);
                                    map.put("name", name);
                                    map.put("addTime", addTime);
                                    rows.add(map);
                                }
                                // Sent only for status 1. Any other status, such as 2, leaves the
                                // list and both views as they were.
                                handler.obtainMessage(0, rows).sendToTarget();
                            }
                        } catch (JSONException e) {
                            // Parse errors are only logged; the screen keeps its earlier state.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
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
                // Refilling the same instance keeps it the one the adapter reads.
                projectLabelList.clear();
                projectLabelList.addAll((List<Map<String, String>>) msg.obj);
                adapter.notifyDataSetChanged();
            }
        }
    };
}
