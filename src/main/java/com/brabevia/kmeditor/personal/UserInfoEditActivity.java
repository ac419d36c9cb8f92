/*
 * Lets the signed-in user view and edit their profile, sign in for points, upload an avatar, and
 * join groups and browse their members. Edits go into user, a clone of the application's
 * ClientInfo, and reach the shared object only after the server accepts them. Each network
 * callback stores its results in fields or lists, then sends a code to messageHandler, which runs
 * on the main looper and redraws the matching views: 1 for the profile, 2 for the group combo box,
 * 3 for the member list and 91 for the sign-in figures. Codes 98 and 99 arrive from
 * GroupSelectDialog. onCreate binds the views before anything draws into them, and sets user
 * before the requests that read it.
 */
package com.brabevia.kmeditor.personal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.j.GroupInfo;
import com.brabevia.kmeditor.personal.j.MemberAdapter;
import com.brabevia.kmeditor.personal.j.MemberInfo;
import com.brabevia.kmeditor.personal.login.UnRegisterActivity;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMComboBox;
import com.brabevia.kmlib.kmwidget.KMEDTextView;

import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.NetworkUtil;
import app.net.http.RequestParams;
import app.permission.StoragePermission;
import app.util.BitmapUtils;
import app.util.ClientInfo;
import app.util.JsonWrapper;
import app.util.KMApplication;
import app.util.LocationHelper;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util.StringUtils;
import app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import com.brabevia.kmlib.kmapi.KMConfig;

public class UserInfoEditActivity extends BaseActivity implements View.OnClickListener {
    private Button signInButton;
    ImageView addGroupButton;
    KMComboBox groupComboBox;
    /**
     * Filled by the loadSignInInfo callback and drawn by updateSignInView when code 91 arrives.
     */
    String signTime, totalDays, continuousDays;
    int totalScore;
    TextView scoreText, uidText, phoneText;
    ClientInfo user;
    KMEDTextView nameText, emailText;
    ImageView avatarView;

    MemberAdapter memberAdapter;
    /**
     * Positions in groupList match the combo box entries built in case 2, so a combo click
     * position can index it directly.
     */
    List<GroupInfo> groupList = new ArrayList<>();
    /**
     * members backs memberAdapter; loadGroupMembers refills it and case 3 rebuilds the adapter on
     * it.
     */
    List<MemberInfo> members = new ArrayList<>();

    private Handler messageHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    refreshUserView();
                    break;
                case 2:
                    // Names are copied in list order, which keeps combo entry i tied to
                    // groupList.get(i).
                    List<String> items = new ArrayList<>();
                    for (int i = 0; i < groupList.size(); i++)
                        items.add(groupList.get(i).name);
                    groupComboBox.setData(items);
                    groupComboBox.setSelected(0);
                    break;
                case 3:
                    memberAdapter = new MemberAdapter(members, UserInfoEditActivity.this);
                    memberListView.setAdapter(memberAdapter);
                    break;
                case 91:
                    updateSignInView();
                    break;
                // Sent by GroupSelectDialog after a group is created; obj is the name the user
                // typed.
                case 98:
                    ToastUtil.showText("新建群！" + msg.obj.toString());
                    break;
                case 99:
                    // Sent by the dialog's Confirm button with the chosen group id; a null id,
                    // meaning no row was tapped, is ignored here.
                    if (msg.obj != null)
                        addGroup(msg.obj.toString());

                    break;
            }

        }
    };

    private void loadSignInInfo() {
        // With no network the request is skipped silently and the figures already shown are kept.
        if (!NetworkUtil.isNetworkConnected(this)) {
            return;
        }
        RequestParams params = new RequestParams();
        // The userId parameter comes from user.getDownloadUrl() in every request of this class
        // except the avatar upload.
        params.put("userId", user.getDownloadUrl());
        HttpClient.requestWithCallback(this, KMConfig.serverUrl("http://203.0.113.10:8085/user/getsigninfo"), params, new NetworkCallback() {
            @Override
            public void onData(String responseData) {
                JsonWrapper root=JsonWrapper.parseResponse(responseData);
                if(root==null)
                    return;
                signTime =root.getString("signtime");
                totalDays =root.getString("totalday");
                continuousDays =root.getString("numday");
                totalScore =root.getInt("totalscore");

                // Code 91 makes the main-looper handler redraw the four sign-in views from these
                // fields.
                messageHandler.sendEmptyMessage(91);
            }
        });
    }

    private void addGroup(String gid) {
        // The toast is shown before the connectivity check, so it appears even when no request is
        // sent.
        ToastUtil.showText("加入群！"+gid);
        if (!NetworkUtil.isNetworkConnected(this)) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("userId", user.getDownloadUrl());
        params.put("groupid", gid);
        HttpClient.requestWithCallback(this, KMConfig.serverUrl("http://203.0.113.10:8085/user/addgroup"), params, new NetworkCallback() {
            @Override
            public void onData(String responseData) {
                JsonWrapper root=JsonWrapper.parseResponse(responseData);
                if(root==null)
                    return;

                // After joining, the user's groups are reloaded, which refreshes the combo box
                // through code 2.
                loadGroups();
            }
        });
    }

    private void saveUserInfo() {

        // The edited name and email are written into the clone first; the shared user info changes
        // only if the server returns the success code.
        user.setReleaseNotes(nameText.getText().toString());
        user.setCertificate(emailText.getText().toString());
        RequestParams params = new RequestParams();
        params.put("userId", user.getDownloadUrl());
        params.put("uname", user.getReleaseNotes());
        params.put("email", user.getCertificate());
        HttpClient.requestWithCallback(this, KMConfig.serverUrl("http://203.0.113.10:8085/user/save"), params, new NetworkCallback() {
            @Override
            public void onData(String responseData) {
                // Unlike the other callbacks, this one builds the wrapper directly and checks the
                // code field itself; any other code leaves the shared user info unchanged and
                // shows nothing.
                JsonWrapper root=new JsonWrapper(responseData);
                if (HttpClient.SUCCESS_CODE.equals(root.getString("code"))) {
                    ToastUtil.showText(root.getString("msg"));
                    ClientInfo userInfo = KMApplication.getInstance().getUserInfo();
                    userInfo.setReleaseNotes(user.getReleaseNotes());
                    userInfo.setCertificate(user.getCertificate());

                    // The shared object is persisted after both fields are copied into it, and
                    // code 1 then redraws the form from the clone.
                    KMApplication.getInstance().saveUserInfo();

                    ToastUtil.showText(root.getString("msg"));
                    messageHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    private void signIn() {
        RequestParams params = new RequestParams();
        params.put("userId", user.getDownloadUrl());
        params.put("loc", LocationHelper.getLocationString());
        // Every sign-in sends a fixed score of 5, and the response's data field is read back as
        // the new total.
        params.put("score", 5);
        HttpClient.requestWithCallback(this, KMConfig.serverUrl("http://203.0.113.10:8085/user/signin"), params, new NetworkCallback() {
            @Override
            public void onData(String responseData) {
                JsonWrapper root=JsonWrapper.parseResponse(responseData);
                if(root==null)
                    return;
                ToastUtil.showText(root.getString("msg"));
                String obj = root.getString("data");
                // The total arrives as a string in data, is parsed with StringUtils.parseIntSafe,
                // and is stored through setFileSize, which refreshUserView displays as the score.
                int totalscore = StringUtils.parseIntSafe(obj);
                // update the score to display
                KMApplication.getInstance().getUserInfo().setFileSize(totalscore);
                user.setFileSize(totalscore);
                KMApplication.getInstance().saveUserInfo();
                // remember the sign-on date
                String nowtime = StringUtils.getCurrentDate();
                PrefsHelper prefs = PrefsHelper.getInstance();
                // refreshUserView compares this stored date with today's to decide whether the
                // sign-in button starts disabled.
                prefs.putString2("USER_LAST_SIGNON", nowtime);
                prefs.commit();
                // Posted to the main-looper handler so the button is changed on the main thread;
                // the sign-in figures are then fetched again.
                messageHandler.post(() -> signInButton.setEnabled(false));

                loadSignInInfo();
            }
        });
    }


    ListView memberListView;

    private void initViews() {
        // The save, sign-in and remove buttons all route to this activity's onClick.
        signInButton = (Button) ViewUtil.setOnClickListener(this, R.id.btn_signin, this);
        Button btnRemove = (Button) ViewUtil.setOnClickListener(this, R.id.btn_remove, this);

        groupComboBox = findViewById(R.id.kmc_group);
        addGroupButton = findViewById(R.id.iv_addgroup);
        memberListView = findViewById(R.id.lv_members);
        memberAdapter = new MemberAdapter(members, this);
        memberListView.setAdapter(memberAdapter);

        addGroupButton.setOnClickListener(view -> {
            // The activity's messageHandler is passed in so the dialog's 98 and 99 results land in
            // the switch above.
            GroupSelectDialog dlg = new GroupSelectDialog(UserInfoEditActivity.this, messageHandler);
            dlg.show();
        });

        groupComboBox.setListViewOnClickListener(pos -> {
            // pos indexes groupList, whose order matches the combo entries set in case 2.
            GroupInfo group = groupList.get(pos);
            loadGroupMembers(group.id);
        });

        avatarView = findViewById(R.id.iv_img);
        avatarView.setOnClickListener(view -> {
            StoragePermission.request(this, new StoragePermissionCallback(this));
        });

        nameText = findViewById(R.id.tv_uname);
        emailText = findViewById(R.id.tv_email);
        scoreText = findViewById(R.id.tv_score);
        uidText = findViewById(R.id.tv_uid);
        phoneText = findViewById(R.id.tv_phone);


        ViewUtil.setOnClickListener(this, R.id.btn_save, this);

    }

    /**
     * Refills groupList with the groups the user belongs to and signals code 2. An unparsed
     * response or a missing data array returns before clearing, so the old list is kept.
     */
    private  void loadGroups(){
        if (!NetworkUtil.isNetworkConnected(this)) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("userId", user.getDownloadUrl());
        HttpClient.requestWithCallback(
                this,
                KMConfig.serverUrl("http://203.0.113.10:8085/user/grouplistbyuser"),
                params,
                new NetworkCallback() {
                    @Override
                    public void onData(String responseData) {
                        JsonWrapper root=JsonWrapper.parseResponse(responseData);
                        if(root==null)
                            return;
                        JSONArray list=root.getArray("data");
                        if(list==null)
                            return;
                        groupList.clear();
                        for(int i=0;i<list.length();i++){
                            GroupInfo group;
                            try {
                                JsonWrapper obj=new JsonWrapper(list.getJSONObject(i));
                                group = new GroupInfo();
                                group.id=obj.getString("groupid");
                                group.name=obj.getString("groupname");
                                obj.getString("groupowner");
                                obj.getInt("status");

                                groupList.add(group);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        messageHandler.sendEmptyMessage(2);
                    }
                }
        );
    }

    /**
     * Fetches the members of one group by id and signals code 3. A failed parse or a missing array
     * leaves the current member list in place.
     */
    private void loadGroupMembers(String groupId) {
        if (!NetworkUtil.isNetworkConnected(this)) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("userId", user.getDownloadUrl());
        params.put("gid", groupId);
        HttpClient.requestWithCallback(this, KMConfig.serverUrl("http://203.0.113.10:8085/user/userlistbygid"), params, new NetworkCallback() {
            @Override
            public void onData(String responseData) {
                JsonWrapper root=JsonWrapper.parseResponse(responseData);
                if(root==null)
                    return;
                JSONArray list=root.getArray("data");
                if(list==null)
                    return;
                members.clear();
                for(int i=0;i<list.length();i++){
                    MemberInfo info;
                    try {
                        JsonWrapper item =new JsonWrapper(list.getJSONObject(i));
                        info =new MemberInfo();
                        info.id=item.getString("userid");
                        info.name=item.getString("name");
                        item.getString("userimg");

                        members.add(info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                messageHandler.sendEmptyMessage(3);
            }
        });
    }

    private void refreshUserView() {
        if (user == null)
            return;
        // The avatar location is read from getPackageName. An empty value shows the default
        // drawable, a value starting with "http" is loaded through Glide, and anything else is
        // decoded as a local file path.
        String img = user.getPackageName();

        if (TextUtils.isEmpty(img))
            avatarView.setImageResource(R.drawable.man);
        else if (img.startsWith("http")) {
            // Both the disk and memory caches are bypassed, so every refresh fetches the image
            // again instead of reusing a cached copy.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);
            Glide.with(this)
                    .load(img)
                    .apply(options)
                    .into(avatarView);
        } else {
            Bitmap bmp = BitmapUtils.decodeFile(img);
            avatarView.setImageBitmap(bmp);
        }

        // already signed in today
        String last_signon = PrefsHelper.getInstance().getString("USER_LAST_SIGNON", "");
        String today = StringUtils.getCurrentDate();
        // Plain string comparison: the default "" sorts before any non-empty date and gives a
        // positive result, so the button stays enabled; an identical stored date gives 0 and
        // disables it.
        if (today.compareTo(last_signon) <= 0) {
            signInButton.setEnabled(false);
        }

        // show the user's details
        nameText.setText(user.getReleaseNotes());
        emailText.setText(user.getCertificate());
        scoreText.setText(String.valueOf(user.getFileSize()));
        uidText.setText(user.getLatestVersion());
        phoneText.setText(user.getChannel());

    }

    private void updateSignInView() {
        ViewUtil.setTextOfView(this, R.id.sign_time, signTime);
        ViewUtil.setTextOfView(this, R.id.sign_days, "连续" + continuousDays + "天");
        ViewUtil.setTextOfView(this, R.id.sign_total, "总签到" + totalDays + "天");
        // Writes tv_score, the same view refreshUserView fills from getFileSize, so whichever of
        // the two runs last sets the shown score.
        ViewUtil.setTextOfView(this, R.id.tv_score, String.valueOf(totalScore));
    }


    private void openUnregister() {
        Intent intent = new Intent();
        intent.setClass(this, UnRegisterActivity.class);
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_info_edit;
    }

    @SuppressLint("SdCardPath")
    void uploadAvatar(Uri fileUri) {

        // MAX_PX and the two other sizes go to BitmapUtils.cropToSize. The resulting bitmap is
        // saved as a PNG at a temp path, and that file is what gets uploaded.
        final int MAX_PX = 256;
        Bitmap image = BitmapUtils.loadFromUri(this, fileUri);
        Bitmap thumbnail = BitmapUtils.cropToSize(image, 210, 280, MAX_PX);
        String tmpFilePath = AppConfig.getTempPath(".png");
        BitmapUtils.saveToFile(thumbnail, tmpFilePath);
        File file = new File(tmpFilePath);

        Map<String, Object> params = new HashMap<>();
        // Unlike the other requests, the user id here comes from KMApplication's getUserId_2().
        params.put("userId", KMApplication.getInstance().getUserId_2());
        HttpClient.upload(this, KMConfig.serverUrl("http://203.0.113.10:8085/user/upImg"), file, tmpFilePath, params, new NetworkCallback() {
            @Override
            public void onData(String responseData) {
                Logger.logPlain("resp=" + responseData);
                JsonWrapper root = new JsonWrapper(responseData);
                String msg = root.getString("msg");
                if (HttpClient.SUCCESS_CODE.equals(root.getString("code"))) {
                    // On success, data holds the new avatar location. It is set on both the clone
                    // and the shared user info and persisted, and code 1 redraws the avatar
                    // through refreshUserView's three branches.
                    user.setPackageName(root.getString("data"));

                    KMApplication.getInstance().getUserInfo().setPackageName(user.getPackageName());

                    KMApplication.getInstance().saveUserInfo();

                    messageHandler.sendEmptyMessage(1);
                } else
                    ToastUtil.showText(msg);
            }
        });
    }

    @Override
    public void onClick(View view) {

        // btn_remove only opens UnRegisterActivity; the other two buttons send requests.
        switch (view.getId()) {
            case R.id.btn_save:
                saveUserInfo();
                break;
            case R.id.btn_signin:
                signIn();
                break;
            case R.id.btn_remove:
                openUnregister();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews runs first because refreshUserView and every handler case write into the views
        // it binds.
        initViews();
        setHeaderTitle("用户信息编辑");

        ClientInfo userInfo = KMApplication.getInstance().getUserInfo();
        if (userInfo != null)
            try {
                // Working on a clone keeps unsaved edits out of the shared user info. If userInfo
                // is null or cloning fails, user stays null and refreshUserView returns without
                // drawing.
                user = userInfo.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

        refreshUserView();
        loadSignInInfo();
        loadGroups();

        // registerForActivityResult is called here in onCreate, before the activity is started, as
        // AndroidX requires. Only a RESULT_OK carrying a non-null data Intent reaches
        // uploadAvatar, with the picked Uri.
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (null != data) {
                    Uri fileUri = data.getData();
                    uploadAvatar(fileUri);
                }
            }
        });
    }


    /**
     * Assigned in onCreate, so it is null before then.
     */
    ActivityResultLauncher<Intent> pickImageLauncher;
}
