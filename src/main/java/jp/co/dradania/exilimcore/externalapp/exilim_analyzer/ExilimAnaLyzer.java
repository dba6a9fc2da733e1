/*
 * Describes the EXILIM Analyzer app to the ExternalApp flow: a launch URI on its own custom
 * scheme, a fixed store-page URI built from the app's package id, and the install dialog
 * resources. Besides the base launch, it adds a launch that passes a client version and an id to
 * the installed app as query parameters. That launch falls back to the base launch when the app is
 * missing or either argument is null.
 */
package jp.co.dradania.exilimcore.externalapp.exilim_analyzer;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import jp.co.dradania.exilimcore.R;
import jp.co.dradania.exilimcore.externalapp.ExternalApp;

/** 【ExternalApp】 「EXILIM Analyzer」アプリ */
public class ExilimAnaLyzer extends ExternalApp {

  // スキーマ名の定義
  private static final String APP_SCHEME = "casiogolfviewer";

  // Launch時に使用するURI
  private static final Uri LAUNCH_URI = new Uri.Builder().scheme(APP_SCHEME).authority("")
      .build();

  // インストールサイトへ遷移する場合に使用するURI
  private static final Uri INSTALL_SITE_URI = new Uri.Builder()
      .scheme("https")
      .encodedAuthority("play.google.com")
      .appendPath("store")
      .appendPath("apps")
      .appendPath("details")
      .appendQueryParameter("id", "jp.co.dradania.exilimanalyzerforgolf")
      .build();

  // シングルトン設計
  private static ExilimAnaLyzer sInstance = null;

  /** インスタンスを取得します */
  @NonNull
  public static ExilimAnaLyzer getInstance() {
    if (sInstance == null) {
      sInstance = new ExilimAnaLyzer();
    }
    return sInstance;
  }

  // コンストラクタ
  private ExilimAnaLyzer() {
  }

  /**
   * 起動したいバージョンを指定して起動します.
   *
   * @param clientVersion 起動したいバージョン
   * @param id            関連付けしたいID
   * @param dismissListener ダイアログ閉じた際のリスナー
   */
  public void launch(@Nullable String clientVersion, @Nullable String id,
      @NonNull FragmentActivity activity,
      @Nullable DialogInterface.OnDismissListener dismissListener) {
    // 「インストールされている」かつ「引数が正常」であれば、指定したバージョンで起動.
    if (isInstalled(activity)) {
      // Both values are needed to build the info URI; if either is null, the installed app is
      // still handled, but through the base launch below instead.
      if (clientVersion != null && id != null) {
        activity.startActivity(getLaunchIntent(getUriWithVersionAndId(clientVersion, id)));
        // Returning here keeps the base launch below from also running.
        return;
      }
    }

    // 警告を出して終了.
    super.launch(activity, dismissListener);
  }

  @NonNull
  @Override
  protected Uri getLaunchUri(@NonNull Context context) {
    return LAUNCH_URI;
  }

  @NonNull
  @Override
  protected Uri getInstallSiteUri(@NonNull Context context) {
    return INSTALL_SITE_URI;
  }

  @Override
  protected int getInstallAlertTitleResId() {
    return R.string.exilim_analyzer_app_needed;
  }

  @Override
  protected int getInstallAlertMessageResId() {
    return R.string.exilim_analyzer_app_needed_message;
  }

  /**
   * バージョンとIDを指定したURIを取得します.
   *
   * @param clientVersion 起動したいバージョン
   * @param id            関連付けしたいID
   * @return Uri
   */
  @NonNull
  private static Uri getUriWithVersionAndId(@NonNull String clientVersion, @NonNull String id) {

    return new Uri.Builder()
        .scheme(APP_SCHEME)
        .encodedAuthority("info")
        .appendQueryParameter("v", clientVersion)
        .appendQueryParameter("id", id)
        .build();
  }

}
