/*
 * Builds the More tab: each button id in BUTTON_TO_CLASS opens its mapped fragment in place of
 * this tab, with a back stack entry so Back returns here. The profile button is shown only while
 * the user is logged in. Its visibility is refreshed on resume and on login or logout events
 * received while resumed.
 */
package nl.raltalin.plus.main.phone;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.egeniq.support.app.Fragment;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.ServiceUser;

public class MoreFragment extends Fragment {
	/**
	 * Both the click wiring and _show read this map, so each key must be a view id present in the
	 * tab layout.
	 */
	private static final SparseArray<Class<?>> BUTTON_TO_CLASS;
	static {
		BUTTON_TO_CLASS = new SparseArray<Class<?>>();
		BUTTON_TO_CLASS.put(R.id.login, LoginFragment.class);
		BUTTON_TO_CLASS.put(R.id.profile, ProfileFragment.class);
		BUTTON_TO_CLASS.put(R.id.guide, GuideFragment.class);
	}
	
	private final UserStateModel _userStateModel = ServiceContainer.getInstance().getUserStateModel();
	private final UserStateModel.OnChangeListener _userStateListener = new UserStateModel.OnChangeListener() {
		@Override
		public void onLogout(UserStateModel.Service service) {
			_updateState();
		}

		@Override
		public void onLogin(UserStateModel.Service service, ServiceUser user) {
			_updateState();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.tab_more, null);

        for (int i = 0; i < BUTTON_TO_CLASS.size(); i++) {
            int resourceId = BUTTON_TO_CLASS.keyAt(i);
            View buttonView = layout.findViewById(resourceId);
            buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_show(view.getId());
				}
			});
        }

		return layout;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		
		// Refreshed before listening, so login changes made while paused show on return.
		_updateState();
		
		_userStateModel.addOnChangeListener(_userStateListener);
	}
	
	@Override
	public void onPause() {
        super.onPause();
		
		_userStateModel.removeOnChangeListener(_userStateListener);
	}
	
	private void _show(int resourceId) {
		// getId() is the container this fragment was placed in; the new fragment is created by
		// class name without arguments.
		getFragmentManager().beginTransaction().replace(getId(), Fragment.instantiate(getActivity(), BUTTON_TO_CLASS.get(resourceId).getName())).addToBackStack(null).commit();
	}

	private void _updateState() {
        View view = getView();

        View profile = view.findViewById(R.id.profile);
        profile.setVisibility(_userStateModel.isLoggedIn() ? View.VISIBLE : View.GONE);
	}
}
