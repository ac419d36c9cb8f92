/*
 * Shows a preview dialog for a downloadable item with Cancel and Download buttons. Download closes
 * the dialog and sends an empty message 0 to handler0, leaving the download itself to that
 * handler's owner. The preview loads after the dialog is shown. For dtype 0 the URL goes to the
 * shared image loader; otherwise the response body is read as Base64 text and decoded into a
 * bitmap.
 */
package com.brabevia.kmeditor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;

public class DialogDownloadLabel {
    /**
     * Set in Show; Hide and both buttons use it, so they need Show to have run first.
     */
    Dialog _builder=null;
    View delView=null;

    public void Show( final String title, final String url, Context context, final Handler handler0, final Handler handler1, String label, int dtype) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.dialogdownloadlabel, null);
        View btn_Cancel=rootView.findViewById(R.id.btnCancel);
        btn_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _builder.cancel();
            }
        });

        View btn_Sync=rootView.findViewById(R.id.btnDownload);
        btn_Sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _builder.cancel();
                handler0.sendEmptyMessage(0);
            }
        });

        LinearLayout linearLayout=rootView.findViewById(R.id.bluetoothselectcontent);
        final ImageView imageView=linearLayout.findViewById(R.id.imageView1);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setView(rootView);
        _builder = builder.create();
        _builder.show();
        // Both the back key and a touch outside close the preview.
        _builder.setCancelable(true);
        _builder.setCanceledOnTouchOutside(true);

        if (dtype==0) {
            //标签
            ImageLoader.getInstance().displayImage(url, imageView);
        }else{
            //图片
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    // The body becomes a string in the platform default charset before Base64
                    // decoding; a bad payload is caught and logged, leaving the image empty.
                    String str = new String(binaryData);
                    byte[] bt;
                    try {
                        bt = Base64.decode(str,Base64.DEFAULT);
                        Bitmap faceBitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
                        imageView.setImageBitmap(faceBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A failed request leaves the preview blank and shows no message.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] binaryData, Throwable error) {
                }
            });
        }

    }

    /**
     * hide only makes the dialog invisible and _builder keeps it, unlike the cancel used by the
     * buttons.
     */
    public void Hide() {
        _builder.hide();
    }
}
