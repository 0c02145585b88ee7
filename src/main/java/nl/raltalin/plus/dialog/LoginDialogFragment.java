/*
 * Shows a LoginController's view inside a titled dialog that has no buttons. The controller is
 * created and registered in onCreate, which runs before onCreateDialog reads its view. It is
 * unregistered and cleared in onDestroy. Creating the fragment also records a login view with the
 * tracker service.
 */
package nl.raltalin.plus.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.egeniq.support.app.DialogFragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.main.shared.more.LoginController;

public class LoginDialogFragment extends DialogFragment {

	private LoginController _controller = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_controller = new LoginController(getActivity());
		addController(_controller);
		
		ServiceContainer.getInstance().getTrackerService().trackLoginView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {	
		DialogBuilder builder = new DialogBuilder(getActivity())
			.setTitle(getResources().getString(R.string.login_sbs_title))
			.setContentView(_controller.getView());
		
		return builder.create();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		removeController(_controller);
		_controller = null;
	}

}
