/*
 * Shows the label records from the local SQLite database as a tree, shows the details of a tapped
 * leaf, and creates new label records through a form dialog. loadLabelTree reads every label
 * sorted by name and splits each name on "_" into group levels plus a leaf, which gives a flat
 * list of BeanTreeNode entries linked by id and parent id. initTreeView hands that list to
 * TreeItemAdapter, so onCreate must run loadLabelTree first. A leaf's key holds the record _id,
 * which showLabelDetail queries. onActivityResult passes file chooser results to the static
 * callbacks held by RfidDataEditDialog.
 */
package com.brabevia.kmeditor.usrinstance;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.ListView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanLabel;
import com.brabevia.kmeditor.bean.BeanTreeNode;
import com.brabevia.kmeditor.cloud.TreeItemAdapter;
import com.brabevia.kmeditor.dialog.RfidDataEditDialog;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmeditor.widget.BaseListAdapter;
import com.brabevia.kmeditor.widget.TreeNode;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.database.DatabaseManager;
import app.util.StringUtils;
import app.print.base.progress.FormHtmlBuilder;
import app.print.base.progress.FormValidator;
import app.table.XlsdCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserInstanceActivity extends BaseActivity implements View.OnClickListener {
    private ListView treeListView;
    private TreeItemAdapter<BeanTreeNode> treeAdapter;
    private List<BeanTreeNode> treeNodes = new ArrayList<>();
    /**
     * Running node id counter, reset for each load. Ids start at 1, and a parent id of 0 marks a
     * top-level node.
     */
    int nodeCount;
    /**
     * levelNames and levelIds keep, for each depth, the last group name seen and the node id made
     * for it. They hold 10 group levels and grow for a name with more.
     */
    String[] levelNames =new String[10];
    int[] levelIds=new int[10];
    /**
     * Built on each leaf tap as the parent's key, "_", and the leaf's name.
     */
    private String selectedLabelPath;

    private boolean checkable = true;

    /**
     * Builds one group node for each new group prefix and one leaf node for each record, and
     * depends on the sort by LabelName so that records sharing a prefix arrive together. Example:
     * "A_B_x", "A_B_y", "A_C_z" give A=1 (parent 0), B=2 (parent 1), x=3 (parent 2), y=4 (parent
     * 2, because A and B match the remembered names), C=5 (parent 1) and z=6 (parent 5). A name
     * with no "_" becomes a leaf with parent 0.
     */
    private void loadLabelTree(){
        SQLiteDatabase db = DatabaseManager.getDatabase();
        if (db == null) {
            return ;
        }
        String sql = BeanLabel.sql+" order by LabelName";
        Cursor cursor = db.rawQuery(sql, null);
        treeNodes.clear();
        nodeCount=0;
        if (cursor != null) {
            BeanLabel label;
            while (cursor.moveToNext()){
                label = new BeanLabel();
                label.getRecord(cursor);
                String[] split = label.LabelName.split("_");
                // The number of group levels is split.length - 1. Grown slots are padded with
                // null, and null never equals a group name, so the name at a new depth always gets
                // a node.
                if (split.length - 1 > levelNames.length) {
                    levelNames = Arrays.copyOf(levelNames, split.length - 1);
                    levelIds = Arrays.copyOf(levelIds, split.length - 1);
                }
                int parentId = 0;
                for (int i = 0; i < split.length-1; i++) {
                    String curName = split[i];
                    // A name matches only if it equals the name remembered at the same depth, and
                    // that depth's remembered names sit under the same ancestors.
                    if(curName.equals(levelNames[i])){
                        parentId = levelIds[i];
                    }else{
                        nodeCount+=1;
                        BeanTreeNode node = new BeanTreeNode(nodeCount,parentId,curName,curName);
                        treeNodes.add(node);
                        parentId = nodeCount;
                        levelIds[i]=nodeCount;
                        levelNames[i]=curName;
                        // Clears the deeper levels so that later names open new nodes under this
                        // new group, even where they repeat an earlier name. After "A_X_1", the
                        // name "B_X_2" makes a second X node under B.
                        for (int j = i+1; j < levelNames.length; j++) {
                            levelNames[j]="";
                        }
                    }
                }
                String labelName=split[split.length-1];
                nodeCount+=1;
                // The leaf key is the record _id as text, which showLabelDetail queries. Group
                // nodes use their name as the key.
                BeanTreeNode node = new BeanTreeNode(nodeCount,parentId,labelName,String.valueOf(label._id));
                treeNodes.add(node);
            }
            cursor.close();
        }
    }

    private void initTreeView() {
        try {
            // The adapter builds its nodes from the BeanTreeNode fields by reflection, which is
            // why IllegalAccessException has to be caught. If construction throws, treeAdapter
            // stays null when it is set on the list.
            treeAdapter = new TreeItemAdapter<BeanTreeNode>(treeListView, UserInstanceActivity.this, treeNodes, 10, checkable);
            treeAdapter.setOnTreeNodeClickListener(new BaseListAdapter.OnNodeClickListener() {
                @Override
                public void onNodeClick(TreeNode node, int position) {
                    if(node.isLeaf()){
                        selectedLabelPath = node.getName();
                        TreeNode parent = node.getParent();
                        if(parent!=null){
                            // Group keys equal their names, so only the nearest group is prefixed.
                            // The leaf of "A_B_x" gives "B_x".
                            selectedLabelPath = parent.getKey()+"_"+selectedLabelPath;
                        }
                        showLabelDetail(node.getKey());
                    }
                }

                @Override
                public void onSelectionChanged(TreeNode node, int position, List<TreeNode> selectedNodeList) {
                    StringBuffer StringBuffer = new StringBuffer();
                    // 获取没有过滤的原始数据中对应的数据
                    for (TreeNode n : selectedNodeList) {
                        // Node ids were handed out from 1 in the order nodes were added to
                        // treeNodes, so id - 1 is the node's index in that list.
                        int id = n.getId() - 1;
                        StringBuffer.append(treeNodes.get(id).getName())
                                .append("---").append(id+1).append(";");
                    }
                    Toast.makeText(getApplicationContext(), StringBuffer.toString(), Toast.LENGTH_SHORT).show();

                }
            });
        } catch (IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
        treeListView.setAdapter(treeAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_instance;
    }

    /**
     * Binds labelId as a query argument. If no row matches, the views keep their previous values
     * and the cursor is still closed. When a row is found, the record's labelPath is also passed
     * to XlsdCodec.loadFile.
     */
    public void showLabelDetail(String labelId){
        BeanLabel label=new BeanLabel();
        SQLiteDatabase db = DatabaseManager.getDatabase();
        if (db == null) {
            return ;
        }
        String sql = BeanLabel.sql+ " where _id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(labelId)});
        if (cursor.moveToNext()) {
            label.getRecord(cursor);
            ViewUtil.setTextAndGet(this, R.id._id, String.valueOf(label._id));
            ViewUtil.setTextAndGet(this, R.id.modelid, label.modelID);
            ViewUtil.setTextAndGet(this, R.id.labelName, label.LabelName);
            ViewUtil.setTextAndGet(this, R.id.dataPath, label.dataPath);
            ViewUtil.setTextAndGet(this, R.id.labelPath, label.labelPath);
            ViewUtil.setTextAndGet(this, R.id.description, label.description);
            XlsdCodec.loadFile(label.labelPath);
        }
        cursor.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data);
        // On API 21 and above, only request code 100 with a pending array callback is handled, and
        // other codes return without a message. The callback is cleared after one use so that a
        // later result can't reach a stale chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != 100 || RfidDataEditDialog.fileCallbackArray == null) {
                return;
            }

            RfidDataEditDialog.fileCallbackArray.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            RfidDataEditDialog.fileCallbackArray = null;
        } else if (requestCode == 2) {
            if (RfidDataEditDialog.fileCallback == null) {
                return;
            }

            // For API < 21
            Uri result = (data == null || resultCode != RESULT_OK)
                    ? null : data.getData();

            RfidDataEditDialog.fileCallback.onReceiveValue(result);
            RfidDataEditDialog.fileCallback = null;
        } else {
            Toast.makeText( getBaseContext(),
                    "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Handles only btn_new, even though onCreate also routes the delete, print, data and label
        // buttons here. The form has a text field for the instance name and a file field for the
        // data set. The validator gives the new record fresh random UUIDs as modelID and originID,
        // copies the field values by key, saves the record and always returns true.
        if (v.getId() == R.id.btn_new) {
            List<FormHtmlBuilder.FormField> items=new ArrayList<>();
            items.add(new FormHtmlBuilder.FormField("实例名","labelName","") );
            FormHtmlBuilder.FormField dataField = new FormHtmlBuilder.FormField("数据集","datapath","");
            dataField.type="file";
            items.add(dataField );
            RfidDataEditDialog dialog = new RfidDataEditDialog(this, items, new FormValidator() {
                @Override
                public boolean validate(List<FormHtmlBuilder.FormField> datas) {
                    BeanLabel Label=new BeanLabel();
                    Label.modelID= StringUtils.randomUuid();
                    Label.originID= StringUtils.randomUuid();
                    for (int i = 0; i < datas.size(); i++) {
                        String key = datas.get(i).key;
                        if(key.equals("labelName")){
                            Label.LabelName=datas.get(i).value;
                        }
                        if(key.equals("datapath")){
                            Label.dataPath=datas.get(i).value;
                        }
                    }
                    Label.saveRecord();
                    return true;
                }
            });
            dialog.show();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitleWithBack("模板实例", true);
        ViewUtil.setOnClickListener(this, R.id.btn_new, this);
        ViewUtil.setOnClickListener(this, R.id.btn_delete, this);
        ViewUtil.setOnClickListener(this, R.id.btn_print, this);
        treeListView = (ListView) findViewById(R.id.treelist);

        ViewUtil.setOnClickListener(this, R.id.btn_data, this);
        ViewUtil.setOnClickListener(this, R.id.btn_label, this);

        // The tree must be loaded before the adapter is built, because initTreeView reads
        // treeNodes.
        loadLabelTree();
        initTreeView();
    }
}
