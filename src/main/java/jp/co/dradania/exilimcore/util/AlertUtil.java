/*
 * Convenience entry points that build, configure and show an AlertDialogFragment in one call.
 * Every public method funnels into one of the two showAlert overloads, which differ only in taking
 * resource ids or ready text for title and message. An icon, positive or negative label of 0 is
 * left unset, and the single listener passed in goes to the positive button only.
 */
package jp.co.dradania.exilimcore.util;

import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import jp.co.dradania.exilimcore.R;

public class AlertUtil {
	public static void automaticDismissAlert(final FragmentActivity activity,int message,final long inDelay){
		// The execute argument is evaluated first, so the buttonless error dialog is shown at once
		// and arrives as params[0]; since it is not cancelable, this task is what closes it.
		new AsyncTask<AlertDialogFragment, AlertDialogFragment, AlertDialogFragment>()
		{
			@Override
			protected AlertDialogFragment doInBackground(AlertDialogFragment... params) {
		        try {
		            // Sleeps on a background thread; an interrupt ends the wait early and the
		            // dialog is still dismissed.
		            Thread.sleep(inDelay);
		        } catch (InterruptedException e) {
		            e.printStackTrace();
		        }
				return params[0];
			}
			
			@Override
            protected void onPostExecute(AlertDialogFragment result) {
                super.onPostExecute(result);
        		// onPostExecute runs on the main thread; allowing state loss avoids an exception
        		// if the activity has already saved its state.
        		result.dismissAllowingStateLoss();
            }
		}.execute(showAlert(activity,0,R.string.error,message, 0,0, null));
		
	}
	
	public static void errorAlert(FragmentActivity activity,int message) {
		errorAlert(activity,R.string.error, message);
	}

	public static void errorAlert(FragmentActivity activity,CharSequence message) {
		// Resolves the error title to text so it can pair with a CharSequence message, as neither
		// showAlert mixes ids and text.
		errorAlert(activity,activity.getString(R.string.error), message);
	}
	
	public static void errorAlert(FragmentActivity activity,int title, int message) {
		showAlert(activity,0,title, message, R.string.ok,0, null);
	}

	public static void errorAlert(FragmentActivity activity,CharSequence title, CharSequence message) {
		showAlert(activity,0,title, message, R.string.ok,0, null);
	}

	public static void warningAlert(FragmentActivity activity,int message) {
		warningAlert(activity,R.string.alert, message);
	}

	public static void warningAlert(FragmentActivity activity,int title, int message) {
		warningAlert(activity,title, message, null);
	}
	
	public static void warningAlert(FragmentActivity activity,int title, int message, DialogInterface.OnClickListener okListener) {
		showAlert(activity,0,title, message, R.string.ok,0, okListener);
	}
	
	public static void warningAlert(FragmentActivity activity,CharSequence title, CharSequence message, DialogInterface.OnClickListener okListener) {
		showAlert(activity,0,title, message, R.string.ok,0, okListener);
	}
	
	public static void infoAlert(FragmentActivity activity,int title, int message) {
		infoAlert(activity,title, message, R.string.ok);
	}

	public static void infoAlert(FragmentActivity activity,int title, int message, int button) {
		// Title, message and button are resource ids; the icon is the platform's info drawable.
		showAlert(activity,android.R.drawable.ic_dialog_info,title, message,button, 0, null);
	}

	public static void infoAlert(FragmentActivity activity,CharSequence message) {
		showAlert(activity,android.R.drawable.ic_dialog_info,activity.getString(R.string.alert), message, R.string.ok, 0, null);
	}

	public static void okCancelAlert(FragmentActivity activity,int title, int message, int okText,DialogInterface.OnClickListener listener) {
		// The listener fires only for the OK button; cancel just closes the dialog.
		showAlert(activity,0,title, message,okText, R.string.cancel, listener);
	}

	public static void okCancelAlert(FragmentActivity activity,CharSequence title, CharSequence message, int okText,DialogInterface.OnClickListener listener) {
		showAlert(activity,0,title, message,okText, R.string.cancel, listener);
	}

	public static AlertDialogFragment showAlert(FragmentActivity activity,int icon,int title, int message, int okText,int cancelText,DialogInterface.OnClickListener listener) {
    	AlertDialogFragment frg =AlertDialogFragment.newInstance();
    	if(icon != 0){
    		frg.setIcon(icon);
    	}
    	// Title and message are set even when 0, which the fragment treats as absent.
    	frg.setTitle(title);
    	frg.setMessage(message);
    	if(okText != 0){
    		frg.setPositiveButton(okText);
    	}
    	
    	if(cancelText != 0){
    		frg.setNegativeButton(cancelText);
    	}
    	// Must follow newInstance, whose constructor clears all static listeners; a null listener
    	// leaves OK merely closing the dialog.
    	frg.setPositiveButtonListener(listener);
    	
    	frg.showAlert(activity);
    	
    	return frg;
	}	
	
	/**
	 * Unlike the id version this returns nothing, so callers cannot dismiss the dialog themselves.
	 */
	public static void showAlert(FragmentActivity activity,int icon,CharSequence title, CharSequence message, int okButton,int cancelButton,DialogInterface.OnClickListener listener) {

    	AlertDialogFragment frg =AlertDialogFragment.newInstance();
    	if(icon != 0){
    		frg.setIcon(icon);
    	}
    	frg.setTitle(title);
    	frg.setMessageString(message);
    	
    	if(okButton != 0){
    		frg.setPositiveButton(okButton);
    	}
    	
    	if(cancelButton != 0){
    		frg.setNegativeButton(cancelButton);
    	}
    	frg.setPositiveButtonListener(listener);
    	
    	frg.showAlert(activity);
    	
	}	
	
}
