/*
 * Lets the user either pick one of the groups returned by the server or create a new group by
 * name, and reports the result to the Handler the caller passes in. onCreate binds the views and
 * then calls loadGroups. The loadGroups callback refills groups and signals the main-looper
 * handler, which rebuilds the adapter. Tapping a row records that row's id. Confirm dismisses the
 * dialog and sends what 99 with the recorded id. New sends a create request and, once the response
 * parses, dismisses the dialog and sends what 98 with the typed name.
 */
package com.brabevia.kmeditor.personal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.j.GroupAdapter;
import com.brabevia.kmeditor.personal.j.GroupInfo;
import com.brabevia.kmlib.kmwidget.KMEDTextView;

import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.util.JsonWrapper;
import app.util.KMApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import com.brabevia.kmlib.kmapi.KMConfig;

public class GroupSelectDialog extends Dialog {
    Context context;
    GroupAdapter groupAdapter;
    Handler resultHandler;
    Button newButton, confirmButton;
    KMEDTextView groupNameInput;
    ListView groupListView;
    /**
     * groups is shared by the adapter, the item-click listener and the loadGroups callback, so a
     * row position indexes straight into it.
     */
    List<GroupInfo> groups = new ArrayList<>();

    public GroupSelectDialog(Context context, Handler resultHandler) {
        super(context, R.style.RoundCornerDialog);
        this.context = context;
        this.resultHandler = resultHandler;
    }

    /**
     * Stays null until a row is tapped, so confirming without a selection sends a null obj.
     */
    String selectedGroupId;

    /**
     * One listener serves both buttons and dispatches on the view id.
     */
    View.OnClickListener clickListener = view -> {

        switch (view.getId()) {
            case R.id.btn_new:
                createGroup();
                break;
            case R.id.btn_confirm:
                // The dialog is closed before the result is sent, and what 99 hands the caller the
                // selected id, which may be null.
                dismiss();
                Message msg = new Message();
                msg.what = 99;
                msg.obj = selectedGroupId;
                resultHandler.sendMessage(msg);
                break;
        }
    };

    private void createGroup() {
        String name = groupNameInput.getText().toString();
        // An empty name returns before any request is made, so the dialog stays open with nothing
        // reported.
        if (TextUtils.isEmpty(name))
            return;

        RequestParams params = new RequestParams();
        params.put("userId", KMApplication.getInstance().getUserId_2());
        params.put("groupname", name);
        HttpClient.requestWithCallback(context, KMConfig.serverUrl("http://203.0.113.10:8085/user/groupcreate"), params, new NetworkCallback() {
            @Override
            public void onData(String responseData) {
                JsonWrapper root = JsonWrapper.parseResponse(responseData);
                // If the response does not parse, the dialog stays open and the caller hears
                // nothing.
                if (root == null)
                    return;

                dismiss();
                if (resultHandler != null) {
                    Message msg = new Message();
                    msg.what = 98;
                    // what 98 carries the name the user typed, not anything taken from the
                    // response.
                    msg.obj = name;
                    resultHandler.sendMessage(msg);
                }

            }
        });
    }

    /**
     * Bound to the main looper, so the adapter rebuild and setAdapter run on the main thread
     * whichever thread delivers onData; the message contents are ignored.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            groupAdapter = new GroupAdapter(groups, context);
            groupListView.setAdapter(groupAdapter);
        }
    };

    private void loadGroups() {
        RequestParams params = new RequestParams();
        params.put("userId", KMApplication.getInstance().getUserId_2());
        HttpClient.requestWithCallback(
                context,
                KMConfig.serverUrl("http://203.0.113.10:8085/user/grouplistexcludeuser"),
                params,
                new NetworkCallback() {
                    @Override
                    public void onData(String responseData) {
                        JsonWrapper root = JsonWrapper.parseResponse(responseData);
                        if (root == null)
                            return;
                        JSONArray list = root.getArray("data");
                        // A missing data array returns before groups is cleared, so the list
                        // already shown is kept.
                        if (list == null)
                            return;
                        groups.clear();
                        for (int i = 0; i < list.length(); i++) {
                            GroupInfo group;
                            // A JSONException while reading one element is logged and that element
                            // is skipped, and the loop goes on with the rest.
                            try {
                                JsonWrapper obj = new JsonWrapper(list.getJSONObject(i));
                                group = new GroupInfo();
                                group.id = obj.getString("groupid");
                                group.name = obj.getString("groupname");
                                obj.getString("groupowner");
                                obj.getInt("status");

                                groups.add(group);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        handler.sendEmptyMessage(1);
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_neworselgroup);
        newButton = findViewById(R.id.btn_new);
        confirmButton = findViewById(R.id.btn_confirm);
        groupNameInput = findViewById(R.id.tv_newname);
        groupListView = findViewById(R.id.lv_list);
        groupAdapter = new GroupAdapter(groups, context);
        groupListView.setAdapter(groupAdapter);

        // i indexes groups directly because the adapter is built on that same list.
        groupListView.setOnItemClickListener((adapterView, view, i, l) -> {
            selectedGroupId = groups.get(i).id;
        });

        newButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);

        // The back key closes the dialog but an outside touch does not; closing any way other than
        // Confirm or a successful create sends nothing to the caller.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        // Requested last, after groupListView is bound, because the handler that applies the
        // result calls setAdapter on it.
        loadGroups();
    }
}
