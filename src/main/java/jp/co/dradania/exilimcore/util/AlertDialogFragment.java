/*
 * Builds a non-cancelable AlertDialog from settings stored in the fragment's arguments Bundle:
 * icon, title, message, up to three buttons and an item list. Callers get an instance from
 * newInstance, call the setters, then showAlert; onCreateDialog reads the settings back through
 * the private accessors. Click and dismiss listeners live in static fields shared by every
 * instance, are cleared whenever any instance is constructed, and each is invoked at most once
 * before being reset to null.
 */
package jp.co.dradania.exilimcore.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.dradania.exilimcore.R;

/**
 * A fragment for showing dialog.
 */
public class AlertDialogFragment extends DialogFragment {

	private static final String KEY_DIALOG_TITLE = "KEY_DIALOG_TITLE";
	private static final String KEY_DIALOG_TITLE_STRING = "KEY_DIALOG_TITLE_STRING";
	private static final String KEY_DIALOG_MESSAGE = "KEY_DIALOG_MESSAGE";
	private static final String KEY_DIALOG_MESSAGE_STRING = "KEY_DIALOG_MESSAGE_STRING";
	private static final String KEY_DIALOG_ICON = "KEY_DIALOG_ICON";
	private static final String KEY_POSITIVE_BUTTON_TEXT_ID = "KEY_POSITIVE_BUTTON_TEXT_ID";
	private static final String KEY_NEGATIVE_BUTTON_TEXT_ID = "KEY_NEGATIVE_BUTTON_TEXT_ID";
	private static final String KEY_NEUTRAL_BUTTON_TEXT_ID = "KEY_NEUTRAL_BUTTON_TEXT_ID";
	private static final String KEY_ITEMS = "KEY_ITEMS";
	
	public static final String TAG_SHOW_ALERT="TAG_SHOW_ALERT";

	/**
	 * 0 marks an absent resource id and DEFAULT_STRING_VALUE an absent text, so passing exactly
	 * that text counts as unset.
	 */
	private static final int DEFAULT_INT_VALUE = 0;
	private static final String DEFAULT_STRING_VALUE = "DEFAULT_STRING_VALUE";
	public static final int NoneResID = 0;

	/**
	 * Static rather than in the arguments, so a dialog recreated through the constructor below
	 * keeps its buttons but loses these listeners.
	 */
	private static DialogInterface.OnClickListener sPositiveButtonListener = null;
	private static DialogInterface.OnClickListener sNegativeButtonnListener = null;
	private static DialogInterface.OnClickListener sNeutralButtonListener = null;
	private static DialogInterface.OnClickListener sItemClickListener = null;
	private static DialogInterface.OnDismissListener sOnDismissListener = null;

	public static AlertDialogFragment newInstance() {
		AlertDialogFragment frg = new AlertDialogFragment();
		// The setters write into getArguments(), so an instance from the bare constructor has no
		// Bundle and its setters throw NullPointerException.
		frg.setArguments(new Bundle());
		// Back presses and outside touches do not close it; only a button, an item or an explicit
		// dismiss does.
		frg.setCancelable(false);
		return frg;
	}

	/**
	 * no-args constructor; clears the listeners left over from a previous dialog
	 */
	public AlertDialogFragment() {
		// Runs for every instance, so listeners must be set after construction, and building a new
		// dialog wipes those of any dialog still showing.
		sPositiveButtonListener = null;
		sNegativeButtonnListener = null;
		sNeutralButtonListener = null;
		sItemClickListener = null;
		sOnDismissListener = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The default icon 0 leaves the dialog without an icon.
		builder.setIcon(getIcon());

		if (getTitle() != NoneResID) {
			builder.setTitle(getTitle());
		}

		// Checked after the resource title, so text wins when both are set; a null text reads back
		// as the default and is ignored.
		if (!getTitleString().equals(DEFAULT_STRING_VALUE)) {
			builder.setTitle(getTitleString());
		}

		if (getMessage() != NoneResID) {
			builder.setMessage(getMessage());
		}

		if (!getMessageString().equals(DEFAULT_STRING_VALUE)) {
			builder.setMessage(getMessageString());
		}

		if (getPositiveButton() != NoneResID) {
			// Dismisses first, then calls the listener once and clears it, so a repeated click
			// cannot invoke it twice.
			builder.setPositiveButton(getPositiveButton(), (DialogInterface dialog, int which)-> {
				dismiss();
				if(sPositiveButtonListener != null)
			 	{
			 		sPositiveButtonListener.onClick(dialog,which);
			 		sPositiveButtonListener = null;
			 	}			
			});
		}

		if (getNegativeButton() != NoneResID) {
			builder.setNegativeButton(getNegativeButton(), (DialogInterface dialog, int which)-> {
				dismiss();
				if(sNegativeButtonnListener != null)
			 	{
					sNegativeButtonnListener.onClick(dialog,which);
					sNegativeButtonnListener = null;
			 	}		
			});
		}

		if (getNeutralButton() != NoneResID) {
			builder.setNeutralButton(getNeutralButton(), (DialogInterface dialog, int which)-> {
				dismiss();
				if(sNeutralButtonListener != null)
			 	{
					sNeutralButtonListener.onClick(dialog,which);
					sNeutralButtonListener = null;
			 	}		
	        });
		}

		// Null unless setItems was called; picking an item dismisses the dialog and reports its
		// index as which.
		CharSequence[] items = getItems();
		if (items != null) {
			builder.setItems(items, (DialogInterface dialog, int which)-> {
                    dismiss();
                    if(sItemClickListener != null)
				 	{
    					sItemClickListener.onClick(dialog,which);
    					sItemClickListener = null;
				 	}	
            });
		}
		
		return builder.create();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);
	 	// Button and item callbacks call dismiss first, so this runs after them; the dismiss
	 	// listener is likewise used once.
	 	if(sOnDismissListener != null)
	 	{
	 		sOnDismissListener.onDismiss(dialog);
	 		sOnDismissListener = null;
	 	}
	}

	//---------------------------------------------------------------------
	//Public methods
	//---------------------------------------------------------------------
	
	public void showAlert(FragmentActivity activity) {
		// Every dialog shares this tag, so findFragmentByTag returns only one of several shown at
		// once.
		this.show(activity.getSupportFragmentManager(), TAG_SHOW_ALERT);
	}
	

	public void setIcon(int value) {
		getArguments().putInt(KEY_DIALOG_ICON, value);
	}


	public void setTitle(int value) {
		getArguments().putInt(KEY_DIALOG_TITLE, value);
	}


	public void setTitle(CharSequence value) {
		getArguments().putCharSequence(KEY_DIALOG_TITLE_STRING, value);
	}


	public void setMessage(int value) {
		getArguments().putInt(KEY_DIALOG_MESSAGE, value);
	}


	public void setMessageString(CharSequence value) {
		getArguments().putCharSequence(KEY_DIALOG_MESSAGE_STRING, value);
	}


	public void setPositiveButton() {
		// Uses the platform OK label, while the default negative label below comes from the app's
		// resources.
		setPositiveButton(android.R.string.ok);
	}


	public void setPositiveButton(int value) {
		getArguments().putInt(KEY_POSITIVE_BUTTON_TEXT_ID, value);
	}
	
	public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
		sPositiveButtonListener = listener;
	}
	
	
	public void setNegativeButton() {
		setNegativeButton(R.string.cancel);
	}
	

	public void setNegativeButton(int value) {
		getArguments().putInt(KEY_NEGATIVE_BUTTON_TEXT_ID, value);
	}
	
	public void setNegativeButtonListener(DialogInterface.OnClickListener listener) {
		sNegativeButtonnListener = listener;
	}

	
	public void setNeutralButton(int value) {
		getArguments().putInt(KEY_NEUTRAL_BUTTON_TEXT_ID, value);
	}

	
	public void setNeutralButtonListener(DialogInterface.OnClickListener listener) {
		sNeutralButtonListener = listener;
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		sOnDismissListener = listener;
	}
	
	public void setItems(CharSequence[] items,DialogInterface.OnClickListener listener) {
		// Items go into the arguments but the listener is static, so only the items survive
		// re-creation.
		getArguments().putCharSequenceArray(KEY_ITEMS, items);		
		sItemClickListener = listener;

	}
	
	
	// ----------------------------------------------------------------------------
	// Accessors
	// ----------------------------------------------------------------------------

	private int getIcon() {
		return getArguments().getInt(KEY_DIALOG_ICON, DEFAULT_INT_VALUE);
	}

	private int getTitle() {
		return getArguments().getInt(KEY_DIALOG_TITLE, DEFAULT_INT_VALUE);
	}

	private CharSequence getTitleString() {
		// Returns DEFAULT_STRING_VALUE when the key is absent or holds null.
		return getArguments().getCharSequence(KEY_DIALOG_TITLE_STRING, DEFAULT_STRING_VALUE);
	}

	private int getMessage() {
		return getArguments().getInt(KEY_DIALOG_MESSAGE, DEFAULT_INT_VALUE);
	}

	private CharSequence getMessageString() {
		return getArguments().getCharSequence(KEY_DIALOG_MESSAGE_STRING, DEFAULT_STRING_VALUE);
	}

	private int getPositiveButton() {
		return getArguments().getInt(KEY_POSITIVE_BUTTON_TEXT_ID, DEFAULT_INT_VALUE);
	}

	private int getNegativeButton() {
		return getArguments().getInt(KEY_NEGATIVE_BUTTON_TEXT_ID, DEFAULT_INT_VALUE);
	}

	private int getNeutralButton() {
		return getArguments().getInt(KEY_NEUTRAL_BUTTON_TEXT_ID, DEFAULT_INT_VALUE);
	}

	private CharSequence[] getItems() {
        return getArguments().getCharSequenceArray(KEY_ITEMS);
	}
	
}
