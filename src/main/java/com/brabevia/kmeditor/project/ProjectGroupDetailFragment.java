/*
 * Shows and edits one project group from BeanProjectGroupTable.ITEM_MAP, chosen by the
 * PROJECTGROUPID argument. onCreate finds the group and sets the host activity's title, and
 * onCreateView fills the form. Its buttons either delete the group from the table, or save the
 * edited name and description and then ask the table to refresh its list.
 */
package com.brabevia.kmeditor.project;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanProjectGroup;
import com.brabevia.kmeditor.bean.BeanProjectGroupTable;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMString;

public class ProjectGroupDetailFragment extends Fragment {


    private BeanProjectGroup mItem;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ProjectGroupDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey("PROJECTGROUPID")) {
            // Look up the project group named by the fragment arguments.
            String groupid = getArguments().getString("PROJECTGROUPID");
            mItem = BeanProjectGroupTable.ITEM_MAP.get(groupid);

            // An unknown id leaves mItem null, so the title stays as it was and the form stays
            // empty.
            if (mItem != null) {
                KMBaseActivity activity = (KMBaseActivity) getActivity();
                // An empty or null name is replaced by a placeholder on the stored object itself,
                // so the change stays in ITEM_MAP and shows up in the form and in any later save.
                if (TextUtils.isEmpty(mItem.name)) {
                    mItem.name = "未命名的";
                }

                activity.setTitle(mItem.name);
            }
        }
    }

    EditText ed_projectgroupname, ed_projectgroupdesp, ed_others, ed_groupnum;
    TextView ed_projectgroupid, ed_createtime;
    Button btn_cancel, btn_save, btn_delete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.project_group_detail, container, false);

        ed_projectgroupid = (TextView) rootView.findViewById(R.id.ed_projectgroupid);
        ed_projectgroupname = (EditText) rootView.findViewById(R.id.ed_projectgroupname);
        ed_projectgroupdesp = (EditText) rootView.findViewById(R.id.ed_projectgroupdesp);
        ed_createtime = (TextView) rootView.findViewById(R.id.ed_createtime);
        ed_others = (EditText) rootView.findViewById(R.id.ed_others);
        ed_groupnum = (EditText) rootView.findViewById(R.id.ed_groupnum);
        // Show the project group fields in the form.
        if (mItem != null) {
            ed_projectgroupid.setText(mItem.groupid);
            ed_projectgroupname.setText(mItem.name);
            ed_projectgroupdesp.setText(mItem.groupdesp);
            ed_others.setText(mItem.misc);

            // createTime is formatted for display by KMString.getStrmTime, and groupnum is
            // converted to text with String.valueOf before display.
            ed_createtime.setText(KMString.getStrmTime(mItem.createTime));
            ed_groupnum.setText(String.valueOf(mItem.groupnum));
        }

        btn_cancel = (Button) rootView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        btn_delete = (Button) rootView.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                BeanProjectGroupTable.delItem(mItem);
            }
        });

        btn_save = (Button) rootView.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no group loaded there is nothing to save into, so the click is ignored.
                if (mItem == null)
                    return;
                // Only name and description are copied back from the form; the other fields here
                // are shown but not saved.
                mItem.name = ed_projectgroupname.getText().toString();
                mItem.groupdesp = ed_projectgroupdesp.getText().toString();

                // Login state picks the storage: a logged-in user saves to the cloud, otherwise
                // the group goes to the local database.
                AppKMEditor appKMEditor = (AppKMEditor)KMApplication.getApplication();
                if (appKMEditor.isLogin())
                    mItem.saveToCloud();
                else
                    mItem.savetoDB();

                // refreshListView runs after both the cloud save and the local save.
                BeanProjectGroupTable.refreshListView();
            }
        });

        return rootView;
    }
}
