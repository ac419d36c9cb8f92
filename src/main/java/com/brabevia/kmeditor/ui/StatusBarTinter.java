/*
 * Makes an activity's status bar immersive. apply first lets the window draw behind the status
 * bar, then fills the status-bar strip with a color or drawable and pads content so it stays
 * visible. In embedded mode the strip is placed inside the layout, above the view with
 * contentViewId, in a DrawerLayout that must be the first child of android.R.id.content. Otherwise
 * the strip is the window's own status-bar color or a view on the decor view, and the content
 * frame gets top padding. apply needs the content view already set, since it reads children of
 * android.R.id.content.
 */
package com.brabevia.kmeditor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * 沉浸式状态栏的实现
 */

public class StatusBarTinter
{
  // 嵌入状态栏效果的根布局id
  private int contentViewId;
  /**
   * Defaults to white; apply explains why this value is skipped.
   */
  private int statusBarColor = Color.WHITE;
  private Drawable statusBarDrawable;
  private boolean embedded;//是否嵌入状态栏，嵌入为下沉状态，否则相当于只是增加了一个状态颜色块
  private Activity activity;
  /**
   * When true, apply finally sets the content frame's top padding to the status bar height plus
   * the action bar height.
   */
  private boolean actionBarOverlay;

  public StatusBarTinter(Activity activity)
  {
    this.activity = activity;
  }

  /**
   * 设置状态栏颜色的实现方法
   *
   * @param activity
   * @param color 状态栏颜色
   */
  private void setStatusBarColor(Activity activity, int color)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {

      // Embedded mode needs a DrawerLayout as the first child of the content frame, with the view
      // for contentViewId inside it; that view is moved into a vertical LinearLayout below a
      // status-height colored strip, and the wrapper goes in at index 0 because DrawerLayout
      // treats its first child as the main content.
      if (isEmbedded())// 实现下沉效果
      {
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);// 获得根布局
        View content = rootView.getChildAt(0);// 获得根布局的子View

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        View statusView = new View(activity);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
        statusView.setBackgroundColor(color);
        linearLayout.addView(statusView, lp);

        // 拷贝原来的根布局到新的根布局，并继承其所有属性
        View contentView = activity.findViewById(contentViewId);
        ((DrawerLayout) content).removeView(contentView);
        linearLayout.addView(contentView, contentView.getLayoutParams());
        ((DrawerLayout) content).addView(linearLayout, 0);// 加入到根布局中
      } else
      {
        // Pads the content frame by the status bar height so content starts below the bar that
        // setTranslucentStatus let it draw under.
        ViewGroup viewGroup = (ViewGroup) this.activity.getWindow().getDecorView().findViewById(android.R.id.content);
        viewGroup.setPadding(0, getStatusBarHeight(this.activity), 0, 0);
        // Lollipop and later color the bar through the window; KitKat has no such call, so a
        // colored view is added on top of the decor view instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) activity.getWindow().setStatusBarColor(color);
        else
        {
          ViewGroup contentView = ((ViewGroup) this.activity.getWindow().getDecorView());
          View statusBarView = new View(activity);
          ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
          statusBarView.setBackgroundColor(color);
          contentView.addView(statusBarView, lp);
        }
      }
    }
  }

  private void setStatusBarDrawable(Activity activity, Drawable drawable)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {

      View statusBarView = new View(activity);
      ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
      // setBackground exists only from Jelly Bean (API 16); older versions fall back to
      // setBackgroundDrawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      {
        statusBarView.setBackground(drawable);
      } else
      {
        statusBarView.setBackgroundDrawable(drawable);
      }

      if (isEmbedded())// 实现下沉效果
      {
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);// 获得根布局
        View content = rootView.getChildAt(0);// 获得根布局的子View

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(statusBarView, lp);

        // 拷贝原来的根布局到新的根布局，并继承其所有属性
        View contentView = activity.findViewById(contentViewId);
        ((DrawerLayout) content).removeView(contentView);
        linearLayout.addView(contentView, contentView.getLayoutParams());
        ((DrawerLayout) content).addView(linearLayout, 0);// 加入到根布局中
      } else
      {
        // Outside embedded mode the drawable strip is added to the decor view on every version,
        // and the content frame is padded down below it.
        ViewGroup contentView = ((ViewGroup) this.activity.getWindow().getDecorView());
        contentView.addView(statusBarView, lp);
        ViewGroup viewGroup = (ViewGroup) this.activity.getWindow().getDecorView().findViewById(android.R.id.content);
        viewGroup.setPadding(0, getStatusBarHeight(this.activity), 0, 0);
      }
    }
  }

  private void setFitsSystemWindows(Activity activity)
  {
    ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
    View mChildView = contentView.getChildAt(0);
    if (mChildView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      // 注意不是都加fitsSystemWindows,而是FrameLayout的第一个子View(xml视图文件中的根视图)
      mChildView.setFitsSystemWindows(true);
      // A DrawerLayout additionally stops clipping its children to its padding, so they can still
      // draw in the inset area.
      if (mChildView instanceof DrawerLayout)
      {
        ((DrawerLayout) mChildView).setClipToPadding(false);
      }

    }
  }

  private void setTranslucentStatus(Activity activity)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      Window window = activity.getWindow();
      // From Lollipop the translucent flag is replaced by a stable fullscreen layout, so content
      // extends under the bar, plus FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which
      // window.setStatusBarColor requires; a transparent bar then lets the strip or padding added
      // later show through.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        View view = window.getDecorView();
        // 清除了透明状态栏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        view.setSystemUiVisibility(option);

        // 设置状态栏是否在viewgroup显示,也就是下沉状态栏的过程
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(Color.TRANSPARENT);
      } else
      {
        // KitKat offers only the translucent-status window flag, which is set through the window
        // attributes.
        WindowManager.LayoutParams localLayoutParams = window.getAttributes();
        localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(localLayoutParams);
      }
    }
  }

  /**
   * 获取actionBar的高度
   */
  public static int getActionBarHeight(Context context)
  {
    int actionBarHeight = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      TypedValue tv = new TypedValue();
      context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
      // Converts the theme's actionBarSize into pixels for the current display; below Ice Cream
      // Sandwich, or when the attribute does not resolve and tv.data stays 0, the height is 0.
      actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
    }
    return actionBarHeight;
  }

  /**
   * 获取状态栏高度
   *
   * @param activity
   * @return 状态栏高度，取不到时为0
   */
  public static int getStatusBarHeight(Activity activity)
  {
    int result = 0;

    // The dimension is looked up by name in the android package at run time; getIdentifier returns
    // 0 when it is absent.
    int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");// 获取状态栏高度的资源id
    if (resourceId > 0)
    {
      result = activity.getResources().getDimensionPixelSize(resourceId);
    }

    Log.e("getStatusBarHeight", "" + result);
    return result;
  }

  public static StatusBarTinter create(Activity activity)
  {
    return new StatusBarTinter(activity);
  }

  public void apply()
  {
    // The window is made translucent first; then color and drawable are each applied if set, so
    // both can add strips. -1 means no color, but it is also the int value of Color.WHITE
    // (0xFFFFFFFF), so white, the default included, is never passed to setStatusBarColor.
    setTranslucentStatus(activity);
    if (statusBarColor != -1) setStatusBarColor(activity, statusBarColor);
    if (statusBarDrawable != null) setStatusBarDrawable(activity, statusBarDrawable);

    // Runs only after the embedded layout has been rebuilt by the calls above.
    if (isEmbedded()) setFitsSystemWindows(activity);

    // Runs last, so on KitKat and later this padding replaces any top padding set earlier; for
    // example, a 72 px status bar and a 168 px action bar give 240 px.
    if (isActionBarOverlay())
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
        ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        viewGroup.setPadding(0, getStatusBarHeight(this.activity) + getActionBarHeight(activity), 0, 0);
      }
    }

  }

  public boolean isActionBarOverlay()
  {
    return actionBarOverlay;
  }

  public boolean isEmbedded()
  {
    return embedded;
  }

}
