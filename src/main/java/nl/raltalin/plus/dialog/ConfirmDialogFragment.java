/*
 * Asks the user to confirm or cancel, and reports the choice to an optional onConfirmListener. The
 * texts come from the argument bundle: the title falls back to the app name and the button labels
 * fall back to string resources. The positive button calls onConfirm and then dismisses the
 * dialog. The negative button and the builder's close control both cancel the dialog; cancelling
 * reaches onCancel here, which calls the listener's onCancel. Because confirming dismisses instead
 * of cancelling, a confirm never also triggers onCancel.
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;

public class ConfirmDialogFragment extends DialogFragment {

	/**
	 * The listener is a plain field, not an argument, so an instance recreated by the framework
	 * starts without one until it is set again. Both places that use it check for null.
	 */
	private onConfirmListener _onConfirmListener;

	public interface onConfirmListener {
		void onConfirm();
		void onCancel();
	}

	/**
	 * Creates the bundle that every setter and getter uses, so the setters may be called before
	 * show().
	 */
	public ConfirmDialogFragment() {
		setArguments(new Bundle());
	}

	public void setOnConfirmListener(onConfirmListener onConfirmListener) {
		_onConfirmListener = onConfirmListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogBuilder builder = new DialogBuilder(getActivity())
			.setTitle(_getTitle())
			.setSubtitle(_getSubtitle())
			.setMessage(_getMessage())
			.setPositiveButton(_getPositiveButtonTitle(),
					 new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int id) {
							 // onConfirm runs while the dialog is still showing, before dismiss().
							 if (_onConfirmListener != null) {
								 _onConfirmListener.onConfirm();
							 }
							 ConfirmDialogFragment.this.getDialog().dismiss();
						 }
    	})
			.setNegativeButton(_getNegativeButtonTitle(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancelling goes through onCancel below, so the listener's onCancel
							// fires the same way for this button and for the close control.
							ConfirmDialogFragment.this.getDialog().cancel();
						}
					});
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (_onConfirmListener != null) {
			_onConfirmListener.onCancel();
		}
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	// Title
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getTitle() {
		String result = getArguments().getString("title");
		if (result == null) {
			result = ServiceContainer.getInstance().getUtils().getAppName();
		}

		return result;
	}

	public void setTitle(String title) {
		getArguments().putString("title", title);
	}


	//------------------------------------------------------------------------------------------------------------------------------------
	// Subtitle
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getSubtitle() {
		// A null or empty subtitle makes DialogBuilder hide the subtitle view.
		return getArguments().getString("subtitle");
	}

	public void setSubtitle(String subtitle) {
		getArguments().putString("subtitle", subtitle);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	// Message
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getMessage() {
		// A null message leaves the message view without text.
		return getArguments().getString("message");
	}

	public void setMessage(String message) {
		getArguments().putString("message", message);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	// PositiveButtonTitle
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getPositiveButtonTitle() {
		String result = getArguments().getString("positiveButtonTitle");
		if (result == null) {
			result = getString(R.string.confirm_positive_button);
		}

		return result;
	}

	public void setPositiveButtonTitle(String positiveButtonTitle) {
		getArguments().putString("positiveButtonTitle", positiveButtonTitle);
	}

	//------------------------------------------------------------------------------------------------------------------------------------
	// NegativeButtonTitle
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getNegativeButtonTitle() {
		String result = getArguments().getString("negativeButtonTitle");
		if (result == null) {
			result = getString(R.string.confirm_negative_button);
		}

		return result;
	}

	public void setNegativeButtonTitle(String negativeButtonTitle) {
		getArguments().putString("negativeButtonTitle", negativeButtonTitle);
	}


}
