/*
 * Static checks for Bluetooth Low Energy: the OS level, the hardware feature, and whether the
 * adapter is switched on, plus a request asking the user to switch it on.
 */
package jp.co.dradania.exilimcore.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class BleUtil {

    /**
     * BLE が利用可能なバージョンかどうか確認します。
     * @return 利用可能な場合true
     */
    public static boolean isAvalableWithOSVersion() {
        // JELLY_BEAN_MR2 is API level 18, the first level with the platform BLE API.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * BLE が利用可能なハードウェアが存在するか確認します。
     * @return 利用可能な場合true
     */
    public static boolean isAvalableWithHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    /**
     * BLE を使用するためにBLE のON設定ダイアログを表示します。
     * @param activity アクティビティ
     * @param requestCode リクエストコード
     */
    public static void showEnableBleActivity(Activity activity, int requestCode) {
        // Does nothing on older OS levels or with a null activity, so the caller gets no result
        // callback in those cases.
        if (!BleUtil.isAvalableWithOSVersion() || activity==null) {
            return;
        }

        Intent serverIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's choice comes back in the activity's onActivityResult with this requestCode.
        activity.startActivityForResult(serverIntent, requestCode);
    }

    /**
     * BLE が有効化されているかどうか確認します。
     * @return 有効な場合true
     */
    public static boolean isOn(Context context) {
        BluetoothManager btMgr = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Stays false when the Bluetooth service or adapter is unavailable, so a device without
        // Bluetooth reads as off.
        boolean enabled = false;
        // Bluetoothアダプター
        if (btMgr != null) {
            BluetoothAdapter btAdapter = btMgr.getAdapter();
            if (btAdapter != null && btAdapter.isEnabled()) {
                enabled = true;
            }
        }
        return enabled;
    }

}
