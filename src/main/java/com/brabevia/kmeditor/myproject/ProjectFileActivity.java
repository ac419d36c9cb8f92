/*
 * Shows the documents of one project version in a list, fetched from the server's
 * /project/doc/list endpoint with the user, project and version ids read from the starting intent.
 * Each fetch runs on a new thread and parses the JSON reply into row maps. It hands the rows to
 * the main-thread handler, which refills projectMouldFileList in place so the adapter bound to
 * that list redraws. onCreate, onResume, the swipe-to-refresh gesture, the settings menu item and
 * the UpMouldData getMouldlList hook all start the same fetch. The add image opens
 * AddProjectFileActivity with the same ids, and the back image finishes the screen.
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
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ProjectFileAdapter;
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

public class ProjectFileActivity extends AppCompatActivity implements View.OnClickListener, UpMouldData, WaveSwipeRefreshLayout.OnRefreshListener {
    public ImageView iv_projectmouldfilelist_finish, iv_add_new_prooject_file, iv_show_no_projectfilelist;
    /**
     * Row maps with keys userid, id, addTime and name. The adapter is built with this same
     * instance, so it is only cleared and refilled, never reassigned.
     */
    public List<Map<String, String>> projectMouldFileList;
    public ListView lv_show_project_file;
    public BaseAdapter adapter;
    /**
     * Read from the intent extras userid, projectId and version; a missing extra leaves its field
     * null.
     */
    String userid, parjectid, versionid;
    public WaveSwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_file);
        Intent intent = getIntent();
        userid = intent.getStringExtra("userid");
        parjectid = intent.getStringExtra("projectId");
        versionid = intent.getStringExtra("version");
        iv_projectmouldfilelist_finish = (ImageView) findViewById(R.id.iv_projectmouldfilelist_finish);
        iv_projectmouldfilelist_finish.setOnClickListener(ProjectFileActivity.this);
        iv_add_new_prooject_file = (ImageView) findViewById(R.id.iv_add_new_prooject_file);
        iv_add_new_prooject_file.setOnClickListener(ProjectFileActivity.this);
        iv_show_no_projectfilelist = (ImageView) findViewById(R.id.iv_show_no_projectfilelist);
        lv_show_project_file = (ListView) findViewById(R.id.lv_show_project_file);
        swipeRefreshLayout = (WaveSwipeRefreshLayout) findViewById(R.id.main_swipe);
        // -1 is the ARGB int 0xFFFFFFFF, so both scheme colors are opaque white.
        swipeRefreshLayout.setColorSchemeColors(-1, -1);
        //设置刷新事件触发监听
        swipeRefreshLayout.setOnRefreshListener(ProjectFileActivity.this);
        // Red at alpha 100 of 255, roughly 39% opaque.
        swipeRefreshLayout.setWaveColor(Color.argb(100, 255, 0, 0));
        projectMouldFileList = new ArrayList<>();
        // The fetch starts before the adapter exists. Its rows reach the list only through handler
        // messages, which the main looper cannot run until onCreate has returned and the adapter
        // is set.
        getUserProjectFileList(userid, parjectid, versionid);
        adapter = new ProjectFileAdapter(projectMouldFileList, ProjectFileActivity.this, ProjectFileActivity.this);
        lv_show_project_file.setAdapter(adapter);
        lv_show_project_file.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap only recolors the refresh wave with a random value added to a fixed
                // constant; it opens nothing.
                swipeRefreshLayout.setWaveColor(new Random().nextInt(0xffffff) + 2131099723);
            }
        });
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so opening the screen sends two requests. Each
        // reply replaces the whole list, so whichever reply is handled last is shown.
        getUserProjectFileList(userid, parjectid, versionid);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Only the add and back images are registered with this listener.
        switch (v.getId()) {
            case R.id.iv_add_new_prooject_file:
                Intent intent = new Intent(ProjectFileActivity.this, AddProjectFileActivity.class);
                intent.putExtra("userid", userid);
                intent.putExtra("projectid", parjectid);
                // Passes the ids on under the keys userid, projectid and version.
                intent.putExtra("version", versionid);
                startActivity(intent);
                break;
            case R.id.iv_projectmouldfilelist_finish:
                finish();
                break;
        }
    }

    /**
     * The parameters shadow the fields of the same role, so the caller chooses which ids are sent;
     * every caller here passes the fields.
     */
    public void getUserProjectFileList(String userid, String pid, String version) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> paramsMap = new HashMap<>();
                // The server receives these under the names userId, pid and version.
                paramsMap.put("userId", userid);
                paramsMap.put("pid", pid);
                paramsMap.put("version", version);
                String httpUrl = KMConfig.HttpServer + "/project/doc/list";
                OkHttpUtil.post(httpUrl, paramsMap, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //请求失败
                        new Handler(ProjectFileActivity.this.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ProjectFileActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Reads the whole reply into memory; OkHttp allows this only once per
                        // response.
                        final String resstr = response.body().string();
                        try {
                            // Parsed into a fresh list that replaces the shown one on the main
                            // thread, so any status other than "1" leaves the list empty.
                            final List<Map<String, String>> newList = new ArrayList<>();
                            JSONObject jo = new JSONObject(resstr);
                            String status = jo.getString("status");
                            // content is read before status is checked, so a reply without content
                            // throws even when status is 0, and the catch below drops the whole
                            // reply.
                            String content = jo.getString("content");
                            // Status 0 shows the empty image, and newList stays empty, so the
                            // message below clears the list.
                            if (status.equals("0")) {
                                new Handler(ProjectFileActivity.this.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv_show_no_projectfilelist.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else if (status.equals("1")) {
                                new Handler(ProjectFileActivity.this.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv_show_no_projectfilelist.setVisibility(View.GONE);
                                    }
                                });
                                // Example: content [{"docId":"7","name":"a","addTime":"t"}] gives
                                // one row with id 7, name a and addTime t. A missing key in any
                                // element throws, but the visibility post above has already been
                                // queued.
                                JSONArray ja = new JSONArray(content);
                                for (int i = 0; i < ja.length(); i++) {
                                    Map<String, String> map = new HashMap<>();
                                    JSONObject js = ja.getJSONObject(i);
                                    String id = js.getString("docId");
                                    String name = js.getString("name");
                                    String addTime = js.getString("addTime");
                                    // Each row carries the user id passed to this method, not one
                                    // from the reply.
                                    map.put("userid", userid);
                                    map.put("id", id);
                                    map.put("addTime", addTime);
                                    map.put("name", name);
                                    newList.add(map);
                                }
                            }
                            // Sent for both statuses so the handler replaces the list and the
                            // adapter redraws after it changed.
                            handler.obtainMessage(0, newList).sendToTarget();
                        } catch (JSONException e) {
                            // Parse errors are only logged, and no message is sent, so the list
                            // keeps its previous rows.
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
        // Reloads with the stored ids, so a caller holding this activity as UpMouldData can ask
        // for a fresh list.
        getUserProjectFileList(userid, parjectid, versionid);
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
                // Clearing and refilling keeps the list instance the adapter was given, so
                // notifyDataSetChanged sees the new rows.
                projectMouldFileList.clear();
                projectMouldFileList.addAll((List<Map<String, String>>) msg.obj);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onRefresh() {
        refresh();
    }

    private void refresh() {
        // The fetch runs after a fixed 3000 ms delay. The spinner is stopped right after the fetch
        // starts, not when its reply arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getUserProjectFileList(userid, parjectid, versionid);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 3000L);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item turns the spinner on itself, because no swipe started it, and then
        // uses the same delayed refresh.
        if (item.getItemId() == R.id.action_settings) {
            swipeRefreshLayout.setRefreshing(true);
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
