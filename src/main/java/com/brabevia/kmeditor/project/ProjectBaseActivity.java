/*
 * Base for the project screens. It keeps the current group, project and item ids in static fields
 * and moves between the screens. onCreate copies any non-empty id extras into those fields and
 * shows them as a subtitle. backProjectActivity saves the ids and the kind of the current screen
 * through KMini. DispatchProjectActivity reads that state back to reopen the saved screen, and
 * upProjectActivity opens the screen one level up using the stored ids.
 */
package com.brabevia.kmeditor.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.brabevia.hunan.HunanMain;
import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMini;

public abstract class ProjectBaseActivity extends KMBaseActivity {
	public static String  g_projectgroupid;
	public static String  g_projectid;
	public static String  g_projectitemid;
	public static String g_activityname;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String groupid = getIntent().getStringExtra("PROJECTGROUPID");
		String proid = getIntent().getStringExtra("PROJECTID");
		String itemid = getIntent().getStringExtra("PROJECTITEMID");
		// An empty or missing extra keeps the earlier static value. A screen opened without
		// PROJECTITEMID therefore still shows the last item id.
		if(!TextUtils.isEmpty(groupid))
			g_projectgroupid=groupid;
		if(!TextUtils.isEmpty(proid))
			g_projectid=proid;
		if(!TextUtils.isEmpty(itemid))
			g_projectitemid=itemid;

		TextView subtittle = findViewById(R.id.subtitle);
		if(subtittle!=null) {


			subtittle.setTextSize(10);
			subtittle.setSingleLine(false);
			// Unset ids print as null, e.g. g1/null/null.
			subtittle.setText(g_projectgroupid + "/" + g_projectid + "/" + g_projectitemid);
		}
	}
	/**
	 * From a project screen this defers to upProjectActivity. Otherwise it loads the saved state
	 * when no screen name is known, sends MainActivity to HunanMain, and opens the saved screen
	 * from any other caller.
	 */
	public static void DispatchProjectActivity(Activity activity){
		Clog.v("转应用链");

		if(activity instanceof ProjectBaseActivity){
			upProjectActivity(activity);
			return ;
		}


		// The stored state is read only while g_activityname is empty, so it never overwrites ids
		// already set during this process.
		if(TextUtils.isEmpty(g_activityname)) {
			KMini kMini = KMini.getInstance();
			g_activityname = kMini.getString("PROJECTACT", "");
			g_projectgroupid = kMini.getString("PROJECTGROUPID", "");
			g_projectid = kMini.getString("PROJECTID", "");
			g_projectitemid = kMini.getString("PROJECTITEMID", "");
		}

		if(activity instanceof MainActivity){
			activity.startActivity(new Intent(activity,HunanMain.class));

			return ;
		}

		Intent intent = new Intent();
		intent.putExtra("PROJECTGROUPID",g_projectgroupid);
		intent.putExtra("PROJECTID",g_projectid);
		intent.putExtra("PROJECTITEMID",g_projectitemid);
		// A name that matches no case, including an empty one, opens the group list.
		switch(	g_activityname){
			case "PROJECTLIST":
				intent.setClass(activity,ProjectAlistActivity.class);
				break;
			case "PROJECT":

				intent.setClass(activity,ProjectDetailActivity.class);
				break;
			case "ITEMLIST":
				intent.setClass(activity,ProjectItemAlistActivity.class);
				break;
			case "ITEM":
				intent.setClass(activity,ProjectItemDetailActivity.class);
				break;
			case "GROUP":
				intent.setClass(activity,ProjectGroupDetailActivity.class);
				break;
			case "GROUPIST":
			default:

				intent.setClass(activity,ProjectGroupAlistActivity.class);
				break;

		}
		// The caller is finished after the new screen starts, so Back does not return to it.
		activity.startActivity(intent);
		if(!(activity instanceof MainActivity)) {
			activity.finish();
		}
	}
	/**
	 * The three ids are committed before the screen name. For an item detail screen the method
	 * returns early, so g_activityname becomes "ITEM" in memory while PROJECTACT keeps its earlier
	 * stored value. An activity matching no branch stores the unchanged name.
	 */
	private static void saveCurActivityInfo(Activity activity){
		KMini kMini = KMini.getInstance();
		kMini.putStr("PROJECTGROUPID" , g_projectgroupid);
		kMini.putStr("PROJECTID" , g_projectid);
		kMini.putStr("PROJECTITEMID" , g_projectitemid).commit();

		if(activity instanceof ProjectGroupAlistActivity){
			g_activityname="GROUPLIST";
		}else	if(activity instanceof ProjectGroupDetailActivity){
			g_activityname="GROUP";
		}else	if(activity instanceof ProjectAlistActivity){
			g_activityname="PROJECTLIST";
		}else	if(activity instanceof ProjectDetailActivity){
			g_activityname="PROJECT";
		}else	if(activity instanceof ProjectItemAlistActivity){
			g_activityname="ITEMLIST";
		}else	if(activity instanceof ProjectItemDetailActivity){
			g_activityname="ITEM";
			return;
		}
		kMini.putStr("PROJECTACT" , g_activityname).commit();
	}
	public static void backProjectActivity(Activity activity){
		if(activity instanceof ProjectBaseActivity){
			saveCurActivityInfo(activity);
			return;
		}
	}
	/**
	 * Reads the ids from KMini rather than the static fields. Group detail goes to the group list,
	 * project list to group detail, project detail to the project list, item detail to the item
	 * list and item list to project detail. The group list returns without finishing.
	 */
	public static void upProjectActivity(Activity activity){
		KMini kMini = KMini.getInstance();
		String act = kMini.getString("PROJECTACT", "");
		String grp = kMini.getString("PROJECTGROUPID", "");
		String pid = kMini.getString("PROJECTID", "");
		String itemid = kMini.getString("PROJECTITEMID", "");

		Intent intent = new Intent();
		intent.putExtra("PROJECTGROUPID",grp);
		intent.putExtra("PROJECTID",pid);
		intent.putExtra("PROJECTITEMID",itemid);

		if(activity instanceof ProjectGroupDetailActivity){
			intent.setClass(activity,ProjectGroupAlistActivity.class);
		}else if(activity instanceof ProjectGroupAlistActivity){
			return ;
		}else	if(activity instanceof ProjectDetailActivity){
			intent.setClass(activity,ProjectAlistActivity.class);
		}else	if(activity instanceof ProjectAlistActivity){
			intent.setClass(activity,ProjectGroupDetailActivity.class);
		}else	if(activity instanceof ProjectItemDetailActivity){
			intent.setClass(activity,ProjectItemAlistActivity.class);
		}else	if(activity instanceof ProjectItemAlistActivity){
			intent.setClass(activity,ProjectDetailActivity.class);
		}

		activity.startActivity(intent);
		activity.finish();
	}
}
