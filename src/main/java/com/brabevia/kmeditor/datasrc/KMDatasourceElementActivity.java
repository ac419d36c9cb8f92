/*
 * Lets the user choose columns of the current label's data source. onCreate reads earlier choices
 * from the "value" extra, split on '|', into selectedColumns before building the list, so the
 * initial markers reflect them. Rows come from the file store's column names, or ten default names
 * when it has none. A row click toggles its name in selectedColumns. The back button joins the
 * names with '|' and returns them with type 4.
 */
package com.brabevia.kmeditor.datasrc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.ui.PropertySelectActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KMDatasourceElementActivity extends PropertySelectActivity {

    /**
     * Holds the incoming extra, then the joined string sent back.
     */
    String colsText;
    /**
     * Keeps click order; clicks add a name only when absent, while names from the extra are added
     * as given.
     */
    List<String> selectedColumns=new ArrayList<>();

    /**
     * One map per column, with keys matching the adapter's from array; column CODE at index 0 gets
     * the title "CODE(列 0)".
     */
    List<Map<String, Object>> buildColumnItems()
    {
        List<Map<String, Object>> list = new ArrayList<>();
        String[] allColumns= AppState.getCurrentLabel().fileStore.getColumnNames();
        if(allColumns==null)
        {
            // Used when the file store reports no column names.
            allColumns=new String[]{"CODE","TEXT1","TEXT2","TEXT3","TEXT4","TEXT5","TEXT6","TEXT7","TEXT8","TEXT9"};
        }

        int count=allColumns.length;

        for (int i = 0; i < count; i++) {
            String cname=allColumns[i];

            Map<String, Object> item = new HashMap<>();
            item.put("title", cname+"(列 "+i+")");
            item.put("index", i);
            item.put("name", cname);
            int select_id=R.drawable.pcircle_white;
            if(selectedColumns.contains(cname))
                select_id=R.drawable.pcircle_teal;
            item.put("img", select_id);

            list.add(item);
        }
        return list;
    }
    /**
     * Selecting CODE then TEXT2 returns "CODE|TEXT2"; an empty selection returns an empty string.
     */
    void finishWithSelection(){
        //save and close...
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<selectedColumns.size();i++)
        {
            if(i!=0)sb.append('|');
            sb.append(selectedColumns.get(i));
        }
        colsText =sb.toString();

        Intent backIntent=new Intent();
        backIntent.putExtra("type",4);
        backIntent.putExtra("value",colsText);
        setResult(RESULT_OK,backIntent);
        finish();
    }
    //显示列表
    void populateColumnList(LinearLayout realcontent){
        List<Map<String, Object>> mDatas=buildColumnItems();
        if(mDatas==null)return;

        SimpleAdapter columnAdapter = new SimpleAdapter(this, mDatas,
                R.layout.select_datasouce,
                new String[] { "title", "index", "name", "img" },
                //这里只给前面四个字段准备了单独的控件，所以只能有四个
                new int[] { R.id.textTitle, R.id.textIndex, R.id.textName, R.id.imageSelect });
        columnAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view instanceof ImageView) {
                    //用来记录选中
                    LinearLayout ln= (LinearLayout) view.getParent();
                    TextView name=ln.findViewById(R.id.textName);
                    String fontname=name.getText().toString();

                    ImageView imageView= (ImageView) view;
                    ln.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int iconRes;
                            if(selectedColumns.contains(fontname)){
                                selectedColumns.remove(fontname);
                                iconRes=R.drawable.pcircle_white;
                            }else{
                                selectedColumns.add(fontname);
                                iconRes=R.drawable.pcircle_teal;
                            }
                            // The click swaps only the icon; padding is set again only when the
                            // row is next bound.
                            imageView.setImageResource(iconRes);
                        }
                    });

                    int currentPad;
                    // smallPadding and largePadding come from PropertySelectActivity; selected
                    // rows get the smaller one.
                    if(selectedColumns.contains(fontname)){
                        currentPad=smallPadding;
                    }else{
                        currentPad=largePadding;
                    }

                    imageView.setPadding(currentPad,currentPad,currentPad,currentPad);
                }
                // False lets SimpleAdapter still do its default binding, including setting the img
                // drawable on the ImageView.
                return false;
            }
        });

        ListView columnList = new ListView(this);
        columnList.setAdapter(columnAdapter);
        columnList.setDividerHeight(0);

        // Replaces whatever the container held before.
        realcontent.removeAllViews();
        realcontent.addView(columnList);

        //手动累加各条目高度，使ListView完整显示所有条目
        int totalHeight = 0;
        for (int i = 0; i < columnAdapter.getCount(); i++) {
            View listItem = columnAdapter.getView(i, null, columnList);
            // Zero specs are UNSPECIFIED in both dimensions, so each row reports its natural
            // height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // Non-null only because addView above gave the ListView default layout params, so this
        // must come after it.
        ViewGroup.LayoutParams params = columnList.getLayoutParams();
        int fullWidth=ViewGroup.LayoutParams.MATCH_PARENT;
        params.width=fullWidth;

        // Dividers are 0 high, so three rows of 50px give 150; with no rows the divider term is
        // still 0.
        params.height = totalHeight + (columnList.getDividerHeight() * (columnAdapter.getCount() - 1));
        columnList.setLayoutParams(params);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.Select_Datasource);

        String srscols=getIntent().getStringExtra("value");
        colsText=srscols;
        if(colsText!=null && !colsText.isEmpty())
        {
            // split takes a regex, so '|' must be escaped. "A|B" gives [A, B]. An empty extra
            // is skipped, since it would give one empty name.
            String[] cols=colsText.split("\\|");
            // Names are added in their stored order, which decides the order in the returned
            // string.
            Collections.addAll(selectedColumns, cols);
        }

        LinearLayout realcontent=findViewById(R.id.content34);
        populateColumnList(realcontent);

        ImageView ibBack=findViewById(R.id.goback);
        // Only this button returns the selection; it runs finishWithSelection.
        ibBack.setOnClickListener((View v)->finishWithSelection());
    }
}
