/*
 * Screen that lists the accounts stored in the local userlogin table. onCreate sets the header,
 * creates the users list, wires the list view, the adapter and the clear and add buttons to this
 * activity, then fills the list from the database. Each row becomes a MemberInfo carrying the
 * stored name and user id.
 */
package com.brabevia.kmeditor.personal;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.j.MemberAdapter;
import com.brabevia.kmeditor.personal.j.MemberInfo;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMImageButton;

import app.database.CursorHelper;
import app.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class ChangeUserActivity extends BaseActivity implements View.OnClickListener {

    ListView listView;
    List<MemberInfo> users;

    MemberAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_user;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle("用户信息编辑");
        // Created before setupViews because the adapter is built around this list.
        users = new ArrayList<MemberInfo>();
        setupViews();
        loadUsers();
    }

    private void setupViews() {
        listView = findViewById(R.id.listUser);
        KMImageButton img = findViewById(R.id.imgClear);
        img = findViewById(R.id.imgAdd);
        ViewUtil.setOnClickListener(this,R.id.imgClear,this);
        ViewUtil.setOnClickListener(this,R.id.imgAdd,this);
        adapter = new MemberAdapter(users,this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> users.get(position).id.equals("000000"));
    }

    /**
     * Rereads every row of userlogin on each call; the list is cleared first so repeated calls do
     * not pile up duplicate entries.
     */
    private void loadUsers(){
        users.clear();
        Cursor cursor = DatabaseManager.getDatabase().rawQuery("select * from userlogin",null);
        while (cursor.moveToNext()){
            MemberInfo memberInfo = new MemberInfo();
            memberInfo.name = CursorHelper.getStringOrEmpty(cursor,"name");
            memberInfo.id = CursorHelper.getStringOrEmpty(cursor,"userid");
            CursorHelper.getStringOrEmpty(cursor,"userimg");
            CursorHelper.getStringOrEmpty(cursor,"encid");
            users.add(memberInfo);
        }
        // Closing releases the cursor once all rows have been copied into MemberInfo objects.
        cursor.close();
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }
}
