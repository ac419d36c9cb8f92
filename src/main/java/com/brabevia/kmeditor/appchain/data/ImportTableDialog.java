/*
 * A centred dialog for importing rows into a table from a data source. onCreate sizes the window
 * relative to the screen and wires click handlers. The confirm button runs importFromSource, which
 * loads a DataTable from a file and appends its records to a freshly reset DataTable, saving each
 * appended row by its new index. Cancel closes the dialog.
 */
package com.brabevia.kmeditor.appchain.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.table.DataTable;
import app.table.Record;

/**
 * 从数据源导入sheet
 */
class ImportTableDialog extends Dialog implements View.OnClickListener {

    Context context;

    /**
     * The context must be an Activity, because onCreate casts it to reach the window manager.
     */
    public ImportTableDialog(@NonNull Context context, String dbname) {
        super(context);
        this.context = context;

    }

    /**
     * The index of each appended row is the original row count plus the loop counter. For example,
     * if the reset sheet holds 3 rows, the imported rows 0, 1 and 2 are saved at 3, 4 and 5. The
     * row count is captured before the loop because getRows().add changes it.
     */
    private void importFromSource(String selectedFile) {
        DataTable importSheet = new DataTable();
        importSheet.load( selectedFile );

        DataTable currentSheet = new DataTable();
        currentSheet.reset ();

        int zhis = currentSheet.getRowCount();
        for (int i = 0; i < importSheet.getRowCount(); ++i){
            Record r = importSheet.getRow(i);
            currentSheet.getRows().add( r );

            currentSheet.saveRow(zhis+i);
        }

    }

    @Override
    public void onClick(View view) {

        // Only R.id.btnConfirm and R.id.btnCancel are handled here. Every other click does nothing.
        switch (view.getId()){
            case R.id.btnConfirm:
                String selectedFile = null ;
                importFromSource(selectedFile);
                break;
            case R.id.btnCancel:
                dismiss();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_import_to_table);

        ViewUtil.setOnClickListener(this,R.id.ib_datasource,this);

        // The dialog takes 4/5 of the display width and 3/5 of its height. For example, a
        // 1080x1920 display gives an 864x1152 window.
        Display disp = ((Activity) context).getWindowManager().getDefaultDisplay();
        Window dialogWindow = getWindow();
        if ( null != dialogWindow){
            dialogWindow.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            Point size = new Point();
            disp.getSize(size);
            Point point = new Point();
            disp.getSize(point);
            params.width = point.x * 4 / 5;
            params.height = point.y * 3 / 5;
            getWindow().setAttributes(params);
        }

        // Touching outside the dialog does not close it, so the cancel button is the way to
        // dismiss it.
        setCanceledOnTouchOutside(false);
        ViewUtil.setOnClickListener(this,R.id.btnCancel,this);
        ViewUtil.setOnClickListener(this,R.id.btnConfirm,this);
        ViewUtil.setOnClickListener(this,R.id.tv_name,this);
        ViewUtil.setOnClickListener(this,R.id.tv_title,this);
        ViewUtil.setOnClickListener(this,R.id.tv_type,this);


    }
}
