/*
 * Holds one process-wide client that starts and stops BleScanService by sending it service
 * intents. instance returns whatever create last stored, so it is null until create runs. start
 * sends the scan-on flag and the application id. stop sends the scan-off flag and then stops the
 * service.
 */
package jp.co.dradania.exilimcore.ble;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import jp.co.dradania.exilimcore.ble.service.BleScanService;

/**
 * BleScanService の開始・停止を行う
 */
public class BleScanClient {
    private static final String TAG = BleScanClient.class.getSimpleName();

    private static BleScanClient sInstance;

    private final Context mContext;
    private final String  mApplicationId;

    private BleScanClient(Context context, String applicationId) {
        mContext       = context;
        mApplicationId = applicationId;
    }

    public static void create(Context context, String applicationId) {
        // Each call replaces the previous instance; the given context is kept, and service intents
        // are built from its application context.
        sInstance = new BleScanClient(context, applicationId);
    }

    public static BleScanClient instance() {
        return sInstance;
    }

    /**
     * ｽｷｬﾝ─ｻｰﾋﾞｽ開始
     */
    public void start() {
        Log.d(TAG, "start");
        Intent scanServiceIntent = GetServiceIntent();
        scanServiceIntent.putExtra(
                "BleScanService.extra.scanState", true);
        scanServiceIntent.putExtra(
                "BleScanService.extra.APPLICATION_ID", mApplicationId);
        // startService delivers the intent to the running service or starts it first, so the
        // extras act as a command.
        GetContext().startService(scanServiceIntent);


        new IntentFilter(
                BleScanService.actionString(mApplicationId, "BleScanService.action.DEVICE_DETECTED")).addAction(
                        BleScanService.actionString(mApplicationId, "BleScanService.action.BLE_STATUS"));
    }

    /**
     * ｽｷｬﾝ─ｻｰﾋﾞｽ停止
     */
    public void stop() {
        Log.d(TAG, "stop");
        Intent scanServiceIntent = GetServiceIntent();
        scanServiceIntent.putExtra(
                "BleScanService.extra.scanState", false);
        // The scan-off command is sent first and then a plain intent stops the service; this
        // command carries no application id.
        GetContext().startService(scanServiceIntent);

        GetContext().stopService(GetServiceIntent());
    }

    /**
     * ｻｰﾋﾞｽｲﾝﾃﾝﾄ取得
     *
     * @return Intent ｻｰﾋﾞｽｲﾝﾃﾝﾄ
     */
    private Intent GetServiceIntent() {
        // Building the intent from the application context ties it to the app rather than to the
        // context passed to create.
        return new Intent(GetContext().getApplicationContext(), BleScanService.class);
    }

    /**
     * ｺﾝﾃｷｽﾄ取得
     *
     * @return Context ｺﾝﾃｷｽﾄ
     */
    private Context GetContext() {
        return mContext;
    }
}
