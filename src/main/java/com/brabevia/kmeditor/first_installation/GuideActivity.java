/*
 * Shows the guide images from pics in a ViewPager with a row of indicator dots, and leaves for the
 * main screen when the user skips or presses the button on the last page. The dots are the first
 * pics.length children of the layout with id ll, so that layout must hold at least that many image
 * views. Swiping, the next button and tapping a dot all end in setCurDot, which keeps currentIndex
 * and the single enabled dot in step with the page. Leaving stores APPRUNCOUNT as 1 through KMini
 * before calling AppKMEditor.gotoMain.
 */
package com.brabevia.kmeditor.first_installation;

import android.content.Context;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.PageViewAdapter;
import com.brabevia.kmeditor.setting.StatusBarActivity;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMini;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页 。
 * 使用原生的ViewPager来处理
 */

public class GuideActivity extends StatusBarActivity implements OnClickListener, OnPageChangeListener {

	//定义ViewPager对象
	private ViewPager vp;

	//定义ViewPager适配器
	private PageViewAdapter vpAdapter;
 
	//定义一个ArrayList来存放View
	private List<View> views;

	//引导图片资源
	private static final int[] pics = {R.drawable.guide_page1, R.drawable.guide_page2, R.drawable.guide_page3};
 
	//底部小点的图片
	private ImageView[] dots;

	//记录当前选中位置
	private int currentIndex;
 
	private ImageView btnskip, btnnext;

	/**
	 * Static and set to the application context in onCreate, so it can be read without an instance
	 * and outlives this activity.
	 */
	public static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		context = getApplicationContext();
		// 初始化页面
		views = new ArrayList<>();

		//初始化引导图片列表
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		// One ImageView per entry in pics, in the same order, so page i shows pics[i] and matches
		// dot i.
		for(int i=0; i<pics.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(params);
			imageView.setImageResource(pics[i]);
			views.add(imageView);
		}

		vp = (ViewPager) findViewById(R.id.viewpager);

		//初始化Adapter
		vpAdapter = new PageViewAdapter(views);

		// With this activity registered as the page listener below, onPageSelected keeps the dot
		// and the next button image in step with the page.
		vp.setAdapter(vpAdapter);

		//绑定回调
		vp.setOnPageChangeListener(this);

		btnskip = (ImageView) findViewById(R.id.btnskip);
		btnskip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//更新已经运行过的标记
				KMini.getInstance().putInt("APPRUNCOUNT", 1).commit();
				AppKMEditor.gotoMain(GuideActivity.this, 0);
			}
		});
		btnnext = (ImageView) findViewById(R.id.btnnext);
		btnnext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pages 0 and 1 advance by one; on page 2 the press leaves the guide like the skip
				// button. For example, on page 1 it calls setCurView(2), which fires
				// onPageSelected(2) and swaps the button image to guide_start.
				int position = Integer.valueOf(vp.getCurrentItem());
				if( position < 2 ) {
					setCurView(position + 1);
				}else{
					//最后一页时
					//更新已经运行过的标记
					KMini.getInstance().putInt("APPRUNCOUNT", 1).commit();
					AppKMEditor.gotoMain(GuideActivity.this, 0);
				}
				Clog.v("position=" + position);
			}
		});
 
		// 初始化底部小点
		initDots();
	}

	@Override
	protected int defaultStatusBarColor() {
		return getResources().getColor(R.color.colorOrange);
	}

	//初始化底部小点
	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
 
		dots = new ImageView[pics.length];

		//循环取得小点图片
		for (int i = 0; i < pics.length; i++) {
			// Dots are taken by child position, so child i of the layout must be an ImageView; the
			// tag i lets onClick map a tapped dot back to its page.
			dots[i] = (ImageView) ll.getChildAt(i);
			dots[i].setEnabled(false);//都设为未选中
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);//设置位置tag，方便取出与当前位置对应
		}

		currentIndex = 0;
		// Only the first dot starts enabled, matching the ViewPager's initial page 0.
		dots[currentIndex].setEnabled(true);//设置为选中状态
	}

	//设置当前视图
	private void setCurView(int position) {
		// Out-of-range positions are ignored rather than passed to the ViewPager.
		if (position < 0 || position >= pics.length) {
			return;
		}
 
		vp.setCurrentItem(position);
	}

	//设置当前指示点
	private void setCurDot(int positon) {
		// Returns early for invalid positions and for the dot that is already current, so when a
		// dot tap reaches this method twice, the second call changes nothing.
		if (positon < 0 || positon > pics.length - 1 || currentIndex == positon) {
			return;
		}

		// The enabled state is what marks the selected dot, so exactly one dot is enabled after
		// each change.
		dots[positon].setEnabled(true);
		dots[currentIndex].setEnabled(false);

		currentIndex = positon;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
 
	}


	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
 
	}


	@Override
	public void onPageSelected(int arg0) {
		//设置底部小点选中
		setCurDot(arg0);

		// Page 2 is the last page, where the next button shows the start image; any other page
		// restores the next image.
		if( arg0 == 2){
			btnnext.setImageResource(R.drawable.guide_start);
		}else{
			btnnext.setImageResource(R.drawable.guide_next);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag holds the dot's index from initDots; setCurView moves the pager and setCurDot
		// updates the dots directly.
		int position = (Integer) v.getTag();
		setCurView(position);
		setCurDot(position);
	}
 
}
