/*
 * Base controller for poll widgets. The static create methods pick a concrete subclass from the
 * poll's runtime type. Each subclass builds its own view and passes it through _layoutWrapperView,
 * which adds an optional header image and a "closed" overlay. toggleViewState picks a ViewState
 * from whether a response is persisted, the poll's show-result setting, its status and the guided
 * flag, then hands it to the subclass's _showViewForViewState. Between _onResume and _onPause the
 * controller reacts to login changes and, unless guided, to open/close/update messages on the
 * poll's channel.
 */
package nl.raltalin.plus.main.shared.widget.poll;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.egeniq.support.app.Controller;
import com.squareup.picasso.Picasso;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.MessageModel;
import nl.raltalin.plus.data.model.PollModel;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.entity.Image;
import nl.raltalin.plus.data.model.entity.Message;
import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.data.model.entity.poll.AbstractPoll;
import nl.raltalin.plus.data.model.entity.poll.HotOrNotPoll;
import nl.raltalin.plus.data.model.entity.poll.MultiOptionPoll;
import nl.raltalin.plus.data.model.entity.poll.OpenPoll;
import nl.raltalin.plus.data.model.entity.poll.RatingPoll;
import nl.raltalin.plus.data.model.entity.poll.SliderPoll;
import nl.raltalin.plus.data.model.entity.poll.VotePoll;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PollController<T extends AbstractPoll<?>> extends Controller {
	public enum WidgetType {
		QUIZ,
		POLL
	}

	/**
	 * Chosen only in toggleViewState and interpreted by each subclass in _showViewForViewState.
	 */
	protected enum ViewState {
		OPEN,
		SHOW_RESULTS,
		PREVIEW_RESULTS,
		COMPARE_RESULTS
	}

	/**
	 * Called from _submitResponse with the raw value the subclass passed in, before any conversion
	 * to a string.
	 */
	public interface onSubmitListener {
		void onSubmit(PollController<?> controller, AbstractPoll<?> poll, Object data);
	}

	/**
	 * Null means the user has not answered. It is set to the string form of the data on submit,
	 * reloaded from PollModel on resume and on login changes, and cleared by submitFailed.
	 */
	protected Object _persistedResponse;
	protected WidgetType _widgetType;

	protected ViewState _viewState;

	/**
	 * When true, the overlay is never shown at first layout, no channel messages are subscribed,
	 * and an open, unanswered poll stays in OPEN instead of previewing results.
	 */
	protected boolean _guided = false;

	private final T _poll;
	private onSubmitListener _onSubmitListener;
	/**
	 * Assigned only in _layoutWrapperView, so open and close need the wrapped view to have been
	 * built first.
	 */
	private LinearLayout _overlayView;
	private UserStateModel.OnChangeListener _loggedOutChangeListener = null;

	public PollController(Context context, T poll) {
		super(context);

		_poll = poll;

		final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		if (!userStateModel.isLoggedIn()) {
			// Registered only when logged out at construction, and removed in _onDestroy. Unlike
			// _onChangeListener, it does not re-read the persisted response before recomputing the
			// state.
			userStateModel.addOnChangeListener(_loggedOutChangeListener = new UserStateModel.OnChangeListener() {
				@Override
				public void onLogout(UserStateModel.Service service) {
					toggleViewState();
				}

				@Override
				public void onLogin(UserStateModel.Service service, ServiceUser serviceUser) {
					toggleViewState();
				}
			});
		}
	}

	public void setOnSubmitListener(onSubmitListener onSubmitListener) {
		_onSubmitListener = onSubmitListener;
	}

	public void setWidgetType(WidgetType widgetType) {
		_widgetType = widgetType;
	}

	abstract protected void _onSubmitFailed();

	abstract protected void _updateResults(JSONObject jsonData);
	abstract protected void _showViewForViewState(ViewState viewState);
	abstract public String getTextForOption(Object option);
	abstract public boolean isAnswerCorrect(Object userAnswer, Object correctAnswer);

	/**
	 * Hides the closed overlay and recomputes the view state, which does nothing until the inner
	 * view exists.
	 */
	public void open() {
		_overlayView.setVisibility(View.GONE);
		toggleViewState();
	}

	/**
	 * The overlay is added last to the wrapper and is brought to the front, so it covers the image
	 * and the poll layout.
	 */
	public void close() {
		_overlayView.setVisibility(View.VISIBLE);
		_overlayView.bringToFront();
	}

	/**
	 * REVEALED counts as open in the first-layout check of _layoutWrapperView. The state is
	 * recomputed straight away.
	 */
	public void reveal() {
		getPoll().setStatus(AbstractPoll.Status.REVEALED);
		toggleViewState();
	}

	/**
	 * Parses the poll through SBSAPIUtils and then dispatches on its type like the overload below.
	 */
	public static PollController<? extends AbstractPoll<?>> create(Context context, JSONObject data) {
		AbstractPoll<?> poll = SBSAPIUtils.getPoll(data, null, null);
		return create(context, poll);
	}

	/**
	 * Any other type falls through to UnknownPollController, including a null poll, because
	 * instanceof is false for null.
	 */
	public static PollController<? extends AbstractPoll<?>> create(Context context, AbstractPoll<?> poll) {
		PollController<?> controller;
		if (poll instanceof HotOrNotPoll) {
			controller = new HotOrNotPollController(context, (HotOrNotPoll)poll);
		} else if (poll instanceof MultiOptionPoll) {
			controller = new MultiOptionPollController(context, (MultiOptionPoll) poll);
		} else if (poll instanceof OpenPoll) {
			controller = new OpenPollController(context, (OpenPoll) poll);
		} else if (poll instanceof RatingPoll) {
			controller = new RatingPollController(context, (RatingPoll) poll);
		} else if (poll instanceof SliderPoll) {
			controller = new SliderPollController(context, (SliderPoll) poll);
		} else if (poll instanceof VotePoll) {
			controller = new VotePollController(context, (VotePoll) poll);
		} else {
			controller = new UnknownPollController(context);
		}

		return controller;
    }

	/**
	 * Builds a vertical wrapper: the header image (only when the poll has one), then the poll
	 * layout, then the overlay. Returns the wrapper as the view to show.
	 */
	protected View _layoutWrapperView(final View layout) {
		LinearLayout wrapperLayout = new LinearLayout(getContext());
		wrapperLayout.setOrientation(LinearLayout.VERTICAL);
		wrapperLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Overlay shown while the poll is closed
		LinearLayout overlayView = new LinearLayout(getContext());
		ViewGroup.LayoutParams overlayLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		overlayView.setLayoutParams(overlayLayout);
		overlayView.setBackgroundColor(getContext().getResources().getColor(R.color.poll_closed_overlay));
		_overlayView = overlayView;
		// The open or closed decision waits for the first global layout, and the listener removes
		// itself so the decision runs once. A status other than CLOSED, OPEN or REVEALED on an
		// unguided poll leaves the overlay visible, since that is its default.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				if (_poll.getStatus() == AbstractPoll.Status.CLOSED && !_guided) {
					close();
				} else if (_poll.getStatus() == AbstractPoll.Status.OPEN || _poll.getStatus() == AbstractPoll.Status.REVEALED || _guided) {
					open();
				}
			}
		});

		// Closed message
		TextView closedTextMessage = new TextView(getContext());
		closedTextMessage.setText(getContext().getResources().getString(R.string.poll_closed));
		closedTextMessage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Converts 40 dp to pixels for the current display density.
		closedTextMessage.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics()));
		closedTextMessage.setGravity(Gravity.CENTER);
		closedTextMessage.setTextColor(getContext().getResources().getColor(R.color.white));
		overlayView.addView(closedTextMessage);

		if (_poll.getImage() == null) {
			LinearLayout.LayoutParams linearParams;

			linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			wrapperLayout.addView(layout, linearParams);

			linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			wrapperLayout.addView(overlayView, linearParams);
		} else {
			LinearLayout.LayoutParams linearParams;

			linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			final ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			wrapperLayout.addView(imageView, linearParams);

			linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			wrapperLayout.addView(layout, linearParams);

			linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			wrapperLayout.addView(overlayView, linearParams);

			// The image is loaded after layout because its measured width is needed to pick an
			// image format.
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					Image image = _poll.getImage();
					// Asks for a 16:9 format at the measured width. For example, a width of 1080
					// gives 1080 / 16 * 9 = 607.5, which rounds to 608.
					String imageUrl = image.getURL(image.getFormat(imageView.getMeasuredWidth(), Math.round((float)imageView.getMeasuredWidth() / 16 * 9)));
					Picasso
							.with(getContext())
							.load(imageUrl)
							.into(imageView);
				}
			});
		}
		return wrapperLayout;
	}

	/**
	 * Loads the stored response for this poll id from PollModel; a null result marks the poll as
	 * unanswered.
	 */
	private void _checkPersistedResponse() {
		final PollModel pollModel = ServiceContainer.getInstance().getPollModel();
		_persistedResponse = pollModel.getPersistedResponse(_poll.getId());
	}

	public T getPoll() {
		return _poll;
	}

	/**
	 * The subclass parses the results into the poll, and the view state is then recomputed so the
	 * new numbers are shown.
	 */
	public void updateResults(JSONObject data) {
		_updateResults(data);

		toggleViewState();
	}

	/**
	 * Reads the "correctAnswer" key from the data and passes the current correct answers to the
	 * parser.
	 */
	public void updateCorrectAnswer(JSONObject data) {
		getPoll().setCorrectAnswers(SBSAPIUtils.getCorrectAnswers(data, "correctAnswer", getPoll().getCorrectAnswers()));
	}

	/**
	 * Clears the response so the next toggleViewState treats the poll as unanswered. The subclass
	 * then re-enables its input; the state is not recomputed here.
	 */
	public void submitFailed() {
		_persistedResponse = null;

		_onSubmitFailed();
	}

	/**
	 * Branches are checked in order. No response with POSTVOTE or COMPARE gives OPEN. NO always
	 * gives OPEN. A guided, open, unanswered poll gives OPEN. No response with YES gives
	 * PREVIEW_RESULTS. A response with COMPARE gives COMPARE_RESULTS. Everything else, for example
	 * a response with YES or POSTVOTE, gives SHOW_RESULTS.
	 */
	public void toggleViewState() {
		// Skipped until the view is built, so calls made before that (from login listeners or
		// reveal) change nothing.
		if (getInnerView() != null) {
			if (!_hasPersistedResponse() && getPoll().getShowResult() == AbstractPoll.ShowResult.POSTVOTE) {
				_viewState = ViewState.OPEN;
			} else if (!_hasPersistedResponse() && getPoll().getShowResult() == AbstractPoll.ShowResult.COMPARE) {
				_viewState = ViewState.OPEN;
			} else if (getPoll().getShowResult() == AbstractPoll.ShowResult.NO) {
				_viewState = ViewState.OPEN;
			} else if (_guided && getPoll().getStatus() == AbstractPoll.Status.OPEN && !_hasPersistedResponse()) {
				_viewState = ViewState.OPEN;
			} else if (!_hasPersistedResponse() && getPoll().getShowResult() == AbstractPoll.ShowResult.YES) {
				_viewState = ViewState.PREVIEW_RESULTS;
			} else if (_hasPersistedResponse() && getPoll().getShowResult() == AbstractPoll.ShowResult.POSTVOTE) {
				_viewState = ViewState.SHOW_RESULTS;
			} else if (_hasPersistedResponse() && getPoll().getShowResult() == AbstractPoll.ShowResult.COMPARE) {
				_viewState = ViewState.COMPARE_RESULTS;
			} else {
				_viewState = ViewState.SHOW_RESULTS;
			}

			_showViewForViewState(_viewState);
		}
	}

	private boolean _hasPersistedResponse() {
		return !(_persistedResponse == null);
	}

	protected void _submitResponse(AbstractPoll<?> poll, Object data) {
		// Stored as a string whatever type the subclass passes. A rating of 4 is stored as "4",
		// while the listener still receives the Integer.
		_persistedResponse = String.valueOf(data);
		if (_onSubmitListener != null) {
			_onSubmitListener.onSubmit(this, poll, data);
		}
	}

	public void setGuided(boolean guided) {
		_guided = guided;
	}

	/**
	 * Kept as fields so that _unsubscribeFromUpdates can remove the same instances it added.
	 */
	private final MessageModel.OnMessageReceivedListener openMessageListener = new MessageModel.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(Message message) {
			open();
		}
	};

	private final MessageModel.OnMessageReceivedListener closeMessageListener = new MessageModel.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(Message message) {
			close();
		}
	};

	private final MessageModel.OnMessageReceivedListener updateMessageListener = new MessageModel.OnMessageReceivedListener() {
		@Override
		public void onMessageReceived(Message message) {
			Object params = message.getParams();

			// A bare results array is wrapped under "results"
			if (params instanceof JSONArray) {
				JSONObject poll = new JSONObject();
				try {
					poll.put("results", params);
					updateResults(poll);
				} catch(JSONException e) {}
			} else if (params instanceof JSONObject) {
				updateResults((JSONObject)params);
			}
		}
	};

	/**
	 * Listens on the channel "detail.poll:<id>" for the "open", "close" and "update" events.
	 */
	private void _subscribeToUpdates() {
		if (!_guided) {
			final MessageModel messageModel = ServiceContainer.getInstance().getMessageModel();

			String pollChannelIdentifier = "detail.poll:" + _poll.getId();
			messageModel.addListener(pollChannelIdentifier, "open", openMessageListener);
			messageModel.addListener(pollChannelIdentifier, "close", closeMessageListener);
			messageModel.addListener(pollChannelIdentifier, "update", updateMessageListener);
		}
	}

	private void _unsubscribeFromUpdates() {
		// _guided is checked again here, so listeners are removed only if the flag has the same
		// value it had in _onResume.
		if (!_guided) {
			final MessageModel messageModel = ServiceContainer.getInstance().getMessageModel();

			String pollChannelIdentifier = "detail.poll:" + _poll.getId();
			messageModel.removeListener(pollChannelIdentifier, "open", openMessageListener);
			messageModel.removeListener(pollChannelIdentifier, "close", closeMessageListener);
			messageModel.removeListener(pollChannelIdentifier, "update", updateMessageListener);
		}
	}


	/**
	 * Unlike the listener added in the constructor, this one reloads the persisted response before
	 * choosing the state, because logging in or out can change which response is stored.
	 */
	private UserStateModel.OnChangeListener _onChangeListener = new UserStateModel.OnChangeListener() {
		@Override
		public void onLogout(UserStateModel.Service service) {
			_checkPersistedResponse();
			toggleViewState();
		}

		@Override
		public void onLogin(UserStateModel.Service service, ServiceUser serviceUser) {
			_checkPersistedResponse();
			toggleViewState();
		}
	};

	@Override
	protected void _onResume() {
		super._onResume();

		final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		userStateModel.addOnChangeListener(_onChangeListener);

		_checkPersistedResponse();
		_subscribeToUpdates();
	}

	@Override
	protected void _onPause() {
		super._onPause();

		final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		userStateModel.removeOnChangeListener(_onChangeListener);

		_unsubscribeFromUpdates();
	}

	@Override
	protected void _onDestroy() {
		super._onDestroy();

		ServiceContainer.getInstance().getUserStateModel().removeOnChangeListener(_loggedOutChangeListener);
	}
}
