/*
 * Reports the outcome of a new-version save for KMPkgVersionNewActivity. The reply's status string
 * is stored on the activity. A value of "1" shows a success toast and closes the form on the main
 * thread, anything else shows a failure toast, and a network failure is only logged.
 */
package com.brabevia.kmeditor.pkgproject;

import android.util.Log;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class VersionNewCallback implements Callback {
    /**
     * The activity whose status field this callback sets and which it closes on success.
     */
    final KMPkgVersionNewActivity activity;

    VersionNewCallback(KMPkgVersionNewActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {

        Log.e("login error", "onFailure: ", e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        String message = response.body().string();

        try {
            JSONObject jsonObject = new JSONObject(message);
            // If the body is not JSON or lacks status, the activity's status keeps its earlier
            // value, which is null unless an earlier save set it.
            activity.status = jsonObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ("1".equals(activity.status)) {

            // The Toast needs a Looper, so it runs on the main thread, as does the close.
            activity.runOnUiThread(() -> {

                Toast.makeText(activity, "保存成功！！", Toast.LENGTH_SHORT).show();

                //添加成功后关闭页面
                activity.finish();

            });

        } else {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "保存失败 请重试！！", Toast.LENGTH_SHORT).show();
            });
        }


    }

}
