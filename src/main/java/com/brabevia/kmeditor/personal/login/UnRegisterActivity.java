/*
 * Deletes the signed-in account after phone verification. The get-code button runs
 * requestVerifyCode, which checks the phone and swaps the phone panel for an image captcha.
 * Submitting the right captcha text calls sendSmsCode, which starts the button's countdown and
 * asks the server to text a code. The unregister button then posts the user id, country-prefixed
 * phone, SMS code and device id; on success the stored userid is cleared, user info is reloaded
 * and the personal centre is brought back. countryNumber comes from the 'number' extra, defaults
 * to "+86", and loses its leading '+' when sent.
 */
package com.brabevia.kmeditor.personal.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.KMPersonalActivity;
import com.brabevia.kmeditor.report.SyncService;

import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.util.ClientInfo;
import app.util.DeviceUtils;
import app.util.JsonWrapper;
import app.util.MessageLog;
import app.util.PrefsHelper;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.util.KMApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import com.brabevia.kmlib.kmapi.KMConfig;

public class UnRegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText phone;
    private EditText code;
    private TimingButton timebtn;
    private String countryNumber;

    /**
     * ll_phonecode is the phone and SMS panel and ll_verifycode the captcha panel;
     * requestVerifyCode and the captcha buttons show one while hiding the other.
     */
    LinearLayout ll_phonecode;
    LinearLayout ll_verifycode;

    /**
     * Handles the captcha panel's cancel and submit buttons and ignores other ids. Cancel returns
     * to the phone panel. Submit compares the typed text with CaptchaGenerator's current code,
     * ignoring case. A mismatch redraws the captcha through showCaptcha; a match sends the SMS
     * request with that code and returns to the phone panel.
     */
    View.OnClickListener imgVerifyCodeOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_cancel) {
                ll_phonecode.setVisibility(View.VISIBLE);
                ll_verifycode.setVisibility(View.INVISIBLE);
                return;
            } else if (id != R.id.btn_submit) {
                return;
            }
            EditText et = (EditText) findViewById(R.id.et);
            CaptchaGenerator gen = CaptchaGenerator.getInstance();
            String capcode = et.getText().toString().trim();
            if (TextUtils.isEmpty(capcode)) {
                ToastUtil.showText("请输入4位数字");
                return;
            }
            String vcode = gen.getCode();
            if (!vcode.equalsIgnoreCase(capcode)) {
                ToastUtil.showText("数字有误");
                showCaptcha();
                return;
            }
            sendSmsCode(vcode);
            ll_phonecode.setVisibility(View.VISIBLE);
            ll_verifycode.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Asks the shared CaptchaGenerator for an image, shows it and focuses the answer field.
     */
    private void showCaptcha() {
        Bitmap bitmap = CaptchaGenerator.getInstance().createCaptchaBitmap();
        final ImageView iv = (ImageView) findViewById(R.id.image);
        iv.setImageBitmap(bitmap);
        EditText et = (EditText) findViewById(R.id.et);
        if (et != null) {
            et.requestFocus();
        }
    }

    private void returnToPersonal() {
        try {
            SyncService.resetSync("标签");
            SyncService.resumeSync();
            Intent intent = new Intent(this, KMPersonalActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing personal-centre instance and drops any
            // activities above it, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            // Failures are only logged; no toast is shown, and this screen stays open if the
            // exception comes before finish.
            MessageLog.logPlain("无法回个人中心：" + ex.getMessage());
        }
    }

    private void sendSmsCode(String verifyCode) {
        String userPhone = phone.getText().toString();
        // The countdown starts before the URL is built, so it runs even when encoding fails and no
        // request is sent.
        timebtn.startCountdown();

        // Drops the leading '+': "+86" and the typed number give "86|" followed by the number, and
        // URLEncoder then turns the '|' into %7C.
        String phoneNumber = countryNumber.substring(1) + "|" + userPhone;
        RequestParams params = new RequestParams();
        params.put("vcode", verifyCode);
        String url;
        try {
            // the phone number is user input, so it is encoded before going into the query
            url = KMConfig.serverUrl("http://203.0.113.10:8085/user/sms?phone=") + URLEncoder.encode(phoneNumber, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // The server's 'msg' is toasted when the reply arrives; a reply without it is only
        // printed.
        HttpClient.requestWithCallback(this, url, params, new NetworkCallback() {
            @Override
            public void onData(String response) {
                MessageLog.logPlain(response);
                String msg = "";
                try {
                    JSONObject jResult = new JSONObject(response);
                    msg = jResult.getString("msg");
                    ToastUtil.showText(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Shown right after the request is started, before any reply.
        ToastUtil.showText("短信验证码请求");

    }

    /**
     * Sends the same "country|phone" form as sendSmsCode, but as a request parameter instead of
     * inside the URL.
     */
    private void unregister() {
        RequestParams params = new RequestParams();
        String userPhoneNumber = countryNumber.substring(1);
        String userPhone = phone.getText().toString();
        String userCode = code.getText().toString();
        String loginDev = DeviceUtils.getDeviceId();

        params.put("userid", KMApplication.getInstance().getUserId_2());
        params.put("u_phone", userPhoneNumber + "|" + userPhone);
        params.put("u_code", userCode);
        params.put("signinDev", loginDev);

        String url = KMConfig.serverUrl("http://203.0.113.10:8085/user/unregister");
        HttpClient.requestWithCallback(this, url, params, new NetworkCallback() {
            @Override
            public void onData(String response) {
                JsonWrapper jResult = new JsonWrapper(response);
                String code = jResult.getString("code");
                // Only a code equal to HttpClient.SUCCESS_CODE counts. On success the saved userid
                // is blanked and committed before loadUserInfo runs, and then the personal centre
                // is shown.
                if (HttpClient.SUCCESS_CODE.equals(code)) {
                    MessageLog.logPlain("注销成功");
                    PrefsHelper prefsHelper = PrefsHelper.getInstance();
                    prefsHelper.putString("userid", "");
                    prefsHelper.commit();
                    KMApplication.getInstance().loadUserInfo();
                    returnToPersonal();
                } else {
                    String msg = jResult.getString("msg");
                    ToastUtil.showText("用户注销未成功：" + msg);
                }
            }
        });
    }

    /**
     * After each edit, removes characters in U+4E00 to U+9FFF, the CJK Unified Ideographs block,
     * from the code field.
     */
    public void addChineseCharFilter() {
        code.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() <= 0) return;
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c >= 0x4E00 && c <= 0x9FFF) {
                        s.delete(i, i + 1);
                    }
                }
            }

        });
    }

    public void requestVerifyCode() {
        String userPhone = phone.getText().toString().trim();
        // Every country code needs a non-empty phone of at most 11 characters after trimming; only
        // +86 also has to pass isMobileNumber.
        if (userPhone.isEmpty() || userPhone.length() > 11) {
            ToastUtil.showText("请输入正确的手机号码");
        } else if (countryNumber.equals("+86") && !StringUtils.isMobileNumber(userPhone)) {
            ToastUtil.showText("请输入正确的手机号码");
        } else {
            ll_phonecode.setVisibility(View.INVISIBLE);
            ll_verifycode.setVisibility(View.VISIBLE);
            // The captcha buttons are wired here, each time the panel opens, rather than in
            // initViews.
            ViewUtil.setOnClickListener(this, R.id.btn_cancel, imgVerifyCodeOnClickListener);
            ViewUtil.setOnClickListener(this, R.id.btn_submit, imgVerifyCodeOnClickListener);
            showCaptcha();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_get_verifycode) {
            requestVerifyCode();
        } else if (id == R.id.btnunregister) {
            String phoneStr = phone.getText().toString().trim();
            String codeStr = code.getText().toString();
            // Both fields only need to be non-empty before the request is sent.
            if (!phoneStr.isEmpty() && !codeStr.isEmpty()) {
                unregister();
            } else {
                ToastUtil.showText("请输入手机号和验证码");
            }
        } else if (id == R.id.tv_show_other_countries) {
            Intent intent = new Intent(UnRegisterActivity.this, OtherCountriesPhoneActivity.class);
            //此处设置控制判断是从哪一个界面进入国家列表
            intent.putExtra("TYPE", "One");
            startActivity(intent);
            // This screen finishes on leaving, and initViews reads countryNumber again from the
            // 'number' extra.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_unregister);
        initViews();
    }

    public void initViews() {
        // ViewUtil.setOnClickListener returns the view it wired, hence the casts.
        phone = (EditText) ViewUtil.setOnClickListener(this, R.id.et_login_phone, this);
        ll_phonecode = findViewById(R.id.ll_verifycode);
        ll_phonecode.setVisibility(View.VISIBLE);
        ll_verifycode = findViewById(R.id.ll_bitmapcheck);
        code = (EditText) ViewUtil.setOnClickListener(this, R.id.et_verify_code, this);
        code.setCursorVisible(true);
        timebtn = (TimingButton) ViewUtil.setOnClickListener(this, R.id.button_get_verifycode, this);
        ViewUtil.setOnClickListener(this, R.id.btnunregister, this);
        TextView tv_country = (TextView) ViewUtil.setOnClickListener(this, R.id.tv_show_other_countries, this);
        Intent intent = getIntent();
        countryNumber = intent.getStringExtra("number");
        if (countryNumber == null) {
            countryNumber = "+86";
        }
        tv_country.setText(countryNumber);
        addChineseCharFilter();
        ClientInfo userInfo = KMApplication.getInstance().getUserInfo();
        if (null != userInfo) {
            // When user info exists, the phone field is prefilled from its channel value.
            phone.setText(userInfo.getChannel());
        }
    }
}
