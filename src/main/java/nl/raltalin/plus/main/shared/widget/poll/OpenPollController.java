/*
 * Drives a free-text poll widget: the user types an answer into an edit field and submits it as a
 * String through the inherited _submitResponse, and once answered the stored _persistedResponse is
 * echoed back in a thank-you area. The first view state is applied from a one-shot global layout
 * listener rather than from a start hook. There are no results to refresh. The submit button is
 * disabled on tap and re-enabled only by _onSubmitFailed.
 */
package nl.raltalin.plus.main.shared.widget.poll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nl.raltalin.plus.R;
import nl.raltalin.plus.data.model.entity.poll.OpenPoll;

import org.json.JSONObject;

public class OpenPollController extends PollController<OpenPoll> {
	public OpenPollController(Context context, OpenPoll poll) {
		super(context, poll);
	}

	@Override
	protected View _onCreateView(LayoutInflater inflater) {
		final View layout = inflater.inflate(R.layout.poll_open, null);

		TextView titleView = (TextView)layout.findViewById(R.id.title);
		titleView.setText(getPoll().getBody());

		final Button submitButton = (Button)layout.findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText answerEditText = (EditText)getInnerView().findViewById(R.id.answer);
				// Disabling the button before submitting stops a second tap from sending the
				// answer twice; _onSubmitFailed turns it back on.
				submitButton.setEnabled(false);
				_submitResponse(getPoll(), answerEditText.getText().toString());
			}
		});
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so toggleViewState runs only once, after the
				// first layout pass, instead of on every later layout change.
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				toggleViewState();
			}
		});
		return _layoutWrapperView(layout);
	}

	@Override
	protected  void _updateResults(JSONObject data) {

	}

	@Override
	protected void _showViewForViewState(ViewState viewState) {
		// Every part is hidden first. OPEN and PREVIEW_RESULTS then show the editable field and
		// button, SHOW_RESULTS shows only the answer container, and COMPARE_RESULTS leaves
		// everything hidden.
		EditText answerEditText = (EditText)getInnerView().findViewById(R.id.answer);
		Button submitButton = (Button)getInnerView().findViewById(R.id.submit);
		View answerContainer = getInnerView().findViewById(R.id.answerContainer);
		answerEditText.setVisibility(View.GONE);
		submitButton.setVisibility(View.GONE);
		answerContainer.setVisibility(View.GONE);


		if(viewState == ViewState.OPEN) {
			answerEditText.setVisibility(View.VISIBLE);
			answerEditText.setEnabled(true);
			submitButton.setVisibility(View.VISIBLE);
			submitButton.setEnabled(true);
		} else if(viewState == ViewState.PREVIEW_RESULTS) {
			answerEditText.setVisibility(View.VISIBLE);
			answerEditText.setEnabled(true);
			submitButton.setVisibility(View.VISIBLE);
			submitButton.setEnabled(true);

			_updateResultView();
		} else if(viewState == ViewState.SHOW_RESULTS) {
			answerContainer.setVisibility(View.VISIBLE);

			_updateResultView();
		} else if(viewState == ViewState.COMPARE_RESULTS) {

		}

	}

	protected void _updateResultView() {
		TextView thankYouAnswerTextView = (TextView)getInnerView().findViewById(R.id.thankyou_answer);

		// With no stored response, the thank-you text keeps whatever it held before.
		if(_persistedResponse != null) {
			thankYouAnswerTextView.setText(String.valueOf(_persistedResponse));
		}
	}

	@Override
	protected void _onSubmitFailed() {
		final Button submitButton = (Button)getInnerView().findViewById(R.id.submit);
		submitButton.setEnabled(true);
	}

	@Override
	public String getTextForOption(Object o) {
		return String.valueOf(o);
	}

	@Override
	public boolean isAnswerCorrect(Object userAnswer, Object correctAnswer) {
		return (String.valueOf(userAnswer).equals(String.valueOf(correctAnswer)));
	}

	@Override
	public void close() {
		super.close();

		if(getInnerView() != null) {
			EditText answerEditText = (EditText) getInnerView().findViewById(R.id.answer);
			Button submitButton = (Button) getInnerView().findViewById(R.id.submit);
			View answerContainer = getInnerView().findViewById(R.id.answerContainer);

			answerEditText.setVisibility(View.GONE);
			submitButton.setVisibility(View.GONE);
			answerContainer.setVisibility(View.GONE);
		}
	}
}
