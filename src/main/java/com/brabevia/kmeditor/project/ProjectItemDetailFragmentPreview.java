/*
 * Shows a project item's data table as a list under a fixed header row, draws a label preview for
 * the current row, and lets the user move between rows, add or edit rows, and print the current
 * row. onCreate resolves mItem from the fragment arguments. onCreateView wires the buttons and
 * calls redrawView, which fills m_datasrc, builds the header cells, attaches a DataSourceAdapter
 * and installs the list listeners. Button and list handlers select rows mostly through doSelect,
 * which keeps the adapter highlight, the table's current index and the preview in step. m_datasrc
 * is the shared state every handler reads, and showCurrent, doPrintCurr and the edit dialogs
 * dereference mItem.
 */
package com.brabevia.kmeditor.project;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanProjectItem;
import com.brabevia.kmeditor.bean.BeanProjectItemTable;
import com.brabevia.kmeditor.database.KMModelLabelDBExt;
import com.brabevia.kmeditor.datasrc.DataSourceAdapter;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmlib.dialog.DialogPrintProgress;
import com.brabevia.kmlib.dialog.DialogPrinterSetting;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmprintsdk.entity.DataColumn;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;
import com.brabevia.kmlib.kmprintsdk.entity.DataTable;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;
import com.brabevia.kmlib.kmwidget.hiscroll.MyHScrollView;

import java.util.ArrayList;
import java.util.List;

public class ProjectItemDetailFragmentPreview extends Fragment{

    private View rootView;
    private Button btn_print, btn_newer;
    private TextView textStatus;
    private ImageView iv_label;
    private BeanProjectItem mItem;
    private BeanProjectItem mEdited;
    private String groupid, projectid, itemid;
    /**
     * The one table behind the list, the preview and printing; its current index is the selected
     * row and is mirrored in the adapter's chooseRowIndex.
     */
    DataTable m_datasrc=new DataTable();

    LinearLayout mHead;
    ListView lv_datasource;
    DataSourceAdapter apapter;

    /**
     * One listener serves all six buttons, dispatching on view id; first and last scroll the list
     * to the chosen row, while prev and next check bounds against the list count first, so with 5
     * rows and current index 4, next does nothing.
     */
    private View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_print:
                    doPrintCurr();
                    break;
                case R.id.btn_first:
                    doSelect(0,true);
                    break;
                case R.id.btn_last:
                    doSelect(lv_datasource.getCount()-1,true);
                    break;
                case R.id.btn_prev:
                    int i = m_datasrc.getCurIdx();
                    if(i>0){
                        doSelect(i-1,true);
                    }
                    break;
                case R.id.btn_next:
                    i = m_datasrc.getCurIdx();
                    if(i<lv_datasource.getCount()-1){
                        doSelect(i+1,true);
                    }
                    break;
                case R.id.btn_newer:
                    newDataRecord();
                    break;
            }
        }
    };
    private Button btn_first,btn_prev,btn_next,btn_last;
    private TextView tv_pos;
    private Button btn_save;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each argument is optional; without PROJECTITEMID the item is looked up under a fixed key
        // instead, and itemid and mEdited stay null.
        if(getArguments().containsKey("PROJECTGROUPID"))
            this.groupid=getArguments().getString("PROJECTGROUPID");
        if(getArguments().containsKey("PROJECTID"))
            this.projectid=getArguments().getString("PROJECTID");
        if(getArguments().containsKey("PROJECTITEMID")){
            itemid=getArguments().getString("PROJECTITEMID");
            mItem = BeanProjectItemTable.getItem(itemid);
            try {
                // mEdited holds a clone of mItem; because the catch block is empty, a failed clone
                // leaves it null.
                mEdited=(BeanProjectItem) mItem.clone();
            } catch (CloneNotSupportedException e) {

            }
        }
        else
            mItem = BeanProjectItemTable.getItem("9999999");

        Clog.v("资源："+groupid+","+projectid+","+itemid);


        //设置Activity的标题
        if(mItem!=null)
            ((KMBaseActivity) getActivity()).setTitle(mItem.desp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //绑定文件
        rootView = inflater.inflate(R.layout.project_item_detail_preview, container, false);
        // KMView.setOnclicker returns the found view, cast here to Button, and every button shares
        // onClicker.
        btn_newer=(Button) KMView.setOnclicker(rootView, R.id.btn_newer, onClicker);
        btn_print=(Button) KMView.setOnclicker(rootView, R.id.btn_print, onClicker);
        btn_first=(Button) KMView.setOnclicker(rootView, R.id.btn_first, onClicker);
        btn_prev=(Button) KMView.setOnclicker(rootView, R.id.btn_prev, onClicker);
        btn_next=(Button) KMView.setOnclicker(rootView, R.id.btn_next, onClicker);
        btn_last=(Button) KMView.setOnclicker(rootView, R.id.btn_last, onClicker);
        tv_pos=(TextView) rootView.findViewById(R.id.tv_pos);
        textStatus=(TextView) rootView.findViewById(R.id.textStatus);
        iv_label=(ImageView) rootView.findViewById(R.id.iv_label);
        // This must run after rootView is assigned, because redrawView returns at once while
        // rootView is null.
        redrawView(true);
        return rootView;
    }

    /**
     * Rebuilds the header and list from scratch on every call, so it can be called again after the
     * table changes.
     */
    public void redrawView(boolean init) {
        if(rootView==null)
            return;
        //固定表头的横向滚动条，设置监听事件一起滚动条动
        mHead = (LinearLayout) rootView.findViewById(R.id.head);
        mHead.setFocusable(true);
        mHead.setClickable(true);
        mHead.setBackgroundColor(Color.parseColor("#b2d235"));
        // The header forwards touches to its horizontal scroll view, as the list does below, so
        // both move together sideways.
        mHead.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());

        if(mItem!=null) {
            // With needReset set, the item's Data becomes the table source and is saved under
            // itemid, and the flag is cleared; later redraws take the else branch, loading the
            // saved copy and restoring the row from mItem.position.
            if (mItem.needReset) {
                m_datasrc.setDatasource(mItem.Data);
                m_datasrc.saveLocal(mItem.itemid);
                mItem.needReset = false;
            }else{
                m_datasrc.loadLocal(mItem.itemid);
                m_datasrc.setCurIdx(mItem.position);
            }
        }

        //添加列头
        LinearLayout layout = (LinearLayout) mHead.findViewById(R.id.mhsbody);
        // Clearing the old cells keeps repeated redraws from stacking duplicate headers.
        layout.removeAllViews();
        int columnCount = m_datasrc.getColumnCount();

        //添加列头
        int headerWidth[] = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            // Every column gets a fixed width of 140 pixels, so 3 columns give a 420-pixel header
            // row; the same array goes to the adapter so cells line up under their headers.
            headerWidth[i] = 140;
            TextView localTextView = new TextView(layout.getContext());
            localTextView
                    .setLayoutParams(
                            new LinearLayout.LayoutParams(headerWidth[i],
                                            ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                    );
            String headerTitle = m_datasrc.getColumn(i).title;
            // Columns without a title fall back to their field name.
            if (TextUtils.isEmpty(headerTitle)) {
                headerTitle = m_datasrc.getColumn(i).fldname;
            }
            localTextView.setText(headerTitle);
            layout.addView(localTextView);
        }

        //初始化列表
        apapter = new DataSourceAdapter(getContext(), mHead,null,null,null,"SELECT_RECORD");
        apapter.setData(m_datasrc.getdata(),m_datasrc.FieldNames(),headerWidth);
        // Starting the highlight at the table's current index shows the restored row as selected.
        apapter.chooseRowIndex=m_datasrc.getCurIdx();
        lv_datasource = (ListView) rootView.findViewById(R.id.lv_datasource);
        lv_datasource.setAdapter(apapter);
        lv_datasource.setOnTouchListener(new ListViewAndHeadViewTouchLinstener());
        lv_datasource.setSelector(ContextCompat.getDrawable(getContext(), R.drawable.rectloadingblue));
        lv_datasource.setDividerHeight(2);
        lv_datasource.setDivider(ContextCompat.getDrawable(getContext(), R.drawable.line));

        //当用户手动选定一项时
        lv_datasource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Clog.v("选择="+position);
                String tinfo = "选择="+(position+1)+"/"+parent.getCount();
                textStatus.setText(tinfo);
                for (int i = 0; i < parent.getCount(); i++) {
                    // getChildAt counts only visible children, so row i maps to child i minus the
                    // first visible position; with row 10 first visible, row 12 is child 2, and
                    // offscreen rows yield null and are skipped.
                    View vi = parent.getChildAt(i - parent.getFirstVisiblePosition());
                    if(vi!=null) {
                        if (position == i)
                            vi.setBackgroundColor(Color.CYAN);
                        else
                            vi.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                // After the highlight, the table index moves to the row and the preview is redrawn
                // for it.
                m_datasrc.setCurIdx(position);
                showCurrent();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        lv_datasource.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                parent.getCount();
                // A tapped row is already on screen, so no scrolling is requested.
                doSelect(position,false);
            }
        });
        lv_datasource.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The pressed row is made current and then edited. Returning false leaves the event unconsumed.
                doSelect(position,false);
                editDataRecord();
                return false;
            }
        });

        // showCurrent reads mItem.modelid, so the preview is drawn only when an item was found.
        if(mItem!=null)
            showCurrent();
    }

    /**
     * Reloads the label model for the item on every call, binds it to the table, evaluates it
     * against the current row, renders it into the image view, and shows a one-based position, so
     * index 2 of 5 rows reads 3/5; with no label found it returns before touching tv_pos.
     */
    private void showCurrent() {
        ModelLabel ml= KMModelLabelDBExt.loadLabelFromDB(mItem.modelid,"",false);
        if(ml==null)
            return;
        ml.datasrc=m_datasrc;

        ml.eval_preview(m_datasrc.getcurRow(), true);
        Bitmap b= ml.buildBitmapFromLabel("");
        iv_label.setImageBitmap(b);

        int ix=m_datasrc.getCurIdx();
        String pos= (ix+1)+"/"+m_datasrc.getRowCount();
        tv_pos.setText(pos);
    }

    //-------------------------打印当前页--------------------------------
    private void doPrintCurr(){
        // Prints only the current row: the label is bound to the table, and a print bitmap is
        // built for that row and the configured printer name while the progress dialog is shown.
        ModelLabel ml= KMModelLabelDBExt.loadLabelFromDB(mItem.modelid,"",false);
        if(ml==null)
            return;
        ml.datasrc=m_datasrc;

        //当前行
        DataRow dr=m_datasrc.getcurRow();

        //准备打印机
        String currentPrinter=kmhelperGlobal.getPrintSync().getPrinterName();
        Clog.v("生成所有页面");
        DialogPrintProgress dialogPrintProgress= DialogPrintProgress.getInstance();
        DialogPrintProgress.show(getActivity(),true);dialogPrintProgress.prepareStart();
        KMModelLabelDBExt.buildPrintBitmapFor(ml, dr, currentPrinter );
        dialogPrintProgress.Show(getActivity(),true);

        //检查设备
        Clog.v("设置打印机");
        // With no printer name configured, the printer settings dialog is shown and nothing is
        // sent to print.
        if(TextUtils.isEmpty(currentPrinter)){
            //显示设置打印机的窗口
            DialogPrinterSetting.show(getActivity());
            return;
        }

        //启动线程执行打印
        Clog.v("启动线程, 使用打印机"+currentPrinter+"打印" );
        // Opening the printer runs on a separate thread; if it is still closed after openPrinter,
        // a toast shows the returned result and printing stops, otherwise the progress dialog
        // singleton starts the print.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        PrintResult pr= PrintResult.IsOK;
                        //如果打印机尚未连接
                        if (!kmhelperGlobal.getPrintSync().isPrinterOpen())
                        {
                            pr = kmhelperGlobal.getPrintSync().openPrinter();
                            if(!kmhelperGlobal.getPrintSync().isPrinterOpen()){
                                KMToast.show("打印机无法联接:"+pr);
                                return;
                            }
                        }

                        DialogPrintProgress.getInstance().startPrint();
                    }
                }
        ).start();

    }
    /**
     * Updates the adapter highlight and the table index before showCurrent, which renders the
     * table's current row; scrolling happens only when asked for and the row lies outside the
     * visible range, so with rows 0 to 7 on screen, selecting 12 scrolls to it.
     */
    private void doSelect(int i,boolean scrollTo){
        apapter.chooseRowIndex=i;
        apapter.notifyDataSetChanged();
        m_datasrc.setCurIdx(i);
        //显示标签及行数
        showCurrent();

        if(scrollTo) {
            int visibleFirstPosi = lv_datasource.getFirstVisiblePosition();
            int visibleLastPosi = lv_datasource.getLastVisiblePosition();
            if (i < visibleFirstPosi || i > visibleLastPosi) {
                lv_datasource.setSelection(i);// 这句话是让listView滚动到指定位置的那一项
                lv_datasource.setSelected(true);
            }
        }
    }


    /**
     * 用于实现横向和纵向滚动条联动
     */
    class ListViewAndHeadViewTouchLinstener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent e1)
        {
            // The header scroll view is looked up on each touch; returning false lets the touched
            // view still handle the event itself.
            MyHScrollView headSrcrollView = (MyHScrollView) mHead.findViewById(R.id.mhscroll);
            headSrcrollView.onTouchEvent(e1);
            return false;
        }
    }


    /**************************************************************
     * 表单编辑
     ***************************************************************/

    /**
     * 新增一个数据项
     */
    private void newDataRecord(){

        // Builds one BeanField per column with an empty value; onConfirm later reads the values
        // back from these same BeanField objects, not from the list it is given.
        List listField=new ArrayList();
        //生成编辑表单
        m_datasrc.FieldNames();
        for(int ii = 0; ii<m_datasrc.getColumnCount(); ii++){
            DataColumn dc= m_datasrc.getColumn(ii);
            DialogEditRecordAdapter.BeanField bf=new DialogEditRecordAdapter.BeanField();

            bf.name=dc.fldname;
            bf.title= dc.title;
            bf.value="";
            listField.add(bf);
        }

        final DialogEditRecord der=new DialogEditRecord(getContext(), listField ,
                new DialogEditRecord.OnCallback() {
                    @Override
                    public void onConfirm(List<String> list1) {
                        //生成一个数据库记录
                        DataRow dt=new DataRow();

                        // Values are added in column order so the new row lines up with the
                        // headers and field names.
                        for(int ii = 0; ii< m_datasrc.getColumnCount(); ii++){
                            String val= ((DialogEditRecordAdapter.BeanField)listField.get(ii)).value;
                            dt.data.add(val);
                        }
                        // The new row is appended, saved under itemid, and highlighted as the last
                        // row. The table's current index then moves to the new row.
                        m_datasrc.getdata().add(dt);
                        //保存
                        m_datasrc.saveLocal(mItem.itemid);

                        //刷新列表
                        doSelect(m_datasrc.rowCount()-1,false);
                    }
                }
        );
        der.setTitle("新增记录");
        der.show();
    }

    /**
     * 编辑当前数据项
     */
    private void editDataRecord(){
        List listField=new ArrayList();
        //生成编辑表单
        DataRow dt=m_datasrc.getcurRow();
        m_datasrc.FieldNames();
        for(int ii = 0; ii<m_datasrc.getColumnCount(); ii++){
            DataColumn dc= m_datasrc.getColumn(ii);
            DialogEditRecordAdapter.BeanField bf=new DialogEditRecordAdapter.BeanField();

            bf.name=dc.fldname;
            bf.title= dc.title;
            bf.value=dt.data.get(ii);
            listField.add(bf);
        }

        final DialogEditRecord der = new DialogEditRecord(getContext(), listField,
                new DialogEditRecord.OnCallback() {
                    @Override
                    public void onConfirm(List<String> list1) {
                        //更新当前记录
                        for (int ii = 0; ii < m_datasrc.getColumnCount(); ii++) {
                            String val = ((DialogEditRecordAdapter.BeanField) listField.get(ii)).value;
                            // The same DataRow object is updated in place, so the table already
                            // holds the change before it is saved and the adapter is told to
                            // redraw.
                            dt.data.set(ii, val);
                        }
                        //保存
                        m_datasrc.saveLocal(mItem.itemid);
                        //刷新列表
                        apapter.notifyDataSetChanged();
                    }
                }
        );
        der.show();
    }

}
