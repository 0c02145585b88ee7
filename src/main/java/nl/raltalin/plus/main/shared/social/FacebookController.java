/*
 * Shows Facebook posts matching keywords of the selected item or run in a pull-to-refresh list,
 * with one button that either opens the Facebook feed dialog or starts login. The first button
 * label update and post fetch wait for the first global layout of the inflated view; later fetches
 * come from pulling the list. While resumed, a UserStateModel listener relabels the button on
 * Facebook login or logout. Fetch results arrive through a callback that writes into the adapter
 * only if the view still exists.
 */
package nl.raltalin.plus.main.shared.social;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.egeniq.support.app.Controller;
import com.egeniq.widget.Button;
import com.egeniq.widget.TextView;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.R;
import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.data.model.FacebookModel;
import nl.raltalin.plus.data.model.UserStateModel;
import nl.raltalin.plus.data.model.UserStateModel.Service;
import nl.raltalin.plus.data.model.entity.FacebookSearch;
import nl.raltalin.plus.data.model.entity.Item;
import nl.raltalin.plus.data.model.entity.Run;
import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.main.shared.LoginHelper;

import org.brickred.socialauth.AuthProvider;

public class FacebookController extends Controller {
	private FacebookListAdapter _facebookListAdapter;
	
	/**
	 * Events for other services are ignored; only Facebook login state affects the button.
	 */
	private UserStateModel.OnChangeListener onUserStateChangeListener = new UserStateModel.OnChangeListener() {
		@Override
		public void onLogout(Service service) {
			if (service == Service.FACEBOOK) {
				_userChanged();
			}
		}

		@Override
		public void onLogin(Service service, ServiceUser user) {
			if (service == Service.FACEBOOK) {
				_userChanged();
			}
		}
	};
	
	/**
	 * Taken from the service container when the controller is constructed and used for every
	 * fetch.
	 */
	private FacebookModel _facebookModel = ServiceContainer.getInstance().getFacebookModel();

	public FacebookController(Context context) {
		super(context);
	}

	@Override
	protected View _onCreateView(LayoutInflater inflater) {		
		final View layout = inflater.inflate(R.layout.facebook, null);
		
		// Facebook posts
		PullToRefreshListView postListView = (PullToRefreshListView) layout.findViewById(R.id.posts);
		// The resource id 0 is never used for inflation, because FacebookListAdapter builds its
		// own rows in getView.
		_facebookListAdapter = new FacebookListAdapter(getContext(), 0);
		postListView.setAdapter(_facebookListAdapter);
		postListView.setPullLabel(getContext().getResources().getString(R.string.pulltorefresh_pull));
		postListView.setRefreshingLabel(getContext().getResources().getString(R.string.pulltorefresh_refresh));
		postListView.setReleaseLabel(getContext().getResources().getString(R.string.pulltorefresh_release));
		// Pulling the list refetches with the keywords of whatever is selected at that moment.
		postListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				_loadBuzz();
			}
		});
		
		// Phones hide the facebookTablet view.
		if (ServiceContainer.getInstance().getConfig().getPlatform() == Config.Platform.PHONE) {
			layout.findViewById(R.id.facebookTablet).setVisibility(View.GONE);
		}
		
		Button postButton = (Button) layout.findViewById(R.id.post);
		postButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
				// When logged in, the stored access grant's key is given to the shared Facebook
				// object before the feed dialog opens, so the dialog acts for that user. Otherwise
				// the button starts Facebook login from the fragment's activity, and a later
				// onLogin event relabels the button.
				if (userStateModel.isLoggedIn(Service.FACEBOOK)) {
					Facebook facebook = ServiceContainer.getInstance().getFacebook();
					AuthProvider facebookAuthAdapter = userStateModel.getAuthProvider(Service.FACEBOOK);
					facebook.setAccessToken(facebookAuthAdapter.getAccessGrant().getKey());
					facebook.dialog(getContext(), "feed", new Facebook.DialogListener() {
						public void onCancel() {
						}

						public void onComplete(Bundle values) {
						}

						public void onError(DialogError e) {
						}

						public void onFacebookError(FacebookError e) {
						}
					});
				} else {
					LoginHelper.login(Service.FACEBOOK, getFragment().getActivity());
				}
			}
		});
		
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Global layout fires on every layout pass, so the listener removes itself first
				// to run the initial label update and fetch only once.
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				_userChanged();
				_loadBuzz();
			}
		});
		
		return layout;
	}
	
	/**
	 * Picks keywords in priority order, taking the first non-empty list: the selected item's, then
	 * the selected run's, then a fixed default. It sets the title to match. For example, an item
	 * with no keywords in a run with two gives the run's keywords and the episode name in the
	 * title. Each getBuzzKeywords array is read for its length, so it is expected to be non-null.
	 */
	private void _loadBuzz() {
		Run selectedRun = ServiceContainer.getInstance().getStateModel().getSelectedRun();
		Item selectedItem = ServiceContainer.getInstance().getStateModel().getSelectedItem();
		
		final TextView titleTextView = (TextView) getInnerView().findViewById(R.id.title);
		
		String[] keywords;
		if (selectedItem != null && selectedItem.getBuzzKeywords().length > 0) {
			titleTextView.setText(String.format(getContext().getResources().getString(R.string.facebook_title), selectedItem.getName()));
			keywords = selectedItem.getBuzzKeywords();
		} else if (selectedRun != null && selectedRun.getBuzzKeywords().length > 0) {
			titleTextView.setText(String.format(getContext().getResources().getString(R.string.facebook_title), selectedRun.getEpisode().getName()));
			keywords = selectedRun.getBuzzKeywords();
		} else {
			titleTextView.setText(String.format(getContext().getResources().getString(R.string.facebook_title), "SBS"));
			keywords = new String[] {"SBS"};
		}
		
		_facebookModel.fetchFacebookPosts(keywords, new FacebookModel.OnFetchCompleteListener() {
			@Override
			public void onFetchCompleteListener(FacebookSearch facebookSearch) {
				// The fetch completes asynchronously. If the view is gone by then, the results are
				// dropped and the refresh indicator is left alone. A failed fetch (null) keeps the
				// posts shown.
				if (getInnerView() != null) {
					if (facebookSearch != null) {
						// A successful result replaces the list rather than extending it.
						_facebookListAdapter.clear();

						for (FacebookSearch.Post post : facebookSearch.getPosts()) {
							_facebookListAdapter.add(post);
						}
					}
					
					PullToRefreshListView postListView = (PullToRefreshListView) getInnerView().findViewById(R.id.posts);
					// Stops the pull-to-refresh indicator after both successful and failed
					// fetches.
					postListView.onRefreshComplete();
				}
			}
		});
	}
	
	/**
	 * Labels the post button to share when logged in to Facebook, or to log in otherwise; it reads
	 * getInnerView, so the view must exist.
	 */
	private void _userChanged() {
		UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		Button postButton = (Button) getInnerView().findViewById(R.id.post);
		if (userStateModel.isLoggedIn(Service.FACEBOOK)) {
			postButton.setText(getContext().getResources().getString(R.string.facebook_share));
		} else {
			postButton.setText(getContext().getResources().getString(R.string.facebook_login));
		}
	}
	
	@Override
	protected void _onResume() {
		super._onResume();
		
		UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		// Registered only between resume and pause, so login changes made while paused are not
		// shown until the next _userChanged call.
		userStateModel.addOnChangeListener(onUserStateChangeListener);
	}
	
	@Override
	protected void _onPause() {
		super._onPause();
		
		UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		userStateModel.removeOnChangeListener(onUserStateChangeListener);
	}
	
	@Override
	protected void _onDestroy() {
		super._onDestroy();
		
		UserStateModel userStateModel = ServiceContainer.getInstance().getUserStateModel();
		userStateModel.removeOnChangeListener(onUserStateChangeListener);
	}
}
