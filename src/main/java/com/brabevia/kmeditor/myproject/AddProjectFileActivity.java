/*
 * Lists the .doc, .docx and .txt files found directly in the local data directory so they can be
 * offered for a project. onCreate reads the user, version and project ids from the launching
 * intent. It fills the projectUpFile list through getUpMouldList and hands that same list to
 * ProjectUpMouldAdapter, with this activity as its UpMouldData callback. Each row map carries
 * those ids next to the file's name and absolute path, and the getMouldlList callback closes the
 * screen.
 */
package com.brabevia.kmeditor.myproject;

import android.content.Intent;
import android.os.Bundle;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddProjectFileActivity extends AppCompatActivity implements UpMouldData {

    public ListView lv_show_add_project_file;
    /**
     * Row maps built by getUpMouldList; the adapter wraps this same list object rather than a copy
     * made here.
     */
    public List<Map<String, String>> projectUpFile;
    public BaseAdapter adapter;
    public ImageView iv_projectupfile_finish;
    public ImageView iv_show_no_projectfile;
    
    

    public String getuserid ;           // 用户ID
    public String version ;             // 当前版本号
    public String projectid ;           // 项目ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_project_file);


        // Looked up before getUpMouldList runs, because that method switches this placeholder's
        // visibility.
        iv_show_no_projectfile = findViewById(R.id.iv_show_no_projectfile);

        //当前用户 id
        Intent intent = getIntent();
        getuserid = intent.getStringExtra("userid");
        version = intent.getStringExtra("version");
        projectid = intent.getStringExtra("projectid");

        lv_show_add_project_file = findViewById(R.id.lv_show_add_project_file);

        // Created before getUpMouldList, which clears and appends to it, and before the adapter
        // that is built on it.
        projectUpFile = new ArrayList<>();

        //获取项目Word文件
        getUpMouldList();
        adapter = new ProjectUpMouldAdapter(projectUpFile, this, this);
        lv_show_add_project_file.setAdapter(adapter);

        //获取项目Word完成按钮
        iv_projectupfile_finish = (ImageView) findViewById(R.id.iv_projectupfile_finish);
        iv_projectupfile_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    //获取项目导入本地文件列表获取本地文件
    public void getUpMouldList() {

        // Cleared first so that a repeated call rebuilds the rows instead of appending them a
        // second time.
        projectUpFile.clear();
        //获取本地文件路径
        String localMouldPath = KMConfig.getDataPath();
        final File file = new File(localMouldPath);
        // listFiles gives null when the path is not a readable directory and an empty array when
        // it has no entries; both cases take the else branch.
        File[] children = file.listFiles();

        if (children != null && children.length > 0) {
            // Hidden as soon as the directory has any entry, before the extension filter runs, so
            // it stays hidden even when no entry passes the filter.
            iv_show_no_projectfile.setVisibility(View.GONE);
            for (int i = 0; i < children.length; i++) {
                String filePath = children[i].getAbsolutePath();
                //截取文件名
                String fileName = getFileName(String.valueOf(children[i]));
                // The suffix test is case-sensitive: "a.docx" is listed, "A.DOCX" is not.
                if (fileName.endsWith(".doc") || fileName.endsWith(".docx") || fileName.endsWith(".txt")) {
                    Map<String, String> projectUpMouldMap = new HashMap<String, String>();
                    projectUpMouldMap.put("file", "1");
                    projectUpMouldMap.put("userid", getuserid);
                    // The version extra is stored under the key "lableid".
                    projectUpMouldMap.put("lableid", version);
                    projectUpMouldMap.put("projectid", projectid);
                    projectUpMouldMap.put("showFileName", fileName + "123");
                    projectUpMouldMap.put("fileName", fileName);
                    projectUpMouldMap.put("filePath", filePath);
                    projectUpFile.add(projectUpMouldMap);
                }
            }
        } else {
            iv_show_no_projectfile.setVisibility(View.VISIBLE);
            Toast.makeText(this, "本地暂无文件", Toast.LENGTH_SHORT).show();
        }
    }

    //截取文件名
    public String getFileName(String pathandname) {
        // Returns the text after the last slash, e.g. "/dir/notes.txt" gives "notes.txt"; a string
        // with no slash gives null.
        int start=pathandname.lastIndexOf("/");
        if (start!=-1) {
            return pathandname.substring(start+1);
        } else {
            return null;
        }


    }

    /**
     * UpMouldData callback; in this screen it only closes the activity.
     */
    @Override
    public void getMouldlList() {
        finish();
    }

    @Override
    public void editLable(String key1, String value1, String key2, String value2, String id) {

    }
}
