/*
 * Runs the floating printer window from a started Service instead of static helpers. The static
 * Show and Hide methods start the service with an operation extra. The first start runs onCreate,
 * which inflates and attaches the panel; each start command then either restarts the one-second
 * check loop or posts a single detach on the service's handler. The window manager and layout
 * parameters are static, while the view and its attached flag belong to the service instance.
 */
package com.brabevia.kmeditor.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.brabevia.kmeditor.R;

import java.util.ArrayList;
import java.util.List;

public class TopWindowService extends Service {

    private View floatingView = null;
    private List<String> homeList = null;
    /**
     * Guards addView and removeView the same way as in the static version, but separately for each
     * service instance.
     */
    private boolean isAdded = false;
    private static WindowManager wm;
    private static WindowManager.LayoutParams params = null;
    public static boolean bShown = false;

    /**
     * Intent extra key whose int value chooses the operation in onStartCommand.
     */
    public static final String OPERATION = "operation";
    public static final int OPERATION_SHOW = 100;
    public static final int OPERATION_HIDE = 101;

    private static final int HANDLE_CHECK_ACTIVITY = 200;
    private static final int HANDLE_REMOVE_ACTIVITY = 201;

    /**
     * Created while the service is being built, so it runs on the Looper of the main thread, where
     * services are created.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case HANDLE_CHECK_ACTIVITY:
                    if (isHome()) {
                        if (!isAdded) {
                            wm.addView(floatingView, params);
                            isAdded = true;
                        }
                    } else {
                        if (isAdded) {
                            wm.removeView(floatingView);
                            isAdded = false;
                        }
                    }
                    // Keeps polling every 1000 ms until a start command removes the pending check.
                    mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY, 1000);
                    break;
                case HANDLE_REMOVE_ACTIVITY:
                    if (isAdded)
                    {
                        wm.removeView(floatingView);
                        isAdded = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starting an already running service only delivers a new command. On the first call, onCreate
     * runs and attaches the panel before this command arrives. bShown is set right away, not when
     * the window appears.
     */
    public final static void Show(Activity root) {
        Intent intent = new Intent(root, TopWindowService.class);

        intent.putExtra(OPERATION, OPERATION_SHOW);

        // 启动Service
        root.startService(intent);

        bShown = true;
    }

    /**
     * If the service is not running, this also creates it, so the panel is attached by onCreate
     * and then removed by the detach message that follows.
     */
    public final static void Hide(Activity root) {
        Intent intent = new Intent(root, TopWindowService.class);

        intent.putExtra(OPERATION, OPERATION_HIDE);

        root.startService(intent);

        bShown = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The home list is kept but never read in this class.
        homeList = getHomes();
        createFloatView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A start intent without the extra is treated as a show request.
        int operation = intent.getIntExtra(OPERATION, OPERATION_SHOW);
        switch (operation) {
            case OPERATION_SHOW:
                mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
                mHandler.sendEmptyMessage(HANDLE_CHECK_ACTIVITY);
                break;
            case OPERATION_HIDE:
                mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
                mHandler.sendEmptyMessage(HANDLE_REMOVE_ACTIVITY);
                break;
            default:
                break;
        }
        // If the process is killed, the system does not restart the service until the next
        // startService call.
        return Service.START_NOT_STICKY;

    }

    /**
     * Unlike the static version, the size and starting position are raw pixels, so the panel's
     * size on screen varies with screen density.
     */
    private void createFloatView() {

        floatingView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.floatprinter, null);

        // 窗口管理者
        wm = (WindowManager) getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);

        params = new WindowManager.LayoutParams();

        // Android O is the first release that requires TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }else{
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        params.format = PixelFormat.RGBA_8888;

        //无焦点
        //不拦截无关的触摸事件
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // A 380 by 120 pixel window placed at x 10 and y 400.
        params.width = 380;
        params.height = 120;

        params.x = 10;
        params.y = 400;

        // Moves the window by the finger's offset from where the drag started, using the raw
        // screen coordinates and the window position saved on DOWN.
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            /**
             * 手指离屏幕的位置
             */
            int lastX, lastY;

            /**
             * 窗口显示的位置
             */
            int paramX, paramY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        paramX = params.x;
                        paramY = params.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        params.x = paramX + dx;
                        params.y = paramY + dy;
                        wm.updateViewLayout(floatingView, params);
                        break;
                }
                return true;
            }
        });

        // Attaching here means the first check pass finds isAdded already true.
        wm.addView(floatingView, params);
        isAdded = true;
    }

    /**
     * Package names of every activity that answers the HOME intent.
     */
    private List<String> getHomes() {

        List<String> names = new ArrayList<>();
        PackageManager packageManager = this.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) {
            names.add(ri.activityInfo.packageName);
        }
        return names;
    }

    public boolean isHome() {
        // The floating window is always treated as visible
        return true;
    }

    /**
     * The service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
