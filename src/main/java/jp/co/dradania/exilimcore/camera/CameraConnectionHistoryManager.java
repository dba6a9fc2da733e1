/*
 * Records every camera service name passed to append in a string set stored in preferences under
 * CamPreferences.CAM_NAMES. A single instance is created lazily on first use and shared.
 */
package jp.co.dradania.exilimcore.camera;

import java.util.HashSet;
import java.util.Set;

import jp.co.dradania.exilimcore.preferences.CamPreferences;

public class CameraConnectionHistoryManager {
    private static final String TAG = CameraConnectionHistoryManager.class.getSimpleName();

    private static CameraConnectionHistoryManager sInstance;

    public static CameraConnectionHistoryManager shared() {
        if (sInstance == null) sInstance = new CameraConnectionHistoryManager();
        return sInstance;
    }

    private CameraConnectionHistoryManager() {
    }

    public Boolean exists(String serviceName) {
        Set<String> set = CamPreferences.CAM_NAMES.get();
        // A null set means nothing has been stored yet, so the result is false.
        return (set != null && set.contains(serviceName));
    }

    public void append(String serviceName) {
        Set<String> set = CamPreferences.CAM_NAMES.get();
        if (set != null) {
            if (! set.contains(serviceName)) {
                // Stores a new copy rather than changing the set that was read, and a name already
                // present causes no write.
                set = new HashSet<String>(set);
                set.add(serviceName);
                CamPreferences.CAM_NAMES.set(set);
            }
        } else {
            set = new HashSet<String>();
            set.add(serviceName);
            CamPreferences.CAM_NAMES.set(set);
        }
    }
}
