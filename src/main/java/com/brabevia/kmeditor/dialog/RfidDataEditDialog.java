/*
 * Edits a list of form fields through an HTML form shown in a WebView, inside a dialog at the
 * bottom of the screen. onCreate renders the fields with FormHtmlBuilder, injects its script after
 * each page load, and exposes FormJsBridge to the page as "JSInterface". The OK button asks the
 * page to submit. The page returns the values as one string, the bridge writes them into the same
 * FormField objects the caller passed in, and the dialog closes only when the FormValidator
 * accepts them. The WebChromeClient turns page alerts into native dialogs and forwards file
 * choosing to the activity.
 */
package com.brabevia.kmeditor.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.Logger;
import app.print.base.progress.FormHtmlBuilder;
import app.print.base.progress.FormValidator;

import java.util.List;

public class RfidDataEditDialog extends Dialog{

    /**
     * Static, so the hosting activity can reach the pending file-chooser callback when its result
     * comes back.
     */
    public static ValueCallback<Uri> fileCallback;

    public static ValueCallback<Uri[]> fileCallbackArray;

    private WebView webView;
    
    Activity activity;
    
    List<FormHtmlBuilder.FormField> items;
    
    private FormValidator validator;

    /**
     * items is kept as the caller's own list, so the values the form fills in are visible to the
     * caller afterwards.
     */
    public RfidDataEditDialog(Activity ctx, List<FormHtmlBuilder.FormField> items, FormValidator validator) {
        super(ctx, R.style.RoundCornerDialog);
        this.activity = ctx;
        this.items = items;
        this.validator = validator;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.rfid_data_edit);
        
        this.webView = (WebView)findViewById(R.id.ed_webView);
        
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); 
            
			Display display = activity.getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            
            WindowManager.LayoutParams params = window.getAttributes();
            // Example: on a 1080x1920 screen the dialog becomes 972 by 960 pixels, pinned to the
            // bottom center.
            params.width = (int)(screenSize.x * 0.9);
            params.height = (int)(screenSize.y * 0.5);
            
            window.setAttributes(params);
        }

		ViewUtil.setOnClickListener(this, R.id.btncancel, this.buttonListener);
		ViewUtil.setOnClickListener(this, R.id.btnok, this.buttonListener);
		ViewUtil.setOnClickListener(this, R.id.btnreset, this.buttonListener);

        this.setCancelable(true);
        // The back key cancels, but taps outside are ignored, so form input is lost only through
        // an explicit action.
        this.setCanceledOnTouchOutside(false);
        
        WebSettings webSettings = this.webView.getSettings();
        
        webSettings.setJavaScriptEnabled(true); 

        //允许js代码
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The page calls processFormSubmit and processFormCancel under the name JSInterface, which
        // needs JavaScript enabled above.
        webView.addJavascriptInterface(new FormJsBridge(), "JSInterface");

        // The form markup is generated from items at this point, so the page shows the field
        // values as they are when onCreate runs.
        webView.loadDataWithBaseURL(null, FormHtmlBuilder.buildHtml(items), "text/html", "UTF-8", null);
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                // A page alert opens a native dialog that cannot be cancelled. Its only way out is
                // OK, which confirms the JsResult and lets the page's script continue. Returning
                // true marks the alert as handled.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Alert");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                
                return true;
            }


            // For Android 5.0
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                // Double check that we don't have any existing callbacks
                if (fileCallbackArray != null) {
                    // A request that is still waiting gets null, so it ends before the new
                    // callback takes its place.
                    fileCallbackArray.onReceiveValue(null);
                    fileCallbackArray = null;
                }
                fileCallbackArray = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    // The chosen files come back to the activity's onActivityResult under request
                    // code 100, and fileCallbackArray holds the callback waiting for them.
                    activity.startActivityForResult(intent, 100);
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the chooser intent, the callback is dropped and false
                    // tells the WebView that no chooser was opened.
                    fileCallbackArray = null;
                    Toast.makeText(activity, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }


        });
        
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every load finishes, so the script from buildScript is injected once
                // the form document exists.
                view.loadUrl("javascript:" + FormHtmlBuilder.buildScript());
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are loaded inside this WebView rather than handed to another app.
                view.loadUrl(url);
                return true;
            }
        });

    }

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if(id==R.id.btncancel) {
                dismiss();
            }else if(id==R.id.btnok) {
                // Submits the page's form: its script hands the fields to processFormSubmit, which
                // validates them and closes the dialog.
                webView.evaluateJavascript("javascript:submitForm()", null);
            }else if(id==R.id.btnreset) {
                // Posted to the WebView, so the script call runs on its thread after any pending
                // work. Releases before JELLY_BEAN_MR2 run it through loadUrl; later ones use
                // evaluateJavascript with a callback that ignores the result.
                webView.post(new Runnable() {
                    @Override
					public void run() {
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            webView.loadUrl("javascript:callJS()");
                        } else {
                            webView.evaluateJavascript("javascript:callJS()", s -> {
							});
                        }

                    }
                });
            }
        }
    };

    class FormJsBridge {

        @JavascriptInterface
        public void processFormSubmit(String dataString) {

        	Logger.logPlain("html-->" + dataString);

            // Example: "name=Tom;qty=3" splits into "name=Tom" and "qty=3", so the field with key
            // "name" gets "Tom" and the field with key "qty" gets "3". Every field whose key
            // matches is updated, and keys that match no field are ignored.
            String[] dataArr = dataString.split(";");

            for(int i =0;i<dataArr.length; i++) {
                String[] key_value = dataArr[i].split("=");
                for(int idx =0;idx<items.size(); idx++) {
                	FormHtmlBuilder.FormField item = items.get(idx);
                    if(item.key.equals(key_value[0])){
                        item.value = key_value[1];
                    }
                }

            }

            
            // When validation fails the dialog stays open with the updated values, so the user can
            // correct them and submit again.
            if (validator.validate(items)) {
            	dismiss(); 
            }

        }

        @JavascriptInterface
        public void processFormCancel() {
            // Lets the page close the dialog itself.
            dismiss();
        }
    }

       
}
