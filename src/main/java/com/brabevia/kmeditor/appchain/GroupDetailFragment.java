/*
 * Shows and edits the current project group and lets the user replace its image. onCreate picks
 * the group, first switching the current id when a PROJECTGROUPID argument is given, and
 * onCreateView binds the views and buttons, then fills them through showDetail. When an OK result
 * with data reaches onActivityResult, its uri is uploaded; on success the group's imageUrl is
 * replaced and a PairChain event is posted on the default EventBus. The fragment listens for that
 * event only between onResume and onPause and redraws on the UI thread. Save copies the name and
 * description back and stores them through save or savetoDB, depending on whether the application
 * is advanced.
 */
package com.brabevia.kmeditor.appchain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.chain.PairChain;
import com.brabevia.kmeditor.appchain.project.ProjectGroup;
import com.brabevia.kmeditor.appchain.project.ProjectGroupCache;
import com.brabevia.kmeditor.ui.BaseActivity;

import app.util.KMApplication;
import app.util.BitmapUtils;
import app.util.JsonWrapper;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;
import app.util.FileUtils2;
import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.permission.StoragePermission;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GroupDetailFragment extends Fragment {
    TextView groupIdView;
    EditText groupNameView;
    EditText descriptionView;
    EditText miscView;
    ImageView iconView;
    TextView groupNumView;
    TextView createTimeView;
    TextView updateTimeView;
    private ProjectGroup group;

    Button cancelButton;
    Button deleteButton;
    Button saveButton;

    /**
     * Does nothing when group is null. The host activity must be an AppChainBaseActivity, because
     * it is cast to set the title and subtitle. The create and update times are formatted from
     * milliseconds.
     */
    private void showDetail() {
        if (this.group != null) {
            groupIdView.setText(this.group.groupId);
            groupNameView.setText(this.group.groupName);
            descriptionView.setText(this.group.groupDescription);
            miscView.setText(this.group.otherInfo);
            createTimeView.setText(StringUtils.formatChineseDateTimeMillis(this.group.createTime));
            updateTimeView.setText(StringUtils.formatChineseDateTimeMillis(this.group.updateTime));
            groupNumView.setText(String.valueOf(this.group.resourceCount));
            //标题栏名称
            AppChainBaseActivity activty = (AppChainBaseActivity)getActivity();
            activty.setTitleText("链:" + this.group.groupName);
            activty.updateSubtitle();

            //显示头像
			if (TextUtils.isEmpty(this.group.imageUrl)) {
				iconView.setImageResource(R.drawable.no_banner);
			}
			else {
				if (this.group.imageUrl.startsWith("http")) {
                    RequestOptions options=new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)//不做磁盘缓存
                                    .skipMemoryCache(true);
					Glide.with(this).load(this.group.imageUrl).apply(options).into(iconView);
				} else {
					Bitmap bmp = BitmapUtils.decodeFile(this.group.imageUrl);
					iconView.setImageBitmap(bmp);
				}
			}
        }
    }

    @SuppressLint("SdCardPath")
    void uploadBanner(Uri uri){
        String str = FileUtils2.resolveUriPath(getActivity(), uri, null);
        Map<String, Object> args = new HashMap<String, Object>();
        File f = new File(str);
        args.put("userId", KMApplication.getInstance().getUserId_2());
        args.put("groupid", this.group.groupId);

        HttpClient.upload(getActivity(), AppConfig.chainUploadImgUrl, f, str, args, new NetworkCallback() {
            @Override
            public void onData(String data) {
                Logger.logPlain("resp=" + data);
                JsonWrapper json = new JsonWrapper(data);
                String msg = json.getString("msg");
                if ("10000".equals(json.getString("code"))) {
                    group.imageUrl = json.getString("data");
                    //发一个消息，以通知界面操作
                    EventBus bus = EventBus.getDefault();
                    PairChain virtualPClick = new PairChain();
                    virtualPClick.start();
                    // Posting this event reaches onGroupChanged, which redraws the detail with the
                    // new image.
                    bus.post(virtualPClick);
                } else {
                    ToastUtil.showText(msg);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Any request code is accepted; only a successful result that carries data starts an
        // upload.
        if(resultCode == Activity.RESULT_OK && data != null){
        	Uri uri = data.getData();
        	uploadBanner(uri);
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    // set default parameters
    Bundle bd = getArguments();
    if (null != bd)
    {
      if (bd.containsKey("PROJECTGROUPID"))
      {
        // This changes the shared current id before getCurrent is read, so the fragment shows the
        // requested group.
        ProjectGroup.setCurrentId(bd.getString("PROJECTGROUPID"));
      }
    }

    this.group = ProjectGroup.getCurrent();

    BaseActivity activty = (BaseActivity) getActivity();
    // An empty name is replaced inside the group object itself, so the placeholder also appears in
    // the name field and is saved unless the user edits it.
    if (TextUtils.isEmpty(this.group.groupName)) this.group.groupName = "未命名的";
      if (null != activty) {
        activty.setTitleText(this.group.groupName);
      }

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.appchain_detail, container, false);
		
    groupIdView = (TextView)v.findViewById(R.id.ed_projectgroupid);
    groupNameView = (EditText)v.findViewById(R.id.ed_projectgroupname);
    descriptionView = (EditText)v.findViewById(R.id.ed_projectgroupdesp);
    miscView = (EditText)v.findViewById(R.id.ed_misc);
    groupNumView = (TextView)v.findViewById(R.id.tv_groupnum);
    createTimeView = (TextView)v.findViewById(R.id.ed_createtime);
    updateTimeView = (TextView)v.findViewById(R.id.ed_updatetime);
		
		iconView = v.findViewById(R.id.iv_icon);
		iconView.setOnClickListener(e -> {
			// Requests storage permission; what happens next is handled by
			// StoragePermissionCallback, which is handed this fragment.
			StoragePermission.request(getActivity(), new StoragePermissionCallback(this));
		});

    cancelButton = v.findViewById(R.id.btn_cancel);
    cancelButton.setOnClickListener(e -> {
        AppChainBaseActivity.navigateUpChain(getActivity());
            });

        deleteButton = v.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(e -> {
            // Delete removes the group from ProjectGroupCache and goes straight up the chain
            // without asking for confirmation.
            ProjectGroupCache.removeGroup(this.group);
            AppChainBaseActivity.navigateUpChain(getActivity());
        });
		
		saveButton = v.findViewById(R.id.btn_save);
		saveButton.setOnClickListener(e -> {
			// Only the name and description are read back from the fields; miscView is displayed
			// but not read here.
			this.group.groupName = groupNameView.getText().toString();
			this.group.groupDescription = descriptionView.getText().toString();
      //只有高级版才保存文件描述，其它只保存db数据
      if (((AppKMEditor) KMApplication.getApplication()).isAdvanced()) {
        this.group.save();
      } else {
        this.group.savetoDB();
      }
        });
		
		showDetail();
		return v;
	}

    /**
     * 链的详情或图片变化后，重新显示
     */
    @Subscribe
    public void onGroupChanged(PairChain event) {
        FragmentActivity act = getActivity();
        // EventBus delivers on the posting thread by default, so the redraw is moved to the UI
        // thread; when the fragment has no activity, the redraw is skipped.
        if (act != null)
            act.runOnUiThread(this::showDetail);
    }

    @Override
    public void onPause() {
        // Registration lasts only from onResume to onPause, so a PairChain posted while the
        // fragment is paused is not delivered to it.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
}
