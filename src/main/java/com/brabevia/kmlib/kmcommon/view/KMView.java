package com.brabevia.kmlib.kmcommon.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmlib.kmcommon.common.KMLog;
import com.brabevia.kmlib.kmwidget.KMLongClickImageView;

public abstract class KMView
{

	/**
	 * KMLog 静态对象
	 */
	public static final KMLog Log = KMLog.getLog("KMView");

	/**
	 * 通过 Activity 和 android.R.id.id 获取 View
	 * @param activity
	 * @param viewid
	 * @return	如果未找到，返回null
	 */
	public static View findViewById(Activity activity, int viewid)
	{
		// Any exception from the lookup is swallowed and reported as not found, the same as a
		// missing id.
		if(activity == null)
			return null;
		try
		{
			return activity.findViewById(viewid);
		}
		catch(Throwable e)
		{
			return null;
		}
	}

	/**
	 * 通过 android.R.id.id 查找父View中的子View
	 * @param view
	 * @param viewid
	 * @return 如果未找到，返回null
	 */
	public static View findViewById(View view, int viewid)
	{
		if(view == null)
			return null;
		try
		{
			return view.findViewById(viewid);
		}
		catch(Throwable e)
		{
			return null;
		}
	}
	
	/**
	 * 检查并获取父控件
	 * @param child
	 * @param clazz
	 * @return 如果未找到，返回null
	 */
	public static <V extends View> V findParent(View child, Class<V> clazz)
	{
		if(child == null || clazz == null)
			return null;
		try
		{
			ViewParent parent = child.getParent();
			// Walks the ViewParent chain upward. The top of the chain is usually a ViewParent that
			// is not a View, so it fails the class test and the loop ends at null.
			while(parent != null)
			{
				if(clazz.isAssignableFrom(parent.getClass()))
					return (V)parent;
				parent = parent.getParent();
			}
		}
		catch(Throwable e)
		{
			/* nothing */
		}
		return null;
	}

	/**
	 * 检查view自己是否是，如果不是递归检查父控件
	 * @param view
	 * @param clazz
	 * @return 如果未找到，返回null
	 */
	public static <V extends View> V findParentOrMe(View view, Class<V> clazz)
	{
		if(view == null|| clazz == null)
			return null;
		
		if(clazz.isAssignableFrom(view.getClass()))
			return (V)view;
		else
			return findParent(view, clazz);
	}

	/**
	 * 递归检查子View
	 * @param parent
	 * @param clazz
	 * @return 如果未找到，返回null
	 */
	public static <V extends View> V findChild(View parent, Class<V> clazz)
	{
		return findChild(parent, clazz, true);
	}

	/**
	 * 递归或即时地检查子View
	 * @param parent	父View
	 * @param clazz		class
	 * @param depth		true: 递归; false: 即时
	 * @return 如果未找到，返回null
	 */
	public static <V extends View> V findChild(View parent, Class<V> clazz, boolean depth)
	{
		/* bad parents */
		if(parent == null || clazz == null)
			return null;
		/* happy parents */
		if (parent instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) parent;
			int count = vg.getChildCount();
			for (int i = 0; i < count; i++)
			{
				View child = vg.getChildAt(i);
				if (child == null)
					continue;
				
				// Depth-first in child order: a matching direct child wins before its own subtree
				// is searched, so the first match in that order is returned.
				if (clazz.isAssignableFrom(child.getClass()))
				{
					return (V)child;
				}
				else if(depth)
				{
					View target = findChild(child, clazz, true);
					if (target != null)
					{
						return (V)target;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 递归检查子View, 检查view自己是否是
	 * @param view
	 * @param clazz
	 * @return 如果未找到，返回null
	 */
	public static <V extends View> V findChildOrMe(View view, Class<V> clazz)
	{
		return findChildOrMe(view, clazz, true);
	}

	/**
	 * 递归或即时地检查子View，检查view自己是否是
	 * @param view		View
	 * @param clazz		class
	 * @param depth		true: 递归; false: 即时
	 * @return 如果未找到，返回null
	 */
	public static <V extends View> V findChildOrMe(View view, Class<V> clazz, boolean depth)
	{
		if(view == null || clazz == null)
			return null;
		if (clazz.isAssignableFrom(view.getClass()))
			return (V)view;
		else
			return findChild(view, clazz, depth);
	}
	
	/**
	 * 根据资源id、Drawable或Bitmap生成Drawable对象
	 * @param view
	 * @param param
	 * @return
	 */
	public static Drawable getDrawable(View view, Object param)
	{
		if(view == null)
			return null;
		if(param == null)
			return null;
		
		try
		{
			if(param instanceof Integer)
			{
				int resid = (Integer)param;
				if(resid == 0)
					return null;
				// A resource id of 0 is never valid, so it maps to null instead of a lookup that
				// would throw.
				return view.getResources().getDrawable(resid);
			}
			else if(param instanceof Drawable)
			{
				return (Drawable)param;
			}
			else if(param instanceof Bitmap)
			{
				// The bitmap is wrapped with the view's Resources so that its density is applied.
				// Any type other than Integer, Drawable or Bitmap gives null.
				return new BitmapDrawable(view.getResources(), (Bitmap)param);
			}
		}
		catch(Throwable e)
		{
			Log.e("KMView.getViewDrawable(.., ..) failed for %s", e.toString());
		}
		return null;
	}

	/**
	 * 设置图像
	 * @param view
	 * @param content
	 */
	public static void setViewContent(ImageView view, Object content)
	{
		if(view == null)
			return;
		if(content == null)
		{
			view.setImageDrawable(null);
		}
		else
		{
			try
			{
				if(content instanceof Integer)
				{
					int resid = (Integer)content;
					// A null or 0 value clears the image. Any unsupported type is ignored and
					// leaves the current image in place.
					if(resid == 0)
						view.setImageDrawable(null);
					else
						view.setImageResource(resid);
				}
				else if(content instanceof Drawable)
				{
					view.setImageDrawable((Drawable)content);
				}
				else if(content instanceof Bitmap)
				{
					view.setImageBitmap((Bitmap)content);
				}
			}
			catch(Throwable e)
			{
				Log.e("KMView.setViewContent(ImageView, ..) failed for %s", e.toString());
			}
		}
	}
	
	/**
	 * 设置文字内容
	 * @param view
	 * @param content
	 */
	public static void setViewContent(TextView view, Object content)
	{
		if(view == null)
			return;
		if(content == null)
		{
			view.setText("");
		}
		else
		{
			try
			{
				if(content instanceof Integer)
				{
					int resid = (Integer)content;
					if(resid == 0)
						view.setText("");
					else
						view.setText(resid);
				}
				else if(content instanceof CharSequence)
				{
					view.setText((CharSequence)content);
				}
				else
				{
					// Other objects are shown through toString(), so a value of 12.5 is shown as
					// "12.5".
					view.setText(content.toString());
				}
			}
			catch(Throwable e)
			{
				Log.e("KMView.setViewContent(TextView, ..) failed for %s", e.toString());
			}
		}
	}
	
	/**
	 * 设置文字内容和图标
	 * @param view
	 * @param content
	 * @param left
	 */
	public static void setViewContent(TextView view, Object content, Object left)
	{
		setViewContent(view, content, left, null, null, null);
	}
	
	/**
	 * 设置文字内容和图标
	 * @param view		TextView
	 * @param content	字符串或字符串资源
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom	图标
	 */
	public static void setViewContent(TextView view, Object content, Object left, Object top, Object right, Object bottom)
	{
		if(view == null)
			return;
		
		setViewContent(view, content);
		setTextViewIcon(view, left, top, right, bottom);
	}
	
	/**
	 * 设置图标
	 * @param view
	 * @param left
	 */
	public static void setTextViewIcon(TextView view, Object left)
	{
		setTextViewIcon(view, left, null, null, null);
	}
	
	/**
	 * 设置图标
	 * @param view
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public static void setTextViewIcon(TextView view, Object left, Object top, Object right, Object bottom)
	{
		if(view == null)
			return;
		
		// Each side goes through getDrawable, so null, 0 or an unsupported type leaves that side
		// without an icon.
		view.setCompoundDrawablesWithIntrinsicBounds(
				getDrawable(view, left), 
				getDrawable(view, top), 
				getDrawable(view, right), 
				getDrawable(view, bottom));
	}
	
	/**
	 * 实现TextView的跑马灯
	 * @param view
	 * @param limit
	 */
	public static void setTextViewMarquee(TextView view, int limit)
	{
		if(view == null)
			return;
		
		// Marquee scrolling only runs on a single-line view, and only while the view is selected
		// or focused. setSelected(true) starts it without needing focus.
		view.setSingleLine(true);
		view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		view.setMarqueeRepeatLimit(limit);
		view.setSelected(true);
	}

	/**
	 * 实现TextView的跑马灯
	 * @param view
	 */
	public static void setTextViewMarquee(TextView view)
	{
		// A limit of -1 makes the marquee repeat with no end.
		setTextViewMarquee(view, -1);
	}
	
	/**
	 * 获取TextView的文字
	 * @param view
	 * @return
	 */
	public static String getText(TextView view)
	{
		// Never returns null: a null view or null text gives "".
		if(view == null)
			return "";
		
		CharSequence text = view.getText(); 
		if(text == null)
			return "";
		else
			return text.toString();
	}
	
	/**
	 * 获取textview中的整型值,失败返回defaultVal
	 * @param textview
	 * @param defaultVal
	 * @return
	 */
	public static int getInt(TextView textview, int defaultVal)
	{
		if(textview == null)
			return defaultVal;
		try
		{
			// parseInt does not trim, so " 12" falls back to defaultVal. A null view also returns
			// defaultVal.
			return Integer.parseInt(textview.getText().toString());
		}
		catch(NumberFormatException e)
		{
			return defaultVal;
		}
	}

	/**
	 * 获取textview中的浮点值,失败返回defaultVal
	 * @param textview
	 * @param defaultVal
	 * @return
	 */
	public static float getFloat(TextView textview, float defaultVal)
	{
		if(textview == null)
			return defaultVal;
		try
		{
			// parseFloat trims whitespace and accepts forms like "1e3", so " 12" gives 12.0 here
			// but defaultVal in getInt.
			return Float.parseFloat(textview.getText().toString());
		}
		catch(NumberFormatException e)
		{
			return defaultVal;
		}
	}
	
	/**
	 * 获取View的Tag
	 * @param view
	 * @return
	 */
	public static int ViewTag(View view)
	{
		// Returns -1 for a null view, a missing or empty tag, or a tag that is not an integer. A
		// tag that really is -1 looks the same as these. An Integer tag of 5 gives "5" and then 5.
		if(view == null)
			return -1;
		Object tag = view.getTag();
		if(tag == null)
			return -1;
		String str = tag.toString();
		if(str.length() == 0)
			return -1;
		try
		{
			return Integer.parseInt(str);
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * 添加View的OnclickListener,并返回View
	 * @param activity
	 * @param viewid
	 * @param listener
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T setOnclicker(Activity activity, int viewid, View.OnClickListener listener)
	{
		// The activity must not be null. T is an unchecked cast, so a wrong T only fails where the
		// caller assigns the result.
		View child = (View)activity.findViewById(viewid);
		if(child != null)
			child.setOnClickListener(listener);
		return (T) child;
	}
	
	/**
	 * 添加View的onclickListener,并返回view,如果没有找到,返回null
	 * @param dialog
	 * @param viewid
	 * @param listener
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T setOnclicker(Dialog dialog, int viewid, View.OnClickListener listener)
	{
		View child = (View)dialog.findViewById(viewid);
		if(child != null)
			child.setOnClickListener(listener);
		return (T) child;
	}

	/**
	 * 添加View的onclickListener,并返回view,如果没有找到,返回null
	 * @param view
	 * @param viewid
	 * @param listener
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T setOnclicker(View view, int viewid, View.OnClickListener listener)
	{
		View child = (View)view.findViewById(viewid);
		if(child != null)
			child.setOnClickListener(listener);
		return (T) child;
	}
	
	/**
	 * 添加View的longclicklistener
	 * @param activity
	 * @param viewid
	 * @param listener
	 */
	public static void ViewSetOnLongclicker(Activity activity, int viewid, View.OnLongClickListener listener)
	{
		View child = (View)activity.findViewById(viewid);
		if(child != null)
			child.setOnLongClickListener(listener);
	}
	
	/**
	 * 设置View的文字,没找找到控件不做任何处理
	 * @param activity
	 * @param viewid
	 */
	public static void ViewSetText(Activity activity, int viewid, String txt)
	{
		View view = activity.findViewById(viewid);
		if(view instanceof TextView)
			((TextView)view).setText(txt);
	}
	
	/**
	 * 设置view的visibility,View.GONE,View.INVISIBLE,View.VISIBLE
	 * @param view
	 * @param viewid
	 * @param visibility
	 */
	public static void setVisibility(View view, int viewid, int visibility)
	{
		View child = view.findViewById(viewid);
		if(child != null)
			child.setVisibility(visibility);
	}

	/**
	 * 设置View的visibility,View.GONE,View.INVISIBLE,View.VISIBLE
	 * @param activity
	 * @param viewid
	 */
	public static void setVisibility(Activity activity, int viewid, int visibility)
	{
		View view = activity.findViewById(viewid);
		if(view != null)
			view.setVisibility(visibility);
	}
	
	/**
	 * 添加View的OnTouchListener
	 * @param view
	 * @param viewid
	 * @param listener
	 */
	public static void ViewSetOnTouch(View view, int viewid, View.OnTouchListener listener)
	{
		View child = view.findViewById(viewid);
		if(child != null)
			child.setOnTouchListener(listener);
	}
	
	/**
	 * 添加View的OnTouchListener
	 * @param activity
	 * @param viewid
	 * @param listener
	 */
	public static void ViewSetOnTouch(Dialog activity, int viewid, View.OnTouchListener listener)
	{
		View view = activity.findViewById(viewid);
		if(view != null)
			view.setOnTouchListener(listener);
	}

	/**
	 * 设置父view中的子textview的文字,没找找到控件不做任何处理
	 * @param view
	 * @param viewid
	 * @param title
	 */
	public static void setText(View view, int viewid, String title)
	{
		TextView child = (TextView)view.findViewById(viewid);
		if(child != null)
			child.setText(title);
	}

	/**
	 * 设置父Activity中的子textview的文字,没找找到控件不做任何处理
	 * @param activity
	 * @param viewid
	 * @param title
	 */
	public static void setText(Activity activity, int viewid, String title)
	{
		TextView textView = (TextView)activity.findViewById(viewid);
		if(textView != null)
			textView.setText(title);
	}

	/**
	 * 设置长按事件
	 * @param father
	 * @param viewID
	 * @param listener
	 * @param interval
	 */
	public static void SetOnLongClickRepeater(View father, int viewID, KMLongClickImageView.RepeatListener listener, int interval)
	{
		KMLongClickImageView imageView = (KMLongClickImageView)father.findViewById(viewID);
		if(imageView != null)
			imageView.setRepeat(listener, interval);
	}
	
	/**
	 * 设置长按监听事件
	 * @param father
	 * @param viewID
	 * @param listener
	 * @param interval
	 */
	public static void SetOnLongclicker(View father, int viewID, View.OnLongClickListener listener, int interval)
	{
		View view = father.findViewById(viewID);
		if(view != null)
			view.setOnLongClickListener(listener);
	}

	/**
	 * 获取View在屏幕上的位置矩形
	 * @param view 不允许为空
	 * @return
	 */
	public static Rect getViewLocation(View view)
	{
		// The view must not be null. Left and top are screen coordinates.
		Rect location = new Rect();
		
		int[] locs = new int[2];
		view.getLocationOnScreen(locs);
		location.left = locs[0];
		location.top = locs[1];
		// Right and bottom add the view's laid-out size, as it stands on the screen.
		location.right = location.left + view.getWidth();
		location.bottom = location.top + view.getHeight();
		return location;
	}
	
}
