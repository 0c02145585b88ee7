/*
 * Drives a quiz widget that shows one poll per question in a ViewFlipper, collects the user's
 * answers, and ends in a result screen where the quiz can be submitted with accepted conditions.
 * On creation each question becomes a child PollController, sorted by question index so that list
 * position, flipper child index and the key into _quizAnswers all refer to the same question.
 * _navigateToActiveView picks what to show from the quiz status, the current poll and persisted
 * responses, and it runs after the first layout, on resume and on login or logout. In guided
 * quizzes, pushed messages in the quiz's own namespace open, advance, count down, reveal and close
 * questions; these are subscribed on resume and removed on pause. Votes go through PollModel per
 * question and the whole quiz through QuizModel, whose reply fills in the correct answers shown as
 * green or red ticks.
 */
package nl.raltalin.plus.main.shared.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.egeniq.widget.CheckBox;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.MessageModel;
import nl.raltalin.plus.data.model.PollModel;
import nl.raltalin.plus.data.model.QuizModel;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.Message;
import nl.raltalin.plus.data.model.entity.Quiz;
import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.data.model.entity.User;
import nl.raltalin.plus.data.model.entity.Widget;
import nl.raltalin.plus.data.model.entity.poll.AbstractPoll;
import nl.raltalin.plus.dialog.AlertDialogFragment;
import nl.raltalin.plus.dialog.ConditionDialogFragment;
import nl.raltalin.plus.dialog.ConfirmDialogFragment;
import nl.raltalin.plus.dialog.LeaveAppDialogFragment;
import nl.raltalin.plus.main.shared.widget.poll.PollController;
import nl.raltalin.plus.service.BroadcastService;

import org.json.JSONObject;

public class QuizWidgetController extends AbstractWidgetController {
	/**
	 * Parsed quiz, shared with the widget through its extra so a recreated controller keeps the
	 * same status and current poll.
	 */
	private Quiz _quiz;
	/**
	 * One controller per question, kept in ascending question-index order after _onCreate; every
	 * index-based lookup in this class relies on that order.
	 */
	private ArrayList<PollController<?>> _pollControllers = new ArrayList<PollController<?>>();
	/**
	 * Last started 15-second countdown; it is null until a "15sec" message for the displayed poll
	 * arrives.
	 */
	private CountDownTimer _countDownTimer;
	/**
	 * Answers keyed by position in _pollControllers, holding either a persisted response string or
	 * String.valueOf of a freshly voted result.
	 */
	private SparseArray<Object> _quizAnswers = new SparseArray<Object>();
	/**
	 * Becomes true once the quiz-level response is known, either restored from persistence or
	 * returned by a successful submit; it switches the result view to the thank-you text.
	 */
	private boolean _quizSubmitted = false;
	/**
	 * Starts negative so the first "next" message always switches the flipper, even when child 0
	 * already shows the requested poll.
	 */
	private int _currentlyDisplayedChild = Integer.MIN_VALUE;

	public QuizWidgetController(Context context, Widget widget) {
		super(context, widget);
	}

	@Override
	protected void _onCreate() {
		// A null extra means the widget has not been parsed yet; otherwise the earlier Quiz object
		// is reused so its mutable state carries over.
		if (getWidget().getExtra() == null) {
			_quiz = SBSAPIUtils.getQuiz((JSONObject) getWidget().getParams(), null, null);
			getWidget().setExtra(_quiz);
		} else {
			_quiz = (Quiz) getWidget().getExtra();
		}

		// Controllers are registered as children in the order the quiz lists its questions, and
		// only the local list is reordered below.
		for (AbstractPoll<?> poll : _quiz.getQuestions()) {
			PollController<?> pollController = PollController.create(getContext(), poll);
			_pollControllers.add(pollController);
			pollController.setOnSubmitListener(_onPollSubmitListener);
			pollController.setWidgetType(PollController.WidgetType.QUIZ);
			pollController.setGuided(_quiz.isGuided());
			addChildController(pollController);
		}

		// Sorting by question index fixes the flipper order, because _onCreateView adds views in
		// list order; questions with indexes 3, 1, 2 end up at positions 0, 1, 2 as 1, 2, 3.
		Collections.sort(_pollControllers, new Comparator<PollController<?>>() {
			@Override
			public int compare(PollController<?> x, PollController<?> y) {
				return Integer.valueOf(x.getPoll().getQuestionIndex()).compareTo(y.getPoll().getQuestionIndex());
			}
		});

		// The listener clears answers and re-runs navigation whenever the signed-in user changes.
		UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		userStateModel.addOnChangeListener(_onUserStateChangeListener);
	}

	/**
	 * Shows or hides the next button; guided quizzes always hide it, except on the last question
	 * once that poll knows its correct answers, where it turns into the send button.
	 */
	protected void _toggleNavigationButtons(boolean visibile) {
		if (getInnerView() != null) {
			if (_quiz.isGuided()) {
				visibile = false;
			}
			Button nextButton = (Button)getInnerView().findViewById(R.id.next);
			if (visibile) {
				nextButton.setVisibility(View.VISIBLE);
			} else {
				nextButton.setVisibility(View.GONE);
			}

			final ViewFlipper viewFlipper = (ViewFlipper) getInnerView().findViewById(R.id.flipper);
			// With 5 children and child 4 displayed, 4 + 1 equals 5, so this is the last question;
			// the button then reads quiz_send and shows even in guided mode.
			if ((viewFlipper.getDisplayedChild() + 1) == viewFlipper.getChildCount() && _getDisplayedPollController().getPoll().getCorrectAnswers() != null) {
				nextButton.setText(getContext().getResources().getString(R.string.quiz_send));
				nextButton.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Chooses the view to show, scanning polls in question order.
	 */
	private void _navigateToActiveView() {
		if (getInnerView() != null) {
			final PollModel pollModel = ServiceContainer.getInstance().getPollModel();
			// Without a guided flow this finds the first unanswered poll: with three polls and
			// persisted responses for the first two, i = 0 and i = 1 fill _quizAnswers and i = 2
			// is shown.
			for (int i=0; i<_pollControllers.size(); i++) {
				if (_quiz.isGuided()) {
					// Guided with no current poll while open or closed: the waiting overlay is
					// shown, and the loop goes on without a break.
					if (_quiz.getCurrentPoll() == null && (_quiz.getStatus().equals("open") || _quiz.getStatus().equals("closed"))) {
						_showWaitForNextQuestionOverlay();
					} else if (_quiz.getCurrentPoll() != null && _quiz.getStatus().equals("open")) {
						if (_quiz.getCurrentPoll().getId() == _pollControllers.get(i).getPoll().getId()) {
							_showPollAtIndex(i);
							_hideResultView();
							break;
						}
					} else if (_quiz.getStatus().equals("finished")) {
						_showResultView();
					} else {
						String response = pollModel.getPersistedResponse(_pollControllers.get(i).getPoll().getId());
						if (response == null) {
							_showPollAtIndex(i);
							_hideResultView();
							break;
						} else {
							_quizAnswers.put(i, response);
							// Only when the last poll also has a response are all questions
							// answered, so the quiz-level response is loaded before the result
							// view reads _quizSubmitted and the correct answers.
							if (i == (_pollControllers.size() - 1)) {
								_checkPersistedResponse();
								_showResultView();
							}
						}
					}
				} else {
					String response = pollModel.getPersistedResponse(_pollControllers.get(i).getPoll().getId());
					if (response == null) {
						_showPollAtIndex(i);
						_hideResultView();
						break;
					} else {
						_quizAnswers.put(i, response);
						if (i == (_pollControllers.size() - 1)) {
							_checkPersistedResponse();
							_showResultView();
						}
					}
				}
			}
		}
	}

	/**
	 * A persisted quiz-level response means this user already submitted; its correct answers are
	 * restored and the submit controls will be hidden.
	 */
	private void _checkPersistedResponse() {
		final QuizModel quizModel = ServiceContainer.getInstance().getQuizModel();
		JSONObject quizResponse = quizModel.getPersistedResponse(_quiz.getId());
		if (quizResponse != null) {
			_quiz.setCorrectAnswers(SBSAPIUtils.getQuizCorrectAnswers(quizResponse, "correctAnswers", null));
			_quizSubmitted = true;
		}
	}

	@Override
	protected View _onCreateView(LayoutInflater inflater) {
		// Inflated without a parent; the returned layout becomes the inner view that the other
		// methods query by id.
		final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.quiz, null);
		final TextView titleTextView = (TextView) layout.findViewById(R.id.title);
		titleTextView.setText(_quiz.getName());

		final ViewFlipper viewFlipper = (ViewFlipper) layout.findViewById(R.id.flipper);

		// Adding each view at index i keeps flipper child i paired with _pollControllers.get(i).
		for (int i=0; i<_pollControllers.size(); i++) {
			viewFlipper.addView(_pollControllers.get(i).getView(), i);
		}

		viewFlipper.setInAnimation(getContext(), R.anim.push_right_in);
		viewFlipper.setOutAnimation(getContext(), R.anim.push_left_out);

		final Button nextButton = (Button)layout.findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_stopCountdownTimer();
				// On the last child the next button finishes the quiz instead of flipping;
				// otherwise it advances, hides itself until the new poll is answered, and
				// refreshes the progress text.
				if ((viewFlipper.getDisplayedChild() + 1) == viewFlipper.getChildCount()) {
					_showResultView();
				} else {
					viewFlipper.showNext();
					_toggleNavigationButtons(false);
					_updateProgress();
				}
			}
		});

		// Guided quizzes preload every persisted answer up front, since guided navigation may show
		// a poll without scanning the ones before it.
		if (_quiz.isGuided()) {
			PollModel pollModel = ServiceContainer.getInstance().getPollModel();
			for (int i=0; i<_pollControllers.size(); i++) {
				String response = pollModel.getPersistedResponse(_pollControllers.get(i).getPoll().getId());
				if (response != null) {
					_quizAnswers.put(i, response);
				}
			}
		}

		// Navigation needs getInnerView() and measured children, so it waits for the first global
		// layout; removing the listener first makes this run exactly once.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				if (getInnerView() != null) {
					_toggleNavigationButtons(false);

					// A guided quiz with no current poll waits when closed and shows results when
					// finished; every other case goes through the full navigation logic.
					if (_quiz.getCurrentPoll() == null && _quiz.isGuided() && _quiz.getStatus().equals("closed")) {
						_showWaitForNextQuestionOverlay();
					} else if (_quiz.getCurrentPoll() == null && _quiz.isGuided() && _quiz.getStatus().equals("finished")) {
						_showResultView();
					} else {
						_navigateToActiveView();
					}
				}
			}
		});

		return layout;
	}

	/**
	 * Returns to question mode: flipper and progress visible, every result-screen element hidden.
	 */
	protected void _hideResultView() {
		ViewFlipper viewFlipper = (ViewFlipper) getInnerView().findViewById(R.id.flipper);
		TextView progressTextView = (TextView) getInnerView().findViewById(R.id.progress);
		LinearLayout answerOverviewView = (LinearLayout) getInnerView().findViewById(R.id.answeroverview);
		TextView instructionTextView = (TextView) getInnerView().findViewById(R.id.instructionTextView);
		RelativeLayout conditionContainerView = (RelativeLayout) getInnerView().findViewById(R.id.condition_container);
		RelativeLayout extraConditionContainerView = (RelativeLayout) getInnerView().findViewById(R.id.extra_condition_container);
		Button submitButton = (Button) getInnerView().findViewById(R.id.submit_quiz);
		Button conditionButton = (Button) getInnerView().findViewById(R.id.condition_button);
		TextView thankYouTextView = (TextView) getInnerView().findViewById(R.id.thank_you);

		_updateProgress();

		progressTextView.setVisibility(View.VISIBLE);
		viewFlipper.setVisibility(View.VISIBLE);
		instructionTextView.setVisibility(View.GONE);
		thankYouTextView.setVisibility(View.GONE);
		conditionButton.setVisibility(View.GONE);

		conditionContainerView.setVisibility(View.GONE);
		submitButton.setVisibility(View.GONE);
		extraConditionContainerView.setVisibility(View.GONE);
		answerOverviewView.setVisibility(View.GONE);
	}

	/**
	 * Switches to the result screen; _configureResultView rebuilds the overview rows before the
	 * container becomes visible.
	 */
	protected void _showResultView() {
		ViewFlipper viewFlipper = (ViewFlipper) getInnerView().findViewById(R.id.flipper);
		viewFlipper.setVisibility(View.GONE);

		TextView progressTextView = (TextView) getInnerView().findViewById(R.id.progress);
		progressTextView.setText(R.string.quiz_ended);

		_hideWaitForNextQuestionOverlay();

		_configureResultView();

		LinearLayout answerOverviewView = (LinearLayout) getInnerView().findViewById(R.id.answeroverview);
		answerOverviewView.setVisibility(View.VISIBLE);

	}

	/**
	 * Rebuilds the answer overview from scratch, so it can be called again after submitting
	 * without duplicating rows.
	 */
	protected void _configureResultView() {
		_toggleNavigationButtons(false);
		LinearLayout answerOverviewView = (LinearLayout) getInnerView().findViewById(R.id.answeroverview);
		answerOverviewView.removeAllViews();

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows are built for _quiz.getQuestionCount() entries and index _pollControllers with the
		// same i, so the count must not exceed the number of controllers.
		for (int i = 0; i < _quiz.getQuestionCount(); i++) {
			ViewGroup answerView = (ViewGroup) li.inflate(R.layout.quiz_answer, answerOverviewView, false);

			TextView questionTextView = (TextView) answerView.findViewById(R.id.quiz_question);
			// For the first question with body "Capital?" the row title reads "1:Capital?".
			questionTextView.setText((i+1) +":"+ _pollControllers.get(i).getPoll().getBody());
			TextView resultTextView = (TextView) answerView.findViewById(R.id.quiz_result);
			resultTextView.setText(_pollControllers.get(i).getTextForOption(_quizAnswers.get(i)));

			// The tick only appears once correct answers are known, which comes from a submitted
			// or persisted quiz response; before that the row shows just the user's answer text.
			if (_quiz.getCorrectAnswers().get(_pollControllers.get(i).getPoll().getId()) != null) {
				Object userAnswer = _quizAnswers.get(i);
				Object correctAnswer = _quiz.getCorrectAnswers().get(_pollControllers.get(i).getPoll().getId());
				if (_pollControllers.get(i).isAnswerCorrect(userAnswer, correctAnswer)) {
					resultTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quiz_tick_green, 0, 0, 0);
				} else {
					resultTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quiz_tick_red, 0, 0, 0);
				}
			}

			answerOverviewView.addView(answerView, answerView.getLayoutParams());

		}

		// Instruction text is HTML, and LinkMovementMethod makes its links tappable; an empty
		// string leaves the view as it is.
		if (!_quiz.getInstructionConditionText().equals("")) {
			TextView instructionTextView = (TextView) getInnerView().findViewById(R.id.instructionTextView);
			instructionTextView.setVisibility(View.VISIBLE);
			instructionTextView.setText(Html.fromHtml(_quiz.getInstructionConditionText()));
			instructionTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		final RelativeLayout conditionContainerView = (RelativeLayout) getInnerView().findViewById(R.id.condition_container);
		final RelativeLayout extraConditionContainerView = (RelativeLayout) getInnerView().findViewById(R.id.extra_condition_container);
		conditionContainerView.setVisibility(View.VISIBLE);

		Button nextButton = (Button)getInnerView().findViewById(R.id.next);
		nextButton.setVisibility(View.GONE);

		TextView extraConditionTextView = (TextView) getInnerView().findViewById(R.id.extra_conditions);
		// The extra-condition block, with its checkbox, appears only when the quiz defines extra
		// condition text.
		if (_quiz.getExtraConditionText().equals("")) {
			extraConditionContainerView.setVisibility(View.GONE);
		} else {
			extraConditionContainerView.setVisibility(View.VISIBLE);
			extraConditionTextView.setLinksClickable(true);
			// _getUrl swaps every link for one that asks before leaving the app.
			extraConditionTextView.setText(_getUrl(_quiz.getExtraConditionText()));
			extraConditionTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		final Button submitButton = (Button) getInnerView().findViewById(R.id.submit_quiz);
		final Button conditionButton = (Button) getInnerView().findViewById(R.id.condition_button);
		final TextView thankYouTextView = (TextView) getInnerView().findViewById(R.id.thank_you);

		// After submission the conditions and submit controls are replaced by the thank-you text;
		// before it, the click listeners are attached on each rebuild.
		if (_quizSubmitted) {
			conditionButton.setVisibility(View.GONE);
			submitButton.setVisibility(View.GONE);
			conditionContainerView.setVisibility(View.GONE);
			extraConditionContainerView.setVisibility(View.GONE);
			thankYouTextView.setVisibility(View.VISIBLE);
		} else {
			conditionButton.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.VISIBLE);
			thankYouTextView.setVisibility(View.GONE);
			submitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_submitQuiz();
				}
			});

			conditionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ConditionDialogFragment dialog = new ConditionDialogFragment();
					dialog.setTitle(getContext().getResources().getString(R.string.quiz_conditions));
					dialog.setConditionText(_quiz.getConditions());
					dialog.show(getFragment().getFragmentManager(), "conditionDialog");
				}
			});
		}
	}

	/**
	 * Validates in order: main conditions accepted, then extra conditions if the quiz requires
	 * them, then required profile fields; the first failing check shows its dialog and nothing is
	 * sent.
	 */
	private void _submitQuiz() {

		final CheckBox acceptConditionCheckbox = (CheckBox) getInnerView().findViewById(R.id.conditions_checkbox);
		final CheckBox acceptExtraConditionCheckbox = (CheckBox) getInnerView().findViewById(R.id.extra_conditions_checkbox);
		final boolean acceptConditions = acceptConditionCheckbox.isChecked();
		if (!acceptConditions) {
			AlertDialogFragment dialog = new AlertDialogFragment();
			dialog.setTitle(getContext().getResources().getString(R.string.sbs_error));
			dialog.setMessage(getContext().getResources().getString(R.string.quiz_accept_condition_required));
			dialog.show(getFragment().getFragmentManager(), "alertDialog");
		} else {
			final boolean acceptExtraConditions = acceptExtraConditionCheckbox.isChecked();
			// Unchecked extra conditions only block submission when the quiz marks them as
			// required; the checkbox state is still passed to submitQuiz.
			if (!acceptExtraConditions && _quiz.getExtraConditionRequired()) {
				AlertDialogFragment dialog = new AlertDialogFragment();
				dialog.setTitle(getContext().getResources().getString(R.string.sbs_error));
				dialog.setMessage(getContext().getResources().getString(R.string.quiz_accept_extra_condition_required));
				dialog.show(getFragment().getFragmentManager(), "alertDialog");
			} else {

				final ArrayList<String> missingFields = new ArrayList<String>();
				for (String field : _quiz.getRequiredFields()) {
					if (_isUserFieldEmpty(field)) {
						missingFields.add(field);
					}
				}

				// Confirming the missing-fields dialog broadcasts SHOW_PROFILE so the user can
				// complete the profile; cancelling does nothing.
				if (missingFields.size() > 0) {
					ConfirmDialogFragment dialog = new ConfirmDialogFragment();
					dialog.setTitle(getContext().getResources().getString(R.string.quiz_missing_field_dialog_title));
					dialog.setMessage(String.format(getContext().getResources().getString(R.string.quiz_missing_field_dialog_message), _fieldsToString(missingFields)));
					dialog.setOnConfirmListener(new ConfirmDialogFragment.onConfirmListener() {
						@Override
						public void onConfirm() {
							ServiceContainer.getInstance().getBroadcastService().sendBroadcast(BroadcastService.Action.SHOW_PROFILE, null);
						}

						@Override
						public void onCancel() {

						}
					});

					dialog.show(getFragment().getFragmentManager(), "confirmMissingFieldsDialog");
				} else {
					final QuizModel quizModel = ServiceContainer.getInstance().getQuizModel();
					quizModel.submitQuiz(_quiz, acceptConditions, acceptExtraConditions, new QuizModel.OnVoteListener() {
						@Override
						public void onVoteError(String code, String message) {
							// Only these two error codes produce feedback; any other code is
							// ignored.
							if (code.equals("user_token_required")) {
								_showLoginConfirmDialog();
							} else if (code.equals("already_participated")) {
								AlertDialogFragment dialog = new AlertDialogFragment();
								dialog.setTitle(getContext().getResources().getString(R.string.sbs_error));
								dialog.setMessage(getContext().getResources().getString(R.string.quiz_already_participated));
								dialog.show(getFragment().getFragmentManager(), "alertDialog");
							}
						}

						@Override
						public void onVoteComplete(JSONObject data) {
							// The submit reply carries the correct answers; storing them and
							// setting _quizSubmitted before rebuilding makes the overview show
							// ticks and the thank-you text.
							_quiz.setCorrectAnswers(SBSAPIUtils.getQuizCorrectAnswers(data, "correctAnswers", null));
							_quizSubmitted = true;
							_configureResultView();
						}
					});

				}

			}
		}
	}

	/**
	 * Joins display labels for the given profile field keys, one per line, each followed by a
	 * newline; ["email", "city"] gives "E-mail\nWoonplaats\n".
	 */
	public String _fieldsToString(ArrayList<String> fields) {
		HashMap<String, String> fieldNames = new HashMap<String, String>();
		fieldNames.put("displayName", "Naam");
		fieldNames.put("email", "E-mail");
		fieldNames.put("firstName", "Voornaam");
		fieldNames.put("middleName", "Tussenvoegsel");
		fieldNames.put("lastName", "Achternaam");
		fieldNames.put("birthday", "Geboortedatum");
		fieldNames.put("gender", "Geslacht");
		fieldNames.put("streetName", "Straat");
		fieldNames.put("houseNumber", "Huisnummer");
		fieldNames.put("houseNumberExtra", "Toevoeging");
		fieldNames.put("city", "Woonplaats");
		fieldNames.put("postalCode", "Postcode");
		fieldNames.put("telephone", "Telefoonnummer");

		String result = "";
		for (String fieldName : fields) {
			result += fieldNames.get(fieldName)+"\n";
		}

		return result;
	}

	/**
	 * Checks the user's value for a required field against the empty string; any field name not
	 * tested here, such as displayName, middleName or houseNumberExtra, counts as filled.
	 */
	private boolean _isUserFieldEmpty(String field) {
		UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		User user = userStateModel.getUser();
		return (field.equals("birthday") ? user.getBirthDate().equals("") :
				(field.equals("city") ? user.getCity().equals("") :
						(field.equals("email") ? user.getEmail().equals("") :
								(field.equals("firstName") ? user.getFirstName().equals("") :
										(field.equals("gender") ? user.getGender().equals("") :
												(field.equals("houseNumber") ? user.getHouseNumber().equals("") :
														(field.equals("lastName") ? user.getLastName().equals("") :
																(field.equals("postalCode") ? user.getPostalCode().equals("") :
																		(field.equals("streetName") ? user.getStreetName().equals("") :
																				(field.equals("telephone") ? user.getTelephone().equals("") : false))))))))));
	}

	@Override
	protected void _onDestroy() {
		// A running countdown would finish on the cleared list below.
		if (_countDownTimer != null) {
			_countDownTimer.cancel();
		}
		for (PollController<?> pollController : _pollControllers) {
			removeChildController(pollController);
		}
		_pollControllers = null;
		// The registration made in _onCreate.
		ServiceContainer.getInstance().getUserStateModel().removeOnChangeListener(_onUserStateChangeListener);
	}

	/**
	 * Votes a single question and, on success, records its answer under the controller's list
	 * position and shows the next button.
	 */
	private final PollController.onSubmitListener _onPollSubmitListener = new PollController.onSubmitListener() {
		@Override
		public void onSubmit(final PollController<?> pollController, AbstractPoll<?> abstractPoll, final Object result) {
			PollModel pollModel = ServiceContainer.getInstance().getPollModel();
			pollModel.vote(abstractPoll, result, new PollModel.OnVoteListener() {
				@Override
				public void onVoteError(String code, String message) {
					// A missing user token prompts a login; the controller is told the vote failed
					// for every error code.
					if (code.equals("user_token_required")) {
						_showLoginConfirmDialog();
					}
					pollController.submitFailed();
				}

				@Override
				public void onVoteComplete(JSONObject data) {
					pollController.updateResults(data);
					// The answer is stored under the controller's index in the sorted list,
					// matching the keys _navigateToActiveView and _configureResultView use.
					_quizAnswers.put(_pollControllers.indexOf(pollController), String.valueOf(result));
					_toggleNavigationButtons(true);
				}
			});
		}
	};

	/**
	 * Asks the user to log in; confirming broadcasts SHOW_LOGIN and cancelling does nothing.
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

			}
		});

		dialog.show(getFragment().getFragmentManager(), "confirmLoginDialog");
	}

	/**
	 * A login or logout changes whose persisted responses apply, so cached answers are dropped and
	 * the view is chosen again.
	 */
	private final UserStateModel.OnChangeListener _onUserStateChangeListener = new UserStateModel.OnChangeListener() {
		@Override
		public void onLogout(UserStateModel.Service service) {
			_quizAnswers.clear();
			_navigateToActiveView();
		}

		@Override
		public void onLogin(UserStateModel.Service service, ServiceUser user) {
			_quizAnswers.clear();
			_navigateToActiveView();
		}
	};

	@Override
	protected void _onResume() {
		super._onResume();
		final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		userStateModel.addOnChangeListener(_onUserStateChangeListener);
		_navigateToActiveView();
		_subscribeToUpdates();
	}

	@Override
	protected void _onPause() {
		super._onPause();
		final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		userStateModel.removeOnChangeListener(_onUserStateChangeListener);
		_unsubscribeFromUpdates();
	}

	/**
	 * Subscribes to eight message types in the namespace "detail.quiz:" followed by the quiz id;
	 * for quiz 42 that is "detail.quiz:42".
	 */
	private void _subscribeToUpdates() {
		final MessageModel messageModel = ServiceContainer.getInstance().getMessageModel();
		final String namespace = "detail." + "quiz:" + _quiz.getId();

		messageModel.addListener(namespace, "open", openMessageListener);
		messageModel.addListener(namespace, "close", closeMessageListener);
		messageModel.addListener(namespace, "update", updateMessageListener);
		messageModel.addListener(namespace, "next", nextMessageListener);
		messageModel.addListener(namespace, "15sec", countdownMessageListener);
		messageModel.addListener(namespace, "reveal", revealMessageListener);
		messageModel.addListener(namespace, "resultupdate", resultUpdateMessageListener);
		messageModel.addListener(namespace, "pollclose", pollCloseMessageListener);
	}

	/**
	 * Builds the same namespace and passes the same listener instances as _subscribeToUpdates, so
	 * each registration it made is matched here.
	 */
	private void _unsubscribeFromUpdates() {
		final MessageModel messageModel = ServiceContainer.getInstance().getMessageModel();
		final String namespace = "detail." + "quiz:" + _quiz.getId();

		messageModel.removeListener(namespace, "open", openMessageListener);
		messageModel.removeListener(namespace, "close", closeMessageListener);
		messageModel.removeListener(namespace, "update", updateMessageListener);
		messageModel.removeListener(namespace, "next", nextMessageListener);
		messageModel.removeListener(namespace, "15sec", countdownMessageListener);
		messageModel.removeListener(namespace, "reveal", revealMessageListener);
		messageModel.removeListener(namespace, "resultupdate", resultUpdateMessageListener);
		messageModel.removeListener(namespace, "pollclose", pollCloseMessageListener);
	}

	private MessageModel.OnMessageReceivedListener openMessageListener = new MessageModel.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(Message message) {
			// Status is set before _open so that _open and _navigateToActiveView see the quiz as
			// open.
			_quiz.setStatus("open");
			_open();
		}
	};

	private MessageModel.OnMessageReceivedListener closeMessageListener = new MessageModel.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(Message message) {
			// Closing the quiz goes straight to the result view, letting the user submit.
			_quiz.setStatus("closed");
			_showResultView();
		}
	};

	/**
	 * Update messages are received but change nothing.
	 */
	private MessageModel.OnMessageReceivedListener updateMessageListener = new MessageModel.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(Message message) {
		}
	};

	private MessageModel.OnMessageReceivedListener nextMessageListener = new MessageModel.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(Message message) {
			JSONObject params = (JSONObject)message.getParams();
			// A missing pollId reads as 0 and the message is ignored.
			int pollId = SBSAPIUtils.getInt(params, "pollId", 0);
			if (pollId != 0) {
				PollController<?> pollController = _getDisplayedPollController();
				// The flipper switches when another poll is asked for, or on the first such
				// message while nothing has been shown through _showPollAtIndex; any running
				// countdown for the previous question is stopped.
				if (pollController.getPoll().getId() != pollId || _currentlyDisplayedChild < 0) {
					_showPollAtIndex(_indexOfPoll(pollId));
					_updateProgress();
					_stopCountdownTimer();
				}
			}
		}
	};

	private MessageModel.OnMessageReceivedListener countdownMessageListener = new MessageModel.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(Message message) {
			JSONObject params = (JSONObject)message.getParams();
			int pollId = SBSAPIUtils.getInt(params, "pollId", 0);
			// The countdown starts only for the poll currently displayed; messages for other polls
			// are dropped.
			if (pollId != 0) {
				PollController<?> pollController = _getDisplayedPollController();
				if (pollController.getPoll().getId() == pollId) {
					_startCountdownTimer(pollId);
					pollController.updateResults(params);
				}
			}
		}
	};

	private MessageModel.OnMessageReceivedListener revealMessageListener = new MessageModel.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(Message message) {
			JSONObject params = (JSONObject)message.getParams();
			int pollId = SBSAPIUtils.getInt(params, "pollId", 0);
			if (pollId != 0) {
				PollController<?> pollController = _getDisplayedPollController();
				// The correct answer is revealed only if this poll is still on screen.
				if (pollController.getPoll().getId() == pollId) {
					pollController.updateCorrectAnswer(params);
					pollController.reveal();
				}
			}
		}
	};

	private MessageModel.OnMessageReceivedListener pollCloseMessageListener = new MessageModel.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(Message message) {
			JSONObject params = (JSONObject)message.getParams();
			int pollId = SBSAPIUtils.getInt(params, "pollId", 0);
			if (pollId != 0) {
				PollController<?> pollController = _getDisplayedPollController();
				if (pollController.getPoll().getId() == pollId) {
					// Guided polls keep their view and switch to the closed state with the final
					// results; unguided polls are closed through the controller.
					if (_quiz.isGuided()) {
						pollController.updateResults(params);
						pollController.getPoll().setStatus(AbstractPoll.Status.CLOSED);
						pollController.toggleViewState();
					} else {
						pollController.close();
					}

				}
			}
		}
	};

	private MessageModel.OnMessageReceivedListener resultUpdateMessageListener = new MessageModel.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(Message message) {
			JSONObject params = (JSONObject)message.getParams();
			int pollId = SBSAPIUtils.getInt(params, "pollId", 0);
			if (pollId != 0) {
				PollController<?> pollController = _getDisplayedPollController();
				// Live result updates apply only to the displayed poll.
				if (pollController.getPoll().getId() == pollId) {
					pollController.updateResults(params);
				}
			}
		}
	};

	/**
	 * Keeps the displayed index, the quiz's current poll and the flipper in step; the index must
	 * be valid for _pollControllers.
	 */
	private void _showPollAtIndex(int i) {
		final ViewFlipper viewFlipper = (ViewFlipper) getInnerView().findViewById(R.id.flipper);
		_currentlyDisplayedChild = i;
		_quiz.setCurrentPoll(_pollControllers.get(i).getPoll());
		viewFlipper.setDisplayedChild(i);
	}

	/**
	 * Makes the quiz content visible, then either waits for the first question or navigates, and
	 * finally shows the next button only if the displayed poll is already closed.
	 */
	private void _open() {
		final LinearLayout containerView = (LinearLayout) getInnerView().findViewById(R.id.content);
		containerView.setVisibility(View.VISIBLE);

		final TextView progressTextView = (TextView) getInnerView().findViewById(R.id.progress);
		progressTextView.setVisibility(View.VISIBLE);

		final TextView titleTextView = (TextView) getInnerView().findViewById(R.id.title);
		titleTextView.setText(_quiz.getName());

		if (_quiz.isGuided() && _quiz.getStatus().equals("open") && _quiz.getCurrentPoll() == null) {
			_showWaitForNextQuestionOverlay();
		} else {
			_navigateToActiveView();
		}

		if (_getDisplayedPollController().getPoll().getStatus() == AbstractPoll.Status.CLOSED) {
			_toggleNavigationButtons(true);
		} else {
			_toggleNavigationButtons(false);
		}
	}
	/**
	 * Hides the quiz content and progress, stops any countdown and marks the title with the closed
	 * text.
	 */
	private void _close() {
		_stopCountdownTimer();
		final LinearLayout containerView = (LinearLayout) getInnerView().findViewById(R.id.content);
		containerView.setVisibility(View.GONE);

		final TextView progressTextView = (TextView) getInnerView().findViewById(R.id.progress);
		progressTextView.setVisibility(View.GONE);

		final TextView titleTextView = (TextView) getInnerView().findViewById(R.id.title);
		titleTextView.setText(_quiz.getName() + " (" + getContext().getResources().getString(R.string.quiz_closed) + ")");
	}

	/**
	 * Counts down 15 seconds in 1-second ticks; at 7,400 ms left the integer division gives 7,
	 * shown as "7", and below 1,000 ms the closing text replaces the number.
	 */
	private void _startCountdownTimer(final int pollId) {
		final TextView countdownTextView = (TextView) getInnerView().findViewById(R.id.countdown);
		countdownTextView.setVisibility(View.VISIBLE);

		_countDownTimer = new CountDownTimer(15000, 1000) {
			public void onTick(long millisUntilFinished) {
				float seconds = millisUntilFinished / 1000;
				if (millisUntilFinished < 1000) {
					countdownTextView.setText(getContext().getResources().getString(R.string.quiz_countdown_now_closing));
				} else {
					DecimalFormat df = new DecimalFormat("#.#");
					countdownTextView.setText(getContext().getResources().getString(R.string.quiz_countdown, df.format(seconds)));
				}
			}

			// When time runs out the poll is located again by id, closed in the guided or unguided
			// way, and the next button may appear.
			public void onFinish() {
				countdownTextView.setVisibility(View.GONE);
				if (_quiz.isGuided()) {
					_pollControllers.get(_indexOfPoll(pollId)).getPoll().setStatus(AbstractPoll.Status.CLOSED);
					_pollControllers.get(_indexOfPoll(pollId)).toggleViewState();
				} else {
					_pollControllers.get(_indexOfPoll(pollId)).close();
				}

				_toggleNavigationButtons(true);
			}
		}.start();
	}

	/**
	 * Only hides the label and cancels; the reference stays set, so a later call cancels the same
	 * finished timer again without effect.
	 */
	private void _stopCountdownTimer() {
		if (_countDownTimer != null) {
			TextView countdownTextView = (TextView) getInnerView().findViewById(R.id.countdown);
			countdownTextView.setVisibility(View.GONE);
			_countDownTimer.cancel();
		}
	}

	// Falls back to the first poll when the id is unknown.
	private int _indexOfPoll(int pollId) {
		for (int i=0; i<_pollControllers.size(); i++) {
			PollController<?> pollController = _pollControllers.get(i);
			if (pollController.getPoll().getId() == pollId) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Uses the flipper's displayed child as the list index, relying on the flipper and the sorted
	 * list holding the same order.
	 */
	private PollController<?> _getDisplayedPollController() {
		final ViewFlipper viewFlipper = (ViewFlipper) getInnerView().findViewById(R.id.flipper);
		return _pollControllers.get(viewFlipper.getDisplayedChild());
	}

	/**
	 * Clears the progress text while showing the waiting overlay, so no stale "question x of y"
	 * stays visible.
	 */
	public void _showWaitForNextQuestionOverlay() {
		if (getInnerView() != null) {
			final TextView progressTextView = (TextView) getInnerView().findViewById(R.id.progress);
			progressTextView.setText("");

			final View waitForNextQuestionView = getInnerView().findViewById(R.id.wait_for_next_question);
			waitForNextQuestionView.setVisibility(View.VISIBLE);
		}
	}

	public void _hideWaitForNextQuestionOverlay() {
		if (getInnerView() != null) {
			View waitForNextQuestionView = getInnerView().findViewById(R.id.wait_for_next_question);
			waitForNextQuestionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces one URLSpan with a ClickableSpan over the same range and flags, so a tap opens the
	 * leave-app dialog with the link's URL instead of opening it at once.
	 */
	private void _makeUrl(SpannableStringBuilder strBuilder, final URLSpan span) {
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				LeaveAppDialogFragment leaveAppDialogFragment = new LeaveAppDialogFragment();
				leaveAppDialogFragment.setUrl(span.getURL());
				leaveAppDialogFragment.show(getFragment().getFragmentManager(), "leaveAppDialog");
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	/**
	 * Parses the HTML and converts every link; the spans are collected into an array first, so
	 * changing spans in the loop does not affect the iteration.
	 */
	private SpannableStringBuilder _getUrl(String input) {
		CharSequence sequence = Html.fromHtml(input);
		SpannableStringBuilder strBuilder=new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for (URLSpan span : urls) {
			_makeUrl(strBuilder, span);
		}

		return strBuilder;
	}

	/**
	 * Fills quiz_progress with the displayed poll's question index and the total count, for
	 * example 3 and "10" for the third of ten questions, and hides the waiting overlay.
	 */
	private void _updateProgress() {
		if (getInnerView() != null) {
			_hideWaitForNextQuestionOverlay();

			final TextView progressTextView = (TextView) getInnerView().findViewById(R.id.progress);
			PollController<?> pollController = _getDisplayedPollController();
			progressTextView.setText(String.format(getContext().getResources().getString(R.string.quiz_progress), pollController.getPoll().getQuestionIndex(), String.valueOf(_quiz.getQuestionCount())));
		}
	}
}
