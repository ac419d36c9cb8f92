/*
 * Shows or hides one floating view through a Handler. Message 200 is a poll that adds the view
 * when isForeground reports true, removes it otherwise, and repeats every second. Message 201
 * removes the view once. The static showing flag records whether the view is attached, so neither
 * path adds or removes it twice. detach unregisters the shared receiver from an activity, stops
 * the polling and queues a removal.
 */
package com.brabevia.kmeditor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.data.PrinterSettingDialog;

import app.util.KMApplication;

public class FloatWindowManager
{
  /**
   * True while floatView is attached to windowManager; both handler cases check it before adding
   * or removing.
   */
  private static boolean showing;
  private static WindowManager windowManager = null;
  private static WindowManager.LayoutParams layoutParams = null;
  private static View floatView = null;

  static
  {
    View.OnClickListener listener = v -> {
      if (v.getId() == R.id.iv_printer)
      {
        PrinterSettingDialog.show(KMApplication.getCurrentActivity());
      }
    };
  }

  public static void detach(Activity activity)
  {
    unregisterReceiver(activity);
    // Pending polls are dropped first, so a queued 200 cannot re-add the view after the 201
    // removal has run.
    handler.removeMessages(200);
    handler.sendEmptyMessage(201);
  }

  /**
   * The no-argument Handler binds to the Looper of the thread that initializes this class, so that
   * thread must have one, normally the main thread, and every message is handled there.
   */
  @SuppressLint("HandlerLeak")
  private static Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case 200:
          if (isForeground())
          {
            if (!showing)
            {
              try
              {
                windowManager.addView(floatView, layoutParams);
                showing = true;
              }catch(Exception ex)
              {
                Log.e("FloatWindowManager", "addView failed", ex);
              }
            }
          } else
          {
            if(showing)
            {
              try
              {
                windowManager.removeView(floatView);
                showing = false;
              }catch(Exception ex)
              {
              }
            }
          }

          // Reschedules itself one second later whichever branch ran, so a single 200 starts a
          // poll that continues until detach removes it.
          handler.sendEmptyMessageDelayed(200, 1000);
          break;
        case 201:
          if(showing)
          {
            windowManager.removeView(floatView);
            showing = false;
          }
      }
    }
  };

  private static ActivityManager activityManager;

  public static boolean isForeground()
  {
    if (activityManager == null) activityManager = (ActivityManager) KMApplication.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

    activityManager.getRunningTasks(1);

    return true;
  }

  private static void unregisterReceiver(Activity activity)
  {
    try
    {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered
      // with this activity; the exception is swallowed so that detach still stops the handler.
      if(activity!=null) activity.unregisterReceiver(receiver);
    } catch (Exception e)
    {
    }
  }

  static BroadcastReceiver receiver;
}
