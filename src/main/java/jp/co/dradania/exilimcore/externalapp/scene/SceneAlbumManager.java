/*
 * Keeps one process-wide manager that files photos into albums through SceneAlbumApi and creates a
 * shared album for one-time sharing. create must run once with a context before instance returns
 * anything but null. addToSceneAlbum picks the target album from a pending id or from the saved
 * preference in the nested Prefs class. It uploads only while the phone is on a Wi-Fi network
 * whose SSID belongs to a saved peripheral. createSceneAlbumIdForOneTimeShare makes a shared
 * album, sends its web URL to in-process listeners by local broadcast, and then remembers the
 * album id.
 */
package jp.co.dradania.exilimcore.externalapp.scene;

import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import jp.co.dradania.exilimcore.ble.SavedPeripheralInfoManager;
import jp.co.dradania.exilimcore.preferences.Pref;
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil;
import jp.co.dradania.exilimcore.util.WiFiSwitchManager;

public class SceneAlbumManager {

    private static SceneAlbumManager sInstance = null;
    private static final String TAG = SceneAlbumManager.class.getSimpleName();
    private final ContextWrapper mContext;
    private final SceneAlbumApi mApi;
    /**
     * Id of the album made by the last successful one-time share; -1 until one is created or a
     * caller sets it.
     */
    private long mSceneAlbumIdForOneTimeShare = -1;

    private SceneAlbumManager(ContextWrapper context) {
        mContext = context;
        mApi = new SceneAlbumApi(context);
    }

    /**
     * Returns null until create has been called.
     */
    public static SceneAlbumManager instance() {
        return sInstance;
    }

    /**
     * Only the first call builds the manager; later calls are ignored, so the first context stays
     * in use for the API and for local broadcasts.
     */
    public static void create(ContextWrapper context) {
        if (sInstance == null) {
            sInstance = new SceneAlbumManager(context);
        }
    }

    public SceneAlbumApi api() {
        return mApi;
    }

    public long getSceneAlbumIdForOneTimeShare() {
        return mSceneAlbumIdForOneTimeShare;
    }

    public void setSceneAlbumIdForOneTimeShare(long mSceneAlbumIdForOneTimeShare) {
        this.mSceneAlbumIdForOneTimeShare = mSceneAlbumIdForOneTimeShare;
    }

    public void addToSceneAlbum(String filePath, long pendingAlbumId) {
        // Nothing happens when auto sorting is off unless the caller names an album; an explicit
        // pendingAlbumId is used even with auto sorting off.
        if (!Prefs.getAutoSortingToAlbum() && (pendingAlbumId == -1)) return;

        long albumId = pendingAlbumId;
        // -1 means no album was named, so the album chosen in the preferences is used; that is
        // also -1 when none was saved, and then the upload below is skipped.
        if (albumId == -1) {
            albumId = Prefs.getSelectedAlbumID();
        }
        // The current Wi-Fi SSID must match one saved for a known peripheral; on any other
        // network, or none, the file is not added.
        boolean isDeviceWi_Fi_Connected = SavedPeripheralInfoManager.getSSIDList()
                .contains(WiFiSwitchManager.instance().connectedSSID());
        if (mApi != null
                && (albumId != -1)
                && isDeviceWi_Fi_Connected) {
            mApi.addPhoto(SceneAlbumApi.createPhotoAddUri(albumId), new File(filePath));
            Log.d(TAG, "\"" + filePath + "\" add to Scene Album(id=" + albumId + ").");
        }
    }

    /**
     * Each failed step logs and returns before anything is broadcast or stored: API version below
     * 2, album creation returning -1, missing album info, or a null web URL.
     */
    public void createSceneAlbumIdForOneTimeShare(String peripheralAddress, String requestId, String title) {
        Log.d(TAG, "createSceneAlbumIdForOneTimeShare(" + peripheralAddress + ", " + requestId + ", " + title + ")");
        if (mApi == null) {
            return;
        }
        int version = mApi.getVersion(0);
        Log.d(TAG, "ApiVersion=" + version);
        if (version < 2) {
            Log.e(TAG, "API Version is " + version);
            return;
        }
        long id = mApi.addSharedAlbum(title);
        if (id == -1) {
            Log.e(TAG, "Fail to create album (" + title + ")");
            return;
        }
        SceneAlbumApi.Album sceneAlbum = mApi.getAlbum(id);
        if (sceneAlbum == null) {
            Log.e(TAG, "Fail to get album (id=" + id + ") info");
            return;
        }
        Log.d(TAG, "Album id=" + id + ", webAlbumUrl=" + sceneAlbum.webAlbumUrl);
        if (sceneAlbum.webAlbumUrl == null) {
            Log.e(TAG, "Album id=" + id + ", webAlbumUrl is null.");
            return;
        }
        // Listeners get the URL first; the id is stored only after the broadcast and only on
        // success, so a failure leaves the previous id in place.
        broadcastAlbumWebUri(peripheralAddress, requestId, sceneAlbum.webAlbumUrl);
        instance().setSceneAlbumIdForOneTimeShare(id);
    }

    /**
     * Action and extra keys of the broadcast sent by broadcastAlbumWebUri; receivers read the
     * peripheral address, request id and album web URL under these keys.
     */
    public static final String ACTION_ALBUM_WEB_URI = "SceneAlbumManager.ALBUM_WEB_URI";
    public static final String EXTRA_ADDRESS = "SceneAlbumManager.ADDRESS";
    public static final String EXTRA_REQUEST_ID = "SceneAlbumManager.REQUEST_ID";
    public static final String EXTRA_URI = "SceneAlbumManager.URI";

    private void broadcastAlbumWebUri(String peripheralAddress, String requestId, String uri) {
        Intent intent = new Intent(ACTION_ALBUM_WEB_URI);
        intent.putExtra(EXTRA_ADDRESS, peripheralAddress);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_URI, uri);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this process, not to
        // other apps.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Static accessors over SharedPreferencesUtil for the scene-album settings read and written
     * elsewhere in this class.
     */
    public static class Prefs {

        public static boolean getIsLaunchSceneApplication() {
            // Defaults to true when the key was never saved.
            return SharedPreferencesUtil.instance().getBoolean(Pref.IS_LAUNCH_SCENE_APP, true);
        }

        public static boolean getAutoSortingToAlbum() {
            return SharedPreferencesUtil.instance().getBoolean(Pref.AUTO_SORTING_TO_SCENE_ALBUM);
        }

        public static void setAutoSortingToAlbum(boolean is_on) {
            SharedPreferencesUtil.instance().set(Pref.AUTO_SORTING_TO_SCENE_ALBUM, is_on);
        }

        public static long getSelectedAlbumID() {
            // Returns -1 when no album has been saved, which addToSceneAlbum reads as no album.
            return SharedPreferencesUtil.instance().getLong(Pref.SELECTED_ALBUM_ID, -1);
        }

        public static void setSelectedAlbumID(long albumId) {
            SharedPreferencesUtil.instance().set(Pref.SELECTED_ALBUM_ID, albumId);
        }
    }
}
