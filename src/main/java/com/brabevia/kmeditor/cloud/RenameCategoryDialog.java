/*
 * Asks for an existing category path and a new one. On OK, it posts a rename for the stored zone
 * to the server's renamecategory endpoint and shows the server's msg as a toast. showRenameDialog
 * builds the dialog and waits in a nested loop. It calls renameCategory only for result -1, then
 * dismisses the dialog.
 */
package com.brabevia.kmeditor.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.util.JsonWrapper;
import app.util.KMApplication;
import app.util.ToastUtil;
import app.print.progress.DateFormatter;
import app.print.progress.DialogExitException;

/**
 * Modal dialog that blocks its caller in a nested Looper loop until OK or Cancel is pressed or
 * the dialog is cancelled.
 * Results are kept in static fields so the static caller can read them after the loop ends.
 */
class RenameCategoryDialog extends Dialog {
	
	private Context context;

	public RenameCategoryDialog(Activity context, DateFormatter formatter) {
		super(context, R.style.RoundCornerDialog);
		this.context = context;
	}

	View.OnClickListener buttonListener = new View.OnClickListener() { 
		public void onClick(View v) { 
	        switch(v.getId()) { 
	        case R.id.btnok:
	        	result = -1;
	        	// Both texts go into static fields before the throw, because the static caller
	        	// reads them after the loop ends.
	        	category = oldNameEdit.getText().toString();
	        	newName = newNameEdit.getText().toString();
	        	throw new DialogExitException();
	        case R.id.btncancel: 
	        	result = -2;
				throw new DialogExitException();
			default:
				break;
	        } 
	    } 
	}; 

	static int result;
	private EditText oldNameEdit;
	private EditText newNameEdit;
	static String category;
	static String newName;
	static String zone;

	static private void dismissCurrent() {
		if (current != null) {
			current.dismiss();
			current = null;
		}
	}
	
	/**
	 * Must run while current is still set, since the request uses current.context;
	 * showRenameDialog calls it before dismissCurrent.
	 */
	static private void renameCategory(String old, String newname) {
		
		String url = AppConfig.serverUrl + "/templete/renamecategory";
		RequestParams params = new RequestParams();
		params.put("userId", KMApplication.getInstance().getUserId_2());
		params.put("zone", zone);
		params.put("category", old);
		params.put("newname", newname);

		HttpClient.requestWithCallback(current.context, url,
				params, new NetworkCallback() {
					@Override
					public void onData(String response) {
						// The response is parsed as JSON, and its msg field is shown to the user
						// as a toast.
						JsonWrapper jobj = new JsonWrapper(response);
						String code = jobj.getString("code");
						String msg = jobj.getString("msg");
						ToastUtil.showText(msg);
					}
				});
	}
	
	static RenameCategoryDialog current;

	static public void showRenameDialog(KMCloudFileActivity context, String zone) {
		// Stored statically so renameCategory, which has no instance, can send it.
		RenameCategoryDialog.zone = zone;
		current = new RenameCategoryDialog(context, null);
		current.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				result = -2;
				throw new DialogExitException();
			}
		});
		// Prepares a looper if the calling thread has none, so the nested loop can run there.
		if(Looper.myLooper() == null) {
			Looper.prepare();
		}
		// the nested loop runs until a button or the cancel listener throws DialogExitException
		try {
			current.show();
			Looper.loop();
		} catch (DialogExitException e) {
		}
		// -1 is set only by the OK button; Cancel and dialog cancel both give -2 and skip the
		// request.
		if (result == -1) {
			renameCategory(category, newName);
		}
		dismissCurrent();
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_modeltyperename);
		
		ViewUtil.setOnClickListener(this, R.id.btnok, buttonListener);
		ViewUtil.setOnClickListener(this, R.id.btncancel, buttonListener);
		oldNameEdit =(EditText)findViewById(R.id.editText);
		newNameEdit =(EditText)findViewById(R.id.editNew);
		// Both fields start with sample slash-separated paths for the user to overwrite.
		oldNameEdit.setText("AAA/BBB/CCC");
		newNameEdit.setText("AAA/BBB/DDD");
	}
}
