/*
 * Binds a phone number to a third-party account, and logs in with it, from an SMS code. onCreate
 * reads the third-party values from KMini under the THIRD_ keys and remaps the type code. It takes
 * the dialing code from the "number" intent extra, defaulting to "+86". The get-code button
 * validates the number and sends an SMS request on a background thread through okhttpGetinCode.
 * The login button runs login(), which posts the number, the code and the third-party credentials.
 * On success, login() saves the returned user id in KMini and in the application's TUserInfo, then
 * opens the personal screen. On failure it clears the stored login state.
 */
package com.brabevia.kmeditor.login;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.KMPersonalActivity;
import com.brabevia.kmeditor.personal.login.TimingButton;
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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.okhttp.OkHttpUtil;

public class LogInSecondaryVerificationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * code, message, data and UID are static, so every instance of this activity shares them.
     * login() writes them from the OkHttp callback thread, and they keep the last response's
     * values until the next response overwrites them.
     */
    private static String code;
    private static String message;
    private static String data;
    private static String UID;
    private TextView tv_show_other_countries_verification, tv_verification_finish;
    private EditText et_verification_phone, et_verification_number;
    private Button button_verification;
    private TimingButton button_verification_getnumber;
    /**
     * type, token, account, name and img are filled in onCreate from the KMini THIRD_ entries.
     * type is remapped before login() sends it, and name and img are stored again after a
     * successful binding.
     */
    public String type;
    public String token;
    public String account;
    public String name;
    public String img;
    /**
     * Dialing code with its leading '+', for example "+86". Later code drops the first character
     * with substring(1), so this value must never be empty.
     */
    private String showNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in_secondary_verification);

        // Runtime permissions are requested only on API 23 and above, with request code 123.
        // Layout setup below continues without waiting for the user's answer.
        if (Build.VERSION.SDK_INT >= 23) {
            // 请求权限
            int CODE = 123;
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_LOGS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.SET_DEBUG_APP,
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.WRITE_APN_SETTINGS}, CODE);
        }


        et_verification_phone = findViewById(R.id.et_verification_phone);
        et_verification_phone.setOnClickListener(this);
        et_verification_number = findViewById(R.id.et_verification_number);
        et_verification_number.setOnClickListener(this);
        button_verification = findViewById(R.id.button_verification);
        button_verification.setOnClickListener(this);
        button_verification_getnumber = findViewById(R.id.button_verification_getnumber);
        button_verification_getnumber.setOnClickListener(this);
        tv_show_other_countries_verification = findViewById(R.id.tv_show_other_countries_verification);
        tv_show_other_countries_verification.setOnClickListener(this);
        tv_verification_finish = findViewById(R.id.tv_verification_finish);
        tv_verification_finish.setOnClickListener(this);

        // The country picker can pass the chosen dialing code back in the "number" extra. Without
        // it the screen falls back to "+86", both in the field and in the label.
        showNumber = getIntent().getStringExtra("number");
        if (showNumber != null)
            tv_show_other_countries_verification.setText(showNumber);
        else {
            showNumber = "+86";
            tv_show_other_countries_verification.setText("+86");
        }

        KMini mini = KMini.getInstance();
        type = mini.getString("THIRD_type", "");
        account = mini.getString("THIRD_openid", "");
        token = mini.getString("THIRD_access_token", "");
        name = mini.getString("THIRD_name", "");
        img = mini.getString("THIRD_img", "");

        // Maps the stored third-party type to the value sent to the server: "11" becomes "21",
        // "13" becomes "23", and anything else becomes "22". An empty or missing THIRD_type
        // therefore also becomes "22".
        if (type.equals("11")) {
            type = "21";
        } else if (type.equals("13")) {
            type = "23";
        } else {
            type = "22";
        }
        Clog.v("绑定用的信息：" + type + "," + account);

        initVerification();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_verification:
                // 点击登录按钮后请求后台接口登录
                if (et_verification_phone.getText().toString().trim().isEmpty() || et_verification_number.getText().toString().isEmpty()) {
                    Toast.makeText(LogInSecondaryVerificationActivity.this, "请输入手机号或验证码", Toast.LENGTH_SHORT).show();
                } else {
                    login();
                }
                break;
            case R.id.button_verification_getnumber:
                isNumberPhone();
                break;
            case R.id.tv_show_other_countries_verification:
                // The picker opens with TYPE "Two" and this activity finishes. The number and code
                // typed here are not carried over.
                Intent intent = new Intent(LogInSecondaryVerificationActivity.this, OtherCountriesPhoneActivity.class);
                intent.putExtra("TYPE", "Two");
                startActivity(intent);
                finish();
                break;
            case R.id.tv_verification_finish:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 校验手机号码的正确性
     */
    public void isNumberPhone() {
        final String phoneNumber = et_verification_phone.getText().toString();
        if (phoneNumber.trim().isEmpty()) {
            Toast.makeText(LogInSecondaryVerificationActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Numbers longer than 11 characters are rejected for every country. Shorter ones go on to
        // the checks below.
        if (!(phoneNumber.length() <= 11)) {
            KMToast.show("请输入正确的手机号码");
        } else if (showNumber.equals("+86")) {
            if (KMString.isMobileNO(phoneNumber)) {
                // The countdown and the success toast are shown before the request is even sent,
                // whatever the server answers. The server's own msg is toasted later by
                // okhttpGetinCode.
                button_verification_getnumber.startCountdown();
                Toast.makeText(LogInSecondaryVerificationActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {
                    public void run() {
                        // The phone parameter is the dialing code without '+', then '|', then the
                        // number. For example, "+86" and "12345678901" give "86|12345678901".
                        okhttpGetinCode(showNumber.substring(1) + "|" + phoneNumber);
                    }
                }).start();
            } else {
                KMToast.show("请输入正确的手机号码");
            }
        } else {
            button_verification_getnumber.startCountdown();
            KMToast.show("验证码发送成功");
            new Thread(new Runnable() {
                public void run() {
                    okhttpGetinCode(showNumber.substring(1) + "|" + phoneNumber);
                }
            }).start();
        }
    }


    /**
     * 过滤验证码输入框中的汉字
     */
    public void initVerification() {
        et_verification_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Deletes characters in the CJK Unified Ideographs range (0x4E00–0x9FFF) found
                // while scanning the code field. Editing the Editable here makes Android call this
                // watcher again with the shortened text.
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
    private void okhttpGetinCode(String phone) {
        OkHttpClient okHttpClient = new OkHttpClient();
        // KMConfig.serverUrl gives the SMS endpoint, and the phone string is appended directly to
        // the query without URL encoding.
        String url = KMConfig.serverUrl("http://203.0.113.10:8085/user/sms?phone=") + phone;
        final Request request = new Request.Builder()
                .url(url).build();

        Call mcall = okHttpClient.newCall(request);
        // enqueue runs the call on OkHttp's own threads, so the callbacks below are not on the UI
        // thread.
        mcall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Clog.v("get失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = null;
                result = response.body().string();
                Clog.v("login response B" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws JSONException when a key is missing. The msg toast
                    // therefore appears only if the response has code, data and msg, and the code
                    // value itself is never checked.
                    jsonObject.getString("code");
                    jsonObject.getString("data");
                    String msg = jsonObject.getString("msg");
                    KMToast.show(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /*
     * 登录
     */
    private void login() {
        // Runs on a new thread. It reads the two EditTexts and showNumber from there, so the
        // values sent are whatever the fields hold when the thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> body = new HashMap<>();
                final String phoneNumber = et_verification_phone.getText().toString();
                String numberCode = showNumber.substring(1);
                String verifyCode = et_verification_number.getText().toString();


                body.put("type", type);
                body.put("account", account);
                body.put("token", token);
                // The phone is sent in the same "code|number" form as the SMS request, so both
                // must match for the server to pair the code with the number.
                body.put("u_phone", numberCode + "|" + phoneNumber);
                body.put("u_code", verifyCode);
                // signinDev carries the value returned by Ctm.getIccid() for this device.
                body.put("signinDev", Ctm.getIccid());

                Clog.v("绑定！！！！ = " + type + "," + account + "," + phoneNumber);
                OkHttpUtil.post(KMConfig.serverUrl("http://203.0.113.10:8085/user/login?"), body, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failures are logged and shown as a toast on the UI thread, and
                        // the screen stays open for a retry.
                        Clog.v("onFailure: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LogInSecondaryVerificationActivity.this, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String result = null;
                        result = response.body().string();
                        Clog.v("绑定手机号应答:" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            code = jsonObject.getString("code");
                            message = jsonObject.getString("msg");
                            // Only the code string "10000" counts as success. Any other value
                            // takes the else branch, which clears the saved login.
                            if (code.equals("10000")) {
                                data = jsonObject.getString("data");

                                // data is read as a string and parsed again into its own object to
                                // get userId. If userId is missing, a JSONException skips all the
                                // saving below.
                                JSONObject dJson = new JSONObject(data);
                                UID = dJson.getString("userId");
                                KMini mini = KMini.getInstance();
                                mini.putStr("userid", UID);
                                mini.putStr("number", phoneNumber);
                                mini.putStr("img", img);
                                mini.putStr("name", name);
                                // islogin 1 together with userid marks the session as logged in,
                                // and commit() writes these KMini values out.
                                mini.putInt("islogin", 1);
                                mini.commit();

                                Clog.v("保存绑定" + UID + "," + phoneNumber);

                                // The in-memory TUserInfo held by AppKMEditor is updated too, so
                                // open screens can read the new id, photo and title without
                                // reloading from KMini.
                                TUserInfo userInfo = ((AppKMEditor) getApplication()).getUserInfo();
                                userInfo.setUid(UID);
                                userInfo.setPhotoUrl(img);
                                userInfo.setTitle(name);


                                Intent intent = new Intent(LogInSecondaryVerificationActivity.this, KMPersonalActivity.class);
                                // With CLEAR_TOP and SINGLE_TOP, an existing KMPersonalActivity in
                                // the task is reused and the activities above it are closed.
                                // finish() then removes this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                startActivity(intent);
                                finish();
                            } else {
                                // A rejected binding clears userid and sets islogin to 0, which
                                // also ends any login that was saved earlier.
                                KMini kmini = KMini.getInstance();
                                kmini.putStr("userid", "");
                                kmini.putInt("islogin", 0);
                                kmini.commit();
                                final String toastMessage = message;
                                // 在主线程中提示
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LogInSecondaryVerificationActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                Clog.v("删除原有的绑定");
                            }
                        } catch (JSONException e) {
                            // A malformed response is only printed, and the user sees no message.
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }
}
