/*
 * Describes the ActionDirector app to the shared ExternalApp flow: it supplies the install-site
 * URI, the install dialog's title and message resources, and a launch intent looked up by package
 * name. A single shared instance holds an opt-in analytics switch. Once setGAEvent has stored a
 * Context, every isInstalled call also sends an analytics event saying whether the user moves to
 * the app or to the install guide.
 */
package jp.co.dradania.exilimcore.externalapp.action_director;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.dradania.exilimcore.R;
import jp.co.dradania.exilimcore.externalapp.ExternalApp;
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender;

/** 【ExternalApp】 「ActionDirector」アプリ */
public class ActionDirector extends ExternalApp {

  private static final String APP_PACKAGE_NAME = "com.cyberlink.actiondirector";

  // シングルトン設計.
  private static ActionDirector sInstance;

  /**
   * Stays false until setGAEvent is called, and nothing resets it, so after one call the shared
   * instance keeps sending events for every later installation check.
   */
  private boolean mIsSendGAEvent = false;

  /**
   * Only read when mIsSendGAEvent is true, and setGAEvent sets both fields together, so it is
   * never read before it has been set.
   */
  private Context mContext;

  // コンストラクタ.
  private ActionDirector() {
  }

  /** インスタンスを取得します. */
  public static ActionDirector getInstance() {
    if (sInstance == null) {
      sInstance = new ActionDirector();
    }
    return sInstance;
  }

  /** GAイベント送信を有効化します. */
  public ActionDirector setGAEvent(@NonNull Context context) {
    mIsSendGAEvent = true;
    this.mContext = context;
    return this;
  }

  /** GAイベントを送信します. */
  private void sendGAEvent(boolean isInstalled) {
    if (mIsSendGAEvent) {
      if (isInstalled) { //「インストール済み」の判定がされた場合.
        GoogleAnalyticsSender.sendGAEvent(
            mContext.getString(R.string.ga_event_category_other_app),
            mContext.getString(R.string.ga_event_action_action_director),
            mContext.getString(R.string.ga_event_label_move));
      } else { //「インストール済み」の判定がされない場合.
        GoogleAnalyticsSender.sendGAEvent(
            mContext.getString(R.string.ga_event_category_other_app),
            mContext.getString(R.string.ga_event_action_action_director),
            mContext.getString(R.string.ga_event_label_install_guide));
      }
    }
  }

  @Override
  public boolean isInstalled(@NonNull ContextWrapper context) {
    // 判定.
    boolean isInstalled = super.isInstalled(context);

    // GAイベント送信.
    sendGAEvent(isInstalled);

    return isInstalled;
  }

  @NonNull
  @Override
  protected Uri getInstallSiteUri(@NonNull Context context) {
    return Uri.parse(context.getString(R.string.action_director_instal_site_url));
  }

  @Override
  protected int getInstallAlertTitleResId() {
    return R.string.installation_required;
  }

  @Override
  protected int getInstallAlertMessageResId() {
    return R.string.the_action_director_app_is_useful_for_editing_movies_you_need_to_install_action_director_to_use_it_for_movie_editing;
  }

  @Nullable
  @Override
  protected Intent getLaunchIntent(@NonNull Context context) {
    // getLaunchIntentForPackage returns null when the package manager finds no launchable activity
    // for the package, for example when the app is not installed.
    return context.getPackageManager().getLaunchIntentForPackage(APP_PACKAGE_NAME);
  }
}
