/*
 * Describes the SCENE app to the ExternalApp flow, building its launch and install-site URIs with
 * a referer value and picking the install dialog message from a share-album flag. The single
 * shared instance keeps the referer, the share-album flag and an opt-in analytics switch between
 * calls, so the fluent setters change that state for every caller. isInstalled resets the referer
 * to REFERER_TOP and, once setGAEvent has supplied a Context, sends an install-guide or move
 * analytics event. launch clears the share-album flag before handing over to the base class.
 */
package jp.co.dradania.exilimcore.externalapp.scene;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import jp.co.dradania.exilimcore.R;
import jp.co.dradania.exilimcore.externalapp.ExternalApp;
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender;

/** 【ExternalApp】 「SCENE」アプリ */
public class Scene extends ExternalApp {

  // referrer
  public static final String REFERER_TOP = "casio_exc_top"; // 例：未インストール時や.
  public static final String REFERER_QT = "casio_exc_qt"; // 例：クイック転送相手選択画面.
  public static final String REFERER_BT = "casio_exc_bt"; // 例：BT転送相手選択画面.
  public static final String REFERER_ST = "casio_exc_st"; // 例：ST内の画像を直接SCENEアプリにて表示.

  // シングルトン設計.
  private static Scene sInstance;

  // referrer
  private String mReferer = REFERER_TOP;

  // 連携ディスクを有効にするかどうか.
  private boolean mIsShareAlbum;

  // GAイベント送信するかどうか.
  private boolean mIsSendGAEvent = false;

  /**
   * Set only by setGAEvent, together with the send flag, and read only when that flag is true.
   */
  private Context mContext;

  // コンストラクタ.
  private Scene() {
  }

  /** インスタンスを取得します. */
  public static Scene getInstance() {
    if (sInstance == null) {
      sInstance = new Scene();
    }
    return sInstance;
  }

  /** referrerを設定します. <ul> <li>{@link #REFERER_TOP}</li> <li>{@link #REFERER_QT}</li>
   * <li>{@link #REFERER_BT}</li> </ul> 呼び出さない場合は {@link #REFERER_TOP} として扱います. */
  public Scene setReferer(@NonNull String referer) {
    mReferer = referer;
    return this;
  }

  /** 連携ディスクを有効にするかどうかを設定します. 呼び出さない場合は false として扱います.
   *
   * @param isShareAlbum true : 有効にする/false : 有効にしない */
  public Scene setIsShareAlbum(boolean isShareAlbum) {
    mIsShareAlbum = isShareAlbum;
    return this;
  }

  /** GAイベント送信を有効化します. */
  public Scene setGAEvent(@NonNull Context context) {
    mIsSendGAEvent = true;
    this.mContext = context;
    return this;
  }

  /** GAイベントを送信します. */
  private void sendGAEvent(boolean isInstalled) {
    if (mIsSendGAEvent) {
      if (isInstalled) { //「インストール済み」の判定がされた場合.
        GoogleAnalyticsSender.sendGAEvent(mContext.getString(R.string.ga_event_category_other_app),
            mContext.getString(R.string.ga_event_action_scene),
            mContext.getString(R.string.ga_event_label_move));
      } else { //「インストール済み」の判定がされない場合.
        GoogleAnalyticsSender.sendGAEvent(mContext.getString(R.string.ga_event_category_other_app),
            mContext.getString(R.string.ga_event_action_scene),
            mContext.getString(R.string.ga_event_label_install_guide));
      }
    }
  }

  @Override
  public boolean isInstalled(@NonNull ContextWrapper context) {

    /* 未インストール時のreferrerを設定しておく */
    setReferer(REFERER_TOP);

    // 判定.
    boolean isInstalled = super.isInstalled(context);
    // GAイベント送信.
    sendGAEvent(isInstalled);
    return isInstalled;
  }

  @Override
  public void launch(@NonNull FragmentActivity activity,
      @Nullable DialogInterface.OnDismissListener dismissListener) {
    // 連携ディスク無効として起動する。
    setIsShareAlbum(false);
    super.launch(activity, dismissListener);
  }

  @NonNull
  @Override
  protected Uri getLaunchUri(@NonNull Context context) {
    // mReferer is appended without escaping, so it should be a plain token such as the REFERER_
    // constants; with REFERER_QT, the query ends in referer=casio_exc_qt.
    return Uri.parse("scn-jp://open?view=photos&referer=" + mReferer);
  }

  @NonNull
  @Override
  protected Uri getInstallSiteUri(@NonNull Context context) {
    return Uri.parse("http://go.scn.jp/1/app_install?apptype=scene&referer=" + mReferer);
  }

  @Override
  protected int getInstallAlertTitleResId() {
    return R.string.scene_app_required;
  }

  @Override
  protected int getInstallAlertMessageResId() {
    // インストール要求のダイアログ表示メッセージ
    int resId;
    if (mIsShareAlbum) {
      resId = R.string.install_scene_app_when_share_album;
    } else {
      resId = R.string.install_the_scene_app_to_preview_photos_with_the_scene_app_you_can_easily_view_photos_create_an_album_and_share_images_to_learn_more_about_scene_please_contact_ripplex_inc;
    }
    return resId;
  }

}
