/*
 * Drives a tablet social screen with three pull-to-refresh tweet lists: one for the selected
 * social item's extra accounts, one for its hashtags, and one for the logged-in user's timeline. A
 * spinner of the station's hashtags sets _currentSelection, which indexes the station's social
 * items when the first two lists fetch; picking an item clears and reloads both. Each list keeps
 * its own loading flag, last search result, "more" footer and running task, and every fetch
 * callback stores the result, clears the flag, updates the footer and appends the tweets. On
 * resume the controller subscribes to login changes, refreshes the station data and starts a timer
 * that re-selects the station's current social item each minute; pause removes the listener and
 * the timer.
 */
package nl.raltalin.plus.main.shared.social;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.egeniq.support.app.Controller;
import com.egeniq.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.StationModel;
import nl.raltalin.plus.data.model.TwitterModel;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.UserStateModel.Service;
import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.data.model.entity.TwitterSearch;
import nl.raltalin.plus.data.model.entity.TwitterSearch.Tweet;
import nl.raltalin.plus.dialog.TwitterShareDialog;
import nl.raltalin.plus.main.shared.LoginHelper;

import org.apache.commons.lang3.StringUtils;

public class TwitterTabletController extends Controller {

	private final static String TAG = TwitterTabletController.class.getName();
	private final static boolean DEBUG = false;

	/**
	 * True while a fetch for this list runs. The load methods return early while it is set, and
	 * the fetch callback or a clear resets it.
	 */
	private boolean _loadingExtra = false;
	private TweetListAdapter _extraAdapter;
	private PullToRefreshListView _extraListView;
	/**
	 * Latest page returned for this list. Its next page URL decides whether the footer shows, and
	 * it is the input loadMore continues from.
	 */
	private TwitterSearch _extraSearchResult;
	private View _extraLoadMore;
	// The list's fetch started last; clearing the list cancels it.
	private AsyncTask<?, ?, ?> _extraTask;

	private boolean _loadingHashtags = false;
	private TweetListAdapter _hashtagAdapter;
	private PullToRefreshListView _hashtagListView;
	private TwitterSearch _hashtagSearchResult;
	private View _hashtagLoadMore;
	private AsyncTask<?, ?, ?> _hashtagTask;
	private Spinner _hashtagSpinner;

	private boolean _loadingStream = false;
	private TweetListAdapter _streamAdapter;
	private PullToRefreshListView _streamListView;
	private TwitterSearch _streamSearchResult;
	private View _streamLoadMore;
	private AsyncTask<?, ?, ?> _streamTask;
	private ViewSwitcher _streamSwitcher;

	private ServiceUser _loggedInUser;
	/**
	 * Spinner position, also used as an index into the station's social items when the extra and
	 * hashtag lists fetch and when composing a tweet.
	 */
	private int _currentSelection = 0;
	private Handler _updateCurrentHashtag = new Handler();
	/**
	 * Reposts itself 60 s ahead before doing its work, so it keeps firing every minute until
	 * _onPause removes it. Each run moves the spinner to the station's current social item.
	 */
	private Runnable _updateCurrentTask = new Runnable() {
		@Override
		public void run() {
			_updateCurrentHashtag.postDelayed(this, 60000L);
			_currentSelection = _stationModel.getCurrentSocialItemIndex();
			_hashtagSpinner.setSelection(_currentSelection);
		}
	};

	private TwitterModel _twitterModel;
	private StationModel _stationModel;

	public TwitterTabletController(Context context) {
		super(context);
		this._twitterModel = ServiceContainer.getInstance().getTwitterModel();
		this._stationModel = ServiceContainer.getInstance().getStationModel();
	}

	@Override
	protected View _onCreateView(LayoutInflater inflater) {
		View layout = inflater.inflate(R.layout.twitter_tablet, null);

		TextView taglineView = (TextView) layout
				.findViewById(R.id.tagLineLabel);

		String stationCode = ServiceContainer.getInstance().getConfig()
				.getStationCode();

		// The station code fills the subtitle. A code equal to "sbs6" ignoring case is shown
		// upper-cased; any other code gets its first letter capitalised, e.g. "abc" becomes "Abc".
		taglineView
				.setText(getActivity().getString(
						R.string.social_subtitle,
						(stationCode.equalsIgnoreCase("sbs6")) ? stationCode
								.toUpperCase() : StringUtils
								.capitalize(stationCode)));

		// hashtag spinner setup
		this._hashtagSpinner = (Spinner) layout.findViewById(R.id.hashtagSpinner);
		// Spinner positions double as indexes into getSocialItems() in _loadExtra and
		// _loadHashtags, so both lists must have the same order.
		ArrayAdapter<String> hashtagSpinnerAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.hashtag_items_spinner,
				this._stationModel.getAllHashtags());
		hashtagSpinnerAdapter
				.setDropDownViewResource(R.layout.hashtag_items);
		_hashtagSpinner.setAdapter(hashtagSpinnerAdapter);
		_hashtagSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						_currentSelection = pos;

						// Clearing first drops the old search result and cancels a fetch still
						// running for the previous item, so neither fills the lists.
						_clearExtraTweets();
						_loadExtra();

						_clearHashtagTweets();
						_loadHashtags();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// button compose
		layout.findViewById(R.id.twitterCompose).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The draft text depends on the selected social item. _sendTweet shows
						// nothing unless a Twitter user is logged in.
						_sendTweet(_stationModel
								.getTweetInitialText(_currentSelection));
					}
				});

		// All three adapters route retweet, reply and favorite to the same private handlers.
		_extraAdapter = new TweetListAdapter(getContext(), 0);
		_extraAdapter
				.setOnClickListener(new TweetListAdapter.OnClickListener() {
					@Override
					public void onRetweetClicked(Tweet tweet) {
						_reTweet(tweet);
					}

					@Override
					public void onReplyClicked(Tweet tweet) {
						_reply(tweet);
					}

					@Override
					public void onFavoriteClicked(Tweet tweet) {
						_favorite(tweet);
					}
				});

		// Footer row with a "more" button. _toggleLoadMoreExtra controls its visibility, so it
		// shows only when another page can be fetched.
		_extraLoadMore = inflater.inflate(R.layout.tweet_more, null);
		_extraLoadMore.findViewById(R.id.more).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_loadMoreExtra();
					}
				});

		this._extraListView = (PullToRefreshListView) layout
				.findViewById(R.id.extraListView);
		this._extraListView.setAdapter(_extraAdapter);
		this._extraListView.setPullLabel(getContext().getResources().getString(R.string.pulltorefresh_pull));
		this._extraListView.setRefreshingLabel(getContext().getResources().getString(R.string.pulltorefresh_refresh));
		this._extraListView.setReleaseLabel(getContext().getResources().getString(R.string.pulltorefresh_release));
		this._extraListView.getRefreshableView().addFooterView(
				this._extraLoadMore);
		this._extraListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull drops the stored result and in-flight task, then fetches the
						// first page again.
						_clearExtraTweets();
						_loadExtra();
					}
				});

		_hashtagLoadMore = inflater.inflate(R.layout.tweet_more, null);
		_hashtagLoadMore.findViewById(R.id.more).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_loadMoreHashtags();
					}
				});

		_hashtagAdapter = new TweetListAdapter(getContext(), 0);
		_hashtagAdapter
				.setOnClickListener(new TweetListAdapter.OnClickListener() {
					@Override
					public void onRetweetClicked(Tweet tweet) {
						_reTweet(tweet);
					}

					@Override
					public void onReplyClicked(Tweet tweet) {
						_reply(tweet);
					}

					@Override
					public void onFavoriteClicked(Tweet tweet) {
						_favorite(tweet);
					}
				});

		_hashtagListView = (PullToRefreshListView) layout
				.findViewById(R.id.hashtagListView);
		_hashtagListView.setAdapter(_hashtagAdapter);
		this._hashtagListView.setPullLabel(getContext().getResources().getString(R.string.pulltorefresh_pull));
		this._hashtagListView.setRefreshingLabel(getContext().getResources().getString(R.string.pulltorefresh_refresh));
		this._hashtagListView.setReleaseLabel(getContext().getResources().getString(R.string.pulltorefresh_release));
		_hashtagListView.getRefreshableView().addFooterView(
				_hashtagLoadMore);
		_hashtagListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						_clearHashtagTweets();
						_loadHashtags();
					}
				});

		_streamSwitcher = (ViewSwitcher) layout
				.findViewById(R.id.streamSwitcher);
		// Login button inside the switcher. _updateLoginStatus shows its side only while no
		// Twitter user is known.
		_streamSwitcher.findViewById(R.id.login).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_login();
					}
				});

		_streamLoadMore = inflater.inflate(R.layout.tweet_more, null);
		_streamLoadMore.findViewById(R.id.more).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						_loadMoreStream();
					}
				});

		_streamAdapter = new TweetListAdapter(getContext(), 0);
		_streamAdapter
				.setOnClickListener(new TweetListAdapter.OnClickListener() {
					@Override
					public void onRetweetClicked(Tweet tweet) {
						_reTweet(tweet);
					}

					@Override
					public void onReplyClicked(Tweet tweet) {
						_reply(tweet);
					}

					@Override
					public void onFavoriteClicked(Tweet tweet) {
						_favorite(tweet);
					}
				});

		_streamListView = (PullToRefreshListView) layout
				.findViewById(R.id.streamListView);
		_streamListView.setAdapter(_streamAdapter);
		this._streamListView.setPullLabel(getContext().getResources().getString(R.string.pulltorefresh_pull));
		this._streamListView.setRefreshingLabel(getContext().getResources().getString(R.string.pulltorefresh_refresh));
		this._streamListView.setReleaseLabel(getContext().getResources().getString(R.string.pulltorefresh_release));
		_streamListView.getRefreshableView().addFooterView(
				_streamLoadMore);
		_streamListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						_clearStreamTweets();
						_loadStream();
					}
				});

		return layout;
	}

	/**
	 * Shows the footer only when the last page has a non-null, non-empty next page URL and no
	 * fetch is running; otherwise hides it. This does nothing while getInnerView() is null.
	 */
	private void _toggleLoadMoreExtra() {
		if (getInnerView() != null) {
			if (_extraSearchResult != null && _extraSearchResult.getNextPageURL() != null
					&& !_extraSearchResult.getNextPageURL().equals("")
					&& !_loadingExtra) {
				_extraLoadMore.setVisibility(View.VISIBLE);
			} else {
				_extraLoadMore.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fetches the page after _extraSearchResult and appends its tweets. The footer is hidden as
	 * the flag is set, so it can't start a second request. On a null result the shown tweets stay,
	 * the footer stays hidden, and the stored result becomes null.
	 */
	private void _loadMoreExtra() {
		if (!_loadingExtra) {
			_loadingExtra = true;
			_toggleLoadMoreExtra();

			_extraTask = _twitterModel.loadMore(_extraSearchResult,
					new TwitterModel.OnFetchCompleteListener() {
						@Override
						public void onFetchCompleteListener(
								TwitterSearch twitterSearch) {
							_extraSearchResult = twitterSearch;
							_loadingExtra = false;

							if (_extraSearchResult != null) {
								_toggleLoadMoreExtra();

								for (Tweet tweet : _extraSearchResult
										.getTweets()) {
									_extraAdapter.add(tweet);
								}
							}
							// Runs on every outcome, null included, so the pull-to-refresh
							// indicator always stops.
							_extraListView.onRefreshComplete();
						}
					});
		}
	}

	/**
	 * Fetches the first page for the selected item's extra accounts. The adapter is emptied before
	 * the request so the new results replace the old ones.
	 */
	private void _loadExtra() {
		if (!_loadingExtra) {
			_loadingExtra = true;
			_toggleLoadMoreExtra();

			_extraAdapter.clear();
			// _currentSelection must be a valid index into the station's social items, or get
			// throws.
			_extraTask = _twitterModel.fetchTweetsForCelebrities(
					_stationModel.getStation().getSocialItems()
							.get(_currentSelection).getExtra(),
					new TwitterModel.OnFetchCompleteListener() {
						@Override
						public void onFetchCompleteListener(
								TwitterSearch twitterSearch) {
							_extraSearchResult = twitterSearch;
							_loadingExtra = false;

							if (_extraSearchResult != null) {
								_toggleLoadMoreExtra();

								for (Tweet tweet : _extraSearchResult
										.getTweets()) {
									_extraAdapter.add(tweet);
								}
							}
							_extraListView.onRefreshComplete();
						}
					});
		}
	}

	private void _clearExtraTweets() {
		// A fetch still running for the old query is cancelled, so its tweets do not fill the
		// cleared list, and the flag is cleared so the new query's load is not skipped.
		if (_extraTask != null) {
			_extraTask.cancel(false);
		}
		_loadingExtra = false;
		_extraSearchResult = null;
		_extraAdapter.clear();
	}

	/**
	 * Same footer rule as the extra list: a non-empty next page URL and no fetch running.
	 */
	private void _toggleLoadMoreHashtags() {
		if (getInnerView() != null) {
			if (_hashtagSearchResult != null
					&& _hashtagSearchResult.getNextPageURL() != null
					&& !_hashtagSearchResult.getNextPageURL().equals("")
					&& !_loadingHashtags) {
				_hashtagLoadMore.setVisibility(View.VISIBLE);
			} else {
				_hashtagLoadMore.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same flow as _loadMoreExtra, continuing from _hashtagSearchResult and appending to the
	 * hashtag list.
	 */
	private void _loadMoreHashtags() {
		if (!_loadingHashtags) {
			_loadingHashtags = true;
			_toggleLoadMoreHashtags();

			_hashtagTask = _twitterModel.loadMore(_hashtagSearchResult,
					new TwitterModel.OnFetchCompleteListener() {
						@Override
						public void onFetchCompleteListener(
								TwitterSearch twitterSearch) {
							_hashtagSearchResult = twitterSearch;
							_loadingHashtags = false;

							if (_hashtagSearchResult != null) {
								_toggleLoadMoreHashtags();

								for (Tweet tweet : _hashtagSearchResult
										.getTweets()) {
									_hashtagAdapter.add(tweet);
								}
							}
							_hashtagListView.onRefreshComplete();
						}
					});
		}
	}

	/**
	 * Fetches the first page for the selected item's hashtags, emptying the list first.
	 */
	private void _loadHashtags() {
		if (!_loadingHashtags) {
			_loadingHashtags = true;
			_toggleLoadMoreHashtags();

			_hashtagAdapter.clear();
			_hashtagTask = _twitterModel.fetchTweetsForHashtags(
					_stationModel.getStation().getSocialItems()
							.get(_currentSelection).getHashtags(),
					new TwitterModel.OnFetchCompleteListener() {
						@Override
						public void onFetchCompleteListener(
								TwitterSearch twitterSearch) {
							_loadingHashtags = false;
							_hashtagSearchResult = twitterSearch;

							if (_hashtagSearchResult != null) {
								_toggleLoadMoreHashtags();

								for (Tweet tweet : _hashtagSearchResult
										.getTweets()) {
									_hashtagAdapter.add(tweet);
								}
							}

							_hashtagListView.onRefreshComplete();
						}
					});
		}
	}

	/**
	 * Same steps as _clearExtraTweets. The running task is cancelled and the flag reset, so the
	 * next _loadHashtags is not skipped.
	 */
	private void _clearHashtagTweets() {
		if (_hashtagTask != null) {
			_hashtagTask.cancel(false);
		}
		_loadingHashtags = false;
		_hashtagSearchResult = null;
		_hashtagAdapter.clear();
	}

	/**
	 * Unlike the other lists, no next page URL is checked. The footer shows whenever a timeline
	 * page with tweets exists and no fetch is running; an empty page has no last tweet to continue
	 * below.
	 */
	private void _toggleLoadMoreStream() {
		if (getInnerView() != null) {
			if (_streamSearchResult != null && !_streamSearchResult.getTweets().isEmpty() && !_loadingStream) {
				_streamLoadMore.setVisibility(View.VISIBLE);
			} else {
				_streamLoadMore.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Loading more is just another _loadStream. With a stored page it continues below that page's
	 * last tweet and appends, since _loadStream never clears the adapter.
	 */
	private void _loadMoreStream() {
		if (!_loadingStream) {
			_loadStream();
		}
	}

	private void _loadStream() {
		if (!_loadingStream) {
			_loadingStream = true;
			_toggleLoadMoreStream();

			// continue below the last tweet of the previous page, if any (max_id includes its own tweet)
			long maxTweet = 0L;
			if (_streamSearchResult != null
					&& !_streamSearchResult.getTweets().isEmpty()) {
				Tweet lastTweet = _streamSearchResult.getTweets().get(
						_streamSearchResult.getTweets().size() - 1);
				// E.g. a last tweet id of 1000 gives maxTweet 999, so the next page starts with
				// the tweet just below it.
				maxTweet = lastTweet.getTweetId() - 1;
			}

			_streamTask = _twitterModel.fetchUserTimeline(0L, maxTweet,
					new TwitterModel.OnFetchCompleteListener() {
						@Override
						public void onFetchCompleteListener(
								TwitterSearch twitterSearch) {
							_loadingStream = false;

							// Each page replaces the stored one, so the next load continues below
							// this page's last tweet. After a null result, the next load passes
							// maxTweet 0 again.
							_streamSearchResult = twitterSearch;

							if (_streamSearchResult != null) {
								_toggleLoadMoreStream();

								for (Tweet tweet : _streamSearchResult
										.getTweets()) {
									_streamAdapter.add(tweet);
								}
							}
							_streamListView.onRefreshComplete();
						}
					});
		}
	}

	private void _clearStreamTweets() {
		if (_streamTask != null) {
			_streamTask.cancel(false);
		}
		_loadingStream = false;
		_streamSearchResult = null;
		_streamAdapter.clear();
	}

	/**
	 * When logged in, this shows switcher child 1 and rebuilds the timeline from scratch. When
	 * logged out, it shows child 0 and loads nothing.
	 */
	private void _updateLoginStatus() {
		if (_loggedInUser != null) {
			_streamSwitcher.setDisplayedChild(1);

			_clearStreamTweets();
			_loadStream();
		} else {
			_streamSwitcher.setDisplayedChild(0);
		}
	}

	private void _login() {
		LoginHelper.login(Service.TWITTER, getActivity());
	}

	/**
	 * Re-fetches station data, then selects its current social item and re-runs the login update.
	 * When logged in, that clears and reloads the timeline.
	 */
	private void _refreshHashtags() {
		_stationModel.fetchStation(new StationModel.OnFetchStationListener() {
			@Override
			public void onFetchComplete() {
				_currentSelection = _stationModel.getCurrentSocialItemIndex();
				_hashtagSpinner.setSelection(_currentSelection);
				_updateLoginStatus();
			}
		});
	}

	private void _reTweet(Tweet tweet) {
		// E.g. user "ann" with text "hi" gives "RT @ann: hi".
		String message = "RT @" + tweet.getUsername() + ": " + tweet.getText();
		_sendTweet(message);
	}

	private void _reply(Tweet tweet) {
		// The reply draft holds only the mention, e.g. "@ann".
		String message = "@" + tweet.getUsername();
		_sendTweet(message);
	}

	private void _favorite(Tweet tweet) {
		TwitterModel twitterModel = ServiceContainer.getInstance()
				.getTwitterModel();
		twitterModel.favorite(tweet);
	}

	private void _sendTweet(String message) {
		// With no logged-in Twitter user the request is dropped silently, with no dialog or
		// prompt.
		if (_loggedInUser != null) {
			TwitterShareDialog dialog = new TwitterShareDialog();
			dialog.setMessage(message);
			dialog.show(getFragmentManager(), "twitterShareDialog");
		}
	}

	@Override
	protected void _onResume() {
		super._onResume();

		UserStateModel userStateModel = ServiceContainer.getInstance()
				.getUserStateModel();
		// The listener is registered before the current user is read, so a login after this point
		// still reaches it.
		userStateModel.addOnChangeListener(_onUserStateChangeListener);

		_loggedInUser = userStateModel.getUser(Service.TWITTER);
		_updateLoginStatus();

		// Its fetch callback calls _updateLoginStatus again. When logged in, the timeline is
		// therefore cleared and reloaded a second time.
		_refreshHashtags();

		// Runs the task on the next message-loop pass, which then repeats every minute.
		_updateCurrentHashtag.post(_updateCurrentTask);
	}

	@Override
	protected void _onPause() {
		super._onPause();

		UserStateModel userStateModel = ServiceContainer.getInstance()
				.getUserStateModel();
		userStateModel.removeOnChangeListener(_onUserStateChangeListener);

		// Must pair with the post in _onResume; otherwise each resume would add another
		// minute-long repeat.
		_updateCurrentHashtag.removeCallbacks(_updateCurrentTask);
	}

	@Override
	protected void _onDestroy() {
		super._onDestroy();

		UserStateModel userStateModel = ServiceContainer.getInstance()
				.getUserStateModel();
		userStateModel.removeOnChangeListener(_onUserStateChangeListener);
	}

	/**
	 * Reacts only to Twitter events. Login stores the user and loads the timeline; logout clears
	 * the user and shows the login side.
	 */
	private UserStateModel.OnChangeListener _onUserStateChangeListener = new UserStateModel.OnChangeListener() {

		@Override
		public void onLogout(Service service) {
			if (service == Service.TWITTER) {
				_loggedInUser = null;
				_updateLoginStatus();
			}
		}

		@Override
		public void onLogin(Service service, ServiceUser user) {
			if (service == Service.TWITTER) {
				_loggedInUser = user;
				_updateLoginStatus();
			}
		}
	};

}
