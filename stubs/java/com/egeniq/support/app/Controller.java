// Stand-in for com.egeniq.support.app.Controller (maker's library): a piece of screen with its own
// lifecycle (_onCreate, _onCreateView, _onStart, _onResume, _onPause, _onDestroyView, _onDestroy),
// hosted by a com.egeniq.support.app.Fragment or DialogFragment, or by a parent Controller.
// It follows its host's state; it is started only once its view exists (getView() builds it), and
// its view is dropped when the host's view is destroyed.
package com.egeniq.support.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

public abstract class Controller {
	static final int DESTROYED = -1;
	static final int INITIALIZING = 0;
	static final int CREATED = 1;
	static final int STARTED = 2;
	static final int RESUMED = 3;

	private final Context _context;
	private final ArrayList<Controller> _childControllers = new ArrayList<Controller>();
	private Controller _parentController = null;
	private Bundle _arguments = null;
	private View _view = null;
	private int _state = INITIALIZING;

	/**
	 * Set by the hosting fragment for a controller added to it.
	 */
	android.support.v4.app.Fragment _hostFragment = null;
	int _hostState = INITIALIZING;

	public Controller(Context context) {
		_context = context;
	}

	// ------------------------------------------------------------------------
	// Hooks
	// ------------------------------------------------------------------------
	protected void _onCreate() {
	}

	protected abstract View _onCreateView(LayoutInflater inflater);

	protected void _onStart() {
	}

	protected void _onResume() {
	}

	protected void _onPause() {
	}

	protected void _onDestroyView() {
	}

	protected void _onDestroy() {
	}

	// ------------------------------------------------------------------------
	// Accessors
	// ------------------------------------------------------------------------
	public Context getContext() {
		return _context;
	}

	public FragmentActivity getActivity() {
		return (FragmentActivity)_context;
	}

	public android.support.v4.app.Fragment getFragment() {
		return _parentController != null ? _parentController.getFragment() : _hostFragment;
	}

	public FragmentManager getFragmentManager() {
		return getActivity().getSupportFragmentManager();
	}

	public Bundle getArguments() {
		return _arguments;
	}

	public void setArguments(Bundle arguments) {
		_arguments = arguments;
	}

	/**
	 * The view, built on first call.
	 */
	public View getView() {
		if (_view == null) {
			_view = _onCreateView(LayoutInflater.from(_context));
			_sync();
		}
		return _view;
	}

	/**
	 * The view if it is built, else null.
	 */
	public View getInnerView() {
		return _view;
	}

	public View findViewById(int id) {
		return getView().findViewById(id);
	}

	// ------------------------------------------------------------------------
	// Child controllers
	// ------------------------------------------------------------------------
	public Controller getParentController() {
		return _parentController;
	}

	public void addChildController(Controller controller) {
		controller._parentController = this;
		_childControllers.add(controller);
		controller._sync();
		if (_view != null) {
			controller.getView();
		}
	}

	public void removeChildController(Controller controller) {
		_childControllers.remove(controller);
		controller._destroy();
	}

	// ------------------------------------------------------------------------
	// Lifecycle
	// ------------------------------------------------------------------------
	/**
	 * Brings this controller to the state of its host (parent controller or fragment).
	 */
	void _sync() {
		_moveTo(_parentController != null ? _parentController._state : _hostState);
	}

	/**
	 * Moves towards the given state, going beyond CREATED only once the view exists. Children
	 * follow: after this controller on the way up, before it on the way down.
	 */
	private void _moveTo(int state) {
		if (state == DESTROYED) {
			_destroy();
			return;
		}
		if (state < RESUMED && _state == RESUMED) {
			_state = STARTED;
			_syncChildren();
			_onPause();
		}
		if (state < STARTED && _state == STARTED) {
			_state = CREATED;
			_syncChildren();
		}
		if (state >= CREATED && _state == INITIALIZING) {
			_state = CREATED;
			_onCreate();
		}
		if (state >= STARTED && _state == CREATED && _view != null) {
			_state = STARTED;
			_onStart();
			_syncChildren();
		}
		if (state >= RESUMED && _state == STARTED) {
			_state = RESUMED;
			_onResume();
			_syncChildren();
		}
	}

	private void _syncChildren() {
		for (Controller controller : new ArrayList<Controller>(_childControllers)) {
			controller._sync();
		}
	}

	/**
	 * Stops the controller if needed, then drops its children's views and its own.
	 */
	void _destroyView() {
		if (_view != null) {
			_moveTo(Math.min(_state, CREATED));
			for (Controller controller : new ArrayList<Controller>(_childControllers)) {
				controller._destroyView();
			}
			_onDestroyView();
			_view = null;
		}
	}

	void _destroy() {
		if (_state != DESTROYED) {
			_destroyView();
			boolean created = _state != INITIALIZING;
			_state = DESTROYED;
			_syncChildren();
			if (created) {
				_onDestroy();
			}
		}
	}
}
