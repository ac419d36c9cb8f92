/*
 * Lets the user choose which data-source columns feed one label element, shown as a tappable list
 * with a teal or white circle per column. collist is the element's own dataSourceColName list, so
 * every row tap and Clear changes the element at once, while the EditText mirrors the joined
 * names. OK hands that joined string to the listener and closes only if the listener returns true;
 * Cancel just dismisses. Rows come from the owner label's data source field names, or from ten
 * default names when it returns none.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogDataBind extends Dialog {
    Dialog dlg=null;

    /**
     * Same list object as the element's dataSourceColName, not a copy.
     */
    private List<String> collist ;
    Activity context=null;
    private OnDialogReturn mDialogReturn;
    private String colnames;
    private EditText editCols;

    private SimpleAdapter m_adapter;
    private ElementBase m_ele;
    public DialogDataBind(Activity context, ElementBase ele, OnDialogReturn returnlistener) {
        super(context,R.style.RoundCornerDialog);
        this.context=context;
        m_ele=ele;
        collist=ele.dataSourceColName;
        colnames=KMString.ListStrToStr(collist);
        mDialogReturn=returnlistener;

    }

    View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btncancel:
                    dismiss();
                    break;
                case R.id.btnclear:
                    // Clearing the shared list also empties the element's binding.
                    // notifyDataSetChanged rebinds the rows, and the binder then draws every
                    // circle white.
                    collist.clear();
                    colnames=KMString.ListStrToStr(collist);
                    editCols.setText(colnames);
                    m_ele.dataSourceColName=collist;
                    m_adapter.notifyDataSetChanged();
                    break;
                case R.id.btnok:
                    if(mDialogReturn!=null){
                        String str= KMString.ListStrToStr(collist);
                        // A false return leaves the dialog open with the selection as it is.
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
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_databind);
        editCols=(EditText)(findViewById(R.id.editCols));
        editCols.setText(colnames);
        LinearLayout ll=(LinearLayout)findViewById(R.id.ll_list);

        ListView lstView=(ListView)findViewById(R.id.listview);
        loadDataFieldList(context,ll,lstView);
        Window win=getWindow();

        if (null != win) {
            // Docks the dialog at the bottom at 90% of the screen width and 40% of its height; on
            // a 1080x2340 display that is 972x936 pixels.
            win.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
            Display display = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            WindowManager.LayoutParams p = win.getAttributes();
            p.width = (int) (size.x * 0.90); // 宽度设置为屏幕的0.9
            p.height=(int) (size.y * 0.40);

            win.setAttributes(p);
        }
        Button ok=((Button)(findViewById(R.id.btnok)));
        Button cancel=((Button)(findViewById(R.id.btncancel)));
        Button clear=((Button)(findViewById(R.id.btnclear)));



        ok.setOnClickListener(onClicker);
        cancel.setOnClickListener(onClicker);
        clear.setOnClickListener(onClicker);

        // The back key can close the dialog, but a touch outside it cannot.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

    }

    /**
     * Builds the adapter over getDataFields' rows, with a binder that makes each row toggle its
     * column. It uses the layout's ListView, or a new one put into ll when the layout has none.
     */
    private void loadDataFieldList(Context context,LinearLayout ll,ListView lstView) {

        List<Map<String, Object> >mData=getDataFields();
        if(mData==null) return;

        m_adapter =new SimpleAdapter(context,mData,R.layout.select_datasouce, new String[]{"title","index","name","img"},new int[]{R.id.textTitle,R.id.textIndex,R.id.textName,R.id.imageSelect});
        SimpleAdapter.ViewBinder binder=new SimpleAdapter.ViewBinder(){

            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // SimpleAdapter binds views in the order of its from array. The image ("img")
                // comes last, so by the time it is bound, textName already holds this row's column
                // name.
                if(view instanceof ImageView) {
                    // This relies on the image and textName sharing a LinearLayout parent in
                    // select_datasouce.
                    LinearLayout parent=(LinearLayout) view.getParent();
                    TextView txtname =(TextView)parent.findViewById(R.id.textName);
                    final String colName=txtname.getText().toString();
                    final ImageView colImg=(ImageView)view;

                    // The listener is set again on every bind, so a recycled row always toggles
                    // the name it currently shows.
                    parent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A present name is removed and its circle turns white; an absent one
                            // is appended and turns teal. collist therefore keeps the order in
                            // which the names were picked.
                            if(collist.contains(colName)){
                                collist.remove(colName);
                                colImg.setImageResource(R.drawable.pcircle_white);

                            }else{
                                collist.add(colName);
                                colImg.setImageResource(R.drawable.pcircle_teal);
                            }
                            colnames=KMString.ListStrToStr(collist);
                            editCols.setText(colnames);
                            m_ele.dataSourceColName=collist;
                        }
                    });
                    colImg.setImageResource(collist.contains(colName)?R.drawable.pcircle_teal:R.drawable.pcircle_white);
                    // Returning true tells SimpleAdapter the image is handled, so the "img"
                    // resource id in the row map is not applied by the adapter.
                    return true;

                }
                // Returning false lets SimpleAdapter do its own binding for the text views.
                return false;
            }
        };
        m_adapter.setViewBinder(binder);


        if(lstView==null) {
            lstView = new ListView(context);
            lstView.setDividerHeight(0);
            ll.removeAllViews();
            ll.addView(lstView);
        }
        lstView.setAdapter(m_adapter);

    }






    /**
     * Makes one row per field name, with its position as the column index. For example, with no
     * field names the second row is titled "TEXT1(列 1)" with index 1.
     */
    private List<Map<String, Object> > getDataFields(){
        List<Map<String, Object> >mData=new ArrayList<>();
        String[] fieldNames=m_ele.m_owner.datasrc.FieldNames();
        if(fieldNames==null){
            fieldNames=new String[]{"CODE","TEXT1","TEXT2","TEXT3","TEXT4","TEXT5","TEXT6","TEXT7","TEXT8","TEXT9"};
        }
        int i=0;
        for(String lab:fieldNames){
            Map<String,Object> item=new HashMap<>();
            item.put("title",lab+"(列 "+i+")");
            item.put("index",i);
            item.put("name",lab);
            item.put("img",(collist.contains(lab)?R.drawable.pcircle_teal:R.drawable.pcircle_white));
            mData.add(item);
            i++;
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
            // the list measures to the full height of its rows instead of a scroll window.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }




}
