/*
 * Rating widget built on PollController. It inflates the rating layout, fills in the title, and
 * wraps the result with the base class's overlay and image. A change the user makes to the bar is
 * rounded to whole stars and submitted through _submitResponse. The view state only switches the
 * bar between enabled and disabled.
 */
package nl.raltalin.plus.main.shared.widget.poll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import nl.raltalin.plus.R;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.poll.RatingPoll;

import org.json.JSONObject;

/**
 * A rating poll shows the question as a title and a rating bar with which the user
 * submits a whole-star rating.
 */
public class RatingPollController extends PollController<RatingPoll> {

	public RatingPollController(Context context, RatingPoll poll) {
		super(context, poll);
	}

	protected View _onCreateView(LayoutInflater inflater) {
		View layout = inflater.inflate(R.layout.poll_rating, null);

		// Title
		TextView title = (TextView)layout.findViewById(R.id.title);
		title.setText(getPoll().getBody());

		// Rating system
		RatingBar ratingBar = (RatingBar)layout.findViewById(R.id.rating);
		// With a step of 1 the bar only reports whole stars. Math.round below turns a float such
		// as 3.0 into the int 3.
		ratingBar.setStepSize(1);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The fromUser check keeps programmatic changes, such as the reset in
				// _onSubmitFailed, from being submitted.
				if (fromUser) {
					_submitResponse(getPoll(), Math.round(rating));
				}
			}
		});

		return _layoutWrapperView(layout);
	}

	protected void _updateResults(JSONObject jsonData) {
		getPoll().setResults(SBSAPIUtils.parseRatingPollResults(jsonData, "results", getPoll().getResults()));
	}

	/**
	 * Only SHOW_RESULTS disables the bar; every other state leaves it usable. There is no null
	 * check here, because toggleViewState calls this only once the inner view exists.
	 */
	protected void _showViewForViewState(ViewState viewState) {
		RatingBar ratingBar = (RatingBar)getInnerView().findViewById(R.id.rating);

		if (viewState == ViewState.OPEN) {
			ratingBar.setEnabled(true);
		} else if (viewState == ViewState.PREVIEW_RESULTS) {
			ratingBar.setEnabled(true);
		} else if (viewState == ViewState.SHOW_RESULTS) {
			ratingBar.setEnabled(false);
		} else if (viewState == ViewState.COMPARE_RESULTS) {
			ratingBar.setEnabled(true);
		}
	}

	/**
	 * Resetting to 0 is programmatic, so the change listener does not submit it again.
	 */
	protected void _onSubmitFailed() {
		RatingBar ratingBar = (RatingBar)getInnerView().findViewById(R.id.rating);
		ratingBar.setRating(0);
		ratingBar.setEnabled(true);
	}

	public String getTextForOption(Object data) {
		return String.valueOf(data);
	}

	/**
	 * Compares string forms, so an Integer 4 and the string "4" count as equal.
	 */
	public boolean isAnswerCorrect(Object userAnswer, Object correctAnswer) {
		return String.valueOf(userAnswer).equals(String.valueOf(correctAnswer));
	}
}
