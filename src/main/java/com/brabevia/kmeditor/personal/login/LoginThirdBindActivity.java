/*
 * Binds a third-party sign-in to a phone number. onCreate loads the third-party type, open id,
 * token, name and avatar from PrefsHelper, and takes the country code from the launching intent.
 * getnumber checks the phone and asks the server for an SMS code, and the finish button sends
 * everything to the login endpoint through start. On a success code, the returned ids and profile
 * go into PrefsHelper and the application's ClientInfo, and the user is taken to
 * KMPersonalActivity. The country-code label opens OtherCountriesPhoneActivity, which relaunches
 * this screen with the chosen code in the number extra.
 */
package com.brabevia.kmeditor.personal.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.KMPersonalActivity;

import app.util.ToastUtil;
import app.util.PrefsHelper;
import app.util.JsonWrapper;
import app.util.ClientInfo;
import app.util.DeviceUtils;
import app.util.KMApplication;
import app.util.MessageLog;
import app.util.StringUtils;
import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import com.brabevia.kmlib.kmapi.KMConfig;

//第三方绑定
public class LoginThirdBindActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Filled in onCreate from the THIRD_ preference keys; thirdType is then rewritten to the code
     * sent to the server.
     */
    public   String thirdType,
            openId,         //第三方OPENID
            accessToken,    //第三方ACESSTOKEN
            thirdName,      //第三方昵称
            thirdAvatar;    //第三方头像链接

    private EditText edittel;
    private EditText editnumber;
    private TimingButton getnumber;
    /**
     * Country code with its leading plus, such as "+852"; defaults to "+86" when the intent has no
     * number extra.
     */
    private String number;

    /**
     * Static, so the last server reply outlives this activity instance; code and msg are written
     * on every login callback in start, and the ids only on success.
     */
    private static String userId;        //用户ID
    private static String responseData;
    private static String responseMsg;
    private static String responseCode;
    private static String loginUid;

    /**
     * Sends the bind/login request with the typed phone and SMS code, and needs onCreate to have
     * set number and the third-party fields first. The reply arrives in onData, which either
     * completes the login or clears the stored user id.
     */
    private void start() {

        RequestParams params = new RequestParams();
        String phone = edittel.getText().toString();
        // Drops the plus sign, so "+852" becomes "852" and phone 61234567 is sent as
        // "852|61234567".
        String country = number.substring(1);
        String numbershow = editnumber.getText().toString();
        params.put("type", thirdType);
        params.put("account", openId);
        params.put("token", accessToken);
        params.put("u_phone", country + "|" + phone);
        params.put("u_code", numbershow);
        params.put("signinDev", DeviceUtils.getDeviceId());

        MessageLog.logPlain("绑定：！！！！ = "+thirdType+","+openId+","+phone);
        HttpClient.requestWithCallback(this, KMConfig.serverUrl("http://203.0.113.10:8085/user/login"), params, new NetworkCallback() {
            @Override
            public void onData(String data) {
                try {
                    JsonWrapper jsonW = new JsonWrapper(data);
                    responseCode = jsonW.getString("code");
                    responseMsg = jsonW.getString("msg");
                // Any code other than HttpClient.SUCCESS_CODE takes the else branch and leaves the
                // user on this screen with the server's msg.
                if (responseCode.equals(HttpClient.SUCCESS_CODE)) {
                    responseData = jsonW.getString("data");
                    JsonWrapper dataJson = new JsonWrapper(responseData);
                    loginUid = dataJson.getString("uid");
                    userId = dataJson.getString("userId");

                    // islogin 1, together with userid and uid, marks the session as logged in; the
                    // phone saved is the local number without the country code.
                    PrefsHelper instance = PrefsHelper.getInstance();
                    instance.putString2("userid", userId);
                    instance.putString2("uid", loginUid);
                    instance.putString2("number", phone);
                    instance.putString2("img", thirdAvatar);
                    instance.putString2("name", thirdName);
                    instance.putInt2("islogin", 1);
                    instance.commit();

                    MessageLog.logPlain("保存绑定"+userId+","+phone);

                    // Copies the same ids and profile into the application's ClientInfo through
                    // the setters as named, then saveUserInfo persists it.
                    ClientInfo clientInfo = ((AppKMEditor) getApplication()).getClientInfo();
                    clientInfo.setDownloadUrl(userId);
                    clientInfo.setLatestVersion(loginUid);
                    clientInfo.setPackageName(thirdAvatar);
                    clientInfo.setReleaseNotes(thirdName);
                    KMApplication.getInstance().saveUserInfo();

                    Intent intent = new Intent(LoginThirdBindActivity.this, KMPersonalActivity.class);
                    // CLEAR_TOP with SINGLE_TOP finishes any activities above an existing
                    // KMPersonalActivity and hands it the intent instead of creating a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);//关掉所要到的界面中间的activity
                    startActivity(intent);
                    LoginThirdBindActivity.this.finish();

                } else {
                    PrefsHelper instance = PrefsHelper.getInstance();
                    // Only userid is blanked; uid, number, name, img and islogin keep whatever
                    // values they had.
                    instance.putString2("userid", "");//删除用户ID但是保留其他信息
                    instance.commit();
                    ToastUtil.showText(responseMsg);
                    MessageLog.logPlain("删除原有的绑定");
                }
                } catch (Exception e) {
                    // Parse failures are only printed, so no toast appears and the screen stays as
                    // it was.
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_loginthirdbind);

        edittel = (EditText) findViewById(R.id.et_verification_phone);
        edittel.setOnClickListener(this);

        editnumber = (EditText) findViewById(R.id.et_verification_number);
        editnumber.setOnClickListener(this);

        Button btn_next_veri = (Button) findViewById(R.id.button_verification);  //完成
        btn_next_veri.setOnClickListener(this);

        getnumber = (TimingButton) findViewById(R.id.button_verification_getnumber);
        getnumber.setOnClickListener(this);

        TextView tv_show_other_countries_verification = (TextView) findViewById(R.id.tv_show_other_countries_verification);
        tv_show_other_countries_verification.setOnClickListener(this);

        TextView tv_verification_finish = (TextView) findViewById(R.id.tv_verification_finish);
        tv_verification_finish.setOnClickListener(this);

        Intent intent = getIntent();
        number = intent.getStringExtra("number");
        // Starting the screen without the extra falls back to +86.
        if (number == null) number = "+86";
        tv_show_other_countries_verification.setText(number);

        PrefsHelper instance = PrefsHelper.getInstance();
        // Missing keys give empty strings rather than null.
        thirdType = instance.getString("THIRD_type", "");
        openId = instance.getString("THIRD_openid", "");
        accessToken = instance.getString("THIRD_access_token", "");
        thirdName = instance.getString("THIRD_name", "");
        thirdAvatar = instance.getString("THIRD_img", "");

        // Maps the stored type to the value the server expects: "11" gives "21", "13" gives "23",
        // and anything else, including an empty string, gives "22".
        if ("11".equals(thirdType)) thirdType = "21"; else if ("13".equals(thirdType)) thirdType = "23"; else thirdType = "22";


        MessageLog.logPlain("绑定用的信息：" + thirdType+","+openId);

        //禁止输入中文
        filterChineseInput();

    }

    /**
     * Asks the SMS endpoint to send a code to phone, given as country code, bar and number.
     * OkHttp's enqueue runs the callbacks on its own worker thread, and the server's msg is shown
     * as a toast.
     */
    private void sendgetyanzheng(final String phone) {//获取验证码
        OkHttpClient client = new OkHttpClient();
        // phone is appended to the query string as is, bar included, with no encoding step.
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/user/sms?phone=")+phone;
        Request.Builder builder = new Request.Builder(); //构建上游请求
        builder.url(url);
        Request request = builder.build(); //生成请求对象
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MessageLog.logPlain("get失败");
                ToastUtil.showText("验证码发送失败");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException { ;
                //获取返回的json
                final String getjson = response.body().string();
                MessageLog.logPlain("login response B" + getjson);
                try {
                    JSONObject jsonData = new JSONObject(getjson);
                    String ErrorCode = jsonData.getString("msg");
                    ToastUtil.showText(ErrorCode);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes characters in the CJK Unified Ideographs range U+4E00 to U+9FFF from the
     * verification-code field after each edit.
     */
    public void filterChineseInput() {
        editnumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    for (int i = 0; i < s.length(); i++) {
                        char c = s.charAt(i);
                        if(c>=0x4e00&&c<=0x9fff) {
                            s.delete(i, i + 1);
                        }
                    }
                }
            }
        });
    }

    //---------------------以下是点击事件-------------------------------------

    //    获取验证码
    public void getnumber() {
        // Blank input is rejected first, then more than 11 characters is rejected for every
        // country. Only +86 numbers must also pass StringUtils.isMobileNumber; other codes go
        // straight to sending.
        final String phone = edittel.getText().toString();
        if (phone.trim().isEmpty()) {
            ToastUtil.showText("请输入正确的手机号码");
            return;
        }
        if(phone.length()> 11) ToastUtil.showText("请输入正确的手机号码");
        else {
            if (!number.equals("+86")) {
                // The countdown and the success toast start before the server replies; the reply's
                // own msg toast follows from sendgetyanzheng.
                getnumber.startCountdown();
                ToastUtil.showText("验证码发送成功");
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // number.substring(1) drops the plus, so +852 with 61234567 is sent as
                        // "852|61234567".
                        sendgetyanzheng(number.substring(1) + "|" + phone);
                    }
                });
                thread.start();
            } else {
                if (StringUtils.isMobileNumber(phone)) {
                    getnumber.startCountdown();
                    ToastUtil.showText("验证码发送成功");
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendgetyanzheng(number.substring(1) + "|" + phone);
                        }
                    });
                    thread.start();
                } else ToastUtil.showText("请输入正确的手机号码");
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //    输入验证码完成,,,,,绑定
            case R.id.button_verification: {
                // numbershow holds the phone and passwordshow the SMS code; both must be non-empty
                // before start runs, and start reads the same two fields again.
                String numbershow = edittel.getText().toString().trim();
                String passwordshow = editnumber.getText().toString();

                //判断
                if (numbershow.trim().isEmpty() || passwordshow.isEmpty()) {
                    ToastUtil.showText("请输入手机号或验证码");
                } else {
                    start();//去登录
                }
                break;
            }

            case R.id.button_verification_getnumber:
                getnumber();
                break;

            case R.id.tv_show_other_countries_verification:
                Intent intentother = new Intent(LoginThirdBindActivity.this, OtherCountriesPhoneActivity.class);
                // TYPE "Two" makes the picker return to this bind screen rather than the register
                // screen.
                intentother.putExtra("TYPE", "Two");
                // With no break, control falls through to the finish case, so this instance closes
                // and the picker starts a fresh one carrying the chosen number extra.
                startActivity(intentother);

            //点击 完成
            case R.id.tv_verification_finish:
                // Closes the screen without binding; preferences are left unchanged.
                LoginThirdBindActivity.this.finish();
                break;


        }
    }
}
