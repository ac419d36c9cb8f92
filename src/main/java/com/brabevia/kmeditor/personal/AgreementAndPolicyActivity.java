/*
 * Full-screen web page viewer: on creation it inflates its layout and loads into the WebView
 * whatever address the launching Intent passed under the "url" extra.
 */
package com.brabevia.kmeditor.personal;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;

public class AgreementAndPolicyActivity extends AppCompatActivity {



    public WebView webView;
    public String url;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_and_policy);
        webView = findViewById(R.id.webview);
        url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }
}
