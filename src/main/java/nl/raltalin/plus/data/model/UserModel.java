/*
 * Runs user account calls against the SBS API and social logins, and keeps the shared
 * UserStateModel in step with their results. Each network call is an AsyncTask put on the app's
 * thread pool. Its doInBackground returns either the parsed result or an APIException, and
 * onPostExecute tells the two apart with instanceof and calls the matching listener method on the
 * main thread. login hands off to the AuthAdapter for the chosen service, and verifyUserDetails
 * reuses refresh to check a stored session. Successful login and update write the new User into
 * the state model, while logout and failed verification remove logged-in services from it.
 */
package nl.raltalin.plus.data.model;

import android.os.AsyncTask;
import android.os.Bundle;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.egeniq.utils.api.APIException;
import com.egeniq.utils.api.APIUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIClient;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.auth.AuthAdapter;
import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.data.model.entity.User;

import org.brickred.socialauth.AuthProvider;

public class UserModel {
	private static final boolean DEBUG = false;
	private static final String TAG = UserModel.class.getName();

	/**
	 * Shared session state. Every change to the login or the user made here goes through its
	 * underscore setters, which also write to preferences.
	 */
	private final UserStateModel _userStateModel;
	/**
	 * One adapter per service, looked up by login, so login needs an entry for whichever service
	 * it is given.
	 */
	private final HashMap<UserStateModel.Service, AuthAdapter> _authAdapters;
	private final SBSAPIClient _apiClient;


	public interface OnVerifyListener {
		void onVerifyComplete();
	}


	public interface OnRefreshListener {
		void onRefreshComplete(User user);

		void onRefreshError(String errorCode, String errorMessage);
	}


	public interface OnLoginListener {
		void onLoginComplete(User user);

		void onLoginError(String errorCode, String errorMessage);
	}


	public interface OnRegisterListener {
		void onRegisterComplete();

		void onRegisterError(String errorCode, String errorMessage);
	}


	public interface OnUpdateListener {
		void onUpdateComplete(User user);

		void onUpdateError(String errorCode, String errorMessage);
	}


	public interface OnForgottenListener {
		void onForgottenComplete();

		void onForgottenError(String errorCode, String errorMessage);
	}


	public UserModel(UserStateModel userState,
	                 HashMap<UserStateModel.Service, AuthAdapter> authAdapters,
	                 SBSAPIClient apiClient) {
		_userStateModel = userState;
		_authAdapters = authAdapters;
		_apiClient = apiClient;
	}


	public void refresh(final OnRefreshListener listener) {
		// Requests the current user's info from the SBS API.
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(final Void... params) {
				try {
					return SBSAPIUtils.getUser(_apiClient.get("users/@me", true), null, null);
				} catch (APIException e) {
					// The exception is returned rather than thrown, so that it reaches
					// onPostExecute on the main thread as a plain value.
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object data) {
				if (data instanceof User) {
					listener.onRefreshComplete((User) data);
				} else {
					// Anything that is not a User is taken to be the APIException returned by
					// doInBackground.
					APIException exception = (APIException) data;
					listener.onRefreshError(exception.getCode(), exception.getMessage());
				}
			}
		};

		// Only starts the task; the listener is called later from onPostExecute.
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task);
	}


	/**
	 * Every path ends in onVerifyComplete: when there is nothing to check, when the server rejects
	 * the session, and when some social logins were dropped.
	 */
	public void verifyUserDetails(final OnVerifyListener listener) {
		if (!_userStateModel.isLoggedIn()) {
			// If we're not logged in, there is nothing to be verified.
			listener.onVerifyComplete();
		} else {
			// If we are logged in, we'll retrieve the user details and check if everything is still as it should be.
			refresh(new OnRefreshListener() {
				@Override
				public void onRefreshError(final String errorCode, final String errorMessage) {
					// If the user can't be retrieved, we delete the login state.
					_userStateModel._clearLoggedIn();

					listener.onVerifyComplete();
				}


				@Override
				public void onRefreshComplete(final User user) {
					// Asking the provider for a profile checks that the Facebook login still
					// works. Any exception logs Facebook out and removes its provider, including
					// the one thrown when no provider is stored at all.
					AuthProvider facebookAuthProvider = _userStateModel.getAuthProvider(UserStateModel.Service.FACEBOOK);
					try {
						facebookAuthProvider.getUserProfile();
					} catch (Exception e) {
						_userStateModel._setLoggedIn(UserStateModel.Service.FACEBOOK, null, null);
					}

					// Same check for Twitter. The SBS login is kept, because the refresh has
					// already succeeded.
					AuthProvider twitterAuthProvider = _userStateModel.getAuthProvider(UserStateModel.Service.TWITTER);
					try {
						twitterAuthProvider.getUserProfile();
					} catch (Exception e) {
						_userStateModel._setLoggedIn(UserStateModel.Service.TWITTER, null, null);
					}

					listener.onVerifyComplete();
				}
			});
		}
	}


	public void login(final UserStateModel.Service service,
	                  final AuthProvider authProvider,
	                  final Bundle data,
	                  final OnLoginListener listener) {
		// When already logged in, the current user token is passed along to complete the login.
		if (_userStateModel.isLoggedIn()) {
			// This writes into the caller's Bundle before it reaches the adapter.
			data.putString(AuthAdapter.USER_TOKEN_KEY, _userStateModel.getUser().getToken());
		}

		AuthAdapter authAdapter = _authAdapters.get(service);
		authAdapter.login(data, new AuthAdapter.OnAuthListener() {
			@Override
			public void onAuthComplete(final User user, final ServiceUser serviceUser) {
				// The user is stored first, so change listeners called from _setLoggedIn already
				// see it through getUser().
				_userStateModel._setUser(user);
				_userStateModel._setLoggedIn(service, serviceUser, authProvider);

				listener.onLoginComplete(user);
			}


			@Override
			public void onAuthError(final String errorCode, final String errorMessage) {
				// A failed login leaves the state model unchanged.
				listener.onLoginError(errorCode, errorMessage);
			}
		});
	}


	/**
	 * Posts the profile as a form and then stores the User the server sends back, not the one
	 * passed in.
	 */
	public void update(final User user, final OnUpdateListener listener) {
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(final Void... ignore) {
				// All twelve fields are sent on every update.
				List<NameValuePair> formParams = new ArrayList<NameValuePair>();
				formParams.add(new BasicNameValuePair("gender", user.getGender()));
				formParams.add(new BasicNameValuePair("firstName", user.getFirstName()));
				formParams.add(new BasicNameValuePair("middleName", user.getMiddleName()));
				formParams.add(new BasicNameValuePair("lastName", user.getLastName()));
				formParams.add(new BasicNameValuePair("birthday", user.getBirthDate()));
				formParams.add(new BasicNameValuePair("street", user.getStreetName()));
				formParams.add(new BasicNameValuePair("houseNumber", user.getHouseNumber()));
				formParams
						.add(new BasicNameValuePair("houseNumberExtra", user.getHouseNumberExtra()));
				formParams.add(new BasicNameValuePair("city", user.getCity()));
				formParams.add(new BasicNameValuePair("postalCode", user.getPostalCode()));
				formParams.add(new BasicNameValuePair("telephone", user.getTelephone()));
				formParams.add(new BasicNameValuePair("email", user.getEmail()));

				try {
					// UrlEncodedFormEntity can throw UnsupportedEncodingException. That exception
					// is mapped to a bare APIException, so onPostExecute only has one error type
					// to handle.
					HttpEntity postEntity = new UrlEncodedFormEntity(formParams);

					return SBSAPIUtils.getUser(_apiClient.post("users/@me", postEntity, true), null, null);
				} catch (APIException e) {
					return e;
				} catch (UnsupportedEncodingException e) {
					return new APIException();
				}
			}


			protected void onPostExecute(Object data) {
				if (data instanceof User) {
					// Only a success replaces the stored user; on an error the stored user stays
					// as it was.
					_userStateModel._setUser((User) data);

					listener.onUpdateComplete((User) data);
				} else {
					APIException exception = (APIException) data;
					listener.onUpdateError(exception.getCode(), exception.getMessage());
				}
			}
		};

		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task);
	}


	public void register(final String email, final String password, final String displayName, final OnRegisterListener listener) {
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(final Void... ignore) {
				List<NameValuePair> formParams = new ArrayList<NameValuePair>();
				formParams.add(new BasicNameValuePair("email", email));
				formParams.add(new BasicNameValuePair("password", password));
				formParams.add(new BasicNameValuePair("displayName", displayName));
			
				try {
					HttpEntity postEntity = new UrlEncodedFormEntity(formParams);

					// A token field in the response marks success, but the token is not kept, so
					// registering does not log anyone in.
					return APIUtils.getString(_apiClient.post("users", postEntity, true), "token", null);
				} catch (APIException e) {
					return e;
				} catch (UnsupportedEncodingException e) {
					return new APIException();
				}
			}


			protected void onPostExecute(Object data) {
				if (data instanceof String) {
					listener.onRegisterComplete();
				} else {
					// A response without a token is no success either.
					APIException exception = data instanceof APIException ? (APIException) data : new APIException();
					listener.onRegisterError(exception.getCode(), exception.getMessage());
				}
			}
		};

		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task);
	}


	public void passwordForgotten(final String email, final OnForgottenListener listener) {
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(final Void... ignore) {
				List<NameValuePair> formParams = new ArrayList<NameValuePair>();
				formParams.add(new BasicNameValuePair("email", email));

				try {
					HttpEntity postEntity = new UrlEncodedFormEntity(formParams);

					// The response body is ignored; getting past this call without an exception
					// counts as success.
					_apiClient.post("users/;recoverpassword", postEntity, true);
				} catch (APIException e) {
					return e;
				} catch (UnsupportedEncodingException e) {
					return new APIException();
				}

				// There is no result object to return, so Boolean true marks success for
				// onPostExecute.
				return true;
			}


			protected void onPostExecute(Object data) {
				if (data instanceof Boolean) {
					listener.onForgottenComplete();
				} else {
					APIException exception = (APIException) data;
					listener.onForgottenError(exception.getCode(), exception.getMessage());
				}
			}
		};

		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task);
	}


	/**
	 * Removes the service login and its provider. The current User stays set even when no service
	 * is left. Listeners get onLogout only if the service was logged in.
	 */
	public void logout(UserStateModel.Service service) {
		_userStateModel._setLoggedIn(service, null, null);
	}
}
