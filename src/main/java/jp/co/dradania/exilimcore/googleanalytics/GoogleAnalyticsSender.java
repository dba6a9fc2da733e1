/*
 * Stores per-media push statistics in shared preferences and exposes Google Analytics logging
 * entry points. The private helpers pick one of four preference keys from the image/movie and auto
 * flags, so a getter and its setter always address the same key for the same flags. The public
 * send and log methods have empty bodies, so calls to them have no effect. logParingCount returns
 * its argument unchanged.
 */
package jp.co.dradania.exilimcore.googleanalytics;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.List;

import jp.co.dradania.exilimcore.camera.params.AnalyticsItem;
import jp.co.dradania.exilimcore.preferences.Pref;
import jp.co.dradania.exilimcore.preferences.SharedPreferencesUtil;

/**
 * Management class for sending statistical information to Google Analytics.
 */
public class GoogleAnalyticsSender {

  private static final String TAG = GoogleAnalyticsSender.class.getSimpleName();

  private static Application sApplicationContext = null;
  private static Tracker sTracker = null;

  private static final boolean ENABLE = false;

  private static final String EXCEPTION_MESSAGE = "initialize() must be called before other"
      + " static methods of GoogleAnalyticsSender.";

  public static void initialize(Application applicationContext, int index) {
  }

  private static String getString(int id) {
    return sApplicationContext.getString(id);
  }

  /**
   * isImage is checked before isMovie, so it wins when both are true; isAuto then picks the auto
   * key. For example, isImage=false, isMovie=true and isAuto=true reads LAST_MOVIE_PUSH_TIME_AUTO.
   * When both media flags are false it returns 0L without reading preferences.
   */
  private static long getLastPushTime(boolean isImage, boolean isMovie, boolean isAuto,
      SharedPreferencesUtil preferences) {
    if (isImage) {
      return preferences.getLong(isAuto ? Pref.LAST_IMAGE_PUSH_TIME_AUTO : Pref.LAST_IMAGE_PUSH_TIME);
    }
    if (isMovie) {
      return preferences.getLong(isAuto ? Pref.LAST_MOVIE_PUSH_TIME_AUTO : Pref.LAST_MOVIE_PUSH_TIME);
    }
    return 0L;
  }

  /**
   * Uses the same key choice as getLastPushTime, so a time written here is read back there for the
   * same flags. When both media flags are false nothing is written.
   */
  private static void setLastPushTime(long now, boolean isImage, boolean isMovie, boolean isAuto,
      SharedPreferencesUtil preferences) {
    if (isImage) {
      preferences.set(isAuto ? Pref.LAST_IMAGE_PUSH_TIME_AUTO : Pref.LAST_IMAGE_PUSH_TIME, now);
    } else if (isMovie) {
      preferences.set(isAuto ? Pref.LAST_MOVIE_PUSH_TIME_AUTO : Pref.LAST_MOVIE_PUSH_TIME, now);
    }
  }

  /**
   * Counterpart of getLastPushTime for counts: image takes precedence over movie, and it returns 0
   * when neither media flag is set.
   */
  private static int getPushCount(boolean isImage, boolean isMovie, boolean isAuto,
      SharedPreferencesUtil preferences) {
    if (isImage) {
      return preferences.getInt(isAuto ? Pref.IMAGE_PUSH_COUNT_AUTO : Pref.IMAGE_PUSH_COUNT);
    }
    if (isMovie) {
      return preferences.getInt(isAuto ? Pref.MOVIE_PUSH_COUNT_AUTO : Pref.MOVIE_PUSH_COUNT);
    }
    return 0;
  }

  /**
   * Writes under the key getPushCount reads for the same flags; when neither media flag is set the
   * count is discarded.
   */
  private static void setPushCount(int count, boolean isImage, boolean isMovie, boolean isAuto,
      SharedPreferencesUtil preferences) {
    if (isImage) {
      preferences.set(isAuto ? Pref.IMAGE_PUSH_COUNT_AUTO : Pref.IMAGE_PUSH_COUNT, count);
    } else if (isMovie) {
      preferences.set(isAuto ? Pref.MOVIE_PUSH_COUNT_AUTO : Pref.MOVIE_PUSH_COUNT, count);
    }
  }

  private static void sendGAAppInstalledEvent(String category, String action) {}
  public static void sendGAAppInstalledEvent(String category, boolean isInstalled) {}
  public static int logParingCount(int count) {
    return count;
  }
  public static void logNotificationStatus(Boolean isEnable) {}
  public static void logImagePush(String kind, String pix) {}
  public static void logImageCountPerRcv(int count) {}
  public static void sendGACameraAnalyticsItems(String category,
      List<AnalyticsItem> items) { }

  public static void sendGAScreen(int index) {}
  public static void sendGAScreen(String screen) {}
  public static void sendGAEvent(String category, String action, String label) {}
  public static void sendGAEvent(String category, String action,
      String label, long value) {}
  public static void sendGATiming(String category, long time, String name, String label) {}
}
