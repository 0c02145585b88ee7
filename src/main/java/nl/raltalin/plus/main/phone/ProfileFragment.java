/*
 * Hosts a ProfileController: it is created with the fragment's arguments in onCreate, its view is
 * inserted into the profile layout's content group, and it is unregistered and dropped in
 * onDestroy.
 */
package nl.raltalin.plus.main.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.egeniq.support.app.Fragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.main.shared.more.ProfileController;

public class ProfileFragment extends Fragment {
	/**
	 * Exposes the controller's key so callers can pass highlighted fields in this fragment's
	 * arguments.
	 */
	public final static String HIGHLIGHTED_FIELDS_KEY = ProfileController.HIGHLIGHTED_FIELDS_KEY;
	private ProfileController _controller = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_controller = new ProfileController(getActivity());
		// Arguments go in before registration; when opened from MoreFragment there are none, so
		// null is passed.
		_controller.setArguments(getArguments());
		addController(_controller);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.tab_more_profile, null);

        ViewGroup contentView = (ViewGroup) layout.findViewById(R.id.content);
        contentView.addView(_controller.getView());

	    return layout;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		removeController(_controller);
		_controller = null;
	}
}
