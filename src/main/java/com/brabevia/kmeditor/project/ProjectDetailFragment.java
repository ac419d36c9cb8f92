/*
 * Shows and edits one project inside a host activity. onCreate reads the project and group ids
 * from the fragment arguments, takes the matching BeanProject from BeanProjectTable.ITEM_MAP or
 * builds a new one, and sets the host's title. onCreateView fills the form from that object, and
 * the save button writes the edited name and description back into it before calling saveToCloud.
 */
package com.brabevia.kmeditor.project;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanProject;
import com.brabevia.kmeditor.bean.BeanProjectTable;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmlib.kmcommon.view.KMView;

public class ProjectDetailFragment extends Fragment {


    private BeanProject mItem;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ProjectDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a PROJECTID argument mItem stays null, the title is left alone and onCreateView
        // skips filling the form.
        if (getArguments().containsKey("PROJECTID")) {
            // Look up the project; create a new one if it is not known yet.
            String groupid = getArguments().getString("PROJECTGROUPID");
            String projectid = getArguments().getString("PROJECTID");
            mItem = BeanProjectTable.ITEM_MAP.get(projectid);

            // A project not yet in ITEM_MAP gets a fresh BeanProject whose name defaults to its
            // id, so for id "p1" the title reads the fixed prefix followed by p1; this new object
            // is not put into ITEM_MAP here.
            if (mItem == null) {
                mItem = new BeanProject();
                mItem.groupid = groupid;
                mItem.projectid = projectid;
                mItem.projectname = projectid;
            }

            // The host must be a KMBaseActivity; any other activity makes this cast throw a
            // ClassCastException.
            KMBaseActivity activity = (KMBaseActivity) getActivity();

            activity.setTitle("应用:"+mItem.projectname);
        }
    }

    EditText ed_projectname, ed_projectdesp;
    Button btn_cancel, btn_save;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.project_detail, container, false);

        ed_projectname = (EditText) rootView.findViewById(R.id.ed_projectname);
        ed_projectdesp = (EditText) rootView.findViewById(R.id.ed_projectdesp);
        // Show the project fields in the form.
        if (mItem != null) {
            KMView.setText(rootView, R.id.ed_projectname, mItem.projectname);
            KMView.setText(rootView, R.id.ed_projectdesp, mItem.projectdesp);

            KMView.setText(rootView, R.id.ed_projectid, mItem.projectid);
            KMView.setText(rootView, R.id.ed_projectdesp, mItem.projectdesp);
        }


        btn_cancel = (Button) rootView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            }
        });

        btn_save = (Button) rootView.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The edits land in the same BeanProject that onCreate found, so an entry taken
                // from ITEM_MAP is changed in place even before saveToCloud runs.
                mItem.projectname = ed_projectname.getText().toString();
                mItem.projectdesp = ed_projectdesp.getText().toString();

                mItem.saveToCloud();
            }
        });

        return rootView;
    }
}
