/*
 * Drives a multiple-choice poll or quiz widget over a MultiOptionPoll: it inflates the layout with
 * the poll body as title, then for each view state rebuilds either the tappable option list or the
 * result bars from the poll's options and vote results. Tapping an option sends that option's id
 * through the inherited _submitResponse. The stored answer, _persistedResponse, is read back as a
 * numeric string to highlight the chosen option. _updateResults refreshes vote counts from a JSON
 * object, and in guided mode the result view also tells the user how their answer compares with
 * the poll's correct answers.
 */
package nl.raltalin.plus.main.shared.widget.poll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.raltalin.plus.R;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.poll.AbstractPoll;
import nl.raltalin.plus.data.model.entity.poll.MultiOptionPoll;

import org.json.JSONObject;

public class MultiOptionPollController extends PollController<MultiOptionPoll> {
	public MultiOptionPollController(Context context, MultiOptionPoll poll) {
		super(context, poll);
	}

	@Override
	protected View _onCreateView(LayoutInflater inflater) {
		View layout = inflater.inflate(R.layout.poll_multioption, null);

		TextView titleView = (TextView)layout.findViewById(R.id.title);
		titleView.setText(getPoll().getBody());

		return _layoutWrapperView(layout);
	}

	@Override
	protected void _onStart() {
		toggleViewState();
	}

	@Override
	protected  void _updateResults(JSONObject data) {
		// The "results" key takes precedence over "votes"; when both are null or absent, the
		// stored results are left unchanged.
		if (!data.isNull("results")) {
			getPoll().setResults(SBSAPIUtils.parseMultiOptionPollResults(data, "results", getPoll().getResults()));
		} else if (!data.isNull("votes")) {
			getPoll().setResults(SBSAPIUtils.parseMultiOptionPollResults(data, "votes", getPoll().getResults()));
		}
	}

	@Override
	protected void _onSubmitFailed() {}

	@Override
	protected void _showViewForViewState(ViewState viewState) {
		// Both groups are hidden first, so after the branch below exactly one of them is visible,
		// or none for COMPARE_RESULTS.
		final ViewGroup optionGroup = (ViewGroup)getInnerView().findViewById(R.id.options);
		optionGroup.setVisibility(View.GONE);
		final ViewGroup resultGroup = (ViewGroup)getInnerView().findViewById(R.id.results);
		resultGroup.setVisibility(View.GONE);

		if(viewState == ViewState.OPEN) {
			optionGroup.setVisibility(View.VISIBLE);
			_configureOptionView(false);
		} else if(viewState == ViewState.PREVIEW_RESULTS) {
			optionGroup.setVisibility(View.VISIBLE);
			_configureOptionView(true);
		} else if(viewState == ViewState.SHOW_RESULTS) {
			resultGroup.setVisibility(View.VISIBLE);
			_configureResultView();
		} else if(viewState == ViewState.COMPARE_RESULTS) {
		}

	}

	/**
	 * Rebuilds one option row per poll option; with previewResults each row also shows its share
	 * of all votes beside the button.
	 */
	private void _configureOptionView(boolean previewResults) {
		getInnerView().findViewById(R.id.your_answer).setVisibility(View.GONE);

		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		final ViewGroup optionGroup = (ViewGroup)getInnerView().findViewById(R.id.options);
		// Clearing first stops repeated calls on each state change from stacking duplicate rows.
		optionGroup.removeAllViews();
		for(int i = 0; i < getPoll().getOptions().size(); i++) {
			final MultiOptionPoll.Option option = getPoll().getOptions().get(i);
			final int index = i;
			ViewGroup optionView = null;
			// Quiz widgets use a different row layout from polls; both layouts must supply the
			// button, result and progressBar ids used below.
			if(_widgetType == WidgetType.POLL) {
				optionView = (ViewGroup)layoutInflater.inflate(R.layout.poll_multioption_option, optionGroup, false);
			} else if(_widgetType == WidgetType.QUIZ) {
				optionView = (ViewGroup)layoutInflater.inflate(R.layout.quiz_multioption_option, optionGroup, false);
			}
			Button optionButton = (Button)optionView.findViewById(R.id.button);
			TextView previewResultTextView = (TextView)optionView.findViewById(R.id.result);

			// The saved response is the chosen option id kept as a String, so it is parsed back to
			// an int before it is compared with option ids.
			if(_persistedResponse != null && (Integer.valueOf((String)_persistedResponse).intValue() == option.getId())) {
				optionButton.setTextColor(getContext().getResources().getColor(R.color.main_station_color));
			} else {
				optionButton.setTextColor(getContext().getResources().getColor(R.color.gray_dark));
			}

			ProgressBar previewResultProgressBar = (ProgressBar)optionView.findViewById(R.id.progressBar);

			if(previewResults == true) {
				previewResultTextView.setVisibility(View.VISIBLE);
				previewResultProgressBar.setVisibility(View.VISIBLE);

				previewResultTextView.setText("0%");
				previewResultProgressBar.setProgress(0);

				// Makes room on the left for the preview figures: 50 dp converted to pixels, e.g.
				// 100 px at density 2.0.
				optionButton.setPadding(Math.round(50.0f * getContext().getResources().getDisplayMetrics().density), optionButton.getPaddingTop(), optionButton.getPaddingRight(), optionButton.getPaddingBottom());

				// The total covers every result entry, not only the listed options. With zero
				// votes the division is 0/0, which gives NaN, and Math.round turns that into 0, so
				// the rows show 0%.
				int totalVoteCount = 0;
				for(MultiOptionPoll.Result result : getPoll().getResults()) {
					totalVoteCount += result.getVotes();
				}

				for(MultiOptionPoll.Result result : getPoll().getResults()) {
					if(result.getId() == option.getId()) {
						// Rounded share, e.g. 3 of 8 votes gives 37.5, shown as 38%; because of
						// rounding the shares need not add up to 100.
						int resultPercent = (int)Math.round(((double)result.getVotes() / (double)totalVoteCount) * 100.0);

						previewResultTextView.setText(resultPercent + "%");
						previewResultProgressBar.setProgress(resultPercent);
						break;
					}
				}
			} else {
				previewResultTextView.setVisibility(View.GONE);
				previewResultProgressBar.setVisibility(View.GONE);
			}

			optionButton.setText(option.getName());
			// index is copied into a final local so that each listener submits its own row's
			// position.
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_submitResponse(index);
				}
			});
			optionGroup.addView(optionView, optionView.getLayoutParams());
		}
	}

	/**
	 * Builds one result bar per option, defaulting to 0% when an option has no matching result
	 * entry, and marks the user's own option with the selected drawables and white text.
	 */
	private void _configureResultView() {
		final ViewGroup resultGroup = (ViewGroup)getInnerView().findViewById(R.id.results);
		resultGroup.removeAllViews();

		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int totalVoteCount = 0;
		for(MultiOptionPoll.Result result : getPoll().getResults()) {
			totalVoteCount += result.getVotes();
		}

		for(int i = 0; i < getPoll().getOptions().size(); i++) {
			MultiOptionPoll.Option option = getPoll().getOptions().get(i);

			ViewGroup resultView = (ViewGroup)layoutInflater.inflate(R.layout.poll_multioption_result, resultGroup, false);
			TextView optionTextView = (TextView)resultView.findViewById(R.id.option);
			ProgressBar progressBar = (ProgressBar)resultView.findViewById(R.id.progressBar);
			TextView resultTextView = (TextView)resultView.findViewById(R.id.result);

			progressBar.setProgress(0);
			resultTextView.setText("0%");
			optionTextView.setText(option.getName());



			if(_persistedResponse != null && (Integer.valueOf((String)_persistedResponse).intValue() == option.getId())) {
				resultTextView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.shape_rounded_selected));
				resultTextView.setTextColor(getContext().getResources().getColor(R.color.white));
				progressBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.progress_poll_horizontal_selected));
			}

			for(MultiOptionPoll.Result result : getPoll().getResults()) {
				if(result.getId() == option.getId()) {
					int resultPercent = (int)Math.round(((double)result.getVotes() / (double)totalVoteCount) * 100.0);

					resultTextView.setText(resultPercent + "%");
					progressBar.setProgress(resultPercent);
					break;
				}
			}

			resultGroup.addView(resultView, resultView.getLayoutParams());
		}


		// In guided mode the your_answer text is filled in and shown. The placeholder "[waarde]"
		// in the configured text is replaced by the name of the chosen option, or by an empty
		// string when no answer is stored.
		if(_guided == true) {
			TextView yourAnswerTextView = (TextView) getInnerView().findViewById(R.id.your_answer);

			// Correct answers are configured.
			if(getPoll().getCorrectAnswers().size() > 0) {
				// Correct or wrong answer?
				boolean hasCorrectAnswer = false;
				for(AbstractPoll.CorrectAnswer correctAnswer : getPoll().getCorrectAnswers()) {
					// isAnswerCorrect compares string forms, so a stored String "3" matches an
					// option id of 3.
					if(isAnswerCorrect(_persistedResponse, correctAnswer.getOptionId())) {
						hasCorrectAnswer = true;
						break;
					}
				}

				if(hasCorrectAnswer == true) {
					// User gave correct answer.
					yourAnswerTextView.setText(getPoll().getYourAnswerCorrectText().replace("[waarde]", getTextForOption(_persistedResponse)));
				} else {
					// User gave wrong answer.
					yourAnswerTextView.setText(getPoll().getYourAnswerWrongText().replace("[waarde]", getTextForOption(_persistedResponse)));
				}
			} else {
				// No correct answer configured.
				yourAnswerTextView.setText(getPoll().getYourAnswerText().replace("[waarde]", getTextForOption(_persistedResponse)));
			}

			yourAnswerTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps the tapped row position to that option's id, so the base submission receives an id
	 * rather than a list index.
	 */
	private void _submitResponse(int selectedAnswerIndex) {
		final int optionId = getPoll().getOptions().get(selectedAnswerIndex).getId();
		_submitResponse(getPoll(), Integer.valueOf(optionId));
	}

	@Override
	public String getTextForOption(Object option) {
		if(option != null) {
			int optionId = Integer.valueOf((String) option).intValue();
			for(MultiOptionPoll.Option pollOption : getPoll().getOptions()) {
				if(pollOption.getId() == optionId) {
					return pollOption.getName();
				}
			}
		}

		return "";
	}

	@Override
	public boolean isAnswerCorrect(Object userAnswer, Object correctAnswer) {
		return (String.valueOf(userAnswer).equals(String.valueOf(correctAnswer)));
	}

	@Override
	public void close() {
		super.close();

		if(getInnerView() != null) {
			TextView yourAnswerTextView = (TextView) getInnerView().findViewById(R.id.your_answer);
			ViewGroup resultGroup = (ViewGroup) getInnerView().findViewById(R.id.results);
			ViewGroup optionsGroup = (ViewGroup) getInnerView().findViewById(R.id.options);

			yourAnswerTextView.setVisibility(View.GONE);
			resultGroup.setVisibility(View.GONE);
			optionsGroup.setVisibility(View.GONE);
		}
	}
}
