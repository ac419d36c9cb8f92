/*
 * Gets the framework window manager by reflection and reads its private mRoots collection,
 * wrapping each root in a ViewInfo that holds the root's view, context, activity, title and
 * mAppVisible flag. Every lookup (count, by class, by simple name, by title, active or main
 * activity) calls getViewInfos to build a fresh list and then filters it or picks from it, so
 * nothing is cached between calls. Lists keep mRoots order. getActiveActivity and the getActivity
 * variants take the last match, and getMainActivity takes the first. Failures are logged and
 * become null or zero.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMClass;
import com.brabevia.kmlib.kmcommon.common.KMLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Window信息管理类
 */
public abstract class KMWindow
{

	/**
	 * KMLog 静态对象
	 */
	public static final KMLog Log = KMLog.getLog("KMWindow");

	/**
	 * 获取窗口管理器
	 */
	public static Object getWindowManager()
	{
		// clazz stays null when WindowManagerGlobal cannot be loaded, which selects the
		// WindowManagerImpl branch below.
		Class<?> clazz;
		try
		{
			clazz = Class.forName("android.view.WindowManagerGlobal");
			Log.d("getWindowManager() with android.view.WindowManagerGlobal");
		}
		catch(ClassNotFoundException e)
		{
			clazz = null;
			Log.d("getWindowManager() without android.view.WindowManagerGlobal");
		}
		
		Object target;
		if(clazz != null)
		{
			// A null parameter-type array asks for the no-argument getInstance, and invoking it
			// with a null receiver calls it as a static method.
			Method method = KMClass.getMethod(clazz, "getInstance", (Class[]) null);
			if(method == null)
			{
				Log.e("getWindowManager() failed for getInstance failed.");
				return null;
			}
			try
			{
				target = method.invoke(null);
			}
			catch(IllegalArgumentException e)
			{
				Log.e("getWindowManager() failed for getInstance failed for IllegalArgumentException.");
				return null;
			}
			catch(IllegalAccessException e)
			{
				Log.e("getWindowManager() failed for getInstance failed for IllegalAccessException.");
				return null;
			}
			catch(InvocationTargetException e)
			{
				Log.e("getWindowManager() failed for getInstance failed for InvocationTargetException.");
				return null;
			}
		}
		else
		{
			// Fallback path: WindowManagerImpl.getDefault() is used instead, with the same lookup
			// and invoke steps and the same failure handling.
			try
			{
				clazz = Class.forName("android.view.WindowManagerImpl");
			}
			catch(ClassNotFoundException e)
			{
				Log.e("KMWindow.getWindowManager() failed for android.view.WindowManagerImpl class not found.");
				return null;
			}
			
			Method method = KMClass.getMethod(clazz, "getDefault", (Class[]) null);
			if(method == null)
			{
				Log.e("KMWindow.getWindowManager() failed for getDefault failed.");
				return null;
			}
			try
			{
				target = method.invoke(null);
			}
			catch(IllegalArgumentException e)
			{
				Log.e("KMWindow.getWindowManager() failed for getDefault failed for IllegalArgumentException.");
				return null;
			}
			catch(IllegalAccessException e)
			{
				Log.e("KMWindow.getWindowManager() failed for getDefault failed for IllegalAccessException.");
				return null;
			}
			catch(InvocationTargetException e)
			{
				Log.e("KMWindow.getWindowManager() failed for getDefault failed for InvocationTargetException.");
				return null;
			}
		}
		// A reflective call that succeeds but returns null is treated as a failure, so callers
		// only need to check for null.
		if(target == null)
		{
			Log.e("KMWindow.getWindowManager() failed for return value is null.");
			return null;
		}
		return target;
	}

	/**
	 * 针对Activity的信息统一管理
	 */
	public static class ViewInfo
	{
		/**
		 * Activity对象
		 */
		public final Activity mActivity;
		/**
		 * View对象
		 */
		public final View mView;
		/**
		 * Context对象
		 */
		public final Context mContext;
		/**
		 * Title字符串
		 */
		public final CharSequence mTitle;
		/**
		 * mAppVisible值
		 */
		public final boolean mAppVisible;
		/**
		 * mRoots里的数据对象
		 */
		public final Object mRoot;

		/**
		 * 保存指定信息
		 * @param root
		 */
		public ViewInfo(Object root) throws ClassCastException
		{
			// Each value is derived from the one read before it (mView gives mContext, which gives
			// mActivity, which gives mTitle), so this order must be kept. If mView is null,
			// getContext() throws and getViewInfos skips this root.
			mRoot = root;
			mAppVisible = KMClass.getFieldBoolean(root, "mAppVisible");
			mView = (View)KMClass.getFieldObject(mRoot, "mView");
			mContext = mView.getContext();
			// mActivity is null when KMContext.getActivity finds no Activity for the context;
			// mTitle is then null too.
			mActivity = KMContext.getActivity(mContext);
			mTitle = mActivity == null ? null : mActivity.getTitle();
		}

		/**
		 * 获取TaskId
		 * @return 成功返回TaskId, 返回0表示失败
		 */
		public int getTaskId()
		{
			// A root without an Activity reports 0.
			return mActivity == null ? 0 : mActivity.getTaskId();
		}

		/**
		 * 转换成易读的字符串, 用于打印信息
		 */
		@Override
		public String toString()
		{
			return String.format("ViewInfo.%s [TaskId=%d, mTitle=%s, mAppVisible=%s]",
					mContext == null ? null : mContext.getClass().getSimpleName(),
					getTaskId(),
					mTitle, mAppVisible);
		}

	}

	/**
	 * 获取ViewInfo的列表
	 * @return 获取失败返回null
	 */
	public static ArrayList<ViewInfo> getViewInfos()
	{
		final Object wmObject = getWindowManager();
		if(wmObject == null)
			return null;

		final ArrayList<ViewInfo> viewInfos = new ArrayList<>();
		try
		{			
			// An object that implements WindowManager is read as holding mRoots as an array. Any
			// other object is expected to hold an Iterable, and a failed cast makes the whole call
			// return null.
			if(wmObject instanceof WindowManager)
			{
				/* WindowManagerImpl */
				Object[] objects = (Object[])KMClass.getFieldObject(wmObject, "mRoots");
				if(objects != null)
				{
					for(int nIndex = 0; nIndex < objects.length; ++nIndex)
					{
						Object object = objects[nIndex];
						// Each root is wrapped separately, so one root that fails to convert is
						// logged and skipped and does not lose the rest of the list.
						try
						{
							viewInfos.add(new ViewInfo(object));
						}
						catch(Throwable e)
						{
							Log.w("KMWindow.getViewInfos() new ViewInfo(%s) failed.", object);
						}
					}
				}
			}
			else
			{
				/* WindowManagerGlobal */
				Iterable<?> list = (Iterable<?>)KMClass.getFieldObject(wmObject, "mRoots");
				if(list != null)
				{
					for(Object object : list)
					{
						try
						{
							viewInfos.add(new ViewInfo(object));
						}
						catch(Throwable e)
						{
							Log.w("KMWindow.getViewInfos() new ViewInfo(%s) failed.", object);
						}
					}
				}
			}
		}
		catch(ClassCastException e)
		{
			Log.e("KMWindow.getViewInfos() failed for %s", e.toString());
			return null;
		}
		catch(final Throwable e)
		{
			Log.e("KMWindow.getViewInfos() failed for %s", e.toString());
			return null;
		}
		return viewInfos;
	}

	/**
	 * 获取View计数
	 * @return
	 */
	public static int getViewCount()
	{
		return getViewCount(true);
	}

	/**
	 * 获取View计数
	 * @param skipDialogs 是否忽略没有 Activity 的对象, 一般指的是 Dialog 对象
	 * @return
	 */
	public static int getViewCount(boolean skipDialogs)
	{
		// A failed lookup counts as 0 views, the same result as having no windows.
		final ArrayList<ViewInfo> viewInfos = getViewInfos();
		if(viewInfos == null)
			return 0;

		int viewCount = 0;
		for(ViewInfo viewInfo : viewInfos)
		{
			/* 跳过没有 Activity 的对象 */
			if(skipDialogs && viewInfo.mActivity == null)
				continue;
			++viewCount;
		}
		return viewCount;
	}

	/**
	 * 获取指定 Activity 的ViewInfo列表
	 * @return 获取失败返回null
	 */
	public static ArrayList<ViewInfo> getViewInfos(Class<?> clazz)
	{
		if(clazz == null)
			return null;

		final ArrayList<ViewInfo> views = getViewInfos();
		if(views == null)
			return null;

		final ArrayList<ViewInfo> viewInfos = new ArrayList<>();
		for(ViewInfo info : views)
		{
			// The class is compared with ==, so subclasses of clazz do not match.
			if(info.mActivity != null && info.mActivity.getClass() == clazz)
				viewInfos.add(info);
		}
		return viewInfos;
	}

	/**
	 * 获取指定 Activity 的ViewInfo列表
	 * @return 获取失败返回null
	 */
	public static ArrayList<ViewInfo> getViewInfos(String name)
	{
		if(TextUtils.isEmpty(name))
			return null;
		// A name containing a dot is treated as a fully qualified class name and matched by exact
		// class. Otherwise it is compared with each Activity's simple name, so "MainActivity"
		// matches a class of that name in any package.
		if(name.indexOf('.') >= 0)
		{
			try
			{
				return getViewInfos(Class.forName(name));
			}
			catch(ClassNotFoundException e)
			{
				Log.e("KMWindow.getViewInfos(%s) failed for %s", name, e.toString());
				return null;
			}
		}

		final ArrayList<ViewInfo> views = getViewInfos();
		if(views == null)
			return null;

		final ArrayList<ViewInfo> viewInfos = new ArrayList<>();
		for(ViewInfo info : views)
		{
			if(info.mActivity != null && name.equals(info.mActivity.getClass().getSimpleName()))
				viewInfos.add(info);
		}
		return viewInfos;
	}

	/**
	 * 获取ViewInfo列表
	 */
	public static ArrayList<ViewInfo> getViewInfosByTitle(String title)
	{
		// An empty or null title returns every root unfiltered, including roots with no Activity.
		if(TextUtils.isEmpty(title))
			return getViewInfos();
	
		final ArrayList<ViewInfo> views = getViewInfos();
		if(views == null)
			return null;

		final ArrayList<ViewInfo> viewInfos = new ArrayList<>();
		for(ViewInfo info : views)
		{
			// Titles are compared ignoring case, so "Settings" matches "SETTINGS"; roots without
			// an Activity or title never match.
			if(info.mActivity != null && info.mTitle != null && title.equalsIgnoreCase(info.mTitle.toString()))
				viewInfos.add(info);
		}
		return viewInfos;
	}
	
	/**
	 * 获取前端活动的Activity
	 * @return 失败返回null
	 */
	public static Activity getActiveActivity()
	{
		final ArrayList<ViewInfo> viewInfos = getViewInfos();
		if(viewInfos == null || viewInfos.size() <= 0)
			return null;
		
		// Scans from the newest root backwards. For roots [A, dialog, B] it returns B; for [A,
		// dialog without Activity] it returns A.
		for(int nIndex = viewInfos.size() - 1; nIndex >= 0; --nIndex)
		{
			ViewInfo viewInfo = viewInfos.get(nIndex);
			if(viewInfo.mActivity != null)
				return viewInfo.mActivity;
		}

		/* 没有找到 Activity 时使用 KMApplication 记录的当前 Activity */
		return KMApplication.getCurrentActivity();
	}
	
	/**
	 * 获取主Activity
	 */
	public static Activity getMainActivity()
	{
		final ArrayList<ViewInfo> viewInfos = getViewInfos();
		if(viewInfos == null || viewInfos.size() <= 0)
			return null;
	
		Clog.v("getMainActivity=" + viewInfos.size());
		// Scans from the oldest root, so the first root that has an Activity is treated as the
		// main one.
		for(int nIndex = 0; nIndex < viewInfos.size(); ++nIndex)
		{
			ViewInfo viewInfo = viewInfos.get(nIndex);
			if(viewInfo.mActivity != null)
				return viewInfo.mActivity;
		}
		return null;
	}

	/**
	 * 获取指定类型的Activity
	 * @param cls
	 * @return 失败返回null
	 */
	public static Activity getActivity(Class<?> cls)
	{
		final ArrayList<ViewInfo> views = getViewInfos(cls);
		if(views == null || views.size() <= 0)
			return null;
	
		// When several roots match, the last one in mRoots order wins.
		final ViewInfo viewInfo = views.get(views.size() - 1);
		return viewInfo.mActivity;
		
	}

	/**
	 * 获取指定类型的Activity
	 * @param name
	 * @return 获取失败返回null
	 */
	public static Activity getActivity(String name)
	{
		final ArrayList<ViewInfo> views = getViewInfos(name);
		if(views == null || views.size() <= 0)
			return null;
	
		// Same pick-last rule, using the dotted-name or simple-name match from
		// getViewInfos(String).
		final ViewInfo viewInfo = views.get(views.size() - 1);
		return viewInfo.mActivity;
	}

	/**
	 * 获取指定标题的Activity
	 */
	public static Activity getActivityByTitle(String title)
	{
		final ArrayList<ViewInfo> views = getViewInfosByTitle(title);
		if(views == null || views.size() <= 0)
			return null;
	
		// An empty title matches all roots here, so this can return null if the last root has no
		// Activity.
		final ViewInfo viewInfo = views.get(views.size() - 1);
		return viewInfo.mActivity;
	}

}
