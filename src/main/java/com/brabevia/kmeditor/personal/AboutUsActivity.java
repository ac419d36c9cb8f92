/*
 * Shows the company information page from HttpServer + "/CompanyInfo" in a WebView with zoom
 * controls, JavaScript and DOM storage enabled and cached content preferred over the network. The
 * back icon leaves through AppKMEditor.gotoMain rather than finish.
 */
package com.brabevia.kmeditor.personal;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmapi.KMConfig;

public class AboutUsActivity extends AppCompatActivity implements View.OnClickListener {

    public WebView wv_show_about_us;
    public ImageView iv_finsh;
    /**
     * Built once at field initialisation from KMConfig.HttpServer, so it uses the server value
     * current when the activity is created.
     */
    public String url = KMConfig.HttpServer + "/CompanyInfo";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_us);


        iv_finsh = (ImageView) findViewById(R.id.iv_aboutus_finsh);
        iv_finsh.setOnClickListener(this);

        wv_show_about_us = (WebView) findViewById(R.id.wv_show_about_us);

        //网页设置
        WebSettings webSettings = wv_show_about_us.getSettings();
        //支持缩放
        webSettings.setSupportZoom(true);
        //设置出现缩放工具
        webSettings.setBuiltInZoomControls(true);
        //优先使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        //启用DOM存储
        webSettings.setDomStorageEnabled(true);


        // With LOAD_CACHE_ELSE_NETWORK a cached copy is shown even if expired, and the network is
        // used only when nothing is cached.
        wv_show_about_us.loadUrl(url);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_aboutus_finsh:
                // Passes 4 to AppKMEditor.gotoMain as given; what it selects depends on that
                // method.
                AppKMEditor.gotoMain(this,4);
                break;
        }
    }
}
