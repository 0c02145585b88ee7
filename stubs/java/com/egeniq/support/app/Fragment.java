// Stand-in for com.egeniq.support.app.Fragment (maker's library): the support Fragment hosting Controllers
// (addController/removeController) and passing its lifecycle on to them.
package com.egeniq.support.app;

import android.os.Bundle;

import java.util.ArrayList;

public class Fragment extends android.support.v4.app.Fragment {
	private final ArrayList<Controller> _controllers = new ArrayList<Controller>();
	private int _controllerState = Controller.INITIALIZING;

	/**
	 * The controller is brought to this fragment's state at once.
	 */
	public void addController(Controller controller) {
		_controllers.add(controller);
		controller._hostFragment = this;
		controller._hostState = _controllerState;
		controller._sync();
	}

	public void removeController(Controller controller) {
		if (_controllers.remove(controller)) {
			controller._destroy();
		}
	}

	private void _dispatch(int state) {
		_controllerState = state;
		for (Controller controller : new ArrayList<Controller>(_controllers)) {
			controller._hostState = state;
			controller._sync();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_dispatch(Controller.CREATED);
	}

	@Override
	public void onStart() {
		super.onStart();
		_dispatch(Controller.STARTED);
	}

	@Override
	public void onResume() {
		super.onResume();
		_dispatch(Controller.RESUMED);
	}

	@Override
	public void onPause() {
		super.onPause();
		_dispatch(Controller.STARTED);
	}

	@Override
	public void onStop() {
		super.onStop();
		_dispatch(Controller.CREATED);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		for (Controller controller : new ArrayList<Controller>(_controllers)) {
			controller._destroyView();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_dispatch(Controller.DESTROYED);
		_controllers.clear();
	}
}
