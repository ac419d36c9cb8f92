/*
 * Runs the sign-in screen, where a user logs in with a phone number and an SMS code or through a
 * QQ, WeChat or Weibo account, after first ticking the agreement box. For a phone login, the
 * number is validated, then an image captcha must be solved locally before the SMS code is
 * requested, and then the number and code are posted to the login endpoint. For a social login,
 * the social SDK authorizes the user, its profile fields are saved to preferences, and the openid
 * and token go to the same endpoint. On success the response fields are copied into the app's
 * ClientInfo and saved, sync is restarted, and the personal center opens. A social account with no
 * bound phone is sent to the binding screen instead.
 */
package com.brabevia.kmeditor.personal.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.KMPersonalActivity;
import com.brabevia.kmeditor.report.SyncService;
import com.brabevia.kmeditor.ui.KMBrowserActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.print.progress.ConfirmDialog;
import app.util.ClientInfo;
import app.util.DeviceUtils;
import app.util.JsonWrapper;
import app.util.KMApplication;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import com.brabevia.kmlib.kmapi.KMConfig;

/**
 * The activity is its own click listener for the main buttons, while the captcha panel's buttons
 * use captchaClickListener.
 */
public class LoginRegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private CheckBox agreeCheckBox;
    private EditText phoneInput;
    private EditText codeInput;
    LinearLayout verifyCodeLayout;
    LinearLayout bitmapCheckLayout;
    private TimingButton getCodeButton;

    /**
     * Held with its leading '+', for example "+86"; the requests strip the first character before
     * sending it.
     */
    private String countryCode;         //国家代码

    /**
     * These static fields are shared by every instance and are written only by loginWithPhone's
     * callback, except uid, which the social login callback also sets.
     */
    private static String resultCode;
    private static String resultMsg;
    private static String resultData;
    private static String uid;
    private static String userId;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_loginegister);
        initViews();
    }

    public void initViews() {
        agreeCheckBox = findViewById(R.id.chk_agree_license);
        //手机号输入框事件
        phoneInput = (EditText) ViewUtil.setOnClickListener(this, R.id.et_login_phone, this);
        //验证码和图形验证码布局
        verifyCodeLayout = findViewById(R.id.ll_verifycode);
        // ViewUtil.setOnClickListener returns the view it wired up, so its result is cast to the
        // type the layout id refers to.
        codeInput = (EditText) ViewUtil.setOnClickListener(this, R.id.et_verify_code, this);
        codeInput.setCursorVisible(true);
        bitmapCheckLayout = findViewById(R.id.ll_bitmapcheck);
        // Only one of the two panels is visible at a time; INVISIBLE rather than GONE keeps the
        // hidden panel's space in the layout.
        verifyCodeLayout.setVisibility(View.VISIBLE);
        bitmapCheckLayout.setVisibility(View.INVISIBLE);
        //获取验证按钮事件
        getCodeButton = (TimingButton) ViewUtil.setOnClickListener(this, R.id.button_get_verifycode, this);
        ViewUtil.setOnClickListener(this, R.id.button_login, this);
        ViewUtil.setOnClickListener(this, R.id.iv_login_qq, this);
        ViewUtil.setOnClickListener(this, R.id.iv_login_weixin, this);
        ViewUtil.setOnClickListener(this, R.id.iv_login_weibo, this);
        ViewUtil.setOnClickListener(this, R.id.iv_logforpsw_finish, this);
        ViewUtil.setOnClickListener(this, R.id.tv_show_agreement, this);
        ViewUtil.setOnClickListener(this, R.id.tv_show_policy, this);

        TextView showOtherCountries = (TextView) ViewUtil.setOnClickListener(this, R.id.tv_show_other_countries, this);
        // The code is read only here, from the launching intent's "number" extra; with no extra,
        // mainland China's "+86" is used.
        countryCode = getIntent().getStringExtra("number");
        if (countryCode == null) {
            countryCode = "+86";
        }
        showOtherCountries.setText(countryCode);
        //过滤输入的中文字符
        setupCodeInputFilter();
    }

    /**
     * The SMS, phone-login and three social buttons all refuse to act until the agreement box is
     * ticked; the two document links and the close button work regardless.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        int i = view.getId();
        if (i == R.id.iv_logforpsw_finish) {
            finish();
        } else if (i == R.id.button_get_verifycode) {
            if(!agreeCheckBox.isChecked()){ showAgreementTip();return;}
            onVerifyCodeClick();
        } else if (i == R.id.tv_show_other_countries) {
            intent = new Intent(this, OtherCountriesPhoneActivity.class);
            intent.putExtra("TYPE", "One");
            startActivity(intent);
            // This screen closes after opening the country picker, so any phone number already
            // typed is dropped.
            finish();
        } else if (i == R.id.button_login) {
            if(!agreeCheckBox.isChecked()){showAgreementTip();return;}
            // The phone is trimmed before the emptiness test but the code is not.
            if (phoneInput.getText().toString().trim().isEmpty() || codeInput.getText().toString().isEmpty()) {
                ToastUtil.showText("请输入手机号和验证码");
                return;
            }
            loginWithPhone();
        } else if (i == R.id.iv_login_qq) {
            if(!agreeCheckBox.isChecked()){showAgreementTip();return;}
            // The second argument is the server's login type code, per loginWithThirdAccount: 11
            // QQ, 12 WeChat, 13 Weibo.
            loginByThirdParty(SHARE_MEDIA.QQ, "11");
        } else if (i == R.id.iv_login_weibo) {
            if(!agreeCheckBox.isChecked()){showAgreementTip();return;}
            loginByThirdParty(SHARE_MEDIA.SINA, "13");
        } else if (i == R.id.iv_login_weixin) {
            if(!agreeCheckBox.isChecked()){showAgreementTip();return;}
            loginByThirdParty(SHARE_MEDIA.WEIXIN, "12");
        } else if (i == R.id.tv_show_policy) {
            intent = new Intent(this, KMBrowserActivity.class);
            intent.putExtra("url", KMConfig.serverUrl("http://203.0.113.10:8085/html/UserProtocol.html"));
            intent.putExtra("title", "用户协议");
            startActivity(intent);
        } else if (i == R.id.tv_show_agreement) {
            intent = new Intent(this, KMBrowserActivity.class);
            intent.putExtra("url", KMConfig.serverUrl("http://203.0.113.10:8085/html/PrivacyPolicy.html"));
            intent.putExtra("title", "隐私协议");
            startActivity(intent);
        }
    }

    private void showAgreementTip() {
        ConfirmDialog.show("你只有同意《用户协议》和《隐私政策》才能登录");
    }

    /**
     * Swaps the SMS-code panel for the image-captcha panel; the SMS request itself is sent only
     * after the captcha is passed.
     */
    public void onVerifyCodeClick() {
        String phone = phoneInput.getText().toString().trim();
        // Any number longer than 11 characters is rejected whatever the country; only for "+86" is
        // the format also checked by StringUtils.isMobileNumber.
        if (phone.isEmpty() || phone.length() > 11) {
            ToastUtil.showText("请输入正确的手机号码");
            return;
        }
        if (countryCode.equals("+86") && !StringUtils.isMobileNumber(phone)) {
            ToastUtil.showText("请输入正确的手机号码");
            return;
        }
        verifyCodeLayout.setVisibility(View.INVISIBLE);
        bitmapCheckLayout.setVisibility(View.VISIBLE);
        // Attached on each click; setting a listener again replaces the earlier one, so repeated
        // clicks don't stack handlers.
        ViewUtil.setOnClickListener(this, R.id.btn_cancel, captchaClickListener);
        ViewUtil.setOnClickListener(this, R.id.btn_submit, captchaClickListener);
        refreshCaptcha();
    }

    /**
     * Cancel skips straight to restoring the SMS panel. Submit restores it only after a correct
     * entry, and a wrong entry shows a fresh image and keeps the captcha panel up.
     */
    View.OnClickListener captchaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = view.getId();
            if (i != R.id.btn_cancel) {
                if (i != R.id.btn_submit) {
                    return;
                }
                EditText checkCodeInput = findViewById(R.id.et);
                CaptchaGenerator captchaGenerator = CaptchaGenerator.getInstance();
                String inputCheckCode = checkCodeInput.getText().toString().trim();
                if (TextUtils.isEmpty(inputCheckCode)) {
                    ToastUtil.showText("请输入4位数字");
                    return;
                }
                String checkCode = captchaGenerator.getCode();
                // The comparison ignores case. For example, if the generator holds "ab12", then
                // "AB12" passes.
                if (!checkCode.equalsIgnoreCase(inputCheckCode)) {
                    ToastUtil.showText("数字有误");
                    refreshCaptcha();
                    return;
                }
                // The generator's code, not the typed text, is sent as the server's captcha value;
                // the two match apart from case.
                sendSmsCode(checkCode);
            }
            //取消或提交成功后重新显示短信验证码布局
            verifyCodeLayout.setVisibility(View.VISIBLE);
            bitmapCheckLayout.setVisibility(View.INVISIBLE);
        }
    };



    /**
     * Asks the social SDK for the user's profile on the chosen platform, and the result arrives in
     * one of the listener's callbacks below.
     */
    private void loginByThirdParty(final SHARE_MEDIA platform, final String thirdType) {
        final UMShareAPI mShareAPI = UMShareAPI.get(this);
        mShareAPI.getPlatformInfo(this, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                Logger.logVerbose("Login", "onStart " + platform.toString() + "授权开始...");
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                Logger.logVerbose("Login", "onComplete 授权完成");
                //SDK返回的用户信息
                String uid = data.get("uid");
                String openid = data.get("openid");
                String unionid = data.get("unionid");
                String accessToken = data.get("access_token");
                String refreshToken = data.get("refresh_token");
                String expiresIn = data.get("expires_in");

                String name = data.get("name");
                String iconurl = data.get("iconurl");
                String gender = data.get("gender");
                // Every field from the SDK map is stored under a THIRD_ key and committed in one
                // go, before the server is contacted, so the values are there even if the server
                // login fails.
                PrefsHelper prefs = PrefsHelper.getInstance();
                prefs.putString2("THIRD_type", thirdType);
                prefs.putString2("THIRD_openid", openid);
                prefs.putString2("THIRD_access_token", accessToken);
                prefs.putString2("THIRD_uid", uid);
                prefs.putString2("THIRD_uniond", unionid);
                prefs.putString2("THIRD_refresh_token", refreshToken);
                prefs.putString2("THIRD_expires_in", expiresIn);
                prefs.putString2("THIRD_name", name);
                prefs.putString2("THIRD_gender", gender);
                prefs.putString2("THIRD_img", iconurl);
                prefs.commit();
                Logger.logVerbose("Login", "授权：OPENID=" + openid + ",uid=" + uid + ",NAME=" + name + ",IMG=" + iconurl);

                //点击第三方登录，把账号返回给服务器
                loginWithThirdAccount(thirdType, openid, accessToken, DeviceUtils.getDeviceId(),name,iconurl);
            }

            @Override
            public void onCancel (SHARE_MEDIA platform,int i){
                Logger.logVerbose("Login", "onCancel 授权取消");
                // The toast is raised from a new thread.
                new Thread(() -> ToastUtil.showText("授权取消")).start();
            }

            @Override
            public void onError (SHARE_MEDIA platform, int action, Throwable t){
                String msg = "授权失败";
                if (t != null) msg += "-" + t.getMessage();
                Logger.logVerbose("Login", msg);
                // The error is shown in a confirm dialog rather than a toast, with the throwable's
                // message appended when one is given.
                ConfirmDialog.show(msg);
            }
        });
    }


    /**
     * Each call makes the generator produce a new code and bitmap, so the code checked on submit
     * is always the one in the image now shown.
     */
    private void refreshCaptcha() {
        Bitmap bitmap = CaptchaGenerator.getInstance().createCaptchaBitmap();
        ((ImageView) findViewById(R.id.image)).setImageBitmap(bitmap);
        EditText et = findViewById(R.id.et);
        if (et != null) et.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logVerbose("Login", "onActivityResult");
        // Passes the result on to the social SDK, so that a login that went through another app or
        // screen can finish and reach the UMAuthListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used by both login paths once the user data has been saved.
     */
    private void goToPersonalCenter(){
        try {
            // Resets the sync state for the given tag and then resumes it, so the newly logged-in
            // account syncs from a fresh start.
            SyncService.resetSync("标签");
            SyncService.resumeSync();
            Intent intent = new Intent(this, KMPersonalActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a KMPersonalActivity that is already in the task,
            // removing whatever sits above it, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            // Any failure here is only logged, and the user stays on the login screen.
            Logger.logPlain("无法回个人中心：" + e.getMessage());
        }
    }

    /**
     * 手机号登录
     */
    private void loginWithPhone(){
        // Type "2" marks a phone login, as opposed to the social types 11 to 13.
        RequestParams params = new RequestParams();
        // Drops the '+'. For example "+86" with number 13800000000 sends u_phone "86|13800000000".
        String country = countryCode.substring(1);
        String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        String deviceId = DeviceUtils.getDeviceId();
        params.put("type","2");
        params.put("u_phone", country + "|" + phone);
        params.put("u_code", code);
        params.put("signinDev", deviceId);
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/user/login");
        HttpClient.requestWithCallback(this, url, params, new NetworkCallback(){
            @Override
            public void onData(String responseString){
                JsonWrapper json = new JsonWrapper(responseString);
                resultCode = json.getString("code");
                resultMsg = json.getString("msg");
                // Every field below is read from the nested "data" JSON, which is parsed a second
                // time with its own wrapper.
                if (HttpClient.SUCCESS_CODE.equals(resultCode)) {
                    resultData = json.getString("data");
                    //登录成功
                    JsonWrapper js = new JsonWrapper(resultData);
                    ClientInfo info = KMApplication.getInstance().getUserInfo();
                    info.setAppName("2");
                    uid = js.getString("uid");
                    userId = js.getString("userId");
                    info.setLatestVersion(uid);//保存用户id
                    info.setDownloadUrl(userId);
                    String name = js.getString("name");
                    if (TextUtils.isEmpty(name)) {
                        // With no name from the server, the display name comes from
                        // StringUtils.maskMiddle applied to the typed phone number.
                        name = StringUtils.maskMiddle(phoneInput.getText().toString());
                    }
                    // The same name goes into both fileHash and releaseNotes.
                    info.setFileHash(name);
                    info.setReleaseNotes(name);

                    info.setPackageName(js.getString("img"));
                    info.setCertificate(js.getString("email"));
                    info.setChannel(js.getString("phone"));
                    info.setFileSize(js.getInt("score"));
                    // The ClientInfo is persisted before navigating, so the personal center reads
                    // the new account.
                    KMApplication.getInstance().saveUserInfo();
                    ToastUtil.showText(resultMsg);
                    goToPersonalCenter();
                } else { //登录失败
                    ToastUtil.showText(resultMsg);
                }
            }
        });
    }


    /**
     * 发送短信验证码
     *
     * @param text 图形验证码。
     */
    private void sendSmsCode(String text){
        String phone = phoneInput.getText().toString();
        // The countdown starts as soon as the captcha passes, before the server answers, and it
        // runs whether or not the SMS is actually sent.
        getCodeButton.startCountdown();
        String phone_number = countryCode.substring(1) + "|" + phone;
        RequestParams params = new RequestParams();
        params.put("vcode", text);

        // The "country|phone" value is appended to the query string, while the captcha value
        // travels in the request params.
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/user/sms?phone=") + phone_number;
        HttpClient.requestWithCallback(this, url, params, new NetworkCallback(){
            @Override
            public void onData(String string){
                Logger.logPlain(string);
               try {
                   JSONObject reader = new JSONObject(string);
                   String mess = reader.getString("msg");
                   // Whatever "msg" the server returns is shown as a toast; a reply without it
                   // only prints a stack trace.
                   ToastUtil.showText(mess);
               } catch (JSONException e) {
                   e.printStackTrace();
               }
            }
        });
        // This toast appears at once, before the response, and the server's message follows later.
        ToastUtil.showText("短信验证码请求");
    }

    public void setupCodeInputFilter(){
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Deletes any character in the CJK Unified Ideographs block U+4E00 to U+9FFF, so
                // pasted or typed Chinese characters are removed from the code field.
                if (editable.length() > 0) {
                    for (int i = 0; i < editable.length(); i++) {
                        char c = editable.charAt(i);
                        //是否是中文
                        if ((c >= '\u4E00') && (c <= '\u9FFF')) {
                            // Changing the Editable inside afterTextChanged makes the watcher fire
                            // again on the shortened text.
                            editable.delete(i, i + 1);
                        }
                    }
                }

            }
        });
    }

    /**
     * 快捷登录
     * @param type 登录类型 11-QQ 12-微信 13-微博
     * @param account 第三方openid
     * @param token 第三方access token
     * @param signinDev 登录设备标识
     * @param name 第三方昵称，服务器未返回时使用
     * @param img 第三方头像，服务器未返回时使用
     */
    public void loginWithThirdAccount(String type, String account, String token, String signinDev, String name,String img){
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("account", account);
        params.put("token", token);
        params.put("signinDev", signinDev);
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/user/login");
        HttpClient.requestWithCallback(this, url, params, new NetworkCallback(){
            @Override
            public void onData(String responseString){
                try {
                    JsonWrapper json = new JsonWrapper(responseString);
                    // These locals hide the static fields of the same names, so only uid, set
                    // through the class name, reaches the static state from this path.
                    String resultCode = json.getString("code");
                    String resultMsg = json.getString("msg");

                    if (resultCode.equals(HttpClient.SUCCESS_CODE)) {
                        String resultData = json.getString("data");

                        //登录成功
                        JsonWrapper js = new JsonWrapper(resultData);
                        // Boolean.parseBoolean is true only for "true", ignoring case. A missing
                        // or other value counts as not bound, so the user goes to the binding
                        // screen.
                        if (Boolean.parseBoolean(js.getString("phoneIsBinding"))) {
                            String userId = js.getString("userId");
                            LoginRegisterActivity.uid = js.getString("uid");
                            Logger.logPlain("已登录=[" + userId + "]");
                            ToastUtil.showText(resultMsg);
                            ClientInfo info = ((AppKMEditor) getApplication()).getUserInfo();
                            info.setAppName(type);
                            // Here the third-party openid and token are saved into fileHash and
                            // description, unlike a phone login, which stores the display name in
                            // fileHash.
                            info.setFileHash(account);
                            info.setDescription(token);
                            info.setLatestVersion(LoginRegisterActivity.uid);//保存用户id
                            info.setChannel(js.getString("phone"));
                            info.setCertificate(js.getString("email"));
                            info.setDownloadUrl(userId);
                            String imgValue=js.getString("img");
                            String nameValue=js.getString("name");
                            // The server's avatar and name take priority, and the values from the
                            // social SDK are used only when the server's are empty.
                            if(TextUtils.isEmpty(imgValue))imgValue=img;
                            info.setPackageName(imgValue);
                            if(TextUtils.isEmpty(nameValue))nameValue=name;
                            info.setReleaseNotes(nameValue);//保存用户名用来显示
                            KMApplication.getInstance().saveUserInfo();
                            goToPersonalCenter();
                        } else {
                            Logger.logPlain("*****************转账号绑定界面");
                            Intent intent = new Intent(LoginRegisterActivity.this, LoginThirdBindActivity.class);
                            // This screen stays open under the binding screen, and no user data is
                            // saved on this branch.
                            startActivity(intent);
                        }
                    } else {//登录失败
                        ToastUtil.showText(resultMsg);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

}
