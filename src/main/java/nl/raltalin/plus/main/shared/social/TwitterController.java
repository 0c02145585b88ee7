/*
 * Shows a list of tweets for the loaded station in one of three modes: the current social item's
 * hashtags, its extra accounts, or the logged-in user's timeline. _onCreateView builds the mode
 * buttons, a hidden hashtag picker, a pull-to-refresh list with a load-more footer and a login
 * switcher, and must run before any other method because they use the views it stores. Mode
 * changes, hashtag picks, pulls and a per-minute timer all clear the list and call _loadMore,
 * which keeps at most one TwitterModel fetch running and hands its result to _displayTweets.
 * _state, _currentSelection, _lastSearchResult, _loading and _fetchTask are shared by all these
 * paths. _onResume registers the login listener and starts the timer, and _onPause stops both.
 */
package nl.raltalin.plus.main.shared.social;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.egeniq.support.app.Controller;
import com.egeniq.widget.Button;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.StationModel;
import nl.raltalin.plus.data.model.TwitterModel;
import nl.raltalin.plus.data.model.TwitterModel.OnFetchCompleteListener;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.UserStateModel.OnChangeListener;
import nl.raltalin.plus.data.model.UserStateModel.Service;
import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.data.model.entity.TwitterSearch;
import nl.raltalin.plus.dialog.TwitterShareDialog;
import nl.raltalin.plus.main.shared.LoginHelper;

public class TwitterController extends Controller
{
	/**
	 * HASHTAG searches the hashtags of the selected social item, EXTRA searches that item's extra
	 * accounts, and STREAM reads the logged-in user's timeline.
	 */
	private enum State
	{
		HASHTAG,
		EXTRA,
		STREAM;
	}

	private static final boolean DEBUG = false;
	private static final String TAG = TwitterController.class.getName();
	private ListView _hashtagListView;
	/**
	 * Used as an index into both the station's social items and the hashtag list adapter, so the
	 * two lists must stay in the same order.
	 */
	private int _currentSelection;
	private ServiceUser _loggedInUser;
	/**
	 * Starts as null, so the first _setState(HASHTAG) passes its inequality check and marks the
	 * buttons.
	 */
	private TwitterController.State _state;
	private View _loadMoreView;
	/**
	 * Blocks a second _loadMore while a fetch runs. _loadMore sets it, and the fetch callbacks and
	 * _clearTweets clear it.
	 */
	private boolean _loading = false;
	// The fetch started last; _clearTweets cancels it when the query changes.
	private AsyncTask<?, ?, ?> _fetchTask;
	/**
	 * Null means the next load starts a fresh search. Otherwise search modes page on from it, and
	 * STREAM reads its last tweet id.
	 */
	private TwitterSearch _lastSearchResult;
	/**
	 * Created with the controller, so the timer task runs on that thread's looper.
	 */
	private Handler _updateCurrentHashtag = new Handler();
	private TweetListAdapter _tweetListAdapter;

	// Every minute, re-select the station's current hashtag and reload its tweets
	private Runnable _updateCurrentTask = new Runnable()
		{
			@Override
			public void run()
			{
				// Reschedules itself 60,000 ms ahead before doing the work. The loop only ends
				// through removeCallbacks in _onPause.
				_updateCurrentHashtag.postDelayed(this, 60 * 1000);
				_currentSelection = _stationModel.getCurrentSocialItemIndex();
				_hashtagListView.setItemChecked(_currentSelection, true);
				_hashtagListView.setSelection(_currentSelection);
				_updateHashtagButton();
				_clearTweets();
				_loadMore();
			}
		};


	private TwitterModel	_twitterModel;
	private StationModel	_stationModel;

	public TwitterController(final Context context)
	{
		super(context);
		// Both models come from the ServiceContainer singleton, so other screens using it share
		// their state.
		_twitterModel = ServiceContainer.getInstance().getTwitterModel();
		_stationModel = ServiceContainer.getInstance().getStationModel();
	}

	@Override
	protected View _onCreateView(final LayoutInflater inflater)
	{
		final View ret = inflater.inflate(R.layout.twitter, null);

		Button hashtagButton = (Button)ret.findViewById(R.id.hashtag);
		Button streamButton = (Button)ret.findViewById(R.id.stream);
		Button celebrityButton = (Button)ret.findViewById(R.id.celebrity);

		// In HASHTAG mode a second tap only opens or closes the picker. From another mode it
		// switches back and reloads.
		hashtagButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					if (_state == State.HASHTAG)
					{
						_toggleHashtagList();
					}
					else
					{
						_clearTweets();
						_setState(State.HASHTAG);
					}
				}
			});

		streamButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					// Taps in the current mode are ignored. Switching away also hides the hashtag
					// picker.
					if (_state != State.STREAM)
					{
						_clearTweets();
						_setState(State.STREAM);
						_closeHashTagList();
					}
				}
			});

		celebrityButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					if (_state != State.EXTRA)
					{
						_clearTweets();
						_setState(State.EXTRA);
						_closeHashTagList();
					}
				}
			});

		// Inflated once and kept in a field so _toggleLoadMore can show or hide it.
		_loadMoreView = inflater.inflate(R.layout.tweet_more, null);

		Button loadMore = (Button)_loadMoreView.findViewById(R.id.more);
		loadMore.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					_loadMore();
				}
			});

		final PullToRefreshListView tweetListView = (PullToRefreshListView)ret.findViewById(R.id.tweetListView);
		tweetListView.setPullLabel(getContext().getResources().getString(R.string.pulltorefresh_pull));
		tweetListView.setRefreshingLabel(getContext().getResources().getString(R.string.pulltorefresh_refresh));
		tweetListView.setReleaseLabel(getContext().getResources().getString(R.string.pulltorefresh_release));

		// Added before the adapter is set, which ListView on older platform versions requires for
		// footers.
		tweetListView.getRefreshableView().addFooterView(_loadMoreView);
		tweetListView.setOnRefreshListener(new OnRefreshListener<ListView>()
			{
				@Override
				public void onRefresh(final PullToRefreshBase<ListView> refreshView)
				{
					// The refresh indicator stops in _displayTweets, once the new fetch reports
					// back.
					_clearTweets();
					_loadMore();
				}
			});
		_tweetListAdapter = new TweetListAdapter(getContext(), 0);
		tweetListView.setAdapter(_tweetListAdapter);
		_tweetListAdapter.setOnClickListener(new TweetListAdapter.OnClickListener()
			{
				@Override
				public void onRetweetClicked(final TwitterSearch.Tweet tweet)
				{
					_reTweet(tweet);
				}

				@Override
				public void onReplyClicked(final TwitterSearch.Tweet tweet)
				{
					_reply(tweet);
				}

				@Override
				public void onFavoriteClicked(final TwitterSearch.Tweet tweet)
				{
					_favorite(tweet);
				}
			});

		// The picker's entries come from getAllHashtags once, when the view is created.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.hashtag_items_phone, _stationModel.getAllHashtags());
		_hashtagListView = (ListView)ret.findViewById(R.id.hashtags);
		_hashtagListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_hashtagListView.setAdapter(adapter);
		_hashtagListView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id)
				{
					// Reloads for the picked item and then closes the picker, since it was open to
					// be tapped.
					_currentSelection = pos;
					_hashtagListView.setItemChecked(pos, true);
					_updateHashtagButton();
					_clearTweets();
					_loadMore();
					_toggleHashtagList();
				}
			});

		// Removes itself on the first call, so the setup below runs once, after the first layout
		// pass.
		ret.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					final ViewTreeObserver obs = ret.getViewTreeObserver();
					obs.removeGlobalOnLayoutListener(this);

					final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
					if (userStateModel.isLoggedIn(Service.TWITTER))
					{
						_loggedInUser = userStateModel.getUser(Service.TWITTER);
					}
					_setState(State.HASHTAG);
					// _reset clears the list again, which cancels the load _setState just started,
					// so only the fresh load fills the list.
					_reset();
				}
			});

		final ImageButton twiterCompose = (ImageButton)ret.findViewById(R.id.twitterCompose);
		twiterCompose.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// _sendTweet opens nothing unless a Twitter user is logged in.
					_sendTweet(_stationModel.getTweetInitialText(_currentSelection));
				}
			});

		ViewSwitcher vSwitcher = (ViewSwitcher)ret.findViewById(R.id.loginSwitcher);
		vSwitcher.findViewById(R.id.login).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					LoginHelper.login(Service.TWITTER, getActivity());
				}
			});

		return ret;
	}

	/**
	 * Rebuilds the whole screen state from the models: the list, the login switcher, the hashtag
	 * label, a station refresh and a first load. It is called after the first layout and on every
	 * resume.
	 */
	private void _reset()
	{
		_loading = false;

		_clearTweets();
		_updateLoginStatus();
		_updateHashtagButton();
		_refreshHashtags();
		_loadMore();
	}

	private void _refreshHashtags()
	{
		// Asynchronous. On completion it re-selects the station's current social item in the
		// picker but does not reload tweets.
		_stationModel.fetchStation(new StationModel.OnFetchStationListener()
			{

				@Override
				public void onFetchComplete()
				{
					_currentSelection = _stationModel.getCurrentSocialItemIndex();
					_hashtagListView.setItemChecked(_currentSelection, true);
					_hashtagListView.setSelection(_currentSelection);
					_updateLoginStatus();
				}
			});
	}

	private void _updateLoginStatus()
	{
		if (getInnerView() != null)
		{
			final ViewSwitcher vSwitcher = (ViewSwitcher)getInnerView().findViewById(R.id.loginSwitcher);
			// The login prompt (child 1) appears only in STREAM with no user. For example, STREAM
			// while logged out shows it, and HASHTAG while logged out shows child 0.
			if (_state == State.STREAM)
			{
				if (_loggedInUser == null)
				{
					vSwitcher.setDisplayedChild(1);
				}
				else
				{
					vSwitcher.setDisplayedChild(0);
				}
			}
			else
			{
				vSwitcher.setDisplayedChild(0);
			}
		}
	}

	private void _updateHashtagButton()
	{
		// Skips the label update on an empty picker, where getItem(_currentSelection) would have
		// no entry to read.
		if (_hashtagListView.getAdapter().getCount() > 0)
		{
			final Button hashtagButton = (Button)getInnerView().findViewById(R.id.hashtag);
			hashtagButton.setText((String)_hashtagListView.getAdapter().getItem(_currentSelection));
		}
	}

	private void _toggleHashtagList()
	{
		if (_hashtagListView.getVisibility() == View.VISIBLE)
		{
			_hashtagListView.setVisibility(View.GONE);
		}
		else
		{
			_hashtagListView.setVisibility(View.VISIBLE);
		}
	}

	private void _closeHashTagList()
	{
		if (_hashtagListView.getVisibility() == View.VISIBLE)
		{
			_hashtagListView.setVisibility(View.GONE);
		}
	}


	private void _setState(final State state)
	{
		if (_state != state)
		{
			_state = state;
			final Button hashtagButton = (Button)getInnerView().findViewById(R.id.hashtag);
			final Button streamButton = (Button)getInnerView().findViewById(R.id.stream);
			final Button celebrityButton = (Button)getInnerView().findViewById(R.id.celebrity);

			// Exactly one of the three buttons ends up selected.
			hashtagButton.setSelected(_state == State.HASHTAG);
			streamButton.setSelected(_state == State.STREAM);
			celebrityButton.setSelected(_state == State.EXTRA);

			_updateLoginStatus();
			// Clearing first nulls _lastSearchResult, so the load that follows starts a new search
			// for the new mode.
			_clearTweets();
			_loadMore();

		}
	}

	/**
	 * Drops the call when no station is loaded, the search modes have no social item to search, or
	 * a request is already running; it is not queued.
	 * With no previous result, or in STREAM, it starts a new fetch. Otherwise it asks for the next
	 * page of the last search.
	 */
	private void _loadMore()
	{
		// For example, HASHTAG on a station with no social items drops the call, while STREAM
		// still proceeds because it does not use them.
		if (_stationModel.getStation() == null || (_state != State.STREAM && _stationModel.getStation().getSocialItems().isEmpty()))
		{
		}
		else if (_loading)
		{
		}
		else
		{
			// With _loading now true, _toggleLoadMore hides the footer for as long as the fetch
			// runs.
			_loading = true;
			_toggleLoadMore();
			// Only HASHTAG and EXTRA with an earlier result reach the paging branch. STREAM always
			// fetches here, continuing below its last tweet.
			if (_lastSearchResult == null || _state == State.STREAM)
			{
				//On hashtag change or connection lost. Get latest tweets
				if (_state == State.HASHTAG)
				{
					if (!_stationModel.getStation().getSocialItems().isEmpty())
					{
						// The callback stores the result and clears the flag. It redraws the
						// footer only for a non-null result, so a failed fetch leaves the footer
						// hidden, and then it appends the tweets.
						_fetchTask = _twitterModel.fetchTweetsForHashtags(_stationModel.getStation().getSocialItems().get(_currentSelection).getHashtags(), new OnFetchCompleteListener()
							{
								@Override
								public void onFetchCompleteListener(final TwitterSearch twitterSearch)
								{
									_lastSearchResult = twitterSearch;
									_loading = false;
									if (_lastSearchResult != null)
									{
										_toggleLoadMore();
									}
									_displayTweets();
								}
							});
					}
				}
				else if (_state == State.EXTRA)
				{
					if (!_stationModel.getStation().getSocialItems().isEmpty())
					{
						_fetchTask = _twitterModel.fetchTweetsForCelebrities(_stationModel.getStation().getSocialItems().get(_currentSelection).getExtra(), new OnFetchCompleteListener()
							{
								@Override
								public void onFetchCompleteListener(final TwitterSearch twitterSearch)
								{
									_lastSearchResult = twitterSearch;
									_loading = false;
									if (_lastSearchResult != null)
									{
										_toggleLoadMore();
									}
									_displayTweets();
								}
							});
					}
				}
				else if (_state == State.STREAM)
				{
					// Passes the id below the last tweet already shown (max_id includes its own
					// tweet), or 0 when there is none. For example, if the last shown tweet has id
					// 500, the call is fetchUserTimeline(0, 499).
					long maxTweet = 0;
					if(_lastSearchResult != null && !_lastSearchResult.getTweets().isEmpty())
					{
						TwitterSearch.Tweet lastTweet = _lastSearchResult.getTweets().get(_lastSearchResult.getTweets().size() - 1);
						maxTweet = lastTweet.getTweetId() - 1;
					}

					if ((_fetchTask = _twitterModel.fetchUserTimeline(0,maxTweet, new OnFetchCompleteListener()
						{
							@Override
							public void onFetchCompleteListener(final TwitterSearch twitterSearch)
							{
								_lastSearchResult = twitterSearch;
								_loading = false;
								if (_lastSearchResult != null)
								{
									_toggleLoadMore();
								}
								_displayTweets();
							}
						})) == null)
					{
						// Logged out of Twitter: nothing was started and no callback comes, so the
						// flag is cleared here or every later load would be dropped.
						_loading = false;
					}
				}
			}
			else
			{
				// Load the next page of the last search
				_fetchTask = _twitterModel.loadMore(_lastSearchResult, new OnFetchCompleteListener()
					{
						@Override
						public void onFetchCompleteListener(final TwitterSearch twitterSearch)
						{
							_lastSearchResult = twitterSearch;
							_loading = false;
							if (_lastSearchResult != null)
							{
								_toggleLoadMore();
							}
							_displayTweets();
						}
					});
			}
		}
	}

	private void _toggleLoadMore()
	{
		if (getInnerView() != null)
		{
			// The stream offers more once a page with tweets is in (an empty page has no last tweet to
			// continue below). Search modes offer more only when the last result has a non-empty next
			// page URL.
			if (_state == State.STREAM)
			{
				// For example, a stream result with 20 tweets and no fetch running shows the
				// footer, and an empty result hides it.
				if (_lastSearchResult != null && !_lastSearchResult.getTweets().isEmpty() && !_loading)
				{
					_loadMoreView.setVisibility(View.VISIBLE);
				}
				else
				{
					_loadMoreView.setVisibility(View.GONE);
				}
			}
			else
			{
				// A null or empty next page URL hides the footer, because the search has no
				// further page to load.
				if (_lastSearchResult != null && _lastSearchResult.getNextPageURL() != null && !_lastSearchResult.getNextPageURL().equals("") && !_loading)
				{
					_loadMoreView.setVisibility(View.VISIBLE);
				}
				else
				{
					_loadMoreView.setVisibility(View.GONE);
				}
			}
		}
	}

	private void _clearTweets()
	{
		// Setting this to null makes the next _loadMore start a fresh search instead of paging the
		// old one. A fetch still running for the old query is cancelled, so its tweets do not
		// fill the cleared list, and the flag is cleared so the new query's load is not dropped.
		_lastSearchResult = null;
		if (_fetchTask != null)
		{
			// Passing false lets a background step that is already running finish without being
			// interrupted. AsyncTask then skips onPostExecute for the cancelled task.
			_fetchTask.cancel(false);
		}
		_loading = false;
		_tweetListAdapter.clear();
	}

	private void _displayTweets()
	{
		if (getInnerView() != null)
		{
			// A failed fetch (no result) adds nothing, but still stops the spinner below.
			if (_lastSearchResult != null)
			{
				// Appends rather than replaces, so successive pages build up until _clearTweets
				// empties the adapter.
				for (final TwitterSearch.Tweet tweet : _lastSearchResult.getTweets())
				{
					_tweetListAdapter.add(tweet);
				}
			}
			final PullToRefreshListView tweetListView = (PullToRefreshListView)getInnerView().findViewById(R.id.tweetListView);
			// Stops the pull-to-refresh indicator whether the load came from a pull or not.
			tweetListView.onRefreshComplete();
		}
	}




	private void _reTweet(final TwitterSearch.Tweet tweet)
	{
		// For example, a tweet by "abc" with text "hi" becomes "RT @abc: hi".
		_sendTweet("RT @" + tweet.getUsername() + ": " + tweet.getText());
	}

	private void _reply(final TwitterSearch.Tweet tweet)
	{
		// A reply only prefills the mention. The user writes the rest in the dialog.
		_sendTweet("@" + tweet.getUsername());

	}

	private void _favorite(final TwitterSearch.Tweet tweet)
	{
		// Gets the same model from ServiceContainer that the constructor stored in _twitterModel.
		final TwitterModel twitterModel = ServiceContainer.getInstance().getTwitterModel();
		twitterModel.favorite(tweet);
	}

	private void _sendTweet(final String message)
	{
		// Does nothing when no Twitter user is logged in, so the retweet, reply and compose
		// actions do nothing in that case.
		if (_loggedInUser != null)
		{
			TwitterShareDialog shareDialog = new TwitterShareDialog();
			shareDialog.setMessage(message);
			shareDialog.show(getFragmentManager(), "twitterShareDialog");
		}
	}

	/*
	 *
	 * Lifecycle
	 */


	private OnChangeListener onUserStateChangeListener = new OnChangeListener()
		{

			// A logout or login changes only the login switcher. The tweets already in the list
			// stay.
			@Override
			public void onLogout(final Service service)
			{
				if (service == Service.TWITTER)
				{
					_loggedInUser = null;
					_updateLoginStatus();
				}
			}

			@Override
			public void onLogin(final Service service, final ServiceUser user)
			{
				if (service == Service.TWITTER)
				{
					_loggedInUser = user;
					_updateLoginStatus();
				}
			}
		};

	@Override
	protected void _onResume()
	{
		super._onResume();
		final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		userStateModel.addOnChangeListener(onUserStateChangeListener);

		// Posting the timer task right away runs it just after _reset. Its _clearTweets cancels
		// the fetch _reset started, and it reloads for the station's current item.
		_reset();
		_updateCurrentHashtag.post(_updateCurrentTask);
	}

	@Override
	protected void _onPause()
	{
		super._onPause();
		final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		userStateModel.removeOnChangeListener(onUserStateChangeListener);
		// Stops the timer loop. A fetch already running is not cancelled here.
		_updateCurrentHashtag.removeCallbacks(_updateCurrentTask);
	}

	@Override
	protected void _onDestroy()
	{
		super._onDestroy();
		final UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		// Removes the listener again at destroy.
		userStateModel.removeOnChangeListener(onUserStateChangeListener);
	}




}
