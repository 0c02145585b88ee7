// Part of the stand-in for the maker's support library: the controllers of a com.egeniq.support.app.Fragment
// or DialogFragment, brought along with the fragment's lifecycle.
package com.egeniq.support.app;

import java.util.ArrayList;

class ControllerHost {
	private final android.support.v4.app.Fragment _fragment;
	private final ArrayList<Controller> _controllers = new ArrayList<Controller>();
	private int _state = Controller.INITIALIZING;

	ControllerHost(android.support.v4.app.Fragment fragment) {
		_fragment = fragment;
	}

	/**
	 * The controller is brought to the fragment's state at once.
	 */
	void add(Controller controller) {
		_controllers.add(controller);
		controller._hostFragment = _fragment;
		controller._hostState = _state;
		controller._sync();
	}

	void remove(Controller controller) {
		if (_controllers.remove(controller)) {
			controller._destroy();
		}
	}

	void dispatch(int state) {
		_state = state;
		for (Controller controller : new ArrayList<Controller>(_controllers)) {
			controller._hostState = state;
			controller._sync();
		}
		if (state == Controller.DESTROYED) {
			_controllers.clear();
		}
	}

	void destroyViews() {
		for (Controller controller : new ArrayList<Controller>(_controllers)) {
			controller._destroyView();
		}
	}
}
