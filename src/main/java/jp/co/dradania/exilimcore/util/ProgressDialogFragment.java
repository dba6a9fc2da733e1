/*
 * Shows a ProgressDialog inside a DialogFragment that the fragment manager keeps under one fixed
 * tag. A caller sets up a Builder and calls show(). show() removes any fragment already under that
 * tag and shows a new fragment whose arguments carry the serialized Builder. onCreateDialog reads
 * the Builder back and calls create() to build the dialog. The cancel listener sits in a static
 * field shared by every Builder and fragment, so the last listener set replaces earlier ones.
 * setProgress and setCancelButtonEnable use the dialog that onCreateDialog builds, so they need
 * that call to have run first.
 */
package jp.co.dradania.exilimcore.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.Serializable;

import jp.co.dradania.exilimcore.R;

/**
 * ProgressDialogをFragmentとして扱う
 */
public class ProgressDialogFragment extends DialogFragment{
    /**
     * Key under which build() stores the Builder in the fragment arguments and onCreateDialog
     * reads it back.
     */
    private static final String KEY_BUILDER = "builder";
    /**
     * show(), findProgressDialogFragment and dismissIfExists all use this one tag, so they find
     * only the fragment most recently shown under it.
     */
    private static final String TAG_FOR_SHOW_FRAGMENT = "ProgressDialog";

    /**
     * Set only in onCreateDialog and null before it, so setProgress or setCancelButtonEnable
     * called earlier throws NullPointerException.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Static, so it is not part of the serialized Builder. The cancel button reads it at press
     * time, which means clearing it to null makes a pressed button do nothing. A new Builder's
     * setOnCancelListener also replaces it for any dialog still showing.
     */
    private static DialogInterface.OnCancelListener sCancelListener;

    /**
     * BuilderからProgressDialogを作成する
     * @param savedInstanceState 未使用
     * @return 作成したProgressDialogのDialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Builder is stored as a serializable argument, so the dialog can be rebuilt from it
        // when the fragment is recreated. A fragment not made by build() has no arguments and
        // fails here.
        Builder builder = (Builder) getArguments().getSerializable(KEY_BUILDER);
        mProgressDialog = builder.create(getActivity());
        return mProgressDialog;
    }

    /**
     * ダイアログにある進捗表示部分を設定
     * @param progress 現在の値
     */
    public void setProgress(int progress) {
        mProgressDialog.setProgress(progress);
    }

    /**
     * "キャンセル"ボタンを有効／無効にする
     * @param enable trueで有効、falseで無効
     */
    public void setCancelButtonEnable(boolean enable) {
        // create() adds a negative button only when a cancel listener was set, so getButton can
        // return null; in that case nothing is changed.
        final Button cancelButton = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancelButton != null){
            cancelButton.setEnabled(enable);
        }
    }

    /**
     * 表示中のプログレスダイアログを引数のActivityで管理していれば返す
     * @param activity 表示中の対象となるActivity
     * @return 表示しているダイアログ。インスタンスの表示状態は問わない
     */
    public static ProgressDialogFragment findProgressDialogFragment(FragmentActivity activity) {
        ProgressDialogFragment ret = null;
        if (activity != null) {
            // The cast assumes only this class is ever added under the shared tag.
            ret = (ProgressDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(TAG_FOR_SHOW_FRAGMENT);
        }
        return ret;
    }

    /**
     * 表示中のプログレスダイアログが、引数のActivityで管理されているかどうか調べ
     * 管理されていれば消す。（dismiss)
     * @param activity 表示しているダイアログを管理しているactivity
     */
    public static void dismissIfExists(FragmentActivity activity) {
        ProgressDialogFragment ProgressDialogFragment = findProgressDialogFragment(activity);
        if (ProgressDialogFragment != null) {
            try {
                // Clearing the shared listener first means a cancel press that arrives during
                // dismissal calls nothing.
                sCancelListener = null;
                ProgressDialog dlg = (ProgressDialog) ProgressDialogFragment.getDialog();
                if (dlg != null) {
                    // Replaces the cancel button's handler with one that does nothing before the
                    // dialog is dismissed.
                    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (DialogInterface.OnClickListener) (dialog, which) -> {
                        // cancelボタンの無効化
                        // 空実装
                    });
                }
                ProgressDialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the dialog settings and is itself stored as the fragment argument, so every field it
     * gains must be serializable. Style and max stay 0 when not set.
     */
    public static class Builder implements Serializable {

        private static final long serialVersionUID = 1L;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private int mProgressStyle;
        private int mMax;
        private boolean mIndeterminate;
        /**
         * When true, the cancel button starts disabled. The show listener in create() applies it
         * once and then clears it.
         */
        private boolean mCanceButtonDisable;
        private boolean mCancelable;

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setProgressStyle(int style) {
            mProgressStyle = style;
            return this;
        }

        public Builder setMax(int max) {
            mMax = max;
            return this;
        }

        public Builder setIndeterminate(boolean indeterminate) {
            mIndeterminate = indeterminate;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * "キャンセル"ボタンの初期状態を有効／無効にする
         * @param disable trueでキャンセルボタン無効表示、falseで有効表示
         */
        public Builder setCanceButtonDisable(boolean disable) {
            mCanceButtonDisable = disable;
            return this;
        }

        /**
         * ProgressDialog中のキャンセル処理を記述するリスナ
         * @param listener キャンセルボタン押下時に呼ばれるリスナ
         * @return このビルダーのインスタンス
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            // Writes the static field rather than a Builder field, so the listener is not
            // serialized and is shared with every other Builder.
            sCancelListener = listener;
            return this;
        }

        /**
         * 表示確定関数
         * @param activity 表示対象を管理するActivity
         * @return 表示されたダイアログ
         */
        public ProgressDialogFragment show(FragmentActivity activity) {
            // Removing any previous dialog is committed in its own transaction, recorded on the
            // back stack, before the new fragment is shown under the same tag.
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG_FOR_SHOW_FRAGMENT);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ft.commit();

            // build() wraps this Builder in a fresh fragment, whose onCreateDialog calls create()
            // on a deserialized copy.
            ProgressDialogFragment newFragment = build();
            newFragment.show(activity.getSupportFragmentManager(), TAG_FOR_SHOW_FRAGMENT);

            return newFragment;
        }

        /**
         * フラグメントで管理しないプログレスダイアログの場合にこのビルダーから生成
         * @param context ProgressDialog に与えるcontext
         * @return フラグメントを伴わないProgressDialog
         */
        @SuppressWarnings("deprecation")
        public ProgressDialog create(Context context) {
            final ProgressDialog theProgressDialog = new ProgressDialog(context);
            // Title and message are applied only when non-null, so the dialog defaults stay
            // otherwise.
            if (mTitle != null) {
                theProgressDialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                theProgressDialog.setMessage(mMessage);
            }
            theProgressDialog.setProgressStyle(mProgressStyle);
            theProgressDialog.setMax(mMax);
            theProgressDialog.setIndeterminate(mIndeterminate);
            theProgressDialog.setCancelable(mCancelable);
            // A cancel button is added only when a listener exists at creation time. Its handler
            // re-reads the static field on each press, so a listener cleared later turns the
            // button into a no-op.
            if (sCancelListener != null) {
                theProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                        (DialogInterface.OnClickListener) (dialog, which) -> {
                            if (sCancelListener != null) {
                                sCancelListener.onCancel(dialog);
                            }
                        }
                );
            }
            // The button exists only once the dialog is shown, so disabling it is deferred to the
            // show listener.
            if (mCanceButtonDisable) {
                theProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        final Button btnCancel = theProgressDialog.getButton(Dialog.BUTTON_NEGATIVE);
                        if (btnCancel != null) {
                            btnCancel.setEnabled(!mCanceButtonDisable);
                            // Cleared after the first apply, so a later show of the same dialog
                            // leaves the button enabled.
                            mCanceButtonDisable = false;
                        }
                    }
                });
            }
            return theProgressDialog;
        }

        /**
         * インスタンスとしてProgressDialogFragmentを作り出す
         * @return フラグメントとしてのプログレスダイアログ
         */
        public ProgressDialogFragment build() {
            Bundle args = new Bundle();
            // The Builder itself becomes the argument; onCreateDialog reads it back under
            // KEY_BUILDER.
            args.putSerializable(KEY_BUILDER, this);
            ProgressDialogFragment theFragment = new ProgressDialogFragment();
            theFragment.setArguments(args);
            // DialogFragment applies this flag to the dialog it shows. It therefore takes the
            // place of the Builder's cancelable setting for fragments made here, so back presses
            // and outside taps do not dismiss the dialog.
            theFragment.setCancelable(false);

            return theFragment;
        }
    }
}
