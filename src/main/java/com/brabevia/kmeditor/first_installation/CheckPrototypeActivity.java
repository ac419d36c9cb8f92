/*
 * Shows the first-run agreement screen and records the user's choice in the SHARE_APP_TAG
 * preferences under FIRSTStart. The two link labels open KMBrowserActivity with a url and a title
 * extra. Accepting stores false and moves on to GuideActivity. Declining stores true and sends the
 * user to the home screen.
 */
package com.brabevia.kmeditor.first_installation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.KMBrowserActivity;
import com.brabevia.kmlib.kmapi.KMConfig;

// 初次安装 用户协议与隐私政策确认页
public class CheckPrototypeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The accept and decline labels get their own anonymous listeners, while the two link labels
     * share this activity's onClick.
     */
    private TextView tv_first_yes ,tv_first_no,tv_first_agreement ,tv_first_policy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_prototype);
        tv_first_no = findViewById(R.id.tv_first_no);
        tv_first_yes = findViewById(R.id.tv_first_yes);
        tv_first_agreement = findViewById(R.id.tv_first_agreement);
        tv_first_policy = findViewById(R.id.tv_first_policy);
        // Both link labels route to onClick below, which tells them apart by view id.
        tv_first_agreement.setOnClickListener(this);
        tv_first_policy.setOnClickListener(this);
        tv_first_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit() writes synchronously, so the flag is stored before the guide screen
                // starts.
                SharedPreferences preferences = getSharedPreferences("SHARE_APP_TAG", MODE_PRIVATE);
                preferences.edit().putBoolean("FIRSTStart", false).commit();
                Intent mainIntent = new Intent(CheckPrototypeActivity.this, GuideActivity.class);
                startActivity(mainIntent);
                // finish() removes this screen from the back stack, so pressing back on the guide
                // does not return here.
                finish();
            }
        });

        tv_first_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences preferences = getSharedPreferences("SHARE_APP_TAG", MODE_PRIVATE);
                // Declining keeps the flag true and leaves through the launcher; this activity is
                // not finished, so it stays in its task.
                preferences.edit().putBoolean("FIRSTStart", true).commit();
                Intent startMain = new Intent();
                startMain.setAction(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startActivity(startMain);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Each case starts the browser with a url extra built by KMConfig.serverUrl and a title
        // extra.
        switch (v.getId()) {
            case R.id.tv_first_agreement:
                Intent aIntent = new Intent(this, KMBrowserActivity.class);
                aIntent.putExtra("url", KMConfig.serverUrl("http://203.0.113.10:10030/html/PrivacyPolicy.html"));
                aIntent.putExtra("title", "隐私保护政策");
                startActivity(aIntent);
                break;
            case R.id.tv_first_policy:
                Intent pIntent = new Intent(this, KMBrowserActivity.class);
                pIntent.putExtra("url", KMConfig.serverUrl("http://203.0.113.10:10030/html/UserProtocol.html"));
                pIntent.putExtra("title", "用户协议");
                startActivity(pIntent);
                break;
        }
    }

}
