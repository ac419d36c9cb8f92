/*
 * Shows an image in a cancelable dialog with download and delete buttons, and reports back through
 * the Handler passed to Show. Show stores uid, filename and handler on the instance, and the
 * shared click listener and the delete confirmation read them later, so Show must run before any
 * button is used. Depending on mode, the image comes from a given bitmap, from ImageLoader by URL,
 * or from a URL whose response body is Base64 text decoded into a bitmap. Deleting asks for
 * confirmation, calls the server, and on success closes the dialog and sends message 0.
 */
package com.brabevia.kmeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.tool.utility;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;

public class DialogImageView{
	private Dialog dlg = null;
	private Handler handler;
	private String filename;
	private String uid;
	/**
	 * Requires that Show has already created dlg.
	 */
	public void Hide(){
		dlg.dismiss();
	}
	public void Show(Context context, final int mode, Bitmap image, String url, String uid, String filename, Handler handler){
		this.uid = uid;
		this.filename = filename;
		this.handler = handler;
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.imageviewdialog, null);
		KMView.setOnclicker(layout,R.id.btncancel,onClicker);
		KMView.setOnclicker(layout,R.id.btndnld,onClicker);
		KMView.setOnclicker(layout,R.id.btndelete,onClicker);
		final View vv = layout.findViewById(R.id.btndelete);
		// The delete button appears only for file names ending in .xlsd; a null filename hides it.
		if(filename!=null && filename.endsWith(".xlsd")){
			vv.setVisibility(View.VISIBLE);
		}else{
			vv.setVisibility(View.GONE);
		}
		
		final ImageView imageView=(ImageView)layout.findViewById(R.id.imageView1);
		
		dlg=new Dialog(context, R.style.dialog);
		dlg.setContentView(layout);
		dlg.show();
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		// Mode 0 uses the given bitmap and mode 1 loads url through ImageLoader. Any other value
		// fetches url and decodes the body as Base64 text.
		switch(mode){
			case 0:
				imageView.setImageBitmap(image);
				break;
			case 1:{
					ImageLoader.getInstance().displayImage(url, imageView );
				}
				break;
			default:
				AsyncHttpClient client=new AsyncHttpClient();
				client.get(url, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(int reps,Header[] he,byte[] bb) {
						// The body bytes become a String in the platform default charset before
						// Base64 decoding. A decode error is only printed, and no bitmap is set.
						String ret = new String(bb);
						try {
							Bitmap bmp = Base64Utils.stringToBitmap(ret);
							imageView.setImageBitmap(bmp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					}
				});			
		}
	}
	View.OnClickListener onClicker = new View.OnClickListener() {
		@Override
		public void onClick(View vv) {
			switch(vv.getId()){
			case R.id.btncancel:
				dlg.cancel();
				break;
			case R.id.btndelete:
				doDelete(vv.getContext(), DialogImageView.this.uid, DialogImageView.this.filename);
				break;
			case R.id.btndnld:
				dlg.cancel();
				// Message 0 asks the caller to download; the same empty message 0 is also sent
				// after a successful delete.
				DialogImageView.this.handler.sendEmptyMessage(0);
				break;
			}
		}
	};
	private void doDelete(Context context,final String uid,final String filename2){
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setTitle(R.string.system_prompt);
		builder.setMessage(R.string.Sure_to_delete_it);
		// Cancel is the neutral button and Confirm the negative one, and only Confirm sends the
		// request.
		builder.setNeutralButton(R.string.cancel, null);
		builder.setNegativeButton(R.string.Confirm, new AlertDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//删除物料
				AsyncHttpClient client=new AsyncHttpClient();
				StringBuffer sb = new StringBuffer();
				sb.append(utility.serverAddr);
				sb.append("?action=deletexlsd");
				// uid and name are encoded with Uri.encode so spaces or ampersands in them stay
				// inside their query parameters.
				sb.append("&uid="); sb.append(Uri.encode(uid));
				sb.append("&name="); sb.append(Uri.encode(filename2));
				client.get(sb.toString(), new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(int reps,Header[] he,byte[] aa) {
						// The image dialog is dismissed only after the server reports success. On
						// failure it stays open with a toast.
						DialogImageView.this.dlg.dismiss();
						KMToast.show(R.string.delete_sucess, 1);
						DialogImageView.this.handler.sendEmptyMessage(0);
					}
					
					@Override
					public void onFailure(int arg0, Header[] arg1,
							byte[] arg2, Throwable arg3) {
						KMToast.show(R.string.delete_fail, 1);
					}
				});
			}

		});
		builder.show();
	}

}
