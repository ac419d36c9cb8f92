/*
 * Shows a bottom-anchored dialog that lists fonts and hands the name of the tapped one back
 * through the OnDialogReturn callback. exec builds and shows the dialog, and onCreate then fills
 * the list once through loadLocalFonts. That list starts with four built-in names and adds the
 * files found in KMConfig.getFontPath(). Rows are drawn by FontSimpleAdapter, which renders each
 * name in its own typeface. The settings icon opens FontActivity.
 */
package com.brabevia.kmeditor.font;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmapi.KMConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 字体选择对话框
 *
 */

public class DialogSelectFont extends Dialog  {

    private ImageView imgsetting;

    /**
     * Gets a fresh FontSimpleAdapter over locallist each time loadLocalFonts runs.
     */
    private ListView  local_listView; 

    // 数据源、显示内容
    List<FontInfo> locallist = new ArrayList<>();
    boolean refresh = true;

    private Context m_context;
    /**
     * May be null; in that case tapping a row neither reports a font nor closes the dialog.
     */
    private OnDialogReturn m_onReturn;  //对话框关闭回调。

    /**
     * Creates the dialog with the given callback and shows it, and showing it triggers onCreate.
     */
    public static void exec(Context context, OnDialogReturn r){
        DialogSelectFont dialog = new DialogSelectFont(context, r);
        dialog.show();
    }

    public DialogSelectFont(Context context, OnDialogReturn r) {
        // The context is kept to build the adapter and to start FontActivity.
        super(context, R.style.RoundCornerDialog);
        this.m_context = context;
        this.m_onReturn = r;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_font);
       // 拿到ListView实例
        local_listView = findViewById(R.id.lv_list);
        imgsetting = findViewById(R.id.imgsetting);

        // Fills the list once when the dialog is created.
        loadLocalFonts(true);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Cancelling by back or by a touch outside dismisses the dialog without calling
        // m_onReturn.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        });
        // 设置显示效果。
        Window window = this.getWindow();
        if (window != null){
            WindowManager.LayoutParams lp = window.getAttributes();

            // Anchors the dialog at the bottom center, sizes it to its content and sets alpha 0.89
            // so the screen behind shows through slightly.
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lp.x = 0;
            lp.y = 0;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.alpha = 0.89f;
            window.setAttributes(lp);
        }

        imgsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The dialog stays open while FontActivity runs; fonts added there appear here
                // only after loadLocalFonts runs again.
                intent.setClass(m_context, FontActivity.class);

                m_context.startActivity(intent);
            }
        });

    }

    /**
     * Rebuilds locallist from scratch on every call and installs a new adapter, so earlier rows
     * are dropped.
     */
    void loadLocalFonts(boolean clear){
        refresh = false;
        locallist = new ArrayList<>();
        FontInfo object = null;
        object = new FontInfo();
        // The four built-in names come first; FontSimpleAdapter maps them to system typefaces when
        // no file of that name exists in the font directory.
        object.put("name", "NORMAL");
        locallist.add(object);

        object = new FontInfo();
        object.put("name", "SANS");
        locallist.add(object);

        object = new FontInfo();
        object.put("name", "SERIF");
        locallist.add(object);

        object = new FontInfo();
        object.put("name", "MONOSPACE");
        locallist.add(object);

        String fontpath = KMConfig.getFontPath();
        File dir=new File(fontpath);
        // Each file in the font directory becomes a row named by its file name, except names
        // ending in png, xml, bin or DOT (case-sensitive, so .dot is kept). For example, a folder
        // holding a.ttf and b.png adds only a.ttf after the four built-ins.
        if(dir.exists()){
            for (File file : dir.listFiles()) {
                object = new FontInfo();
                String filename = file.getName();
                if(filename.endsWith("png")
                        ||filename.endsWith("xml")
                        ||filename.endsWith("bin")
                        ||filename.endsWith("DOT")){
                    continue;
                }
                object.put("name", filename);
                locallist.add(object);
            }
        }

        FontSimpleAdapter m_adapter = new FontSimpleAdapter(m_context, 
                                                        locallist,
                                                        R.layout.listview_fonts,
                                                    new String[] { "name" },
                                                    new int[] { R.id.tvName });
        local_listView.setAdapter(m_adapter);

        // 添加点击
        local_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (null != m_onReturn) {
                    // The name comes from the row's tvName text, which the adapter set from the
                    // entry, and is passed to onPositiveReturn before the dialog closes.
                    TextView tv = arg1.findViewById(R.id.tvName);
                    String fontname = tv.getText().toString();
                    m_onReturn.onPositiveReturn(fontname);
                    dismiss();
                }
            }
        });
    }

    /**
     * 根据ListView的所有子项的高度设置ListView的高度
     *
     * @param adapter
     *            ListView的adapter
     * @param listView
     *            计算有所有子项需要占用的高度的ListView
     */
    static void setListViewHeight(SimpleAdapter adapter, ListView listView) {
        // Sums the natural heights of all rows, each measured with unspecified constraints by
        // measure(0, 0), plus one divider between each pair, and sets that height with full width.
        // For example, three 40px rows with a 1px divider give 40*3 + 1*2 = 122px.
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            // 测量子项的宽，高
            listItem.measure(0, 0);
            // 累加子项的高
            totalHeight += listItem.getMeasuredHeight();
        }
        // 修改View的高度
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 设置宽度
        lp.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(lp);
    }

}
