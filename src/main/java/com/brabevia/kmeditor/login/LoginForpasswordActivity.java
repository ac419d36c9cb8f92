/*
 * Signs a user in with an account name and password. initLoginForPas binds each control to the
 * single onClick handler. The login row runs isNullPsswoord, which checks both fields and passes
 * them to loginForPassword. That method posts the name, password, a device ID and a type flag from
 * a new thread, then reads userid and score from the JSON reply into fields. A userid of "0", "-1"
 * or "-2" shows a toast; any other value is saved to KMini and the application's TUserInfo before
 * the activity finishes. Other controls toggle password visibility and the agreement tick, or open
 * phone login, registration and the privacy policy.
 */
package com.brabevia.kmeditor.login;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.AgreementAndPolicyActivity;
import com.brabevia.kmeditor.personal.RegisterActivity;
import com.brabevia.kmlib.kmcommon.common.Ctm;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.common.TUserInfo;
import com.brabevia.okhttp.OkHttpUtil;

import app.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import com.brabevia.kmlib.kmapi.KMConfig;

//密码登陆
public class LoginForpasswordActivity extends AppCompatActivity implements View.OnClickListener {

    public TextView tv_intent_forPhoneLogin;
    public ImageView iv_eye, iv_allty_gray, iv_loginforpassword_finish;
    public LinearLayout ll_forpassword_logining;
    public TextView tv_new_register;
    public TextView tv_policy;
    /**
     * Tracks the agreement tick shown by iv_allty_gray; each tap flips it and swaps the image
     * between shape and tally.
     */
    public boolean isTrue = false;
    /**
     * Starts false to match the masked password field set up in initLoginForPas.
     */
    public boolean isOpenEye = false;
    public EditText et_login_username, et_login_password;

    /**
     * Filled from the login reply and read later in the same callback to choose the outcome.
     */
    public String userid;
    public String score;
    private TelephonyManager telephonyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_forpassword);
        initLoginForPas();
    }

    /**
     * Each ID given this activity as its listener here has a matching case in onClick.
     */
    public void initLoginForPas() {
        telephonyManager = (TelephonyManager) getApplication().getSystemService(TELEPHONY_SERVICE);
        tv_intent_forPhoneLogin = (TextView) findViewById(R.id.tv_intent_forPhoneLogin);
        tv_intent_forPhoneLogin.setOnClickListener(this);

        iv_eye = (ImageView) findViewById(R.id.iv_eye);
        iv_eye.setOnClickListener(this);

        iv_allty_gray = (ImageView) findViewById(R.id.iv_allty_gray);
        iv_allty_gray.setOnClickListener(this);
        tv_new_register = (TextView) findViewById(R.id.tv_new_register);
        tv_new_register.setOnClickListener(this);
        tv_policy = (TextView) findViewById(R.id.tv_policy_ps);
        tv_policy.setOnClickListener(this);
        ll_forpassword_logining = (LinearLayout) findViewById(R.id.ll_forpassword_logining);
        ll_forpassword_logining.setOnClickListener(this);
        iv_loginforpassword_finish = (ImageView) findViewById(R.id.iv_loginforpassword_finish);
        iv_loginforpassword_finish.setOnClickListener(this);
        et_login_username = (EditText) findViewById(R.id.et_login_username);
        et_login_password = (EditText) findViewById(R.id.et_login_password);
        // The password is masked from the start; iv_eye later swaps between this and
        // HideReturnsTransformationMethod.
        et_login_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view ID; an ID with no case does nothing.
        switch (v.getId()) {
            case R.id.tv_intent_forPhoneLogin:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.iv_eye:
                // Each tap flips isOpenEye: from false it shows the open-eye icon and plain text,
                // from true it restores the closed-eye icon and the masked field.
                if (!isOpenEye) {
                    iv_eye.setSelected(true);
                    iv_eye.setImageResource(R.drawable.eye_on);
                    isOpenEye = true;
                    //显示内容
                    et_login_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    iv_eye.setSelected(false);
                    iv_eye.setImageResource(R.drawable.eye_off);
                    isOpenEye = false;
                    //不显示
                    et_login_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.iv_allty_gray:
                if (isTrue) {
                    //灰色点
                    iv_allty_gray.setImageResource(R.drawable.shape);
                    isTrue = false;
                } else if (!isTrue) {
                    //打勾
                    iv_allty_gray.setImageResource(R.drawable.tally);
                    isTrue = true;
                }
                break;
            case R.id.tv_new_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.ll_forpassword_logining:
                isNullPsswoord();
                break;
            case R.id.iv_loginforpassword_finish:
                AppKMEditor.gotoMain(this, 4);
                break;
            case R.id.tv_policy_ps:
                Intent intent = new Intent(this, AgreementAndPolicyActivity.class);
                // The policy address goes through KMConfig.serverUrl and reaches
                // AgreementAndPolicyActivity as the "url" extra.
                intent.putExtra("url", KMConfig.serverUrl("http://203.0.113.10:8085/PrivacyPolicy"));
                startActivity(intent);
                break;
        }
    }

    /**
     * Rejects the attempt with a toast when either field is empty; text of only spaces counts as
     * filled, since only equals("") is checked. Otherwise it shows the tick image and starts the
     * login with the raw field text.
     */
    public void isNullPsswoord() {
        if (et_login_username.getText().toString().equals("") ||
                et_login_password.getText().toString().equals("")) {
            KMToast.show("请输入信息");
        } else {
            iv_allty_gray.setImageResource(R.drawable.tally);
            loginForPassword(et_login_username.getText().toString(), et_login_password.getText().toString());
        }
    }

    /**
     * The request is built on a new thread and the outcome arrives only in the callback, so the
     * user is not yet signed in when this method returns.
     */
    public void loginForPassword(final String username, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //创建Map集合并赋值
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("uLogin", username);
                paramsMap.put("uPswd", password);
                paramsMap.put("deviceID", Ctm.getIccid());
                paramsMap.put("type", "3");
                //发送请求
                OkHttpUtil.post(KMConfig.serverUrl("http://203.0.113.10:8085/login"),paramsMap,new Callback(){

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure is only logged: no toast appears and the screen
                        // stays open.
                        Log.e("login error", "onFailure: ", e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String result = response.body().string();
                        // If parsing throws, the stack trace is printed and userid and score keep
                        // whatever values they held before.
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            userid = jsonObject.getString("userid");
                            score = jsonObject.getString("score");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // "0", "-1" and "-2" are treated as error codes, mapped to toasts asking
                        // the user to register, to use the right format, or saying the name or
                        // password is wrong; any other value is taken as the account ID. For
                        // example, a reply with userid "-2" shows the wrong-credentials toast and
                        // keeps the screen open.
                        if (userid.equals("0")) {
                            KMToast.show("请先注册");
                        } else if (userid.equals("-1")) {
                            KMToast.show("请输入正确格式");
                        } else if (userid.equals("-2")) {
                            KMToast.show("用户名或密码错误");
                        }else {
                            // On success, userid, score as an int via parseIntSafe, the typed name
                            // and islogin=1 are stored before commit(). The same values then go
                            // into the TUserInfo held by AppKMEditor.
                            KMini kMini = KMini.getInstance();
                            kMini.putStr("userid", userid);
                            kMini.putInt("score", StringUtils.parseIntSafe(score));
                            kMini.putStr("number", et_login_username.getText().toString());
                            kMini.putInt("islogin", 1);
                            kMini.commit();
                            TUserInfo userInfo = ((AppKMEditor) getApplication()).getUserInfo();
                            userInfo.setName(et_login_username.getText().toString());
                            userInfo.setScore(score);
                            userInfo.setUid(userid);
                            // Closes the screen only after both stores have been updated.
                            finish();
                        }
                    }
                });
            }
        }).start();
    }
}
