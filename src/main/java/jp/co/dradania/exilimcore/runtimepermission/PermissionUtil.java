package jp.co.dradania.exilimcore.runtimepermission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a tool to set runtime permissions.<br>
 *
 * @see ActivityWithPermissionUtil
 */
public class PermissionUtil {
    /**
     * Every request made through this class uses code 0, and onRequestedPermissionResult handles
     * only this code, so other permission requests in the same activity need a different code.
     * Android rejects negative request codes.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 0;
    private static final String TAG = PermissionUtil.class.getSimpleName();

    private PermissionUtil() {}

    /**
     * メソッドを動作させるのに必要なパーミッションが付与されているかを確認します。
     *
     * @param context
     *                確認に使用するコンテキスト
     * @param permission
     *                確認するパーミッションの名前
     * @return すべてのパーミッションがすでに付与されていればtrue
     */
    public static boolean checkPermission(Context context, String permission) {
        // Before API 23 permissions are granted at install, so the check is skipped.
        // PermissionChecker also reports app-op denials, and those count as not granted here.
        return (!useRunTimePermissions()
            || PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * メソッドを動作させるのに必要なパーミッションが付与されているかを確認します。
     *
     * @param context
     *                確認に使用するコンテキスト
     * @param permissions
     *                確認するパーミッションの一覧
     * @return すべてのパーミッションがすでに付与されていればtrue
     */
    public static boolean checkPermission(Context context, List<String> permissions) {
        // An empty list yields true.
        if (useRunTimePermissions()) {
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * startup OS application settings screen<br>
     * Assuming that the permissions are when the automatic application adjustment, to the user to enable the permissions
     * to run immediately after the jump to the OS application settings<br>
     * This method is not recommended because all permissions may not be possible to grant<br>
     * Not jump <i>can not grant</i> to the screen is an extension of pretending to authorize immediately after the start of
     * the application
     *
     * @param context
     *                context used to start OS setting screen
     */
    public static void startOsSettingsActivity(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + context.getPackageName()));
        // Required when context is not an Activity, since starting an activity from another
        // context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * At most one request per struct can be in flight, and a non-null mListener marks it.
     */
    static boolean requestPermissionsAndRun(StructForPermissionUtil PermissionUtilData, List<String> permissions, PermissionRequestListener listener) {
        // リクエスト中のパーミッションがある場合は何もしない
        if (PermissionUtilData.mListener != null) {
            // A refused call never invokes the listener.
            return false;
        }

        List<RequestedPermission> resultList = new ArrayList<RequestedPermission>();
        if (useRunTimePermissions()) {
            List<String> needRequestPermissions = new ArrayList<String>();
            Map<String,Boolean> shouldShowRequestPermissionRationaleBeforeRequest = new HashMap<String,Boolean>();
            // すでに付与されている権限はリクエストしない
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(PermissionUtilData.mActivity, permission) == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Permission to " + getSimplePermissionName(permission) + " has already been granted.");
                    resultList.add(new RequestedPermission(permission, RequestPermissionResult.ALREADY_GRANTED));
                } else {
                    needRequestPermissions.add(permission);
                    // The rationale flag must be captured before the dialog, because the request
                    // changes it. onRequestedPermissionResult compares before and after to tell a
                    // fresh "don't ask again" from a permission that could not be requested at
                    // all. shouldShowRequestPermissionRationale and requestPermissions exist on
                    // Activity only from API 23, which is why they stay inside this branch.
                    shouldShowRequestPermissionRationaleBeforeRequest.put(permission,
                            PermissionUtilData.mActivity.shouldShowRequestPermissionRationale(permission));
                }
            }
            if (!needRequestPermissions.isEmpty()) {
                // Set before requestPermissions so afterRequestingPermission reports true once the
                // dialog returns. It is not set when nothing needs requesting.
                PermissionUtilData.mAfterRequestPermission = true;
                // State is stored before requesting because results arrive later in
                // onRequestPermissionsResult. resultList already holds the ALREADY_GRANTED
                // entries, and request outcomes are appended to the same list, so the listener
                // gets both.
                PermissionUtilData.set(listener, resultList, shouldShowRequestPermissionRationaleBeforeRequest);
                PermissionUtilData.mActivity.requestPermissions(getStringArray(needRequestPermissions), PERMISSIONS_REQUEST_CODE);
            } else {
                // Everything is already granted, so the listener runs synchronously before this
                // returns and no request state is kept.
                listener.onReceiveResult(resultList);
            }
        } else {
            // M 未満の OS ではリクエストせずに常に許可される
            Log.d(TAG, "Runtime permission isn't used. (Requested permissions are " + getSimplePermissionNames(permissions) + ".)");
            // Below API 23 every permission is reported ALREADY_GRANTED without checking.
            for (String permission : permissions) {
                resultList.add(new RequestedPermission(permission, RequestPermissionResult.ALREADY_GRANTED));
            }
            listener.onReceiveResult(resultList);
        }
        // true means the listener has run or will run once results arrive.
        return true;
    }

    static void onRequestedPermissionResult(StructForPermissionUtil PermissionUtilData, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE && PermissionUtilData.mListener != null) {
            // permissions and grantResults are parallel arrays. If the request is interrupted both
            // are empty, and the listener receives only the already-granted entries.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // For a denial, the rationale flag is read again: true after the denial gives
                // REQUESTED_AND_DENIED. False after but true before gives
                // REQUESTED_AND_NOT_REREQUESTABLE, and false both times gives NOT_REQUESTABLE. The
                // before-map has an entry for every permission passed to requestPermissions, so
                // the unboxing in the third branch finds a value.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // 許可
                    Log.d(TAG, "Permission to " + getSimplePermissionName(permission) + " was granted.");
                    PermissionUtilData.mRequestedPermissions.add(new RequestedPermission(permission, RequestPermissionResult.REQUESTED_AND_GRANTED));
                } else if (useRunTimePermissions() && PermissionUtilData.mActivity.shouldShowRequestPermissionRationale(permission)) {
                    // 拒否されたが再度リクエスト可能
                    Log.d(TAG, "Permission to " + getSimplePermissionName(permission) + " was denied, but we can show a dialog to request it again.");
                    PermissionUtilData.mRequestedPermissions.add(new RequestedPermission(permission, RequestPermissionResult.REQUESTED_AND_DENIED));
                } else if (PermissionUtilData.mShouldShowRequestPermissionRationaleBeforeRequest.get(permission)) {
                    // 再度リクエストしても許可されなかった
                    Log.d(TAG, "Permission to " + getSimplePermissionName(permission) + " was denied, and we can't show a dialog to request it again.");
                    PermissionUtilData.mRequestedPermissions.add(new RequestedPermission(permission, RequestPermissionResult.REQUESTED_AND_NOT_REREQUESTABLE));
                } else {
                    // リクエストしても許可されなかった
                    Log.d(TAG, "Permission to " + getSimplePermissionName(permission)  + " cannot be requested.");
                    PermissionUtilData.mRequestedPermissions.add(new RequestedPermission(permission, RequestPermissionResult.NOT_REQUESTABLE));
                }
            }
            // The listener runs before clear(), so a new requestPermissionAndRun started inside
            // onReceiveResult still sees mListener set and returns false.
            PermissionUtilData.mListener.onReceiveResult(PermissionUtilData.mRequestedPermissions);
            // Frees the struct for the next request. mAfterRequestPermission is left for
            // afterRequestingPermission to reset.
            PermissionUtilData.clear();
        }
    }

    static boolean afterRequestingPermission(StructForPermissionUtil PermissionUtilData) {
        // Read-and-reset: returns true at most once per request that showed a dialog.
        boolean result = PermissionUtilData.mAfterRequestPermission;
        PermissionUtilData.mAfterRequestPermission = false;
        return result;
    }

    /**
     * Per-activity request state. Each activity instance creates its own, so a recreated activity
     * starts with no pending request.
     */
    static class StructForPermissionUtil {
        PermissionRequestListener mListener = null;
        List<RequestedPermission> mRequestedPermissions = null;
        Map<String,Boolean> mShouldShowRequestPermissionRationaleBeforeRequest = null;
        boolean mAfterRequestPermission = false;
        final Activity mActivity;

        StructForPermissionUtil(Activity activity){
            mActivity = activity;
        }

        void set(PermissionRequestListener listener, List<RequestedPermission> requestedPermissions,
                 Map<String,Boolean> shouldShowRequestPermissionRationaleBeforeRequest) {
            mListener = listener;
            mRequestedPermissions = requestedPermissions;
            mShouldShowRequestPermissionRationaleBeforeRequest = shouldShowRequestPermissionRationaleBeforeRequest;
        }

        /**
         * Leaves mAfterRequestPermission untouched.
         */
        void clear() {
            set(null,null,null);
        }
    }

    /**
     * It's requested result for permission<br>
     * In addition to the grant results,it also contains the result requestable
     */
    public enum RequestPermissionResult {
        /** Permission is already granted */
        ALREADY_GRANTED,
        /** Permission can't be requested */
        NOT_REQUESTABLE,
        /** Permission is granted */
        REQUESTED_AND_GRANTED,
        /** Permission is denied,But it can be requested again */
        REQUESTED_AND_DENIED,
        /** Permission is denied, And it can't be requested again */
        REQUESTED_AND_NOT_REREQUESTABLE,
    }

    /**
     * Structure of the requested result for permission<br>
     */
    public static class RequestedPermission {
        /** permission */
        public final String permission;
        /** result */
        public final RequestPermissionResult result;

        /**
         * Only this class creates results.
         */
        RequestedPermission(String permission,RequestPermissionResult result) {
            this.permission = permission;
            this.result = result;
        }
    }

    /**
     * Interface on the callee of {@link PermissionUtil}<br>
     */
    public interface PermissionRequestListener {
        /**
         * FullyPermission<br>
         * Is available here if you want to do a UI operation<br>
         * (This method is call one more once of permission, and the process will be the main thread)
         *
         * @param list
         *                receiver of the permission request was finished result<br>
         */
        public abstract void onReceiveResult(List<RequestedPermission> list);
    }

    /**
     * Permission-related In order to handle the classes of {@link PermissionUtil} {@link PermissionUtil} and realization
     * to
     */
    public interface ActivityWithPermissionUtil {
        /**
         * execute jobs include permission request<br>
         * Please do not execute another task submission request is in the run<br>
         * You can return back events even in the status that have been granted access interest group<br>
         * Almost to the following transaction
         * <ol>
         * <li>REQUESTED_AND_GRANTED + ALREADY_GRANTED if all the permissions were OK was </li>
         * <li>In the previous item NOT_REQUESTABLE + NOT_REQUESTABLE + REQUESTED_AND_NOT_REREQUESTABLE again if the permission
         * is not OK of</li>
         * </ol>
         * call(show if this is the button of the permission request)or
         * after callback of permission request was complete
         * and then "run after the permission was obtanined"
         *
         * @param permission
         *                pair of permissions for the event<br>
         *                The settings list of {@link android.Manifest.permission}<br>
         *                If you don't make sure impossible to pass, please make decisions in advance with {@link
         *                PermissionUtil#checkPermission(android.content.Context, String)}<br>
         *                (Dialog will be shown when the permission(allow/decline) is being decided)
         * @param listener
         *                receiver of the permission request has been completed(Report to both allowed and reject)<br>
         * @return true;otherwise return false while submitting request
         * @see #requestPermissionAndRun(List, PermissionRequestListener)
         * @see PermissionUtil
         */
        public boolean requestPermissionAndRun(String permission, PermissionRequestListener listener);

        /**
         * execute jobs include permission request<br>
         * Please do not execute another task submission request is in the run<br>
         * You can return back events even in the status that have been granted access interest group<br>
         * Almost to the following transaction
         * <ol>
         * <li>REQUESTED_AND_GRANTED + ALREADY_GRANTED if all the permissions were OK was </li>
         * <li>In the previous item NOT_REQUESTABLE + NOT_REQUESTABLE + REQUESTED_AND_NOT_REREQUESTABLE again if the permission
         * is not OK of</li>
         * </ol>
         * call(User intends attempt to request permission,such as the button)or
         * after callback of permission request was complete
         * and then "run after all permission was obtanined"
         *
         * @param permissions
         *                pair of permissions for the event<br>
         *                The settings list of {@link android.Manifest.permission}<br>
         *                If you don't make sure impossible to pass, please make decisions in advance with {@link
         *                PermissionUtil#checkPermission(android.content.Context, List)}<br>
         *                (Dialog will be shown when the permission(allow/decline) is being decided)
         * @param listener
         *                receiver of the permission request has been completed(Report to both allowed and reject)<br>
         * @return true;otherwise return false while submitting request
         * @see #requestPermissionAndRun(String, PermissionRequestListener)
         * @see PermissionUtil
         */
        public boolean requestPermissionAndRun(List<String> permissions, PermissionRequestListener listener);

        /**
         * Whether it was executed after {@link #requestPermissionAndRun(List, PermissionRequestListener)} or {@link
         * #requestPermissionAndRun(String, PermissionRequestListener)}<br>
         *
         * @return true;otherwise return false
         */
        public boolean afterRequestingPermission();
    }

    private static boolean useRunTimePermissions() {
        // Runtime permissions start with API 23 (M).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static String getSimplePermissionName(String permission) {
        // With no dot, lastIndexOf gives -1 and the whole string is kept;
        // "android.permission.CAMERA" becomes "CAMERA".
        return permission.substring(permission.lastIndexOf('.') + 1);
    }

    private static List<String> getSimplePermissionNames(List<String> permissions) {
        List<String> namesList = new ArrayList<String>();
        for (String permission : permissions) {
            namesList.add(getSimplePermissionName(permission));
        }
        return namesList;
    }

    private static String[] getStringArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }
}
