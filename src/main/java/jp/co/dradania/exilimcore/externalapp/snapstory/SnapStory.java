/*
 * Links the camera app to an external story app: it decides whether to offer that app, hands it
 * image URIs by broadcast, and launches it or points to its store page. getInstance lazily builds
 * the single instance. The protected overrides feed the ExternalApp base class with the install
 * page, the alert texts and the launch intent. showConfirmInstallAlert adds a screen-view
 * analytics event after the base alert.
 */
package jp.co.dradania.exilimcore.externalapp.snapstory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.dradania.exilimcore.R;
import jp.co.dradania.exilimcore.externalapp.ExternalApp;
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender;

public class SnapStory extends ExternalApp {

    private static SnapStory sInstance = null;
    private static final String TAG = SnapStory.class.getSimpleName();

    public static SnapStory getInstance() {
        if (sInstance == null) {
            sInstance = new SnapStory();
        }
        return sInstance;
    }

    private SnapStory() {
    }

    private static final String APP_PACKAGE_NAME = "jp.co.dradania.snapstory";
    /**
     * Store details page for the package, with a query parameter asking for the Japanese page
     * (hl=ja).
     */
    private static final Uri INSTALL_SITE_URI =
            new Uri.Builder()
                    .scheme("https")
                    .encodedAuthority("play.google.com")
                    .appendPath("store")
                    .appendPath("apps")
                    .appendPath("details")
                    .appendQueryParameter("id", APP_PACKAGE_NAME)
                    .appendQueryParameter("hl", "ja")
                    .build();

    /**
     * Broadcast action and extra key the receiving app must listen for; the extra holds the whole
     * list of URIs.
     */
    private static final String ACTION = "jp.co.dradania.snapstory.Broadcast.Content";
    private static final String CONTENT_IDENTIFER = "jp.co.dradania.snapstory.Broadcast.CONTENT_URI";

    /**
     * True only when the system locale has Japanese language and Japan country: ja_JP gives true,
     * ja_US or en_JP give false. The locale comes from system resources, not from the passed
     * context.
     */
    public boolean isShow(Context context) {
        context.getResources();

        Locale locale = Resources.getSystem().getConfiguration().locale;

        return locale.getLanguage().equals(Locale.JAPAN.getLanguage())
                && locale.getCountry().equals(Locale.JAPAN.getCountry());
    }

    public void NotifyContent(Context context, ArrayList<Uri> uris) {
        // A null or empty list sends nothing.
        if ((uris == null) || uris.isEmpty()) return;

        Log.i(TAG, "NotifyContent(" + uris + ")");
        for (Uri uri : uris) {
            Log.i(TAG, "uri=\"" + uri + "\"");
        }
        Log.i(TAG, "NotifyContent will sendBroadcast");

        Intent intent = new Intent(ACTION);
        intent.setType("image/*");

        intent.putParcelableArrayListExtra(CONTENT_IDENTIFER, uris);
        // Unlike the local broadcast in SceneAlbumManager, Context.sendBroadcast can reach other
        // installed apps.
        context.sendBroadcast(intent);
        Log.i(TAG, "NotifyContent did sendBroadcast");
    }

    @Override
    protected Uri getInstallSiteUri(Context context) {
        return INSTALL_SITE_URI;
    }

    @Override
    protected int getInstallAlertTitleResId() {
        return R.string.snap_story_app_needed;
    }

    @Override
    protected int getInstallAlertMessageResId() {
        return R.string.snap_story_app_needed_message;
    }

    @Override
    public void showConfirmInstallAlert(FragmentActivity activity,
                                        final DialogInterface.OnDismissListener onDismissListener) {
        super.showConfirmInstallAlert(activity, onDismissListener);
        // The analytics screen event is sent after the base class has shown the alert.
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_b02_14);
    }


    @Override
    protected Intent getLaunchIntent(Context context) {
        PackageManager manager = context.getPackageManager();
        // Returns null when the package is not installed or has no launch activity.
        return manager.getLaunchIntentForPackage(APP_PACKAGE_NAME);
    }

    private static boolean sIsCalledDismissListener = false;
}
