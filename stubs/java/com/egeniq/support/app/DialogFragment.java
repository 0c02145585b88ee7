// Stand-in for com.egeniq.support.app.DialogFragment (maker's library): the support DialogFragment hosting Controllers
// (addController/removeController) and passing its lifecycle on to them.
package com.egeniq.support.app;

import android.os.Bundle;

public class DialogFragment extends android.support.v4.app.DialogFragment {
	private final ControllerHost _host = new ControllerHost(this);

	/**
	 * The controller is brought to this fragment's state at once.
	 */
	public void addController(Controller controller) {
		_host.add(controller);
	}

	public void removeController(Controller controller) {
		_host.remove(controller);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_host.dispatch(Controller.CREATED);
	}

	@Override
	public void onStart() {
		super.onStart();
		_host.dispatch(Controller.STARTED);
	}

	@Override
	public void onResume() {
		super.onResume();
		_host.dispatch(Controller.RESUMED);
	}

	@Override
	public void onPause() {
		super.onPause();
		_host.dispatch(Controller.STARTED);
	}

	@Override
	public void onStop() {
		super.onStop();
		_host.dispatch(Controller.CREATED);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		_host.destroyViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_host.dispatch(Controller.DESTROYED);
	}
}
