/*
 * Runs a sign-in screen that offers two paths: a phone number with an SMS code, or a third-party
 * social account. For the phone path, a tap on the code button checks the number and shows a
 * graphic captcha. A correct captcha requests the SMS code, and the login button then posts the
 * number and code. For the social path, the social SDK returns the account's details; they are
 * saved under THIRD_ keys and posted to the backend. Both paths answer on OkHttp callback threads,
 * and on success they write the KMini store and the application's TUserInfo before navigating
 * away.
 */
package com.brabevia.kmeditor.login;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.KMPersonalActivity;
import com.brabevia.kmeditor.personal.login.CaptchaGenerator;
import com.brabevia.kmeditor.personal.login.TimingButton;
import com.brabevia.kmeditor.ui.KMBrowserActivity;
import com.brabevia.kmlib.dialog.DialogPrompt;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.Ctm;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.common.TUserInfo;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.okhttp.OkHttpUtil;

/**
 * Serves as its own click listener for every view bound in init. The captcha panel's two buttons
 * use the separate onBitmapCheckClick listener.
 */
public class LogInRegisterActivity extends AppCompatActivity implements  View.OnClickListener {

    /**
     * Log tag passed to Clog.V in the authorization callbacks.
     */
    static final String Tag = "Login";

    /**
     * Dial prefix with its leading plus sign, taken from the "number" extra or defaulted to "+86".
     * Every request strips the plus with substring(1) before joining the prefix to the phone
     * number with "|".
     */
    private String showNumber;
    private EditText et_login_phone;
    private EditText et_verify_code;
    private TimingButton button_get_verifycode;
    private CheckBox chk_agree_license;

    private TextView tv_show_other_countries;

    //用户注册信息
    private static String code;
    /**
     * These statics, along with code above, are overwritten by each phone-login response. They are
     * static, so they are shared across instances of this activity.
     */
    private static String data;
    private static String UID;
    private static String message;

    private static String getIdCode;//验证码
    private static String smsCode;
    /**
     * Handles the cancel and submit buttons of the graphic captcha panel. showGetVerifyCode binds
     * this listener each time it shows that panel.
     */
    View.OnClickListener onBitmapCheckClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    ll_verifycode.setVisibility(View.VISIBLE);
                    ll_bitmapcheck.setVisibility(View.INVISIBLE);
                    break;
                case R.id.btn_submit:
                    EditText et_YZM = (EditText) findViewById(R.id.et);
                    CaptchaGenerator codeUtils = CaptchaGenerator.getInstance();
                    String code = et_YZM.getText().toString().trim();
                    // trim() gives an empty string for blank input, so the isEmpty check returns
                    // early and leaves the captcha panel on screen.
                    if (code == null || TextUtils.isEmpty(code)) {
                        KMToast.show("请输入验证码");
                        return;
                    }
                    // The comparison ignores case, so the input "ab3d" matches a generated "AB3D".
                    // Only a match sends the SMS request and swaps back to the code panel.
                    if (codeUtils.getCode().equalsIgnoreCase(code)) {
                        KMToast.show("验证码正确");
                        startRequestCheckCode();
                        ll_verifycode.setVisibility(View.VISIBLE);
                        ll_bitmapcheck.setVisibility(View.INVISIBLE);
                    } else {
                        KMToast.show( "验证码错误");
                        // On a mismatch a new captcha image is drawn, so the user must answer the
                        // new one rather than retry the old one.
                        getCode();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The two panels share a place on screen, and the code keeps exactly one of them visible at a
     * time.
     */
    LinearLayout ll_bitmapcheck;
    LinearLayout ll_verifycode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_in_register);
        // init looks up views, so it must run after setContentView has inflated the layout.
        init();
    }

    public void init()
    {
        // Runtime permission requests only exist from API 23. The request does not block, and the
        // rest of init continues whatever the user grants.
        if (Build.VERSION.SDK_INT >= 23)
        {
            String[] mPermissionList = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_LOGS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.SET_DEBUG_APP,
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.WRITE_APN_SETTINGS};
            ActivityCompat.requestPermissions(LogInRegisterActivity.this, mPermissionList, 123);
        }

        chk_agree_license = (CheckBox) findViewById(R.id.chk_agree_license);
        ll_verifycode = (LinearLayout) findViewById(R.id.ll_verifycode);
        ll_bitmapcheck = (LinearLayout) findViewById(R.id.ll_bitmapcheck);
        // The screen starts on the SMS-code panel, with the captcha panel hidden.
        ll_verifycode.setVisibility(View.VISIBLE);
        ll_bitmapcheck.setVisibility(View.INVISIBLE);

        // KMView.setOnclicker attaches the listener and returns the view, which is cast here to
        // its concrete type.
        et_login_phone = (EditText) KMView.setOnclicker(this,R.id.et_login_phone,this);
        et_verify_code = (EditText) KMView.setOnclicker(this,R.id.et_verify_code,this);
        et_verify_code.setCursorVisible(true);

        button_get_verifycode = (TimingButton) KMView.setOnclicker(this,R.id.button_get_verifycode,this);
        KMView.setOnclicker(this,R.id.button_login,this);
        KMView.setOnclicker(this,R.id.iv_login_qq,this);
        KMView.setOnclicker(this,R.id.iv_login_weixin,this);
        KMView.setOnclicker(this,R.id.iv_login_weibo,this);
        KMView.setOnclicker(this,R.id.iv_logforpsw_finish,this);
        KMView.setOnclicker(this,R.id.tv_show_agreement,this);
        KMView.setOnclicker(this,R.id.tv_show_policy,this);

        tv_show_other_countries = (TextView) KMView.setOnclicker(this,R.id.tv_show_other_countries,this);
        showNumber = getIntent().getStringExtra("number");

        // Without a "number" extra, the +86 prefix is used and also shown on the prefix label.
        if(showNumber == null){
            showNumber = "+86";
            tv_show_other_countries.setText("+86");
        }else{
            tv_show_other_countries.setText(showNumber);
        }

        initVerification();
    }

    /**
     * 微信QQ新浪三方登录授权
     */
    private void authorization(SHARE_MEDIA plat, final String type){
        // getPlatformInfo launches the platform's authorization and reports back through this
        // listener. The type string is passed through unchanged: it is stored as THIRD_type and
        // handed to thirdPartyDeng.
        UMShareAPI.get(this ).getPlatformInfo(this, plat, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                Clog.V(Tag, "onStart "+ platform.toString()+"授权开始...");
            }
            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                String error="授权失败";

                // The throwable may be null, and then the message carries no detail.
                if(t!=null){
                    error="授权失败-"+t.getMessage();
                }
                Clog.V(Tag,error);
                DialogPrompt.Prompt(error);
            }
            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Clog.V(Tag, "onCancel 授权取消");
                // The cancel toast is shown from a new thread, not from the callback's own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        KMToast.show("授权取消");
                    }
                }).start();
            }
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                Clog.V(Tag, "onComplete 授权完成");
                // Each field is read from the SDK's map by key. A key the platform leaves out
                // yields null, and that null is stored and sent as is.
                String uid = data.get("uid");
                String openid = data.get("openid");
                String unionid = data.get("unionid");
                String access_token = data.get("access_token");
                String refresh_token = data.get("refresh_token");
                String expires_in = data.get("expires_in");
                String name = data.get("name");
                String gender = data.get("gender");
                String iconurl = data.get("iconurl");

                //保存当前登录信息,记录前三方的认证信息
                KMini kmini=KMini.getInstance();
                // These THIRD_ keys keep the raw platform data apart from the type, account and
                // token keys written after the backend confirms the login.
                kmini.putStr("THIRD_type",type);//记录当前三方类型
                kmini.putStr("THIRD_openid",openid);
                kmini.putStr("THIRD_access_token",access_token);
                kmini.putStr("THIRD_uid",uid);
                kmini.putStr("THIRD_uniond",unionid);
                kmini.putStr("THIRD_refresh_token",refresh_token);
                kmini.putStr("THIRD_expires_in",expires_in);
                kmini.putStr("THIRD_name",name);
                kmini.putStr("THIRD_gender",gender);
                kmini.putStr("THIRD_img",iconurl);
                kmini.commit();
                // After logging, openid is sent as the account, access_token as the token and the
                // ICCID from Ctm as the sign-in device.
                Clog.V(Tag,"授权：OPENID="+openid+",uid="+uid
                        +",NAME="+name+",IMG="+iconurl);
                //进入接口交互
                thirdPartyDeng(type,openid,access_token,Ctm.getIccid(),name,iconurl);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Clog.V(Tag,"onActivityResult");
        // Forwarding the result to UMShareAPI lets the SDK deliver the authorization screen's
        // outcome to the listener set in authorization.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View view) {

        // Dispatches the clicks of every view registered with this listener in init.
        switch (view.getId()){
            case R.id.tv_show_other_countries:
                // Opens the country prefix picker with TYPE "One" and finishes this screen, so
                // coming back needs a fresh launch.
                Intent intent = new Intent(this,OtherCountriesPhoneActivity.class);
                intent.putExtra("TYPE","One");
                startActivity(intent);
                finish();
                break;
            case R.id.button_login:
                // The agreement box is ticked on every login attempt, before the inputs are
                // checked.
                chk_agree_license.setChecked(true);
                // The phone field is trimmed before the emptiness check, but the code field is
                // not, so a code of only spaces passes.
                if(et_login_phone.getText().toString().trim().isEmpty()||et_verify_code.getText().toString().isEmpty()){
                    KMToast.show("请输入手机号或验证码");
                }else{
                    login();
                }
                break;
            case R.id.iv_logforpsw_finish:
                finish();;
                break;
            case R.id.button_get_verifycode :
                showGetVerifyCode();
                break;
            case R.id.iv_login_qq:
                // Each platform gets its own type string: "11", "12" or "13". That string travels
                // to the backend and into KMini.
                authorization(SHARE_MEDIA.QQ, "11");
                chk_agree_license.setChecked(true);
                break;
            case R.id.iv_login_weixin:
                authorization(SHARE_MEDIA.WEIXIN, "12");
                chk_agree_license.setChecked(true);
                break;
            case R.id.iv_login_weibo:
                authorization(SHARE_MEDIA.SINA, "13");
                chk_agree_license.setChecked(true);
                break;
            case R.id.tv_show_agreement:
                intent = new Intent(this,KMBrowserActivity.class);
                // KMConfig.serverUrl receives the full page address, and its result is passed to
                // the browser activity as the url extra.
                intent.putExtra("url",KMConfig.serverUrl("http://203.0.113.1:8085/html/PrivacyPolicy.html"));
                intent.putExtra("title","隐私协议");
                startActivity(intent);
                break;
            case R.id.tv_show_policy:
                intent = new Intent(this,KMBrowserActivity.class);
                intent.putExtra("url",KMConfig.serverUrl("http://203.0.113.1:8085/html/UserProtocol.html"));
                intent.putExtra("title","用户协议");
                startActivity(intent);
                break;
        }
    }

    /**
     * 获取验证码
     */
    public void showGetVerifyCode() {


        String phoneNumber = et_login_phone.getText().toString().trim();
        // Any input longer than 11 characters is rejected whatever the prefix. For example, a
        // 12-digit number fails here before the +86 check.
        if (phoneNumber.isEmpty() || phoneNumber.length() > 11) {
            KMToast.show("请输入正确的手机号码");
            return;
        }

        // KMString.isMobileNO is applied only for +86. Under any other prefix, every non-empty
        // input of 1 to 11 characters passes.
        if(showNumber.equals("+86") && !KMString.isMobileNO(phoneNumber)){
            KMToast.show("请输入正确的手机号码");
            return;
        }


        //显示图形验证码
        ll_verifycode.setVisibility(View.INVISIBLE);
        // The captcha must be answered before any SMS request is sent, so the code panel is hidden
        // and the captcha panel shown.
        ll_bitmapcheck.setVisibility(View.VISIBLE);

        // The cancel and submit listeners are bound again on every call, which simply replaces the
        // previous binding.
        KMView.setOnclicker(this, R.id.btn_cancel, onBitmapCheckClick);
        KMView.setOnclicker(this, R.id.btn_submit, onBitmapCheckClick);
        getCode();
    }

    private void getCode() {
        // The submit handler reads getCode() from this same singleton, so it compares the input
        // against the generator that drew the image shown here.
        CaptchaGenerator instance = CaptchaGenerator.getInstance();
        Bitmap bitmap = instance.createCaptchaBitmap();

        ImageView viewById = (ImageView) findViewById(R.id.image);
        viewById.setImageBitmap(bitmap);
    }

    /**
     * 验证码请求
     */
    private void startRequestCheckCode(){
        // The phone number is read on the UI thread and captured as final, so the worker thread
        // uses the value from the moment of submission.
        final String phoneNumber = et_login_phone.getText().toString();
        button_get_verifycode.startCountdown();
        new Thread(new Runnable() {
            @Override
            public void run() {
            // With the prefix "+86" and the number 13800000000, the phone parameter becomes
            // "86|13800000000".
            okhttpGetinCode(showNumber.substring(1) + "|" +phoneNumber);
            }
        }).start();
        // This toast appears at once, before the request finishes. The server's own msg arrives
        // later through okhttpGetinCode.
        KMToast.show("验证码请求发送成功");
    }

    public void initVerification() {
        et_verify_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Scans the edited text and deletes characters in the range 0x4E00 to 0x9FFF, the
                // CJK Unified Ideographs block. Editing the Editable inside afterTextChanged
                // triggers the watcher again, which re-runs the scan on the shortened text.
                if (s.length() > 0) {

                    for (int i = 0; i < s.length(); i++) {//循环遍历输入框

                        char temp = s.charAt(i);//获取当前文字

                        if (temp >= 0x4E00 && temp <= 0x9fff) {//是否为中文


                            s.delete(i, i + 1);//删除该文字

                        }

                    }

                }


            }
        });
    }

    //验证码获取*******************************************************************************
    public void okhttpGetinCode(final String su) {

        // A new client is built for each request. enqueue runs the call on OkHttp's own threads,
        // so this method returns before any response arrives.
        OkHttpClient client = new OkHttpClient();
        StringBuilder sb = new StringBuilder();
        sb.append(KMConfig.serverUrl("http://203.0.113.1:8085/user/sms"));
        sb.append("?phone=");
        // The phone value, such as "86|13800000000", is appended to the query string as is.
        sb.append(su);
        Request request = new Request.Builder()
                .url(sb.toString())
                .build();
        //创建/Call
        Call call = client.newCall(request);
        //加入队列 异步操作
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // A network failure is only logged, and the user sees no message about it.
                Clog.v("请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                // An OkHttp response body can be read only once, so the text is kept in res for
                // both logging and parsing.
                String res = response.body().string();
                Clog.v(res);

                try {
                    JSONObject json=new JSONObject(res);

                    // The reply must contain a msg key. Without one, getString throws a
                    // JSONException, which is only printed.
                    String msg = json.getString("msg");

                    KMToast.show( msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Builds the login form on a new thread and posts it. The reply arrives on an OkHttp callback
     * thread, where the result is stored and the user is sent on.
     */
    private void login() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                String u_phone = et_login_phone.getText().toString();
                String su=showNumber.substring(1);
                String u_code = et_verify_code.getText().toString();
                // u_phone joins the prefix without its plus sign and the raw field text, for
                // example "86|13800000000".
                map.put("u_phone",su+"|"+ u_phone);
                map.put("u_code", u_code);
                map.put("signinDev", Ctm.getIccid());
                // type=2 travels in the query string, and the same value "2" is saved as the KMini
                // "type" after a successful login.
                OkHttpUtil.post(KMConfig.serverUrl("http://203.0.113.1:8085/user/login?type=2"), map, new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Clog.e("onFailure: "+e.getMessage());
                        KMToast.show("网络连接失败，请稍后重试");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String res = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(res);

                            // code, data and msg must all be present. If any is missing, getString
                            // throws, and the exception is only printed.
                            code = jsonObject.getString("code");
                            data = jsonObject.getString("data");
                            message = jsonObject.getString("msg");

                            // "10000" is the only reply code treated as success, here and in
                            // thirdPartyDeng. In that case data holds a JSON object with userId.
                            if (code.equals("10000")) {
                                JSONObject jsonObjectData = new JSONObject(data);
                                UID = jsonObjectData.getString("userId");
                                // The masked number produced by KMString.hideMobileNum is saved as
                                // both number and name, and also becomes the TUserInfo title.
                                String hideMobileNum = KMString.hideMobileNum(et_login_phone.getText().toString());
                                Clog.v("USER=" + UID+",NUMBER="+hideMobileNum);

                                //保存手机登录信息
                                KMini kmini=KMini.getInstance();
                                kmini.putStr("type","2");//记录当前登录类型
                                kmini.putStr("userid",UID);
                                // The same UID is written under both the userid and the userID
                                // keys.
                                kmini.putStr("userID",UID);
                                kmini.putStr("number",hideMobileNum);
                                kmini.putStr("name",hideMobileNum);
                                kmini.putStr("img","");
                                kmini.putInt("islogin",1);
                                kmini.commit();

                                //更新用户信息
                                TUserInfo ti=((AppKMEditor)getApplication()).getUserInfo();
                                ti.setUid(UID);
                                ti.setTitle(hideMobileNum);
                                ti.setPhotoUrl("");


                                KMToast.show(message);
                                // Navigation goes through AppKMEditor.gotoMain with the argument 1
                                // once both stores are updated.
                                AppKMEditor.gotoMain(LogInRegisterActivity.this,1);

                            } else {
                                //登录失败，提示应答信息
                                    KMToast.show(message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });
            }
        }).start();
    }

    //此处登录该当显示转账号界面……
    public void thirdPartyDeng(final String type, final String account,final String token,final String signinDev,final String name,final String img) {

        // Posts the third-party credentials on a new thread. On success the reply's phoneIsBinding
        // decides between finishing the sign-in and opening the secondary verification screen.
        new Thread(new Runnable() {      //登陆接口
            @Override
            public void run() {


                //传递参数
                Map<String, String> map = new HashMap<>();
                map.put("type", type);
                map.put("account", account);
                map.put("token", token);
                map.put("signinDev", signinDev);
                Clog.v("REG_FIND="+type+","+account+","+signinDev);
                // No type query parameter is added here. The platform type goes in the form body
                // instead.
                OkHttpUtil.post(KMConfig.serverUrl("http://203.0.113.1:8085/user/login?"), map, new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Clog.v("onFailure");
                        KMToast.show("网络连接失败，请稍后重试");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        String res = response.body().string();
                        Clog.v("RES="+res);

                        try {
                            JSONObject json=new JSONObject(res);
                            String code=json.getString("code");

                            if(code.equals("10000")){
                                String data=json.getString("data");
                                String msg=json.getString("msg");
                                JSONObject djson=new JSONObject(data);
                                // Boolean.parseBoolean returns true only for "true" in any letter
                                // case, so any other value, such as "1", takes the unbound branch.
                                String phoneIsBinding=djson.getString("phoneIsBinding");
                                String cuserid=djson.getString("userId");
                                boolean flag=Boolean.parseBoolean(phoneIsBinding);

                                if(flag){
                                    KMToast.show(msg);
                                    //更新用户信息
                                    TUserInfo ti=((AppKMEditor)getApplication()).getUserInfo();
                                    ti.setUid(cuserid);
                                    ti.setPhotoUrl(img);
                                    ti.setTitle(name);
                                    Clog.v("已登录=["+cuserid+"]");
                                    // This path saves userid and islogin but not the userID key
                                    // that phone login writes.
                                    KMini kmini=KMini.getInstance();
                                    kmini.putStr("userid",cuserid);
                                    kmini.putInt("islogin",1);

                                    //保存三方登录信息
                                    kmini.putStr("type",type);
                                    kmini.putStr("account",account);
                                    kmini.putStr("token",token);
                                    kmini.putStr("name",name);
                                    kmini.putStr("img",img);
                                    kmini.commit();
                                    ((AppKMEditor)getApplication()).reloadUserInfo();
                                    Intent intent = new Intent (LogInRegisterActivity.this,KMPersonalActivity.class);
                                    //注意本行的FLAG设置
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                    finish();
                                }else{//没有绑定，进入转账号界面
                                    Clog.v("*****************转账号绑定界面");

                                    // No extras are passed. The platform details reach the next
                                    // screen only through the THIRD_ keys that authorization saved
                                    // before this call.
                                    Intent intent=new Intent(LogInRegisterActivity.this,LogInSecondaryVerificationActivity.class);
                                    startActivity(intent);
                                }

                            }else{
                                //登录应答错误
                                KMToast.show("登录应答="+res);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

        }).start();

    }

}
