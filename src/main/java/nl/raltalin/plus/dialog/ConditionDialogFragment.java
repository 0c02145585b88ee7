/*
 * Shows a titled dialog whose body is an HTML condition text; links in that text open a leave-app
 * confirmation. The title and the text are stored in the argument bundle, and the title defaults
 * to the app name. No buttons are set, so DialogBuilder hides the button row and the close control
 * cancels the dialog.
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nl.raltalin.plus.ServiceContainer;

public class ConditionDialogFragment extends DialogFragment {

	public ConditionDialogFragment() {
		setArguments(new Bundle());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The fragment manager is passed because DialogBuilder uses it to show
		// LeaveAppDialogFragment when a link in the message URL text is tapped.
		DialogBuilder conditionBuilder = new DialogBuilder(getActivity(), getFragmentManager())
				.setTitle(_getTitle())
				.setMessageUrl(_getConditionText());

		return conditionBuilder.create();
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
	// Condition text
	//------------------------------------------------------------------------------------------------------------------------------------


	private String _getConditionText() {
		return getArguments().getString("condition");
	}

	public void setConditionText(String text) {
		getArguments().putString("condition", text);
	}
	

}
