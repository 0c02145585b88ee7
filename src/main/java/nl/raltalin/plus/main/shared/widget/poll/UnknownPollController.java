/*
 * Serves as the poll controller for UnknownPoll. It gives the base class a null poll, inflates a
 * fixed layout, and ignores view states, failed submits and result updates. It renders and
 * compares answers by their plain string form.
 */
package nl.raltalin.plus.main.shared.widget.poll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import nl.raltalin.plus.R;
import nl.raltalin.plus.data.model.entity.poll.UnknownPoll;

import org.json.JSONObject;

public class UnknownPollController extends PollController<UnknownPoll> {

	public UnknownPollController(Context context) {
		super(context, null);
	}

	// OVERRIDDEN

	@Override
	protected void _showViewForViewState(ViewState viewState) {
		// do nothing
	}

	@Override
	protected View _onCreateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.poll_unknown, null);
	}

	@Override
	protected void _onSubmitFailed() {
		// do nothing
	}

	@Override
	protected void _updateResults(JSONObject data) {
		// do nothing
	}

	// SHARED

	@Override
	public String getTextForOption(Object option) {
		return String.valueOf(option);
	}

	@Override
	public boolean isAnswerCorrect(Object userAnswer, Object correctAnswer) {
		// String.valueOf turns null into "null", so two null answers count as equal, and an
		// Integer 5 matches the String "5".
		return String.valueOf(userAnswer).equals(String.valueOf(correctAnswer));
	}
}
