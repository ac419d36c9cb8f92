/*
 * Settings hub. It inflates system_setting into content34 and wires its rows to the printer
 * connection dialog, the font and image screens, the font manager, the template list, the version
 * check, the version history and the language picker. It also shows the app version. onResume
 * shows the current printer name in upper case. The static mActivity points at the live instance,
 * so notifyTextView can be called from elsewhere to refresh that name; onDestroy clears it.
 */
package com.brabevia.kmeditor.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.cloud.KMTemplateActivity;
import com.brabevia.kmeditor.dialog.DialogConnectMode;
import com.brabevia.kmeditor.dialog.DialogSelectLanguage;
import com.brabevia.kmeditor.font.FontActivity;
import com.brabevia.kmeditor.tool.utility;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

public class SystemActivity extends Activity
{
    /**
     * Set in onCreate and cleared in onDestroy, so it is null while no instance exists and
     * notifyTextView then does nothing.
     */
    private static SystemActivity mActivity;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system);
        
        mActivity=this;
              
        LinearLayout cview =(LinearLayout) this.findViewById(R.id.content34);
        LayoutInflater mInflater = LayoutInflater.from(this);
		View view = mInflater.inflate(R.layout.system_setting, null );
		cview.addView(view);		
		
		init();
		
		ImageView goback=(ImageView) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View v)
			{
				SystemActivity.this.finish();
			}
		 });
		 
		 SharedPreferences sp = this.getSharedPreferences("language", MODE_PRIVATE);
		 // 读取SharedPreferences中需要的数据
		 final String value = sp.getString("language", "");
		 
		 findViewById(R.id.changelanguage).setOnClickListener(new View.OnClickListener()
		 {
			 @Override
			 public void onClick(View arg0)
			 {
				DialogSelectLanguage.show(SystemActivity.this,value);
			 }
		 });
		 
		 TextView tview=(TextView) view.findViewById(R.id.textView22);
		 tview.setText(utility.appVersion);
		
    }
    
    // 显示当前打印机名称
    protected void onResume() {
        super.onResume();

        TextView tview = (TextView) findViewById(R.id.textViewprintname);
        // No printer chosen yet: the device has no name.
        String name = kmhelperGlobal.getInstance().getDevice().getName();
        // A null name shows as an empty string; otherwise, for example, "km-118" shows as
        // "KM-118".
        tview.setText(name == null ? "" : name.toUpperCase());
    }
    
    void init()
    {
         LinearLayout pLayout=(LinearLayout) findViewById(R.id.print);
         pLayout.setOnClickListener(new View.OnClickListener()
         {
			@Override
			public void onClick(View v)
			{
				DialogConnectMode.show(SystemActivity.this);
			}
         });
         
         
         LinearLayout fontSelect=(LinearLayout) findViewById(R.id.fontselect);
         fontSelect.setOnClickListener(new View.OnClickListener()
         {
			@Override
			public void onClick(View v)
			{
				Intent it=new Intent();
				// Starts from kmhelperGlobal's theActivity rather than this activity, so that
				// field must be set. The image row does the same, while the font manager and
				// template rows start from this activity.
				it.setClass(kmhelperGlobal.getInstance().theActivity, SystemFontActivity.class);
				kmhelperGlobal.getInstance().theActivity.startActivity(it);
				
			}
         });
         
         LinearLayout imageSelect=(LinearLayout) findViewById(R.id.image);
         imageSelect.setOnClickListener(new View.OnClickListener()
         {
			@Override
			public void onClick(View v)
			{
				Intent it=new Intent();
				it.setClass(kmhelperGlobal.getInstance().theActivity, SystemImageActivity.class);
				kmhelperGlobal.getInstance().theActivity.startActivity(it);
			}
         });
         
         LinearLayout fontmanger=(LinearLayout) findViewById(R.id.fontmanger);
         fontmanger.setOnClickListener(new View.OnClickListener()
         {
			@Override
			public void onClick(View v)
			{
				Intent it=new Intent();
				it.setClass(SystemActivity.this, FontActivity.class);
				SystemActivity.this.startActivity(it);
			}
         });
         
         LinearLayout templete=(LinearLayout) findViewById(R.id.templete);
         templete.setOnClickListener(new View.OnClickListener()
         {
			@Override
			public void onClick(View v)
			{
				Intent it=new Intent();
				it.setClass(SystemActivity.this,KMTemplateActivity.class);
				SystemActivity.this.startActivity(it);
			}
         });

         findViewById(R.id.checkversion).setOnClickListener(new View.OnClickListener()
         {
			@Override
			public void onClick(View v)
			{
				utility.CheckVersion(SystemActivity.this,  true);
			}
        	 
         });
         
		 findViewById(R.id.getverisonhistory).setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View v)
			{
				utility.showVersion(SystemActivity.this,  false);
			}
		 });
		 
    }
    
    /**
     * Clears the static reference so that notifyTextView does nothing once this activity is gone.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        
        mActivity=null;
    }
    
    public static void notifyTextView()
    {
    	if (mActivity != null) {
    		// Calls onResume again to re-read the device name and redraw textViewprintname.
    		mActivity.onResume();
    	}
    }
    
}
