/*
 * Drives a vote poll view that uses the first two options only. _onCreateView inflates the layout,
 * sets the title and, once the first layout pass finishes, hands off to toggleViewState.
 * _showViewForViewState hides the button, result and compare panels, then shows and fills the one
 * that matches the state. A button click submits that option's id through the base
 * _submitResponse, and _updateResults swaps in results parsed from JSON. _persistedResponse, a
 * numeric String option id from the base class, decides which option is highlighted and what
 * guided answer text appears.
 */
package nl.raltalin.plus.main.shared.widget.poll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.egeniq.widget.Button;
import com.egeniq.widget.TextView;

import nl.raltalin.plus.R;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.poll.AbstractPoll;
import nl.raltalin.plus.data.model.entity.poll.VotePoll;

import org.json.JSONObject;

public class VotePollController extends PollController<VotePoll> {

	public VotePollController(Context context, VotePoll poll) {
		super(context, poll);
	}

	// UTILITIES

	private void _submitResponse(int selectedAnswerIndex) {
		VotePoll.Option selectedOption = getPoll().getOptions().get(selectedAnswerIndex);
		int answerId = selectedOption.getId();
		_submitResponse(getPoll(), Integer.valueOf(answerId));
	}

	/**
	 * Needs at least two options. With previewResults true it shows vote percentages and bars
	 * beside the buttons; with false it hides the preview panel.
	 */
	private void _configureButtonView(boolean previewResults) {
		// poll buttons
		Button buttonA = (Button) getInnerView().findViewById(R.id.buttonA);
		Button buttonB = (Button) getInnerView().findViewById(R.id.buttonB);
		VotePoll.Option optionA = getPoll().getOptions().get(0);
		VotePoll.Option optionB = getPoll().getOptions().get(1);
		buttonA.setText(optionA.getName());
		buttonB.setText(optionB.getName());
		buttonA.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_submitResponse(0);
			}
		});
		buttonB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_submitResponse(1);
			}
		});

		// button colouring
		if (_persistedResponse != null && Integer.valueOf((String) _persistedResponse) == optionA.getId()) {
			buttonA.setTextColor(getContext().getResources().getColor(R.color.red_dark));
			buttonB.setTextColor(getContext().getResources().getColor(R.color.gray_dark));
		} else if (_persistedResponse != null && Integer.valueOf((String) _persistedResponse) == optionB.getId()) {
			buttonB.setTextColor(getContext().getResources().getColor(R.color.red_dark));
			buttonA.setTextColor(getContext().getResources().getColor(R.color.gray_dark));
		} else {
			buttonA.setTextColor(getContext().getResources().getColor(R.color.gray_dark));
			buttonB.setTextColor(getContext().getResources().getColor(R.color.gray_dark));
		}

		// results stuff
		TextView resultAPreviewTextView = (TextView) getInnerView().findViewById(R.id.buttonAPreviewText);
		TextView resultBPreviewTextView = (TextView) getInnerView().findViewById(R.id.buttonBPreviewText);
		ProgressBar resultAPreviewProgressBar = (ProgressBar) getInnerView().findViewById(R.id.previewProgressBarA);
		ProgressBar resultBPreviewProgressBar = (ProgressBar) getInnerView().findViewById(R.id.previewProgressBarB);
		VotePoll.Result resultA = new VotePoll.Result();
		VotePoll.Result resultB = new VotePoll.Result();
		RelativeLayout resultPreviewView;
		int voteCountTotal = 0;

		if (previewResults) {
			// show the current results as preview
			if (getPoll().getResults().size() == 0) {
				resultA.setId(0);
				resultA.setVotes(0);
				resultB.setId(0);
				resultB.setVotes(0);
			} else if (getPoll().getResults().size() == 1) {
				resultA = getPoll().getResults().get(0);
				resultB.setId(0);
				resultB.setVotes(0);
			} else {
				resultA = getPoll().getResults().get(0);
				resultB = getPoll().getResults().get(1);
			}

			voteCountTotal = resultA.getVotes() + resultB.getVotes();

			// With zero total votes, 0.0/0 is NaN and Math.round(NaN) is 0, so both show 0%. With
			// 3 and 1 votes, A gets round(75.0) = 75 and B gets 25.
			int votePercentageA = (int) Math.round(((double) resultA.getVotes() / voteCountTotal) * 100);
			int votePercentageB = (int) Math.round(((double) resultB.getVotes() / voteCountTotal) * 100);

			resultAPreviewTextView.setText(String.valueOf(votePercentageA) + "%");
			resultBPreviewTextView.setText(String.valueOf(votePercentageB) + "%");
			resultAPreviewProgressBar.setProgress(votePercentageA);
			resultBPreviewProgressBar.setProgress(votePercentageB);
		} else {
			// results are not previewed
			resultPreviewView = (RelativeLayout) getInnerView().findViewById(R.id.resultPreview);
			resultPreviewView.setVisibility(View.GONE);
		}

	}

	/**
	 * Fills the result panel with option names, percentages and bars, using the same pairing,
	 * zero-filling and rounding as the button preview.
	 */
	private void _configureResultView() {
		TextView optionATextView = (TextView) getInnerView().findViewById(R.id.optionAText);
		TextView optionBTextView = (TextView) getInnerView().findViewById(R.id.optionBText);
		TextView resultAPercentageTextView = (TextView) getInnerView().findViewById(R.id.resultAPercentage);
		TextView resultBPercentageTextView = (TextView) getInnerView().findViewById(R.id.resultBPercentage);
		ProgressBar resultAProgressBar = (ProgressBar) getInnerView().findViewById(R.id.progressBarA);
		ProgressBar resultBProgressBar = (ProgressBar) getInnerView().findViewById(R.id.progressBarB);
		VotePoll.Option optionA = getPoll().getOptions().get(0);
		VotePoll.Option optionB = getPoll().getOptions().get(1);
		optionATextView.setText(optionA.getName());
		optionBTextView.setText(optionB.getName());
		VotePoll.Result resultA = new VotePoll.Result();
		VotePoll.Result resultB = new VotePoll.Result();

		if (getPoll().getResults().size() == 0) {
			resultA.setId(0);
			resultA.setVotes(0);
			resultB.setId(0);
			resultB.setVotes(0);
		} else if (getPoll().getResults().size() == 1) {
			resultA = getPoll().getResults().get(0);
			resultB.setId(0);
			resultB.setVotes(0);
		} else {
			resultA = getPoll().getResults().get(0);
			resultB = getPoll().getResults().get(1);
		}

		int voteCountTotal = resultA.getVotes() + resultB.getVotes();
		int votePercentageA = (int) Math.round(((double) resultA.getVotes() / voteCountTotal) * 100);
		int votePercentageB = (int) Math.round(((double) resultB.getVotes() / voteCountTotal) * 100);

		// Only the chosen option's label and bar get the selected drawables and white text; the
		// other keeps the layout's defaults.
		if (_persistedResponse != null && Integer.valueOf((String) _persistedResponse) == optionA.getId()) {
			resultAPercentageTextView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_rounded_selected));
			resultAPercentageTextView.setTextColor(getContext().getResources().getColor(R.color.white));
			resultAProgressBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.progress_poll_horizontal_selected));
		} else if (_persistedResponse != null && Integer.valueOf((String) _persistedResponse) == optionB.getId()) {
			resultBPercentageTextView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_rounded_selected));
			resultBPercentageTextView.setTextColor(getContext().getResources().getColor(R.color.white));
			resultBProgressBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.progress_poll_horizontal_selected));
		}

		resultAPercentageTextView.setText(String.valueOf(votePercentageA) + "%");
		resultBPercentageTextView.setText(String.valueOf(votePercentageB) + "%");
		resultAProgressBar.setProgress(votePercentageA);
		resultBProgressBar.setProgress(votePercentageB);

		// In guided mode an answer sentence is shown, with the "[waarde]" placeholder replaced by
		// the chosen option's name. The correct or wrong text is used when correct answers exist,
		// and the neutral text when none do.
		if (_guided) {
			TextView yourAnswerTextView = (TextView) getInnerView().findViewById(R.id.your_answer);

			if (getPoll().getCorrectAnswers().size() > 0) {
				boolean correctAnswerFound = false;
				for (AbstractPoll.CorrectAnswer correctAnswer : getPoll().getCorrectAnswers()) {
					// Option ids and the response are compared as strings, so the first match is
					// enough to count the answer as correct.
					if (isAnswerCorrect(_persistedResponse, correctAnswer.getOptionId())) {
						correctAnswerFound = true;
						break;
					}
				}

				if (correctAnswerFound) {
					yourAnswerTextView.setText(getPoll().getYourAnswerCorrectText().replace("[waarde]", getTextForOption(_persistedResponse)));
				} else {
					yourAnswerTextView.setText(getPoll().getYourAnswerWrongText().replace("[waarde]", getTextForOption(_persistedResponse)));
				}
			} else {
				yourAnswerTextView.setText(getPoll().getYourAnswerText().replace("[waarde]", getTextForOption(_persistedResponse)));
			}

			yourAnswerTextView.setVisibility(View.VISIBLE);
		}
	}

	private void _configureCompareView() {
		// @TODO: Implement
	}

	// OVERRIDDEN

	@Override
	protected void _showViewForViewState(ViewState viewState) {
		// All three panels are hidden first so that exactly one ends up visible; a state not
		// handled below leaves all of them hidden.
		RelativeLayout buttonsView = (RelativeLayout) getInnerView().findViewById(R.id.buttonsView);
		buttonsView.setVisibility(View.GONE);
		RelativeLayout resultView = (RelativeLayout) getInnerView().findViewById(R.id.resultView);
		resultView.setVisibility(View.GONE);
		LinearLayout compareView = (LinearLayout) getInnerView().findViewById(R.id.compareView);
		compareView.setVisibility(View.GONE);

		if (viewState == ViewState.OPEN) {
			buttonsView.setVisibility(View.VISIBLE);
			// OPEN shows the buttons without percentages, while PREVIEW_RESULTS shows the same
			// panel with them.
			_configureButtonView(false);
		} else if (viewState == ViewState.PREVIEW_RESULTS) {
			buttonsView.setVisibility(View.VISIBLE);
			_configureButtonView(true);
		} else if (viewState == ViewState.SHOW_RESULTS) {
			resultView.setVisibility(View.VISIBLE);
			_configureResultView();
		} else if (viewState == ViewState.COMPARE_RESULTS) {
			compareView.setVisibility(View.VISIBLE);
			_configureCompareView();
		}
	}

	@Override
	protected View _onCreateView(LayoutInflater inflater) {
		final View layout = inflater.inflate(R.layout.poll_vote, null);

		TextView titleView = (TextView) layout.findViewById(R.id.title);
		titleView.setText(getPoll().getBody());

		// The listener removes itself on its first call, so toggleViewState runs once after the
		// initial layout and not on every later layout pass.
		ViewTreeObserver vto = layout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// when the layout is done loading, update the view for the current state
				toggleViewState();

			}
		});

		// The wrapped layout is returned, while the layout listener stays on the inner layout.
		return _layoutWrapperView(layout);
	}

	@Override
	protected void _onSubmitFailed() {
		// do nothing
	}

	@Override
	protected void _updateResults(JSONObject data) {
		// Passes the JSON, the "results" key and the current results list, and stores whatever
		// list the parser returns.
		getPoll().setResults(SBSAPIUtils.parseVotePollResults(data, "results", getPoll().getResults()));
	}

	// SHARED


	@Override
	public String getTextForOption(Object option) {
		// Throws if the option is not a numeric String. Returns an empty string for a null answer
		// (an unanswered quiz question) or when no option has that id.
		if (option == null) {
			return "";
		}
		// The id is parsed as an int, so a response of "07" matches option id 7.
		int optionId = Integer.valueOf((String) option);
		for (VotePoll.Option pollOption : getPoll().getOptions()) {
			if (pollOption.getId() == optionId) {
				return pollOption.getName();
			}
		}
		return "";
	}

	@Override
	public boolean isAnswerCorrect(Object userAnswer, Object correctAnswer) {
		// String forms are compared, so an Integer option id matches the same number stored as a
		// String response.
		return String.valueOf(userAnswer).equals(String.valueOf(correctAnswer));
	}

	@Override
	public void close() {
		// The base close runs first. The null check skips hiding the panels when no inner view is
		// present.
		super.close();
		if (getInnerView() != null) {
			RelativeLayout buttonsView = (RelativeLayout) getInnerView().findViewById(R.id.buttonsView);
			buttonsView.setVisibility(View.GONE);
			RelativeLayout resultView = (RelativeLayout) getInnerView().findViewById(R.id.resultView);
			resultView.setVisibility(View.GONE);
			LinearLayout compareView = (LinearLayout) getInnerView().findViewById(R.id.compareView);
			compareView.setVisibility(View.GONE);
		}
	}
}
