package jp.co.dradania.exilimcore.externalapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import jp.co.dradania.exilimcore.R;
import jp.co.dradania.exilimcore.util.AlertDialogFragment;
import jp.co.dradania.exilimcore.util.AlertUtil;
import jp.co.dradania.exilimcore.util.NetworkUtil;
import jp.co.dradania.exilimcore.util.PackageInfoUtil;

/**
 * A base class for launching an external app, or for leading User
 * to its install site if it isn't installed.
 *
 * @hide
 */
public class ExternalApp {

    /**
     * This flag makes the caller's dismiss listener run only once. It is cleared when the install
     * alert is shown and set when the network error alert takes over that call. It is one field
     * per instance, so two alerts shown at once from the same instance share it.
     */
    protected boolean mIsCalledDismissListener = false;

    /**
     * Answers if the app is installed.
     */
    public boolean isInstalled(ContextWrapper context) {
        // The default launch intent comes from getLaunchUri, which is null here, so subclasses
        // must override one of them.
        return PackageInfoUtil.isInstalled(context, getLaunchIntent(context));
    }

    /**
     * Leave the task and launch the app.
     *
     * @param activity Activity which is the task root.
     */
    public void launch(FragmentActivity activity) {
        launch(activity, null);
    }
    public void launch(FragmentActivity activity, final DialogInterface.OnDismissListener inOnDismissListener) {
        if (isInstalled(activity)) {
            activity.startActivity(getLaunchIntent(activity));
        } else {
            showConfirmInstallAlert(activity, inOnDismissListener);
        }
    }

    /**
     * Show an installation O&A dialog.
     *
     * @param activity Activity which is the task root.
     * @param inOnDismissListener Called when the dialog is dismissed, may be {@code null}.
     */
    public void showConfirmInstallAlert(FragmentActivity activity, final DialogInterface.OnDismissListener inOnDismissListener) {
        showConfirmInstallAlert(getInstallAlertTitleResId(), getInstallAlertMessageResId(),
                activity, inOnDismissListener);
    }

    /**
     * Shows an installation O&A dialog.
     *
     * Sub-class shouldn't call this method.
     * Use {@link #showConfirmInstallAlert(FragmentActivity, DialogInterface.OnDismissListener)}
     * instead of this with setting a sub-class Activity as {@code inActivity} argument.
     *
     * @param titleResId String resource id of the dialog title.
     * @param messageResId String resource id of the dialog message.
     * @param inActivity Activity should be the task root.
     * @param inOnDismissListener Called when the dialog is dismissed, may be {@code null}.
     */
    protected void showConfirmInstallAlert(int titleResId, int messageResId, final FragmentActivity inActivity,
                                           final DialogInterface.OnDismissListener inOnDismissListener) {
        // This reset stops an earlier network error from silencing this alert's dismiss callback.
        mIsCalledDismissListener = false;

        AlertDialogFragment alert = AlertDialogFragment.newInstance();
        alert.setTitle(titleResId);
        alert.setMessage(messageResId);
        alert.setPositiveButton(R.string.install);
        alert.setNegativeButton(R.string.cancel);
        alert.setPositiveButtonListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface inDialog, int inWhich) {
                // The network is checked when the button is pressed, not when the alert is shown.
                if (isNetworkAvailable(inActivity)) {
                    showInstallSite(inActivity, inOnDismissListener);
                } else {
                    showNetworkErrorAlert(inActivity, inOnDismissListener);
                }
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface inDialog) {
                // The network error alert calls the listener itself.
                if (!mIsCalledDismissListener && inOnDismissListener != null) {
                    inOnDismissListener.onDismiss(inDialog);
                }
            }
        });
        alert.showAlert(inActivity);
    }

    /**
     * Redirects User to the install site of the app in a Web browser
     * or a Web view.
     *
     * @param activity Activity which is the task root.
     * @param inOnDismissListener Passed to the network error alert, may be {@code null}.
     */
    protected void showInstallSite(FragmentActivity activity, final DialogInterface.OnDismissListener inOnDismissListener) {
        // This second check matters when the method is called directly, or when the network drops
        // after the button check.
        if (isNetworkAvailable(activity)) {
            activity.startActivity(getInstallSiteIntent(getInstallSiteUri(activity)));
        } else {
            showNetworkErrorAlert(activity, inOnDismissListener);
        }
    }

    /**
     * Shows a network error alert if User be not connected to a network.
     * @param activity Activity should be the task root.
     * @param inOnDismissListener Called when the alert button is clicked, may be {@code null}.
     */
    protected void showNetworkErrorAlert(FragmentActivity activity, final DialogInterface.OnDismissListener inOnDismissListener) {

        // This must be set before the install alert's dismiss listener runs, or the caller's
        // listener runs twice.
        mIsCalledDismissListener = true;
        AlertUtil.showAlert(activity, 0,
                R.string.network_error,
                R.string.connect_to_network, R.string.try_later, 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface inDialog, int inWhich) {
                        if (inOnDismissListener != null) {
                            // Here the listener gets the error dialog, not the install dialog, and
                            // it runs from a button click rather than a dismissal.
                            inOnDismissListener.onDismiss(inDialog);
                        }
                    }
                });
    }

    /**
     * Answers if User is connected to a network.
     */
    protected boolean isNetworkAvailable(ContextWrapper context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    /**
     * Returns an intent which launches the app.
     *
     * Override this in a sub-class if you need.
     */
    protected Intent getLaunchIntent(Context context) {
        return getLaunchIntent(getLaunchUri(context));
    }

    /**
     * Returns a launch intent with an uri.
     */
    protected static Intent getLaunchIntent(Uri uri) {
        // NEW_TASK lets the app start outside the caller's task. If the uri is null, the intent
        // carries no data.
        return new Intent(Intent.ACTION_VIEW, uri).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
    }

    /**
     * Returns an intent which redirects to the install site.
     *
     * Override this in a sub-class if you need.
     */
    protected static Intent getInstallSiteIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    protected int getInstallAlertTitleResId() {
        // 0 means no resource id. Subclasses supply the real title, and the message below works
        // the same way.
        return 0;
    }

    protected int getInstallAlertMessageResId() {
        return 0;
    }

    /**
     * Returns an uri of installation site.
     *
     * Override this in a sub-class.
     */
    protected Uri getInstallSiteUri(Context context) {
        // The null default leaves the install site intent with no data, so subclasses must
        // override this.
        return null;
    }

    /**
     * Returns an uri of launch
     *
     * Override this in a sub-class
     */
    protected Uri getLaunchUri(Context context) {
        return null;
    }
}
