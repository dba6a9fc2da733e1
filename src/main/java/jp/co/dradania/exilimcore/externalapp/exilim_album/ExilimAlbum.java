/*
 * Describes the EXILIM Album app to the ExternalApp flow through one lazily created shared
 * instance. It provides a fixed custom-scheme launch URI, an install-site URI read from resources,
 * and the install dialog's title and message resources. Showing the install confirmation also
 * records an analytics screen view.
 */
package jp.co.dradania.exilimcore.externalapp.exilim_album;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import jp.co.dradania.exilimcore.R;
import jp.co.dradania.exilimcore.externalapp.ExternalApp;
import jp.co.dradania.exilimcore.googleanalytics.GoogleAnalyticsSender;

/** 【ExternalApp】 「EXILIM Album」アプリ */
public class ExilimAlbum extends ExternalApp {

  // Launch時に使用するURI
  private static final Uri LAUNCH_URI = new Uri.Builder().scheme("exilimalbum").authority("")
      .build();

  // シングルトン設計
  private static ExilimAlbum sInstance = null;

  /** インスタンスを取得します */
  @NonNull
  public static ExilimAlbum getInstance() {
    if (sInstance == null) {
      sInstance = new ExilimAlbum();
    }
    return sInstance;
  }

  // コンストラクタ
  private ExilimAlbum() {
  }

  @NonNull
  @Override
  protected Uri getLaunchUri(@NonNull Context context) {
    // The context is ignored, and the same prebuilt URI with an empty authority is returned on
    // every call.
    return LAUNCH_URI;
  }

  @NonNull
  @Override
  protected Uri getInstallSiteUri(@NonNull Context context) {
    return Uri.parse(context.getString(R.string.exilim_album_instal_site_urlandroid));
  }

  @Override
  protected int getInstallAlertTitleResId() {
    return R.string.exilim_album_app_needed;
  }

  @Override
  protected int getInstallAlertMessageResId() {
    return R.string.exilim_album_app_needed_message;
  }

  @Override
  public void showConfirmInstallAlert(@NonNull FragmentActivity activity,
      @Nullable DialogInterface.OnDismissListener dismissListener) {
    super.showConfirmInstallAlert(activity, dismissListener);
    // The screen view is sent after the base class has been asked to show the dialog, and it is
    // sent on every call whether or not a dismiss listener is given.
    GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_b02_13);
  }

}
