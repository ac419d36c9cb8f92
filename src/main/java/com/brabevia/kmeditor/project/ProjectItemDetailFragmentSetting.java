/*
 * Edits one project item. onCreate reads the PROJECTID and PROJECTITEMID arguments, loads the
 * stored item into mItem and clones it into mEdited, so all edits stay on the copy until saved.
 * onCreateView inflates the layout, wires the buttons and the data source radio group, then
 * redrawView fills every field from mEdited and draws the data table and the label preview. Save
 * and override copy the typed text into mEdited and then into mItem before saving to the cloud;
 * cancel copies mItem back over mEdited. The model dialog and the data source activity change
 * mEdited and refresh the screen.
 */
package com.brabevia.kmeditor.project;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanProjectItem;
import com.brabevia.kmeditor.bean.BeanProjectItemTable;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.database.KMModelLabelDBExt;
import com.brabevia.kmeditor.datasrc.DataSourceAdapter;
import com.brabevia.kmeditor.datasrc.KMDatasourceLabelActvity;
import com.brabevia.kmeditor.dialog.DialogSelectModel;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmeditor.ui.KMEditorPrintPreviewActivity;
import com.brabevia.kmlib.dialog.DialogPrompt;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;
import com.brabevia.kmlib.kmprintsdk.entity.DataTable;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;
import com.brabevia.kmlib.kmwidget.hiscroll.MyHScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate must run before onCreateView, because redrawView and the click handlers all read
 * mEdited.
 */
public class ProjectItemDetailFragmentSetting extends Fragment {
    private String itemid;
    private String projectid;
    /**
     * Working copy that the screen reads from and writes to; mItem is updated from it only on save
     * or override.
     */
    private BeanProjectItem mEdited;
    /**
     * Item as loaded from BeanProjectItemTable, and the target of assign on save and override.
     */
    private BeanProjectItem mItem;

    private View rootView;
    EditText ed_itemname;
    EditText ed_itemdesp;
    TextView tv_modelid;
    ImageView iv_label;
    Button btn_cancel;
    Button btn_save;
    Button btn_override;
    RadioGroup rdg_datasource;
    LinearLayout mHead;
    ListView lv_datasource;
    MenuItem menuPreview;
    MenuItem menuSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null test, so the fragment must be created with an
        // arguments bundle.
        if (getArguments().containsKey("PROJECTID")) {
            projectid = getArguments().getString("PROJECTID");
        }
        if (getArguments().containsKey("PROJECTITEMID")) {
            itemid = getArguments().getString("PROJECTITEMID");
            mItem = BeanProjectItemTable.getItem(itemid);
            try {
                // If clone throws, the exception is only printed and mEdited stays null.
                mEdited = (BeanProjectItem) mItem.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        Clog.v("Enter " + projectid + "," + itemid);
        // The title is set only when the lookup by PROJECTITEMID found an item.
        if (mItem != null)
            ((KMBaseActivity) getActivity()).setTitle(mItem.name);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.project_item_detail_setting, container, false);
        ed_itemname = (EditText) rootView.findViewById(R.id.ed_itemname);
        ed_itemdesp = (EditText) rootView.findViewById(R.id.ed_itemdesp);
        rdg_datasource = (RadioGroup) rootView.findViewById(R.id.rdg_datasource);
        tv_modelid = (TextView) rootView.findViewById(R.id.tv_modelid);
        iv_label = (ImageView) rootView.findViewById(R.id.iv_label);

        // setOnclicker's return value is cast to Button, so each id must name a Button in the
        // layout.
        btn_cancel = (Button) KMView.setOnclicker(rootView, R.id.btn_cancel, onClicker);
        btn_save = (Button) KMView.setOnclicker(rootView, R.id.btn_save, onClicker);
        btn_override = (Button) KMView.setOnclicker(rootView, R.id.btn_override, onClicker);

        rdg_datasource.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than rd_data, including rd_source, goes to drawLocalData.
                if (checkedId == R.id.rd_data) drawDataSource();
                else drawLocalData();
            }
        });
        // The views found above must be set before this call, because redrawView writes to them
        // directly.
        redrawView();
        return rootView;
    }

    /**
     * Fills all fields from mEdited. It runs when the view is created, after cancel, and after a
     * data source is returned.
     */
    private void redrawView() {
        ((TextView) (rootView.findViewById(R.id.ed_projectid))).setText(mEdited.projectid);
        ((TextView) (rootView.findViewById(R.id.ed_itemid))).setText(mEdited.itemid);
        ((TextView) (rootView.findViewById(R.id.ed_itemname))).setText(mEdited.name);
        ((TextView) (rootView.findViewById(R.id.ed_itemdesp))).setText(mEdited.desp);
        ((TextView) (rootView.findViewById(R.id.tv_datasource))).setText(mEdited.Data);
        ((TextView) (rootView.findViewById(R.id.tv_createtime))).setText(mEdited.createTime);
        tv_modelid.setText(mEdited.modelid);
        // The click handlers are attached again on each redraw, so both image buttons always use
        // onClicker.
        KMView.setOnclicker(rootView, R.id.ib_modelid, onClicker);
        KMView.setOnclicker(rootView, R.id.ib_datasource, onClicker);

        drawDataSource();
        // The label image comes from mEdited.modelid. tv_modelid first shows mEdited.modelid and is
        // replaced by the label name only when the stored label loads.
        if (!TextUtils.isEmpty(mEdited.modelid)) {
            ModelLabel label = KMModelLabelDBExt.loadLabelFromDB(mEdited.modelid, "", false);
            if (label != null) {
                tv_modelid.setText(label.LabelName);
                Bitmap mp = label.createLabelBitmap();
                iv_label.setImageBitmap(mp);
            }
        }
        // RadioGroup calls its listener only when the checked id changes. On the first draw this
        // check runs drawLocalData after the drawDataSource call above. On later redraws with
        // rd_source already checked, only drawDataSource runs.
        rdg_datasource.check(R.id.rd_source);
    }

    /**
     * Parses mEdited.Data into a DataTable, rebuilds the header with one TextView per column and
     * binds a DataSourceAdapter with the same rows, field names and column widths.
     */
    private void drawDataSource() {
        mHead = (LinearLayout) rootView.findViewById(R.id.head);
        mHead.setFocusable(true);
        mHead.setClickable(true);
        mHead.setBackgroundColor(Color.parseColor("#b2d235"));
        // Touches on the header are passed to its horizontal scroll view.
        mHead.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());

        DataTable table = new DataTable();
        table.setDatasource(mEdited.Data);
        int columncount = table.getColumnCount();
        LinearLayout headLayout = (LinearLayout) mHead.findViewById(R.id.mhsbody);
        // Clearing first keeps repeated redraws from adding a second set of column titles.
        headLayout.removeAllViews();
        int[] widths = new int[columncount];
        for (int i = 0; i < columncount; i++) {
            TextView tv = new TextView(headLayout.getContext());
            // LayoutParams widths are pixels. With 3 columns each title is 80 px wide and widths
            // becomes {80, 80, 80}, the same widths passed to the adapter for the row cells.
            tv.setLayoutParams(new LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText(table.getColumn(i).fldname);
            widths[i] = 80;
            headLayout.addView(tv);
        }

        DataSourceAdapter adapter = new DataSourceAdapter(getContext(), mHead, null, null, null, "SELECT_RECORD");
        // The adapter receives mHead, so its rows can line up with this header.
        adapter.setData(table.getdata(), table.FieldNames(), widths);

        lv_datasource = (ListView) rootView.findViewById(R.id.lv_datasource);
        // The list gets the same forwarding listener, so touching the rows also drives the
        // header's scroll view.
        lv_datasource.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.bkg_round_orange);
        lv_datasource.setSelector(drawable);

        lv_datasource.clearDisappearingChildren();
        lv_datasource.setAdapter(adapter);
        // Invalidating after setAdapter makes the list rebuild its rows from the new table.
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Runs the same steps as drawDataSource on mEdited.Data; the radio listener calls it for any
     * choice other than rd_data.
     */
    private void drawLocalData() {
        mHead = (LinearLayout) rootView.findViewById(R.id.head);
        mHead.setFocusable(true);
        mHead.setClickable(true);
        mHead.setBackgroundColor(Color.parseColor("#b2d235"));
        mHead.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());

        DataTable table = new DataTable();
        table.setDatasource(mEdited.Data);
        int columncount = table.getColumnCount();
        LinearLayout headLayout = (LinearLayout) mHead.findViewById(R.id.mhsbody);
        headLayout.removeAllViews();
        int[] widths = new int[columncount];
        for (int i = 0; i < columncount; i++) {
            TextView tv = new TextView(headLayout.getContext());
            tv.setLayoutParams(new LinearLayout.LayoutParams(80, LinearLayout.LayoutParams.WRAP_CONTENT));
            widths[i] = 80;
            tv.setText(table.getColumn(i).fldname);
            headLayout.addView(tv);
        }

        DataSourceAdapter adapter = new DataSourceAdapter(getContext(), mHead, null, null, null, "SELECT_RECORD");
        adapter.setData(table.getdata(), table.FieldNames(), widths);

        lv_datasource = (ListView) rootView.findViewById(R.id.lv_datasource);
        lv_datasource.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.bkg_round_orange);
        lv_datasource.setSelector(drawable);

        lv_datasource.clearDisappearingChildren();
        lv_datasource.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();
    }

    private void doPrintLabelWithData() {
        ModelLabel label = KMModelLabelDBExt.loadLabelFromDB(tv_modelid.getText().toString(), null, true);
        List<DataRow> data = new ArrayList<>();
        data.add(new DataRow());
        data.add(new DataRow());

        KMEditorGlobal.setLabel(label, label.ModelId, label.path);
        Intent intent = new Intent(getActivity(), KMEditorPrintPreviewActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * One listener serves the save, override and cancel buttons and the two image buttons set up
     * in redrawView.
     */
    private View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_newer:
                    String prjid = mItem.projectid;
                    mItem = new BeanProjectItem(KMString.genShortUUID("AAA"), "aaa", "bbb");
                    mItem.projectid = prjid;
                    break;
                case R.id.btn_save:
                    // The typed name and description reach mEdited here, on override and when a
                    // data source returns; otherwise they exist only in the text fields.
                    mEdited.name = ed_itemname.getText().toString();
                    mEdited.desp = ed_itemdesp.getText().toString();
                    // An item without a project id is never written; only a prompt is shown.
                    if (TextUtils.isEmpty(mEdited.projectid)) {
                        DialogPrompt.Prompt("项目的应用编号为空，无法保存!");
                    } else {
                        mItem.assign(mEdited);
                        mItem.assign(mEdited);
                        // Save clears needReset and override sets it, so the flag is the only
                        // difference between the two stored results.
                        mItem.needReset = false;
                        mItem.saveToCloud();
                    }
                    break;
                case R.id.btn_override:
                    mEdited.name = ed_itemname.getText().toString();
                    mEdited.desp = ed_itemdesp.getText().toString();
                    if (TextUtils.isEmpty(mEdited.projectid)) {
                        DialogPrompt.Prompt("项目的应用编号为空，无法保存!");
                    } else {
                        mItem.assign(mEdited);
                        // Override differs from save only in setting needReset to true before
                        // saving.
                        mItem.needReset = true;
                        mItem.saveToCloud();
                    }
                    break;
                case R.id.btn_cancel:
                    // Copies the stored values back over the working copy. redrawView then resets
                    // the text fields, the table and the label preview.
                    mEdited.assign(mItem);
                    redrawView();
                    break;
                case R.id.ib_datasource:
                    // Opens the data source screen with the current data source. Its answer comes
                    // back through onActivityResult under REQUEST_CHOOSE_DATSOURCE.
                    Intent intent = new Intent();
                    intent.putExtra("action", "SELECT_RECORD");
                    intent.putExtra("url", mEdited.Data);
                    intent.setClass(getActivity(), KMDatasourceLabelActvity.class);
                    startActivityForResult(intent, REQUEST_CHOOSE_DATSOURCE);
                    break;
                case R.id.ib_modelid:
                    // The chosen model id is delivered to onDialogReturn.
                    DialogSelectModel modeldlg = new DialogSelectModel(getActivity(), onDialogReturn);
                    modeldlg.show();
                    break;
            }
        }
    };

    private OnDialogReturn onDialogReturn = new OnDialogReturn() {
        @Override
        public boolean onPositiveReturn(String content) {
            // The id is stored even when no label loads. In that case tv_modelid and the preview
            // keep their previous content.
            mEdited.modelid = content;
            ModelLabel label = KMModelLabelDBExt.loadLabelFromDB(content, "", false);
            if (label != null) {
                tv_modelid.setText(label.LabelName);
                Bitmap mp = label.createLabelBitmap();
                iv_label.setImageBitmap(mp);
            }
            return false;
        }
    };
    /**
     * Request code that ties the data source activity's result to the case in onActivityResult.
     */
    private static final int REQUEST_CHOOSE_DATSOURCE = 77;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent datai) {
        super.onActivityResult(requestCode, resultCode, datai);
        switch (requestCode) {
            case REQUEST_CHOOSE_DATSOURCE:
                // Only the presence of a returned intent is tested, and the new data source is
                // read from its uri extra.
                if (datai != null) {
                    String uri = datai.getStringExtra("uri");
                    mEdited.Data = uri;
                    // The typed name and description are copied first, because redrawView rewrites
                    // the text fields from mEdited and would otherwise drop unsaved typing.
                    mEdited.name = ed_itemname.getText().toString();
                    mEdited.desp = ed_itemdesp.getText().toString();
                    redrawView();
                }
        }
    }

    /**
     * Feeds each touch on the header or the list to the header's MyHScrollView, so a horizontal
     * drag on either one scrolls the header.
     */
    class ListViewAndHeadViewTouchLinstener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The scroll view is looked up through mHead, which is set by the draw methods before
            // any of these listeners is attached.
            MyHScrollView headSrcrollView = (MyHScrollView) mHead.findViewById(R.id.mhscroll);
            headSrcrollView.onTouchEvent(event);
            // Returning false leaves the event unconsumed, so the touched view still handles it.
            return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_project, menu);//加载menu文件到布局
        super.onCreateOptionsMenu(menu, inflater);
        // The preview and setting items are kept in fields after inflation.
        menuPreview = menu.findItem(R.id.menu_preview);
        menuSetting = menu.findItem(R.id.menu_setting);
    }
}
