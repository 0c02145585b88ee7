/*
 * Shows a one-button alert whose title, message and button label are stored in the fragment's
 * argument bundle through the public setters before the dialog is built. A missing title falls
 * back to the app name, and a missing button label falls back to a string resource. The message
 * may stay null, in which case the message view gets no text. The button cancels the dialog.
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;

public class AlertDialogFragment extends DialogFragment {

	/**
	 * Every setter writes into the empty bundle created here, so the setters work before the
	 * fragment is shown. The framework also keeps arguments when it recreates the fragment.
	 */
	public AlertDialogFragment() {
		setArguments(new Bundle());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		DialogBuilder builder = new DialogBuilder(getActivity())
				.setTitle(_getTitle())
				.setMessage(_getMessage())
				.setPositiveButton(_getPositiveButtonTitle(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// cancel() is used rather than dismiss(), so DialogFragment's
								// cancel handling runs, just as it does for the builder's close
								// control.
								AlertDialogFragment.this.getDialog().cancel();
							}
						});

		return builder.create();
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
	// Message
	//------------------------------------------------------------------------------------------------------------------------------------

	private String _getMessage() {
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
			result = getString(R.string.alert_positive_button);
		}
		
		return result;
	}
	
	public void setPositiveButtonTitle(String positiveButtonTitle) {
		getArguments().putString("positiveButtonTitle", positiveButtonTitle);
	}

}
