/*
 * Edits the label's list of data field names: rows can be added, renamed and deleted, and OK
 * writes the names back in row order. Edits go to mFields, the adapter's row maps. They reach the
 * label only on OK with a listener set, when collist, the label's own datafieldName list, is
 * cleared and refilled. Rename and delete act on the row last tapped, which is held in m_position.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.DialogEditText;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogDataDefine extends Dialog {
    Dialog dlg=null;

    private List<String> collist ;
    Activity context=null;
    private OnDialogReturn mDialogReturn;
    private String colnames;
    private EditText editCols;
    /**
     * Index of the last tapped row, or -1 when none is selected, as at start and after a delete.
     */
    private int m_position=-1;
    SimpleAdapter adapter;
    private ModelLabel m_label;



    public DialogDataDefine(Activity context, ModelLabel label, OnDialogReturn returnlistener) {
        super(context,R.style.RoundCornerDialog);
        this.context=context;
        m_label=label;

        // Makes sure the label has a list and seeds "PIC" when it is empty, so the dialog opens
        // with at least one row.
        if(label.datafieldName==null){
            label.datafieldName=new ArrayList<>();
        }
        // collist is the label's list itself, so rewriting it on OK updates the label directly.
        collist=label.datafieldName;
        if(collist.size()==0){
            collist.add("PIC");
        }
        colnames=KMString.ListStrToStr(collist);
        mDialogReturn=returnlistener;

    }

    View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnadd:
                  // A new field gets the typed text as both title and name, without the column
                  // suffix that rows loaded from the label carry.
                  new DialogEditText(context,"字段","",new OnDialogReturn(){
                      @Override
                      public boolean onPositiveReturn(String text) {
                          Map<String,Object> item=new HashMap<>();
                          item.put("title",text);
                          item.put("name",text);
                          item.put("img",R.drawable.pcircle_teal);

                          mFields.add(item);
                          adapter.notifyDataSetChanged();
                          return true;
                      }
                  }).show();

                    break;

                case R.id.btnedit:
                    // Editing needs a row picked first; with none, the tap is ignored.
                    if(m_position<0) return;
                    String  bandName=(String)mFields.get(m_position).get("name");
                    new DialogEditText(context,"字段名",bandName,new OnDialogReturn(){
                        @Override
                        public boolean onPositiveReturn(String text) {
                            // Renames the selected row in place. m_position stays set, so the same
                            // row can be edited or deleted again.
                            mFields.get(m_position).put("title",text);
                            mFields.get(m_position).put("name",text);
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }).show();
                    break;




                case R.id.btndelete:
                    if(m_position>=0) {
                        // Removing a row shifts later rows up by one, and m_position is then
                        // reset, so the next delete needs a fresh tap.
                        mFields.remove(m_position);
                        adapter.notifyDataSetChanged();

                    }
                    m_position=-1;
                    break;
                case R.id.btnok:
                    if(mDialogReturn!=null){
                        // Rebuilds the label's list from the rows in display order; for example,
                        // rows "PIC" and "NAME" give [PIC, NAME], which the listener receives
                        // joined by KMString.ListStrToStr.
                        collist.clear();
                        for(int i=0;i<mFields.size();i++){
                            collist.add((String)(mFields.get(i).get("name")));
                        }
                        String str= KMString.ListStrToStr(collist);
                        // If the listener returns false, the dialog stays open, though collist has
                        // already been rewritten.
                        if(!mDialogReturn.onPositiveReturn(str)){
                            return ;
                        }
                    }
                    dismiss();
                    break;

                default:
                    break;
            }
        }
    };
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_datadefine);

        editCols=(EditText)(findViewById(R.id.editCols));
        editCols.setText(colnames);
        LinearLayout llDate=(LinearLayout)(findViewById(R.id.ll_list));
        loadDataFieldList(context,llDate);
        Window win=getWindow();

        if (null != win) {
            win.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
            Display display = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            WindowManager.LayoutParams p = win.getAttributes();
            // Docks the dialog at the bottom at 80% of the screen width and 60% of its height; on
            // a 1080x2340 display that is 864x1404 pixels.
            p.width = (int) (size.x * 0.8); // 宽度设置为屏幕的0.8
            p.height=(int) (size.y * 0.6);

            win.setAttributes(p);
        }

        KMView.setOnclicker(this,R.id.btnadd,onClicker);
        KMView.setOnclicker(this,R.id.btnedit,onClicker);
        KMView.setOnclicker(this,R.id.btndelete,onClicker);
        KMView.setOnclicker(this,R.id.btnok,onClicker);
        // The back key closes the dialog, but outside touches do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

    }

    /**
     * Fills mFields from the label and shows it in a new ListView that replaces ll's content.
     * Tapping a row only records its index.
     */
    private void loadDataFieldList(Context context,LinearLayout ll) {

        mFields=getDataFields();
        if(mFields==null) return;

        adapter =new SimpleAdapter(context,mFields,R.layout.select_datadefine, new String[]{"title","name","img"},new int[]{R.id.textTitle,R.id.textName,R.id.imageSelect});


        ListView lstView=new ListView(context);
        lstView.setAdapter(adapter);
        lstView.setDividerHeight(0);
        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_position=position;
            }
        });
        // The list is added before sizing because addView gives it layout params; before that,
        // getLayoutParams on the new view returns null.
        ll.removeAllViews();
        ll.addView(lstView);

        // size the list to show four rows
        View listItem = adapter.getView(0, null, lstView);
        // Measuring with zero specs (UNSPECIFIED) gives row 0 its natural height, and row 0 exists
        // because the constructor ensures at least one name. For a 120-pixel row, the list gets
        // 4×120 plus four dividers of height 0, which is 480 pixels.
        listItem.measure(0, 0);
        int totalHeight = listItem.getMeasuredHeight() * 4;
        ViewGroup.LayoutParams params = lstView.getLayoutParams();
        params.width=ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = totalHeight
                + (lstView.getDividerHeight() * (4));
        lstView.setLayoutParams(params);




    }
    /**
     * Row maps behind the adapter, filled by loadDataFieldList. The buttons edit these, and OK
     * copies their names into collist.
     */
    List<Map<String, Object> >mFields;





    /**
     * Every name comes from collist itself, so each row starts with the teal circle. Titles add
     * the position, for example "PIC(列 0)".
     */
    private List<Map<String, Object> > getDataFields(){
        List<Map<String, Object> >mData=new ArrayList<>();
        int nSize=m_label.datafieldName.size();
        for(int i=0;i<nSize;i++){
            String lab=m_label.datafieldName.get(i);
            Map<String,Object> item=new HashMap<>();
            item.put("title",lab+"(列 "+i+")");
            item.put("name",lab);
            item.put("img",(collist.contains(lab)?R.drawable.pcircle_teal:R.drawable.pcircle_white));
            mData.add(item);
        }
        return mData;
    }

    /**
     * A ListView that reports the height of all its rows, for use inside a scrolling parent.
     */
    class ListViewForScrollView extends ListView {
        public ListViewForScrollView(Context context) {
            super(context);
        }

        public ListViewForScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ListViewForScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry. With AT_MOST,
            // the list measures to the full height of its rows.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }




}
