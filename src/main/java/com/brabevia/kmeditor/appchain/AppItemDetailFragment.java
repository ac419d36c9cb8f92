/*
 * Shows and edits one project resource (a chain item): its name, description, database settings,
 * linked label and data-source rows. onCreate selects the item from the arguments, loads it, and
 * clones it into a working copy. All views and dialogs change only that copy until Save copies it
 * into the loaded item and persists it. Picking a data source returns through onActivityResult,
 * which appends the picked rows to the item's local table and redraws. While the fragment is
 * resumed it listens on EventBus, and each event discards unsaved edits by cloning the loaded item
 * again.
 */
package com.brabevia.kmeditor.appchain;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.chain.NamedPairChain;
import com.brabevia.kmeditor.appchain.project.ChainItem;
import com.brabevia.kmeditor.appchain.project.ChainProject;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmeditor.datasrc.DataSourceAdapter;
import com.brabevia.kmeditor.datasrc.KMDatasourceLabelActvity;
import com.brabevia.kmeditor.db.LabelManager;
import com.brabevia.kmeditor.dialog.ModelSelectDialog;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.hiscroll.MyHScrollView;

import app.print.progress.ConfirmDialog;
import app.print.progress.TextInputDialog;
import app.print.progress.DateFormatter;
import app.element.Label;
import app.table.DataTable;
import app.table.Record;
import app.table.Settings2;
import app.table.XlsdCodec;
import app.util.KMApplication;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;

/**
 * 项目资源的详细信息
 * <p>
 * 对应布局：project_item_detail_setting
 */
public class AppItemDetailFragment extends Fragment {
    private View rootView;
    /**
     * Working copy cloned from originalItem. View edits, label picks and data-source picks write
     * here, and none of them reach storage until Save copies this object into originalItem.
     */
    private ChainItem editItem;
    CheckBox autoCheckBox;
    TextView itemNameView;
    TextView itemDescView;
    ImageView labelImageView;
    ListView dataSourceList;
    TextView modelIdView;
    /**
     * Item as returned by ChainItem.getOrLoad(). It is the source for every re-clone, and
     * refreshViews reads the label file path from it.
     */
    private ChainItem originalItem;

    /**
     * Assigned in loadDataSourceView. ScrollSyncTouchListener reads it on each touch, so the table
     * must be built before any touch arrives.
     */
    LinearLayout headerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are optional. When a key is present it sets the global current id before
        // getOrLoad runs, so the requested item is loaded; without the keys, whichever item is
        // already current is used.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("PROJECTID")) {
                ChainProject.setCurrentProjectId(bundle.getString("PROJECTID"));
            }
            if (bundle.containsKey("PROJECTITEMID")) {
                ChainItem.setCurrentChainId(bundle.getString("PROJECTITEMID"));
            }
        }
        originalItem = ChainItem.getOrLoad();
        Logger.logPlain("设置应用-" + originalItem.projectId + ",项目-" + originalItem.itemId);

        try {
            // Edits go to a clone so the loaded item keeps its stored values until Save.
            editItem = (ChainItem) originalItem.clone();
            BaseActivity activity = (BaseActivity) getActivity();

            if (activity != null)
                activity.setTitleText(originalItem.name);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 创建操作栏选项
        inflater.inflate(R.menu.menu_project, menu);
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.menu_preview);
        menu.findItem(R.id.menu_setting);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_dbconfig:
                    // 字段配置
                    DataTable table = new DataTable();
                    // Column definitions are read from the per-user project database, from the
                    // table named by the item id. The callback captures this same table object, so
                    // confirming writes the edited list back to that table.
                    table.open(AppConfig.getDatabasePath(KMApplication.getInstance().getUid(), editItem.projectId), editItem.itemId, 0);
                    table.loadColumns();
                    final List<Settings2> items = table.getColumns();
                    new TableDefineDialog(getContext(), items, editItem, new TableDefineDialog.ItemsConfirmListener() {
                        @Override
                        public void onConfirm(List<Settings2> items) {
                            table.setColumns(items);
                            table.saveColumns();
                        }
                    }).show();
                    break;
                case R.id.btn_goview:
                    // 打开预览界面
                    AppItemDetailActivity parent = (AppItemDetailActivity) getActivity();
                    parent.showPreview();
                    break;
                case R.id.iv_label:
                    openLabelEditor();
                    break;
                case R.id.ib_datasource:
                    // 打开数据源界面
                    FragmentActivity act = getActivity();
                    if (act != null) {
                        Intent intent = new Intent();
                        intent.putExtra("action", "SELECT_RECORD");
                        intent.putExtra("url", editItem.data);
                        intent.setClass(act, KMDatasourceLabelActvity.class);
                        // Request code 77 is the one onActivityResult matches. The current data
                        // URL is passed along with the request.
                        AppItemDetailFragment.this.startActivityForResult(intent, 77);
                    }

                    break;
                case R.id.btn_save:
                    // 保存到编辑中的数据中
                    editItem.name = itemNameView.getText().toString();
                    editItem.description = itemDescView.getText().toString();
                    editItem.dbPath = ViewUtil.getTextOfView(rootView, R.id.tv_dbpath);
                    editItem.dbType = ViewUtil.getTextOfView(rootView, R.id.tv_dbtype);
                    editItem.count = autoCheckBox.isChecked() ? 1 : 0;
                    // An empty projectId stops the save with a warning before anything is copied
                    // into originalItem.
                    if (TextUtils.isEmpty(editItem.projectId)) {
                        ConfirmDialog.showWarning("资源所在的应用ID为空，无法保存!");
                        break;
                    }
                    // 赋值应用基础属性后，一次性保存
                    originalItem.copyFrom(editItem);
                    originalItem.save();
                    break;
                case R.id.btn_reset:
                    // 确定重置，则重置数据
                    int result = ConfirmDialog.confirm("要重置数据吗?");
                    if (result == Dialog.BUTTON_POSITIVE) {
                        // The rows are reloaded from the item's data URL and written into the
                        // item's table in the project database. The toast appears only when save
                        // reports true.
                        DataTable dataTable = new DataTable();
                        dataTable.load(editItem.data);
                        dataTable.open(AppConfig.getDatabasePath(KMApplication.getInstance().getUid(), editItem.projectId), editItem.itemId, 0);
                        if (dataTable.save())
                            ToastUtil.showText("数据重置成功!");
                    }
                    break;
                case R.id.btn_remove:
                    // This reuses the result variable declared in the reset case, because all
                    // cases of a switch share one scope.
                    result = ConfirmDialog.confirm("要删除本资源吗?");
                    if (result == Dialog.BUTTON_POSITIVE) {

                        AppItemDetailActivity parent1 = (AppItemDetailActivity) getActivity();
                        AppChainBaseActivity.navigateUpChain(getActivity());
                    }
                    break;
                case R.id.ib_labelsel:
                    // The chosen model path arrives in labelPickListener.onSelected.
                    new ModelSelectDialog(getActivity(), 0, labelPickListener).show();
                    break;
                case R.id.iv_itemname:
                    // The dialog edits the TextView text directly. The text enters editItem only
                    // when Save is pressed.
                    TextInputDialog.editText(getActivity(), "资源名称", itemNameView);
                    break;
                case R.id.iv_itemdesp:
                    TextInputDialog.editText(getActivity(), "资源说明", itemDescView);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Stores the picked model path in tagName, then builds a new label from it. After that,
     * tagValue in the working copy points at the newly saved label file.
     */
    private DateFormatter labelPickListener = new DateFormatter() {
        @Override
        public void onSelected(String path) {
            editItem.tagName = path;
            generateLabelImage(path);
        }
    };

    /**
     * 打开标签编辑
     */
    private void openLabelEditor() {
        Intent intent = new Intent();
        intent.setClass(getContext(), LabelEditActivity.class);
        intent.putExtra("from", "appchain");
        intent.putExtra("action", "edit");
        intent.putExtra("xpath", editItem.tagValue);
        intent.putExtra("datapath", editItem.data);
        startActivity(intent);
    }


    /**
     * Passes every touch on the header or the list to the header's horizontal scroll view, so the
     * header columns and the row columns scroll together. It consumes ACTION_DOWN so that the rest
     * of the gesture is delivered here, and on ACTION_UP it fires a click.
     */
    class ScrollSyncTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 找到表头中的横向滚动视图，同步滚动
            MyHScrollView headSrcrollView = (MyHScrollView) headerLayout
                    .findViewById(R.id.mhscroll);

            headSrcrollView.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true for DOWN is what makes the following MOVE and UP events reach
                    // this view.
                    return true;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;
                default:
                    break;
            }
            return false;
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private void loadDataSourceView() {
        // 从url载入数据列表
        DataTable itemX = new DataTable();
        // A load failure is only logged. The table stays as constructed, and its column count
        // (possibly zero) drives the header below.
        try {
            itemX.load(editItem.data);
        } catch (Exception ex) {
            Logger.logPlain("XXXX" + ex.getMessage());
        }


        // 设置header相关事宜
        headerLayout = rootView.findViewById(R.id.head);
        headerLayout.setFocusable(true);
        headerLayout.setClickable(true);
        headerLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_head_title));
        headerLayout.setOnTouchListener(new ScrollSyncTouchListener());

        // 设置列头
        int count = itemX.getColumnCount();

        LinearLayout headView = headerLayout.findViewById(R.id.mhsbody);
        ViewUtil.setVisibility(headerLayout, R.id.code, View.GONE);
        LinearLayout.LayoutParams layoutParams;
        int[] widthArr = new int[count];
        // The old header cells are cleared first, so each refresh does not add a second set of
        // cells.
        headView.removeAllViews();
        for (int i = 0; i < count; i++) {
            Settings2 col = itemX.getColumn(i);
            widthArr[i] = col.size;
            TextView headCell = new TextView(headView.getContext());
            layoutParams = new LinearLayout.LayoutParams(widthArr[i], LinearLayout.LayoutParams.WRAP_CONTENT);
            headCell.setLayoutParams(layoutParams);
            headCell.setPadding(0, 0, 5, 0);
            headCell.setText(col.alias);
            headCell.setTextColor(Color.WHITE);
            headView.addView(headCell);
        }
        // The adapter runs in SELECT_COLUMN mode and shares the header layout. The remaining
        // arguments are passed as null.
        DataSourceAdapter adapter = new DataSourceAdapter(getContext(),headerLayout,null,null,null, "SELECT_COLUMN",null);
        adapter.setData(itemX.getRows(), itemX.getColumnNames(), widthArr);
        dataSourceList = (ListView) rootView.findViewById(R.id.lv_datasource);
        dataSourceList.setOnTouchListener(new ScrollSyncTouchListener());
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.round5_fill_orange);
        dataSourceList.setSelector(drawable);
        dataSourceList.clearDisappearingChildren();
        dataSourceList.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();


    }


    /**
     * Copies editItem's fields into the views, then shows the label preview, then rebuilds the
     * data-source table. It is called on view creation, on item events and after a data-source
     * pick, and it needs every view field bound first.
     */
    private void refreshViews() {

        ViewUtil.setTextOfView2(rootView, R.id.ed_projectid, editItem.projectId);
        ViewUtil.setTextOfView2(rootView, R.id.ed_itemid, editItem.itemId);
        ViewUtil.setTextOfView2(rootView, R.id.tv_itemname, editItem.name);
        ViewUtil.setTextOfView2(rootView, R.id.tv_datasource, editItem.data);
        ViewUtil.setTextOfView2(rootView, R.id.tv_dbtype, editItem.dbType);
        ViewUtil.setTextOfView2(rootView, R.id.tv_dbpath, editItem.dbPath);
        autoCheckBox.setChecked(editItem.count == 1);
        ViewUtil.setTextOfView2(rootView, R.id.tv_itemdesp, editItem.description);
        // createTime is read as Unix seconds.
        String creatTime = StringUtils.formatUnixSeconds(editItem.createTime);
        ViewUtil.setTextOfView2(rootView, R.id.tv_createtime, creatTime);
        modelIdView.setText(editItem.tagName);

        // 填充工程图形
        if (!TextUtils.isEmpty(originalItem.tagValue)) {
            Label label = XlsdCodec.loadFile(originalItem.tagValue);
            if (label != null) {
                modelIdView.setText(label.name);
                Bitmap preview = label.renderPreview();
                labelImageView.setImageBitmap(preview);
            }
        }

        loadDataSourceView();
    }

    /**
     * 根据模板名称，创建相关联的图片
     *
     * @param modelName 模板文件名
     */
    private void generateLabelImage(String modelName) {
        Label label = LabelManager.loadLabel(modelName, "", false);
        label.modelId = StringUtils.randomUuid();
        label.name = editItem.itemId + "-" + label.name;
        modelIdView.setText(label.name);
        String savePath = AppConfig.getAppChainDir(KMApplication.getInstance().getUid());
        String filename = ProjectSession.getProjectKey()
                + "-" + label.modelId;

        savePath = XlsdCodec.saveElement(label, savePath, filename, 0);
        // Concatenating with an empty string stores the text "null" if saveElement returns null.
        editItem.tagValue = savePath + "";
        Bitmap preview = label.renderPreview();
        labelImageView.setImageBitmap(preview);
    }//生成关联标签图片结束

    /**
     * 资源详情载入或保存后，用新数据重新显示
     */
    @Subscribe
    public void onItemChanged(NamedPairChain event) {
        FragmentActivity act = getActivity();
        if (act == null) return;
        act.runOnUiThread(() -> {
            try {
                editItem = (ChainItem) originalItem.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            refreshViews();
        });
    }

    @Override
    public void onPause() {
        // Unregistering here, paired with registering in onResume, limits event delivery to the
        // time the fragment is resumed.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && originalItem != null)
            activity.setTitleText(originalItem.name);
        if (TextUtils.isEmpty(originalItem.description)) {
            String xx = "资源:" + ProjectSession.getProjectKey();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The view fields bound below must all be set before refreshViews runs at the end of this
        // method.
        rootView = inflater.inflate(R.layout.project_item_detail_setting, container,
                false);
        itemNameView = rootView.findViewById(R.id.tv_itemname);
        itemDescView = rootView.findViewById(R.id.tv_itemdesp);
        //说明文字图标
        ViewUtil.setOnClickListener(rootView, R.id.iv_itemname, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.iv_itemdesp, clickListener);
        modelIdView = rootView.findViewById(R.id.tv_modelid);
        labelImageView = rootView.findViewById(R.id.iv_label);
        autoCheckBox = (CheckBox) rootView.findViewById(R.id.chk_auto);

        Button btnRemove = (Button) ViewUtil.setOnClickListener(rootView, R.id.btn_remove, clickListener);
        Button btnReset = (Button) ViewUtil.setOnClickListener(rootView,
                R.id.btn_reset, clickListener);
        Button btnSave = (Button) ViewUtil.setOnClickListener(rootView, R.id.btn_save,
                clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_goview,
                clickListener);

        ViewUtil.setOnClickListener(rootView, R.id.ib_labelsel,
                clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.iv_label, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.ib_datasource,
                clickListener);
        // 字段配置
        ViewUtil.setOnClickListener(rootView, R.id.iv_dbconfig,
                clickListener);


        refreshViews();
        return rootView;
    }

    /**
     * 处理本界面打开的结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 77 with non-null data is handled, and the result code is not examined.
        if (requestCode == 77 && data != null) {
            // 将url的数据打开，保存到自己的数据库
            String url = data.getStringExtra("uri");
            // 记录新的url
            editItem.data = url;

            DataTable table = new DataTable();
            table.load(url);

            // 1 将url中的数据插入本地数据库
            DataTable localTable = new DataTable();
            String dbPath = AppConfig.getDatabasePath(KMApplication.getInstance().getUid(), editItem.projectId);
            localTable.open(dbPath,
                    editItem.itemId, 0);
            localTable.loadData();
            // The picked table is also opened on the same database table and saved there.
            table.open(dbPath,
                    editItem.itemId, 0);
            table.save();

            // Imported row i is added after the existing rows and saved at index i + newOffset.
            // With 5 existing rows and 3 picked rows, the saves go to indexes 5, 6 and 7.
            int newOffset = localTable.getRowCount();
            for (int i = 0; i < table.getRowCount(); i++) {
                Record row = table.getRow(i);
                localTable.getRows().add(row);
                // 保存行到数据库中去
                localTable.saveRow(i + newOffset);
            }

            // 重新刷新视图
            refreshViews();

        }
    }

}
