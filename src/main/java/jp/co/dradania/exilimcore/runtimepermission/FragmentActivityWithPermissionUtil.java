/*
 * Gives a FragmentActivity the permission calls of PermissionUtil by passing each one to its
 * static helpers together with this activity's own state object. A request stores its listener
 * there and asks the system; the answer comes back through onRequestPermissionsResult, which hands
 * the listener the full result list.
 */
package jp.co.dradania.exilimcore.runtimepermission;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.List;

/**
 * It incorporates {@link PermissionUtil}for {@link androidx.fragment.app.FragmentActivity}<br>
 * Same requirements exist other activities using this interface
 *
 * @see PermissionUtil
 * @see PermissionUtil.ActivityWithPermissionUtil
 */
public class FragmentActivityWithPermissionUtil extends FragmentActivity implements PermissionUtil.ActivityWithPermissionUtil {
    /**
     * Holds the pending listener; while it is set, any new request returns false until the result
     * arrives.
     */
    private PermissionUtil.StructForPermissionUtil PermissionUtilData = new PermissionUtil.StructForPermissionUtil(this);

    @Override
    public boolean requestPermissionAndRun(String permission, PermissionUtil.PermissionRequestListener listener) {
        return requestPermissionAndRun(Collections.singletonList(permission), listener);
    }

    @Override
    public boolean requestPermissionAndRun(List<String> permissions, PermissionUtil.PermissionRequestListener listener) {
        return PermissionUtil.requestPermissionsAndRun(this.PermissionUtilData, permissions, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestedPermissionResult(this.PermissionUtilData, requestCode, permissions, grantResults);
    }

    @Override
    public boolean afterRequestingPermission() {
        // Reads and then clears the flag, so only the first call after a system request returns
        // true.
        return PermissionUtil.afterRequestingPermission(this.PermissionUtilData);
    }
}
