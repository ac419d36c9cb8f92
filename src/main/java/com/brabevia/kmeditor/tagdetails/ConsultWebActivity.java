/*
 * Shows a server news-list page inside a WebView, keeps link navigation within that view, and maps
 * the Back key to the page history. onCreate looks up the views, starts loading the URL, and turns
 * on JavaScript, DOM storage, wide viewport and zoom. onKeyDown then steps back through the pages
 * visited there before falling back to the normal Back behavior.
 */
package com.brabevia.kmeditor.tagdetails;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmapi.KMConfig;

public class ConsultWebActivity extends AppCompatActivity {

    public WebView web_show_consult;
    /**
     * The URL is resolved through KMConfig.serverUrl when the activity object is constructed,
     * before onCreate runs.
     */
    public String url=KMConfig.serverUrl("http://203.0.113.23:8085/news/list");
    public TextView loading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_web);
        loading=findViewById(R.id.text_Loading);
        web_show_consult=findViewById(R.id.web_show_consult);

        web_show_consult.loadUrl(url);
        web_show_consult.requestFocusFromTouch();

        WebSettings webSettings = web_show_consult.getSettings();

        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);
        //设置自适应屏幕，两者合用
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        //缩放操作
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        // 显示内置缩放控件
        webSettings.setBuiltInZoomControls(true);


        //在当前应用程序内打开网页链接
        web_show_consult.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url){
                view.loadUrl(url);
                return true;
            }
        });
    }

    //Back退回上一页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only while the WebView has history; on the first page the default
        // handling runs instead.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web_show_consult.canGoBack()) {
            web_show_consult.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
