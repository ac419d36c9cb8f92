/*
 * Logs in with a phone number and an SMS code. The user must tick an agreement checkbox first, and
 * isTrue tracks that tick. The get-code button checks the number, ticks the agreement
 * automatically and requests an SMS through okhttpGetinCode. The login button runs login() on a
 * new thread only when both fields are filled and isTrue is set. login() always uses the "86|"
 * prefix and type "2". On a success code it stores the user id in KMini and TUserInfo and hands
 * control to AppKMEditor.gotoMain.
 */
package com.brabevia.kmeditor.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.AgreementAndPolicyActivity;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.Ctm;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.common.TUserInfo;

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

import app.net.http.HttpClient;

public class LoginActivity extends Activity implements View.OnClickListener {
    //用户ID
    public static String UID;
    //登录
    public static final String url_login = KMConfig.serverUrl("http://203.0.113.10:8085/user/login");
    //获取验证码
    public static final String url_getIdCode = KMConfig.serverUrl("http://203.0.113.10:8085/user/sms?phone=");
    //  用户协议
    public static final String url_agreement = KMConfig.serverUrl("http://203.0.113.10:8085/UserProtocol");
    // 隐私政策
    public static final String url_policy = KMConfig.serverUrl("http://203.0.113.10:8085/PrivacyPolicy");

    public EditText et_phone, et_verification;
    public ImageView iv_login_finish;
    public com.brabevia.kmeditor.personal.login.TimingButton btn_timing;
    public LinearLayout ll_logining;
    public TextView tv_agreement, tv_policy;
    public ImageView iv_allty_gray;
    // 标记是否同意用户协议和隐私政策
    public boolean isTrue = false;


    private TelephonyManager telephonyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        telephonyManager = (TelephonyManager) getApplication().getSystemService(TELEPHONY_SERVICE);
        iv_login_finish = findViewById(R.id.iv_login_finish);
        iv_login_finish.setOnClickListener(this);
        iv_allty_gray = findViewById(R.id.iv_allty_gray);
        iv_allty_gray.setOnClickListener(this);
        tv_agreement = findViewById(R.id.tv_agreement);
        tv_agreement.setOnClickListener(this);
        tv_policy = findViewById(R.id.tv_policy);
        tv_policy.setOnClickListener(this);
        btn_timing = findViewById(R.id.btn_timing);
        btn_timing.setOnClickListener(this);
        et_phone = findViewById(R.id.et_phone);
        et_verification = findViewById(R.id.et_verification);
        ll_logining = findViewById(R.id.ll_logining);
        ll_logining.setOnClickListener(this);
        initVerification();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_login_finish:
                // 结束当前登录界面
                finish();
                break;
            case R.id.iv_allty_gray:
                // Each tap switches between the unticked "shape" image and the ticked "tally"
                // image, keeping isTrue in step with what is shown.
                if(isTrue) {
                    iv_allty_gray.setImageResource(R.drawable.shape);
                    isTrue = false;
                }else{
                    if(!isTrue) {
                        iv_allty_gray.setImageResource(R.drawable.tally);
                        isTrue = true;
                    }
                }
                break;
            case R.id.tv_agreement:
                Intent browser1 = new Intent(LoginActivity.this, AgreementAndPolicyActivity.class);
                browser1.putExtra("url", url_agreement);
                startActivity(browser1);
                break;
            case R.id.tv_policy:
                Intent browser2 = new Intent(LoginActivity.this, AgreementAndPolicyActivity.class);
                browser2.putExtra("url", url_policy);
                startActivity(browser2);
                break;
            case R.id.btn_timing:
                isNumberPhone();
                break;
            case R.id.ll_logining:
                // The phone is trimmed for this check but the code is not, so a code of only
                // spaces passes.
                if (et_phone.getText().toString().trim().isEmpty() || et_verification.getText().toString().isEmpty()) {
                    Toast.makeText(LoginActivity.this, "请输入手机号或验证码", Toast.LENGTH_SHORT).show();
                } else {
                    if(isTrue) {
                        // login() builds the request from the EditTexts on this background thread.
                        new Thread(new Runnable() {
                            public void run() {
                                login();
                            }
                        }).start();
                    }else{
                        Toast.makeText(LoginActivity.this,"请先阅读并同意相关协议！！",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * 登录
     */
    private void login() {
        Map<String, String> params = new HashMap<>();
        // The country code is fixed at "86" here. For example, "12345678901" is sent as
        // "86|12345678901", and the fixed type "2" is sent alongside it.
        params.put("u_phone", "86|" + et_phone.getText().toString());
        params.put("u_code", et_verification.getText().toString());
        params.put("signinDev", Ctm.getIccid());
        params.put("type", "2");
        com.brabevia.okhttp.OkHttpUtil.post(url_login, params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged, and the user gets no toast.
                Log.e("login error", "onFailure: ", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = null;
                result = response.body().string();
                String msg = "请重试";
                // Reset first, so a missing key, malformed JSON or non-success code all leave UID
                // null and lead to the toast branch.
                UID = null;
                try {
                    JSONObject obj = new JSONObject(result);
                    // msg is read before the code check, so the server's message is shown on
                    // rejection. If msg itself is missing, the exception skips the code check and
                    // the default "请重试" is shown.
                    msg = obj.getString("msg");
                    if (HttpClient.SUCCESS_CODE.equals(obj.getString("code"))) UID = obj.getJSONObject("data").getString("userId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (UID == null) {
                    KMToast.show(msg);
                } else {
                    KMini mini = KMini.getInstance();
                    mini.putStr("userid", UID);
                    // The number is stored without its "86|" prefix, exactly as typed.
                    mini.putStr("number", et_phone.getText().toString());
                    mini.putInt("islogin", 1);
                    mini.commit();
                    Clog.v("USER="+UID+",NUMBER="+et_phone.getText().toString());
                    TUserInfo userInfo = ((AppKMEditor) getApplication()).getUserInfo();
                    userInfo.setUid(UID);

                    // Saving happens before navigation, so the main screen opened with argument 1
                    // finds userid and islogin already committed.
                    AppKMEditor.gotoMain(LoginActivity.this,1);
                }
            }
        });

    }


    /**
     * 校验手机号码的正确性
     */
    public void isNumberPhone() {
        // The number is checked only by KMString.isMobileNO, and there is no country selection
        // here.
        if (!KMString.isMobileNO(et_phone.getText().toString())) {
            Toast.makeText(LoginActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        } else {
            btn_timing.startCountdown();
            // Requesting a code also ticks the agreement and sets isTrue, so a later login tap
            // passes the agreement check.
            iv_allty_gray.setImageResource(R.drawable.tally);
            isTrue = true;
            Toast.makeText(LoginActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
            new Thread(new Runnable() {
                public void run() {
                    okhttpGetinCode();
                }
            }).start();
        }
    }


    /**
     * 过滤验证码输入框中的汉字
     */
    public void initVerification() {
        et_verification.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Deletes characters in the CJK Unified Ideographs range while scanning. Changing
                // the Editable re-runs this watcher with the new text.
                if (editable.length() > 0) {
                    for (int index = 0; index < editable.length(); index++) {
                        char c = editable.charAt(index);
                        if (c >= 0x4e00 && c <= 0x9fff) {
                            editable.delete(index, index + 1);
                        }
                    }
                }
            }
        });
    }

    /*
     *获取验证码
     */
    public void okhttpGetinCode() {
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url_getIdCode + "86|" + et_phone.getText().toString()).build();

        Call mcall = okHttpClient.newCall(request);
        mcall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("", "get失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = null;
                result = response.body().string();
                try {
                    JSONObject obj = new JSONObject(result);
                    // Whatever msg the server returns is toasted. A missing msg or malformed JSON
                    // is only printed.
                    KMToast.show(obj.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
