/*
 * Handles the server reply to a version delete request for KMPkgMainActivity. The reply's status
 * string is stored in the activity's groupFilter field. A value of "1" shows a success toast and
 * reloads the project list on the main thread, any other value shows a failure toast, and a
 * transport failure is only logged.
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

class DeleteVersionCallback implements Callback {
    final KMPkgMainActivity activity;

    DeleteVersionCallback(KMPkgMainActivity activity) {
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
            // If the body is not JSON or lacks status, groupFilter keeps its earlier value, and
            // that value then picks the toast.
            activity.groupFilter = jsonObject.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ("1".equals(activity.groupFilter)) {

            activity.runOnUiThread(() -> {

                Toast.makeText(activity, "删除成功！！", Toast.LENGTH_SHORT).show();

                activity.reloadProjects();

            });

        } else {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "删除失败 请重试！！", Toast.LENGTH_SHORT).show();
            });
        }
    }
}
