/*
 * Lists the label files (.xlsd) stored in the local label directory so the user can pick one to
 * upload to a project. onCreate takes the user, label and project ids from the intent, fills
 * projectUpMouldList synchronously from the directory, then binds ProjectUpMouldAdapter to that
 * same list with this activity as its UpMouldData. Each row carries the ids plus the file's
 * on-disk name, its label name and full path.
 */
package com.brabevia.kmeditor.myproject;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ProjectUpMouldAdapter;
import com.brabevia.kmeditor.setting.UpMouldData;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmprintsdk.entity.LabelXml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpProjectMouldActivity extends AppCompatActivity implements View.OnClickListener, UpMouldData {

    public ImageView iv_projectupmould_finish;

    //获得的id
    public String getuserid,getlableid,getprogectid;

    public ListView lv_show_up_project_mould;
    //没有数据时显示的ImageView
    public ImageView iv_show_no_projectupmould;

    public BaseAdapter adapter;

    //lv数据源
    public List<Map<String, String>> projectUpMouldList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_up_project_mould);

        //接受传递过来的参数
        Intent intent = getIntent();
        getuserid = intent.getStringExtra("userid");
        getlableid = intent.getStringExtra("lableid");
        getprogectid = intent.getStringExtra("getProjectId");

        iv_projectupmould_finish = (ImageView) findViewById(R.id.iv_projectupmould_finish);
        iv_projectupmould_finish.setOnClickListener(this);


        //没有数据显示的图片
        iv_show_no_projectupmould = (ImageView) findViewById(R.id.iv_show_no_projectupmould);

        lv_show_up_project_mould=(ListView)findViewById(R.id.lv_show_up_project_mould);

        //创建集合
        projectUpMouldList=new ArrayList<Map<String, String>>();

        getUpMouldList();
        //创建适配器
        adapter = new ProjectUpMouldAdapter(projectUpMouldList, this, this);
        lv_show_up_project_mould.setAdapter(adapter);


    }


        /**
         * Only refreshes the adapter; the rows are already in projectUpMouldList when the message
         * is sent.
         */
        private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:

                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.iv_projectupmould_finish:
                finish();
                break;
        }

    }

    public void getUpMouldList() {
        // Cleared first so a repeated call does not duplicate rows.
        projectUpMouldList.clear();
//读取本地目录中所有.xlsd结尾的文件
        File file = new File(KMConfig.getLabelPath());
        // listFiles returns null when the directory is missing or unreadable; the empty check below
        // then shows the empty image.
        File[] array = file.listFiles();

        if (array != null && array.length > 0) {
            // The empty image is hidden here and shown again below if none of the entries
            // end in .xlsd.
            iv_show_no_projectupmould.setVisibility(View.GONE);

            for (int i = 0; i < array.length; i++) {
                //标签存放路径
                String xpath = array[i].getAbsolutePath();


                //获得路劲
                String filePath = String.valueOf(array[i]);
                String fileName = getFileName(filePath);

                if (fileName.endsWith(".xlsd")) {

                    //标签名字
                    String labelName = LabelXml.loadLabelFromFile(xpath).LabelName;

                    Map<String, String> maps = new HashMap<String, String>();
                    maps.put("file","2");
                    //usrid
                    maps.put("userid",getuserid);
                    //模板id
                    maps.put("lableid",getlableid);
                    //项目id
                    maps.put("projectid", getprogectid);
                    //模板名字list列表显示
                    maps.put("fileName", fileName);
                    //模板名字 成功后显示
                    maps.put("showFileName", labelName+".xlsd");
                    //模板全路径
                    maps.put("filePath", xpath);

                    projectUpMouldList.add(maps);
                }
            }
            // Sent from onCreate before the adapter is created, but handled only after onCreate
            // returns on the main thread, when adapter is already set.
            handler.sendEmptyMessage(0);
        }
        // Also reached when the directory is missing or empty, since the list was cleared above.
        if (projectUpMouldList.isEmpty()) {
            iv_show_no_projectupmould.setVisibility(View.VISIBLE);
            // The toast appears for a missing directory, an empty one, or one with no .xlsd files.
            Toast.makeText(this, "本地暂无文件", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void editLable(String lableId,String lableName, String projectId, String userId, String filePath) {

    }

    @Override
    public void getMouldlList() {

    }

    /**
     * 获取文件名
     */
    public String getFileName(String pathAndFileName) {
        // Returns the text after the last slash, for example "/x/labels/a.xlsd" gives "a.xlsd"; a
        // path without a slash returns null.
        int start = pathAndFileName.lastIndexOf("/");
        if (start != -1) {
            return pathAndFileName.substring(start + 1);
        } else {
            return null;
        }

    }


}
