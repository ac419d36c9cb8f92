/*
 * Offers an app update, then downloads and installs it. Show builds a dialog with a prompt view.
 * The confirm button swaps in the progress view and, after a 100 ms delay, hands the download URL
 * to mHandler, which starts the HTTP request and drives the progress bar from onProgress. On
 * success the bytes are written to an APK file under the configured home path, an empty update.txt
 * is created beside it and an install view is launched; on failure a toast shows the status code.
 * Cancelling through the cancel button or the dialog's cancel sets iscancel and aborts the
 * client's requests.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.tool.utility;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.http.Header;

public class DialogDownloadApk {

    /**
     * The dialog currently shown; null after Hide.
     */
    Dialog _builder=null;
    public LinearLayout newverisontipLayout ;
    public LinearLayout newversiondowningLayout;
    public TextView Msg;

    LinearLayout updatetipLayout;
    LinearLayout progressLayout;
    TextView progressTextView;
    TextView progressTextView2;
    LinearLayout outerLayout;
    LinearLayout innerLayout;
    /**
     * Set when the user cancels and checked by onSuccess, which then drops the finished download;
     * reset when it is consumed or the download fails.
     */
    boolean iscancel = false;
    String fnameString;
    /**
     * Created for each download in mHandler and null before the first one, which is why both
     * cancel paths check it.
     */
    AsyncHttpClient client;
    Context context;
    /**
     * Hides any earlier dialog and resets the cancel flag before building a new one; canCancel
     * controls only whether the back key can cancel.
     */
    public void Show(final String fname, final Context context, boolean canCancel) {
        Hide();
        iscancel = false;
        _builder=null;
        this.fnameString=fname;
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        final View rootView = inflater.inflate(R.layout.dialog_updateversion, null);
        Msg = (TextView) rootView.findViewById(R.id.textView2);

        newverisontipLayout = (LinearLayout) rootView.findViewById(R.id.newvierisontip);
        updatetipLayout = (LinearLayout) rootView.findViewById(R.id.bluetoothselectcontent);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout01);
        progressTextView = rootView.findViewById(R.id.textView3);
        progressTextView2 = rootView.findViewById(R.id.textView4);

        View btn_Confirm = rootView.findViewById(R.id.button1);
        View Button02 = rootView.findViewById(R.id.Button03);
        btn_Confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressLayout.setVisibility(View.VISIBLE);
                updatetipLayout.setVisibility(View.GONE);

                // The bar views are looked up only once the download is confirmed; mHandler and
                // onProgress depend on them.
                outerLayout = (LinearLayout) rootView.findViewById(R.id.downloadingouter);
                innerLayout = (LinearLayout) rootView.findViewById(R.id.downloadinginner);
                // For example, fname "app.apk" gives serverPath followed by "update/app.apk".
                final String downloadfname = utility.serverPath + "update/" + fname;
                // start the download after a 100 ms delay
                mHandler.postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       // Sending a message instead of downloading in the click lets handleMessage
                       // read the outer bar's width after the progress layout, made visible above,
                       // has had time to lay out.
                       Message msg = new Message();
                       msg.obj = downloadfname;
                       mHandler.sendMessage(msg);
                   }
               },100);
            }
        });

        Button02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling the dialog also runs the cancel listener set below, which repeats the
                // flag and abort steps.
                _builder.cancel();
                iscancel=true;
                if (client==null) return;
                client.cancelAllRequests(true);
            }
        });
        _builder = new Dialog(context, R.style.dialog);
        _builder.setContentView(rootView);
        _builder.show();
        _builder.setCancelable(canCancel);
        _builder.setCanceledOnTouchOutside(false);
        // Covers the back key when canCancel is true, as well as cancel calls made in code.
        _builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                iscancel=true;
                if (client==null) return;
                client.cancelAllRequests(true);
            }
        });
    }

    public void updateMessage(String title) {
        if (_builder == null) return;
    }

    public void Hide() {
        if (_builder != null) {
            _builder.dismiss();
            _builder=null;
        }
    }

    /**
     * Bound to the looper of the thread that constructs this object, so handleMessage and the
     * request start run on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int width;
            // Read once per download; onProgress scales it by the downloaded fraction to size the
            // inner bar.
            width = outerLayout.getWidth();
            String downloadfname=msg.obj.toString();
            client = new AsyncHttpClient();
            // The response handler accepts only the two listed content types for the body.
            client.get(downloadfname, new BinaryHttpResponseHandler(new String[] { "application/octet-stream","application/vnd.android.package-archive" }) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    // The dialog closes before the cancel check, so it goes away whether or not
                    // the file is kept.
                    _builder.cancel();
                    // A cancel that arrived during the download discards the bytes, and the flag
                    // is reset for the next attempt.
                    if (iscancel == true){
                        iscancel=false;
                        return;
                    }
                    String myapppath= KMConfig.getHomePath() + "/" + "BrabeViaPrinter.apk";
                    File apkfile = new File(myapppath);
                    // The stream is closed automatically; if writing fails, the partial file is
                    // deleted and nothing is installed.
                    try (FileOutputStream os = new FileOutputStream(apkfile)) {
                        os.write(binaryData);
                        os.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        apkfile.delete();
                        return;
                    }
                    if (!apkfile.exists()) return;

                    String updateTxtFile = KMConfig.getHomePath() + "/" + "update.txt";
                    File updateFile = new File(updateTxtFile);
                    // Any old update.txt is replaced by an empty one; if creating it fails, the
                    // error is only logged and the install still starts.
                    if( updateFile.exists() )
                        updateFile.delete();
                    try {
                        updateFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Intent i = new Intent();
                    // Starting an activity from a context that is not an activity requires a new
                    // task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setAction(Intent.ACTION_VIEW);
                    // Opens the saved file through a file URI with the APK MIME type so a handler
                    // for that type can take it.
                    i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
                    context.startActivity(i);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // Clears the cancel flag, closes the dialog and shows the localized failure
                    // text followed by the HTTP status code.
                    iscancel=false;
                    _builder.cancel();
                    Toast.makeText(context,  context.getString(R.string.Download_failed) + String.valueOf(statusCode), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Fraction done: for example, 524288 of 2097152 bytes gives 0.25, so the label
                    // reads "25%", the sizes read "0.50 MB / 2.00 MB" and the inner bar gets a
                    // quarter of the outer width.
                    float v = (float) bytesWritten / (float) totalSize;
                    float toplayout = width * v;
                    progressTextView.setText((int) (v * 100) + "%");
                    DecimalFormat df = new DecimalFormat("0.00");
                    progressTextView2.setText(df.format((float) bytesWritten / 1024 / 1024) + " MB" + " / " + df.format((float) totalSize / 1024 / 1024) + " MB");
                    ViewGroup.LayoutParams layoutParams = innerLayout.getLayoutParams();
                    layoutParams.width = (int) toplayout;
                    innerLayout.setLayoutParams(layoutParams);
                }
            });
        }
    };
}
