/*
 * Tracks runtime permission requests in a shared static list. requestPermissions records a
 * request, and request() sets its host activity. If nothing is denied, the callback runs at once;
 * otherwise the system is asked. The activity's permission result goes through
 * onRequestPermissionsResult to dispatchResult, which gives it to every pending request with the
 * same host and request code. The callback receives the permissions split into granted and denied
 * lists. Handled requests, and requests whose host is finishing, destroyed, removing or detached,
 * are then dropped.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array returns true; the loop stops at the first permission not granted.
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    // True when every result is PERMISSION_GRANTED (and there is at least one).
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        dispatchResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * 去分发权限请求结果
     */
    private static void dispatchResult(Object host, int requestCode, String[] permissions, int[] grantResults) {
        // Walks from the end, so removing the current request does not shift any request still to
        // be visited.
        for (int i = RequestHolder.requests.size() - 1; i >= 0; i--) {
            PermissionRequest request = RequestHolder.requests.get(i);
            // A request is dropped after it handles a result. It is also dropped when its host is
            // an Activity that is finishing or destroyed (isDestroyed exists from API 17), or a
            // support or platform Fragment that is removing or detached. A request with no host
            // stays.
            if (request.handleResult(host, requestCode, permissions, grantResults)
                    || request.host != null && (
                    request.host instanceof Activity
                            ? ((Activity) request.host).isFinishing() || (Build.VERSION.SDK_INT >= 17 && ((Activity) request.host).isDestroyed())
                            : request.host instanceof Fragment
                            ? ((Fragment) request.host).isRemoving() || ((Fragment) request.host).isDetached()
                            : request.host instanceof android.app.Fragment
                            && (((android.app.Fragment) request.host).isRemoving() || ((android.app.Fragment) request.host).isDetached()))) {
                RequestHolder.requests.remove(request);
            }
        }
    }

    public static PermissionRequest requestPermissions(Activity activity, int requestCode, String[] permissions, PermissionCallback callback) {
        PermissionRequest request = new PermissionRequest(requestCode, permissions, callback);
        // The request is added before request() runs, because request() removes it again when
        // every permission is already granted.
        RequestHolder.requests.add(request);
        request.request(activity);
        return request;
    }

    private static List<String>[] splitByGranted(Context context, String... permissions) {
        // A null context gives two null lists.
        if (context == null) {
            return new List[]{null, null};
        }
        List<String> grantedPermissions = null;
        List<String> deniedPermissions = null;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            // Null or empty names are skipped and appear in neither list.
            if (permission == null || permission.length() == 0) {
                continue;
            }
            if (hasPermission(context, permission)) {
                // Lists are created only when needed, so a side with no permissions stays null
                // rather than empty, and the callback can receive null.
                if (grantedPermissions == null) grantedPermissions = new ArrayList<>();
                grantedPermissions.add(permission);

            } else {
                if (deniedPermissions == null) deniedPermissions = new ArrayList<>();
                deniedPermissions.add(permission);
            }
        }
        // Index 0 holds granted permissions and index 1 denied ones; A granted and B missing give
        // [[A], [B]].
        return new List[]{grantedPermissions, deniedPermissions};
    }

    private static List<String>[] splitByResults(String[] permissions, int[] grantResults) {
        List<String> grantedPermissions = null;
        List<String> deniedPermissions = null;
        // Pairs grantResults[i] with permissions[i], so permissions must be at least as long as
        // grantResults; an empty result array gives two null lists.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (grantedPermissions == null) grantedPermissions = new ArrayList();
                grantedPermissions.add(permissions[i]);
            } else {
                if (deniedPermissions == null) deniedPermissions = new ArrayList();
                deniedPermissions.add(permissions[i]);
            }
        }
        return new List[]{grantedPermissions, deniedPermissions};
    }

    public interface PermissionCallback {
        void onResult(int requestCode, String[] permissions, List<String> granted, List<String> denied);
    }

    public static class PermissionRequest {
        private int requestCode;
        private String[] permissions;
        private PermissionCallback callback;

        /**
         * The activity that issued the request, set in request(); a result is handled only when it
         * arrives for this same host.
         */
        private Object host;

        PermissionRequest(int requestCode, String[] permissions, PermissionCallback callback) {
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.callback = callback;
        }

        boolean handleResult(Object host, int requestCode, String[] permissions, int[] grantResults) {
		// 验证请求的权限.
            if (ObjectUtils.equal(host, this.host) && this.requestCode == requestCode) {
                List<String>[] deniedGranted = splitByResults(permissions, grantResults);
                if (callback != null) {
                    // deniedGranted[0] is the granted list and [1] the denied list, matching the
                    // callback's parameter order.
                    callback.onResult(requestCode, permissions, deniedGranted[0], deniedGranted[1]);
                }
                return true;
            }

            return false;
        }

        void request(Activity activity) {
            this.host = activity;
            // With no permissions there is nothing to ask for, so no callback runs and the system
            // is not asked.
            if (permissions == null || permissions.length == 0) return;
            List<String>[] deniedGranted = splitByGranted(activity, permissions);
            // When nothing is denied, the callback runs at once. Otherwise the result of the
            // system prompt arrives later through dispatchResult.
            if (deniedGranted[1] == null || deniedGranted[1].size() == 0) {
                // 权限均已授予.
                RequestHolder.requests.remove(this);
                if (callback != null) {
                    callback.onResult(requestCode, permissions, deniedGranted[0], deniedGranted[1]);
                }

            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }
    }

    private static class RequestHolder {
        /**
         * Pending requests shared by all hosts; entries leave only through dispatchResult or an
         * immediate grant in request().
         */
        static List<PermissionRequest> requests = new ArrayList<PermissionRequest>();
    }
}
