/*
 * Lists the label models stored in the local ModelInfo table, each with a preview image, and
 * reports the chosen model's id to a listener before dismissing. onCreate sets the layout, then
 * setupList loads the user and their directory, reads the rows into models and attaches a
 * SelectModelAdapter. The dialog is sized to 90% of the screen width and 80% of its height. A
 * choice arrives either from a row click or as a message the adapter sends to messageHandler with
 * the id in msg.obj. With no listener, neither path dismisses the dialog.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.personal.file.SelectModelAdapter;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.AppPaths;
import app.database.DatabaseManager;
import app.util.KMApplication;
import app.util.Logger;
import app.util.StringUtils;
import app.table.XlsdCodec;
import app.print.progress.DateFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelSelectDialog extends Dialog{
    
    public ListView modelList;
    public List<BeanModel> models;
    private SQLiteDatabase mDatabase;
    public SelectModelAdapter adapter;
    private Activity activity;
    private int filterType;
    
    private DateFormatter listener;

    /**
     * Bound to the main looper, so the adapter can post from any thread while the listener and
     * dismiss still run on the UI thread. msg.obj must be a String.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (listener != null) {
                listener.onSelected((String) msg.obj);

                dismiss();
            }
        }
    };


    /**
     * A type of 1 makes loadModels limit the list to ids matching a prefix filter; any other value
     * lists every row.
     */
    public ModelSelectDialog(Activity ctx, int type, DateFormatter listener) {
        super(ctx, R.style.RoundCornerDialog);
        new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==0) {
                    adapter.notifyDataSetChanged();

                }
            }
        };
        this.activity = ctx;
        this.filterType = type;
        this.listener = listener;
    }

    /**
     * Must run after setContentView, because it looks up the list and image views by id. The user
     * and their data directory are set up before the database is opened and read.
     */
    public void setupList() {

        AppKMEditor application = (AppKMEditor) KMApplication.getApplication();
        application.loadUser();
        
        //本地数据存放地址
        AppPaths.initUserDir(application.getUid());

        ImageView imageView = (ImageView) findViewById(R.id.iv_show_no_file);

        modelList = (ListView) findViewById(R.id.lv_myfiles);
        
        mDatabase = DatabaseManager.getDatabase();

        models = new ArrayList<>();

        loadModels();

        adapter = new SelectModelAdapter(activity, models, messageHandler);

        modelList.setAdapter(adapter);
        modelList.setDividerHeight(30);
        modelList.setDivider(new ColorDrawable(Color.RED));
        // The row position indexes models directly, which holds because the adapter is built on
        // this same list.
        modelList.setOnItemClickListener((parent, view, position, id) -> {
        	BeanModel modelInfo = models.get(position);
            if(listener != null) {
            	listener.onSelected(modelInfo.getModelId());
            	dismiss();
            }

        });
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_select_model);

        setupList();
        
        ViewUtil.setOnClickListener(this, R.id.goback, backClickListener);

        this.setCanceledOnTouchOutside(true);
        
        Window window = getWindow();
        if (window != null) {
			Display display = activity.getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            
            WindowManager.LayoutParams params = window.getAttributes();
            // Example: on a 1080x1920 screen the dialog becomes 972 by 1536 pixels.
            params.width = (int)(screenSize.x * 0.9);
            params.height = (int)(screenSize.y * 0.8);
            window.setAttributes(params);
        }
	}

	/**
	 * Hides rather than dismisses, so the dialog keeps its views and list and can be shown again.
	 */
	private View.OnClickListener backClickListener = v -> {
        if (v.getId()==R.id.goback) {
            this.hide();
        }
    };
    
    /**
     * Clears and refills models from the database. The preview bitmap for each row is decoded
     * here, on the calling thread.
     */
    private void loadModels() {
    	models.clear();
    	
        Map<String, Integer> dataMap = new HashMap<>();
        
        String selection = "";
        // An empty selection string gives no WHERE clause, so every row is returned.
        if(filterType == 1)
        	selection = "modelId like 'aaaa%'";
        
        Cursor cursor = mDatabase.query(
        		"ModelInfo",
        		new String[]{
                        "modelId",
                        "labelname",
                        "localMD5",
                        "localPath",
                        "createdate"
                },
        		selection,
        		null,
        		null,
        		null,
        		null);

        int index =0;
        // Columns are read by index, in the order of the projection above. createdate is treated
        // as epoch milliseconds before formatting. localPath serves both as the file path and as
        // the source of the preview image.
        while (cursor.moveToNext()) {
            String imagePath = cursor.getString(3);
            BeanModel fileItem = new BeanModel();
            fileItem.setmodelId(cursor.getString(0));
            fileItem.setLabelName(cursor.getString(1));
            fileItem.setLocalMd5(cursor.getString(2));
            fileItem.setFilePath(cursor.getString(3));
            long createtime = cursor.getLong(4);
            fileItem.setFileTime(StringUtils.formatDateTimeMillis(createtime));
            fileItem.setCloudTime("");
            fileItem.setFlag(0);

            models.add(fileItem);
            Bitmap image = XlsdCodec.loadPreviewBitmap(imagePath);
            fileItem.setLabelimg(image);

            dataMap.put(fileItem.getModelId(), index);
            index++;
        }
        // At this point index equals the number of rows read.
        Logger.logPlain("本地文件数：" + index);
    }
    
    
}
