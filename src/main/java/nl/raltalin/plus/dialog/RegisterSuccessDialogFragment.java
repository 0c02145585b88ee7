/*
 * Shows a fixed confirmation after registration succeeds, with the same title as the registration
 * form; its message string goes through String.format with no arguments, so "%%" in it becomes
 * "%".
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.raltalin.plus.R;

public class RegisterSuccessDialogFragment extends DialogFragment {
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogBuilder messageBuilder = new DialogBuilder(getActivity())
			.setTitle(getActivity().getResources().getString(R.string.register_title))
			.setMessage(String.format(getActivity().getResources().getString(R.string.register_success)));
		
		return (messageBuilder.create());
	}
}
