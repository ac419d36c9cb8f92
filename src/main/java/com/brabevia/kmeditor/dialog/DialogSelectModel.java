/*
 * Lists the models stored in the ModelInfo table of the shared SQLite database and hands the
 * tapped model's id back to the caller. onCreate loads the layout, runs initview, wires the cancel
 * button and sizes the window against the activity's screen. initview gets the database, fills
 * fileNameList through getUserFileList and binds that same list to the adapter, so list positions
 * and row positions match. A row tap passes that row's model id to the OnDialogReturn callback and
 * then dismisses the dialog.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ListView_LocalFile_Adapter;
import com.brabevia.kmeditor.bean.ModelFileInfo;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.database.KMSQLite;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.LabelXml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogSelectModel extends Dialog {

	private static final String TABLE_NAME = "ModelInfo";

	private Activity m_context;

	public ImageView iv_show_no_file,iv_all;
	public TextView tv_all;
	public ListView lv_myfiles;

	public String status2;
	public Button btn_sync;
	public String curUserLabelPath = KMConfig.getLabelPath();
	private OnDialogReturn mDialogReturn;

	private boolean bAll = false;

	public List<ModelFileInfo> fileNameList;
	public SwipeMenuCreator creator;
	private SQLiteDatabase mdb;
	public ListView_LocalFile_Adapter adapterLocalFile;
	public String m_userid;

	public DialogSelectModel(Activity context) {
		super(context, R.style.RoundCornerDialog);
		m_context = context;
	}

	/**
	 * Only this constructor sets mDialogReturn; a dialog built with the other one ignores row taps
	 * and stays open, because the item listener acts only when the callback is non-null.
	 */
	public DialogSelectModel(Activity context, OnDialogReturn dialogreturn) {
		super(context, R.style.RoundCornerDialog);
		m_context = context;
		mDialogReturn = dialogreturn;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_select_model);
		initview();
		KMView.setOnclicker(this, R.id.cancel, onClicker);

		// 点击对话框外部时关闭Dialog
		setCanceledOnTouchOutside(true);
		Window window = this.getWindow(); // 得到对话框

		if (window != null) {
			// The window is sized from the activity's default display, and the int casts drop any
			// fraction: a 1080x1920 screen gives a window 864 wide and 1152 high.
			Display display = m_context.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			// 获得窗口参数
			WindowManager.LayoutParams lp = window.getAttributes();
			// 设置窗口宽度为手机屏幕的0.8
			lp.width = (int) (size.x * 0.8);
			// 设置窗口高度为手机屏幕的0.6
			lp.height = (int) (size.y * 0.6);
			window.setAttributes(lp);
		}
	}

	public void initview() {
		// The shared application must be an AppKMEditor for this cast to succeed.
		m_userid = ((AppKMEditor) KMApplication.getApplication()).getUserInfo().getUid();


		iv_show_no_file = (ImageView) findViewById(R.id.iv_show_no_file);
		iv_all = (ImageView) findViewById(R.id.iv_all);
		tv_all = (TextView) findViewById(R.id.tv_all);
		lv_myfiles = (ListView) findViewById(R.id.lv_myfiles);
		mdb = KMSQLite.getInstance().getDB();

		fileNameList = new ArrayList<>();
		// This has to run after mdb and fileNameList are set above, and before the adapter is
		// built, so the adapter starts with the loaded rows.
		getUserFileList();
		adapterLocalFile = new ListView_LocalFile_Adapter(m_context, fileNameList, null);
		lv_myfiles.setAdapter(adapterLocalFile);
		lv_myfiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Position i indexes fileNameList directly, which holds because the adapter was
				// built on this same list instance.
				ModelFileInfo modelFileInfo = fileNameList.get(i);
				if (mDialogReturn != null) {
					mDialogReturn.onPositiveReturn(modelFileInfo.getModelId());
					dismiss();
				}
			}
		});
	}

	/**
	 * Empties fileNameList and rebuilds it with one ModelFileInfo per ModelInfo row, in cursor
	 * order, each marked with flag 0 and an empty cloud time and carrying a preview image loaded
	 * from its local path.
	 */
	private void getUserFileList() {
		fileNameList.clear();
		int num = 0;

		Map<String, Integer> map = new HashMap<String, Integer>();
		// The column order here fixes the indices read below: 0 modelId, 1 labelname, 2 localMD5,
		// 3 localPath, 4 createdate.
		Cursor cursor = mdb.query(TABLE_NAME, new String[]{"modelId", "labelname", "localMD5", "localPath", "createdate"}, "", null, null, null, null);
		while (cursor.moveToNext()) {
			String localPath = cursor.getString(3);
			ModelFileInfo modelFileInfo = new ModelFileInfo();
			modelFileInfo.setmodelId(cursor.getString(0));
			modelFileInfo.setLabelName(cursor.getString(1));
			modelFileInfo.setLocalMd5(cursor.getString(2));
			modelFileInfo.setFilePath(cursor.getString(3));
			// createdate is read as a long and formatted for display by KMString.getNormalTime.
			modelFileInfo.setFileTime(KMString.getNormalTime(cursor.getLong(4))); //工程创建时间
			modelFileInfo.setCloudTime("");
			modelFileInfo.setFlag(0);  //没有云端 无法下载
			fileNameList.add(modelFileInfo);
			//返回工程图片
			modelFileInfo.setLabelimg(LabelXml.loadPngFromPath(localPath));

			// The key is the model id and the value is the list position; a repeated model id
			// keeps only its last position.
			map.put(modelFileInfo.getModelId(), num);

			num++;
		}
		Clog.v("本地文件数：" + num);
	}

	/**
	 * 根据文件路径path得到文件名
	 *
	 * @param path
	 * @return
	 */
	public String getFileName(String path) {
		// The result is the text after the last '/', extension included: "/a/b/label.xml" gives
		// "label.xml". A path with no '/' or no '.' gives null, and the last '.' must come after
		// the last '/' or substring throws.
		int startIndexOf = path.lastIndexOf("/");
		int endIndexOf = path.lastIndexOf(".");

		if (startIndexOf != -1 && endIndexOf != -1) {
			return path.substring(startIndexOf + 1, endIndexOf) + path.substring(endIndexOf);
		} else {
			return null;
		}
	}


	/**
	 * Cancel calls hide() rather than dismiss(), so the dialog keeps its loaded list and a later
	 * show() reuses it without reading the table again.
	 */
	private View.OnClickListener onClicker = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.cancel) {
				hide();
			}
		}
	};


	/**
	 * Message code 0 makes the adapter redraw from the current fileNameList; other codes only
	 * reach the base handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				adapterLocalFile.notifyDataSetChanged();
			}
		}
	};

}
