/*
 * Slider widget built on PollController. SeekBar progress counts steps, and a step maps to the
 * value rangeStart + progress × rangeIncrement. That value is shown live while dragging and
 * submitted as a string when the user releases the thumb. After the first layout, the label and
 * the view state are set. _showViewForViewState switches between the slider and result containers.
 * _showResults fills in the user's value and the average, using the poll's "[waarde]" templates
 * when guided.
 */
package nl.raltalin.plus.main.shared.widget.poll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

import nl.raltalin.plus.R;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.poll.AbstractPoll;
import nl.raltalin.plus.data.model.entity.poll.SliderPoll;

import org.json.JSONObject;

/**
 * A slider poll shows the question as a title and a slider over the poll's range, stepping by
 * the poll's increment, with which the user submits a value. The selected value is displayed
 * while sliding.
 */
public class SliderPollController extends PollController<SliderPoll> {

	public SliderPollController(Context context, SliderPoll poll) {
		super(context, poll);
	}

	protected View _onCreateView(final LayoutInflater inflater) {
		View layout = inflater.inflate(R.layout.poll_slider, null);

		// Title
		TextView title = (TextView)layout.findViewById(R.id.title);
		title.setText(getPoll().getBody());

		// Minimum
		TextView minimum = (TextView)layout.findViewById(R.id.minimum);
		minimum.setText(String.valueOf(getPoll().getRangeStart()));

		// Maximum
		TextView maximum = (TextView)layout.findViewById(R.id.maximum);
		maximum.setText(String.valueOf(getPoll().getRangeEnd()));

		// Rating system
		final SeekBar seekBar = (SeekBar)layout.findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				_updateRatingPosition(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Disabled on release so each drag submits once; _onSubmitFailed enables it again.
				seekBar.setEnabled(false);

				float start = getPoll().getRangeStart();
				float value = seekBar.getProgress() * getPoll().getRangeIncrement();
				// Sent as a float string. For example, a start of -10, step 3 and increment 2
				// gives "-4.0".
				_submitResponse(getPoll(), String.valueOf(start + value));
			}
		});

		// Set max (if range start is negative, the max has to take that into account as well)
		int range = getPoll().getRangeEnd() - getPoll().getRangeStart();
		int max = (int)(range / getPoll().getRangeIncrement());
		seekBar.setMax(max);
		seekBar.setProgress(0);

		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// Runs once the views exist: shows the range start in the label and applies the
				// initial state, since toggleViewState does nothing before then.
				_updateRatingPosition(0);

				toggleViewState();
			}
		});

		return _layoutWrapperView(layout);
	}

	protected void _updateResults(JSONObject jsonData) {
		getPoll().setResults(SBSAPIUtils.parseSliderPollResults(jsonData, "results", getPoll().getResults()));
	}

	protected void _showViewForViewState(ViewState viewState) {
		if (getInnerView() != null) {
			SeekBar seekBar = (SeekBar)getInnerView().findViewById(R.id.seekbar);
			LinearLayout sliderContainer = (LinearLayout)getInnerView().findViewById(R.id.sliderContainer);
			LinearLayout result = (LinearLayout)getInnerView().findViewById(R.id.result);

			// Hide everything
			sliderContainer.setVisibility(View.GONE);
			result.setVisibility(View.GONE);

			if (viewState == ViewState.OPEN) {
				// Only show the slider container
				sliderContainer.setVisibility(View.VISIBLE);
				seekBar.setEnabled(true);
			} else if (viewState == ViewState.PREVIEW_RESULTS) {
				// Show the slider container and results
				sliderContainer.setVisibility(View.VISIBLE);

				// Show results
				result.setVisibility(View.VISIBLE);
				_showResults(false);
			} else if (viewState == ViewState.SHOW_RESULTS) {
				// Show the results container
				result.setVisibility(View.VISIBLE);

				_showResults(true);
			} else if (viewState == ViewState.COMPARE_RESULTS) {
				// Everything stays hidden
			}
		}
	}

	/**
	 * finished=true disables the slider. The user's value comes from the persisted string, or from
	 * the current progress when nothing is stored. The average is read from the first result, so
	 * there must be at least one result.
	 */
	private void _showResults(boolean finished) {
		SeekBar seekBar = (SeekBar)getInnerView().findViewById(R.id.seekbar);
		seekBar.setEnabled(!finished);

		TextView yourAnswerText = (TextView)getInnerView().findViewById(R.id.your_answer);
		TextView othersAnswerText = (TextView)getInnerView().findViewById(R.id.others_answer);

		float yourValue;
		if (_persistedResponse != null) {
			yourValue = Float.valueOf((String) _persistedResponse);
		} else {
			float start = getPoll().getRangeStart();
			float value = seekBar.getProgress() * getPoll().getRangeIncrement();
			yourValue = start + value;
		}

		// "#.#" keeps at most one decimal and drops trailing zeros, so 7.0 shows as "7" and 2.5 as
		// "2.5".
		DecimalFormat formatter = new DecimalFormat("#.#");
		if (!_guided) {
			yourAnswerText.setText(String.format(getContext().getResources().getString(R.string.poll_slider_rating_yours), formatter.format(yourValue)));
			othersAnswerText.setText(String.format(getContext().getResources().getString(R.string.poll_slider_rating_average), formatter.format(getPoll().getResults().get(0).getAverage())));
		} else {
			if (getPoll().getCorrectAnswers().size() > 0) {
				boolean correctAnswerFound = false;
				for (AbstractPoll.CorrectAnswer correctAnswer : getPoll().getCorrectAnswers()) {
					// Compares the stored string, such as "-4.0", with each correct answer's
					// string form; the first match stops the loop.
					if (isAnswerCorrect(_persistedResponse, correctAnswer.getAnswer())) {
						correctAnswerFound = true;
						break;
					}
				}
				if (correctAnswerFound) {
					yourAnswerText.setText(getPoll().getYourAnswerCorrectText().replace("[waarde]", formatter.format(yourValue)));
				} else {
					// A wrong answer shows the user's value in the wrong-answer text.
					yourAnswerText.setText(getPoll().getYourAnswerWrongText().replace("[waarde]", formatter.format(yourValue)));
				}

				othersAnswerText.setText(getPoll().getOthersAnswerClosedText().replace("[waarde]", formatter.format(getPoll().getResults().get(0).getAverage())));
			} else {
				yourAnswerText.setText(getPoll().getYourAnswerText().replace("[waarde]", formatter.format(yourValue)));
				othersAnswerText.setText(getPoll().getOthersAnswerText().replace("[waarde]", formatter.format(getPoll().getResults().get(0).getAverage())));
			}
		}
	}

	protected void _onSubmitFailed() {
		SeekBar seekBar = (SeekBar)getInnerView().findViewById(R.id.seekbar);
		seekBar.setEnabled(true);
		seekBar.setProgress(0);
	}

	/**
	 * Maps the step count to a value the same way the submission does and shows it with at most
	 * one decimal.
	 */
	private void _updateRatingPosition(int progress) {
		if (getInnerView() != null) {
			TextView ratingTextView = (TextView) getInnerView().findViewById(R.id.rating);

			float start = getPoll().getRangeStart();
			float value = progress * getPoll().getRangeIncrement();
			float newPosition = start + value;

			DecimalFormat formatter = new DecimalFormat("#.#");
			ratingTextView.setText(formatter.format(newPosition));
		}
	}

	/**
	 * Expects the string form of a number. For example, "7.0" is formatted as "7".
	 */
	public String getTextForOption(Object data) {
		DecimalFormat formatter = new DecimalFormat("#.#");
		return formatter.format(Float.parseFloat((String)data));
	}

	/**
	 * Exact string comparison, so "-4.0" and "-4" do not match.
	 */
	public boolean isAnswerCorrect(Object userAnswer, Object correctAnswer) {
		return String.valueOf(userAnswer).equals(String.valueOf(correctAnswer));
	}

	/**
	 * Also hides both slider containers, so only the overlay's closed message remains.
	 */
	public void close() {
		super.close();

		if (getInnerView() != null) {
			LinearLayout sliderContainer = (LinearLayout)getInnerView().findViewById(R.id.sliderContainer);
			LinearLayout result = (LinearLayout)getInnerView().findViewById(R.id.result);

			// Hide everything
			sliderContainer.setVisibility(View.GONE);
			result.setVisibility(View.GONE);
		}
	}
}
