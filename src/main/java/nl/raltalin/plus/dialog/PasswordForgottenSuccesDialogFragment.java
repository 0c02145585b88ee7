/*
 * Shows a fixed confirmation after a password-reset request, with the same title as the reset
 * form; its message string goes through String.format with no arguments, so "%%" in it becomes
 * "%".
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.raltalin.plus.R;

public class PasswordForgottenSuccesDialogFragment extends DialogFragment {
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogBuilder messageBuilder = new DialogBuilder(getActivity())
			.setTitle(getActivity().getResources().getString(R.string.forgotten_title))
			.setMessage(String.format(getActivity().getResources().getString(R.string.forgotten_success)));
		
		return (messageBuilder.create());
	}
}
