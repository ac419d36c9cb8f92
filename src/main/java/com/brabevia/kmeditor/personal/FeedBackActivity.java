/*
 * Feedback form: the user types advice and a contact that must look like a mobile number or an
 * email address, and submit sends both, with the signed-in user id, to the server's /feedback
 * endpoint. onClick validates the input, stores it in the advice and email fields, then starts a
 * worker thread running submitFeedback, which reads those fields. The status in the JSON reply
 * picks the message shown and whether the screen closes.
 */
package com.brabevia.kmeditor.personal;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.net.http.HttpUtil2;
import app.util.JsonWrapper;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.util.KMApplication;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {


    public String userId;
    public String status;
    public String advice;
    public String email;

    public EditText adviceInput;
    public EditText emailInput;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_feed_baack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("意见反馈");
        ViewUtil.setOnClickListener(this,R.id.ll_goback,this);
        ViewUtil.setOnClickListener(this,R.id.btn_feedback,this);
        adviceInput = findViewById(R.id.et_get_feed);
        emailInput = findViewById(R.id.et_get_email);
        // Read once at creation; every submission from this screen carries this id.
        userId = KMApplication.getInstance().getUserId_2();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_feedback:
                advice = adviceInput.getText().toString();
                // Checks run in order: empty advice stops first, then the contact check; only
                // input passing both reaches the network.
                if (advice.equals("")) {
                    ToastUtil.showText("请填写反馈意见！");
                } else {
                    email = emailInput.getText().toString();
                    if (StringUtils.isMobileNumber(email) || StringUtils.isEmail(email)) {
                        // submitFeedback reads the advice and email fields, so they are assigned
                        // above before this thread starts.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                submitFeedback();
                            }
                        }).start();

                    } else {
                        ToastUtil.showText("请填写有效的电话号码或Email！");
                    }
                }

                break;
            case R.id.ll_goback:
                AppKMEditor.startMainActivity(this,4);
                break;
        }

    }

    /**
     * Sends userId, advice and email as parameters of an HTTP GET; the outcome arrives in the
     * callback below.
     */
    public void submitFeedback() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("advice", advice);
        params.put("email", email);
        HttpUtil2.httpGet(AppConfig.serverUrl+"/feedback",params, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.showText("意见反馈提交失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                // The body is read as one string and parsed as JSON holding status and msg.
                String string = response.body().string();

                JsonWrapper json = new JsonWrapper(string);
                status = json.getString("status");
                String msg = json.getString("msg");

                // Status 1 shows success and closes the screen, 0 asks to retry, -1 shows the
                // server's msg, -2 asks for valid input; any other value returns without a
                // message.
                if (status.equals("1")){
                    // Toast.makeText needs a Looper on the calling thread, so one is prepared here
                    // before the toast is built.
                    Looper.prepare();
                    Toast.makeText(FeedBackActivity.this,"反馈成功",Toast.LENGTH_SHORT).show();
                    finish();
                }else if(status.equals("0")){
                    Looper.prepare();
                    Toast.makeText(FeedBackActivity.this,"请稍后重试",Toast.LENGTH_SHORT).show();
                }else if(status.equals("-1")){
                    Looper.prepare();
                    Toast.makeText(FeedBackActivity.this,msg,Toast.LENGTH_SHORT).show();
                }else if(status.equals("-2")){
                    Looper.prepare();
                    Toast.makeText(FeedBackActivity.this,"请输入有效信息！！",Toast.LENGTH_SHORT).show();
                }else {
                    return;
                }

                // Runs the prepared Looper so the toast is processed; the unmatched-status branch
                // returns before reaching it.
                Looper.loop();
            }
        });
    }
}
