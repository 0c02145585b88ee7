/*
 * Shows a help dialog with a fixed title and an HTML message built from the app name and version.
 * Links in the message open a leave-app confirmation through the fragment manager passed to
 * DialogBuilder.
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;

public class HelpDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		DialogBuilder helpBuilder = new DialogBuilder(getActivity(), getFragmentManager())
			.setTitle(getActivity().getResources().getString(R.string.help_title))
			.setMessageUrl(String.format(getActivity().getResources().getString(R.string.help_message, ServiceContainer.getInstance().getUtils().getAppName(), ServiceContainer.getInstance().getUtils().getAppVersion())));
		
		return helpBuilder.create();
	}
}
