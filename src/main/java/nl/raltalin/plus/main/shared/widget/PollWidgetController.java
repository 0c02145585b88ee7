/*
 * Hosts a poll inside a widget. _onCreate builds a PollController from the widget's JSON params
 * and registers it as a child, _onCreateView places its view in a container, and _onDestroy
 * unregisters it. A vote flows from the poll controller's submit event to the shared PollModel,
 * whose result or error is passed back to that same poll controller.
 */
package nl.raltalin.plus.main.shared.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.PollModel;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.data.model.entity.poll.AbstractPoll;
import nl.raltalin.plus.dialog.ConfirmDialogFragment;
import nl.raltalin.plus.main.shared.widget.poll.PollController;
import nl.raltalin.plus.service.BroadcastService;

import org.json.JSONObject;

public class PollWidgetController extends AbstractWidgetController {

	private PollController<?> _pollController = null;
	
	public PollWidgetController(Context context, Widget widget) {
		super(context, widget);
	}
	
	@Override
	protected void _onCreate() {
		// _onCreateView and _onDestroy both use this field, so this must run before the view is
		// built.
		_pollController = PollController.create(getContext(), (JSONObject)getWidget().getParams());
		_pollController.setOnSubmitListener(new PollController.onSubmitListener() {
			@Override
			public void onSubmit(final PollController<?> pollController, AbstractPoll<?> poll, Object value) {
				PollModel pollModel = ServiceContainer.getInstance().getPollModel();
				pollModel.vote(poll, value, new PollModel.OnVoteListener() {
					@Override
					public void onVoteComplete(JSONObject result) {
						pollController.updateResults(result);
					}
					
					@Override
					public void onVoteError(String code, String message) {
						// Only this error code opens the login prompt. For every error, including
						// this one, the poll controller is still told that the submit failed.
						if (code.equals("user_token_required")) {
							_showLoginConfirmDialog();
						}
						pollController.submitFailed();
					}
				});
			}
		});
		_pollController.setWidgetType(PollController.WidgetType.POLL);
		addChildController(_pollController);
	}

	/**
	 * Asks the user to log in. Confirming only sends the SHOW_LOGIN broadcast and cancelling does
	 * nothing, so the vote is not retried here.
	 */
	private void _showLoginConfirmDialog() {
		ConfirmDialogFragment dialog = new ConfirmDialogFragment();
		dialog.setMessage(getContext().getResources().getString(R.string.confirm_login_message));
		dialog.setOnConfirmListener(new ConfirmDialogFragment.onConfirmListener() {
			@Override
			public void onConfirm() {
				ServiceContainer.getInstance().getBroadcastService().sendBroadcast(BroadcastService.Action.SHOW_LOGIN, null);
			}
			
			@Override
			public void onCancel() {
				// Do nothing
			}
		});
		dialog.show(getFragment().getFragmentManager(), "confirmLoginDialog");
	}

	@Override
	protected View _onCreateView(LayoutInflater inflater) {
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.poll_container, null);
		layout.addView(_pollController.getView());
		return layout;
	}
	
	@Override
	protected void _onDestroy() {
		// The child is unregistered through the same reference that was added, and the field is
		// then cleared.
		removeChildController(_pollController);
		_pollController = null;
	}
	
}
