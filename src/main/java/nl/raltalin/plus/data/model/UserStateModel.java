/*
 * Holds the signed-in user and which of the SBS, Facebook and Twitter logins are active, and keeps
 * them in a private SharedPreferences file so a session survives restarts. Objects are stored as
 * Java serialization encoded in Base64, under one key for the user and one per service. The
 * constructor reloads the saved session. After that, the underscore setters called by UserModel
 * update memory and preferences together and tell registered listeners when a service logs in or
 * out. Readers such as isLoggedIn look only at the in-memory maps.
 */
package nl.raltalin.plus.data.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.data.model.entity.Station;
import nl.raltalin.plus.data.model.entity.User;

import org.brickred.socialauth.AuthProvider;

public class UserStateModel {
	/**
	 * Equals the number of Service values and is used only by getNumberOfServices.
	 */
	private static final int DEFAULT_NUMBER_OF_SERVICES = 3;

	/**
	 * Preference keys. SBS has no auth provider key, so an SBS provider is never persisted.
	 */
	private static final String USER_KEY = "User";
	private static final String SERVICEUSER_FACEBOOK = "ServiceUserFacebook";
	private static final String SERVICEUSER_TWITTER = "ServiceUserTwitter";
	private static final String SERVICEUSER_SBS = "ServiceUserSBS";
	private static final String AUTHPROVIDER_KEY_FACEBOOK = "AuthProviderFacebook";
	private static final String AUTHPROVIDER_KEY_TWITTER = "AuthProviderTwitter";
	private User _user = null;
	/**
	 * A service counts as logged in exactly when it has an entry here.
	 */
	private final HashMap<Service, ServiceUser> _serviceUsers = new HashMap<Service, ServiceUser>();
	/**
	 * Holds providers for the same services; the SBS provider exists only in memory.
	 */
	private final HashMap<Service, AuthProvider> _authProviders = new HashMap<Service, AuthProvider>();
	private ArrayList<OnChangeListener> _changeListeners = new ArrayList<OnChangeListener>();
	private Context _context;

	public static enum Service {
		SBS,
		FACEBOOK,
		TWITTER
	}

	public interface OnChangeListener {
		void onLogin(Service service, ServiceUser user);

		void onLogout(Service service);
	}


	/**
	 * The restore runs before any listener can be added, so restored logins are never announced.
	 */
	public UserStateModel(Context context) {
		_context = context;

		// This restores the service user data from the shared prefs.
		_restorePreviousSession();
	}


	public User getUser() {
		return _user;
	}


	/**
	 * Writes through to preferences at once, and null removes the stored user. Listeners are not
	 * notified of this change.
	 */
	protected void _setUser(User user) {
		_user = user;
		_saveUser(user);
	}


	public ServiceUser getUser(Service service) {
		return _serviceUsers.get(service);
	}


	public AuthProvider getAuthProvider(Service service) {
		return _authProviders.get(service);
	}


	/**
	 * True when at least one service is logged in, whether or not a User is set.
	 */
	public boolean isLoggedIn() {
		return (_serviceUsers.size() > 0);
	}


	public boolean isLoggedIn(Service service) {
		return _serviceUsers.containsKey(service);
	}


	public int getLoggedInServiceCount() {
		return _serviceUsers.size();
	}
	
	
	/**
	 * A DISABLED status gives 1. Otherwise a logged-in SBS gives 3 - 1 = 2, and a logged-out SBS
	 * gives 3.
	 */
	public int getNumberOfServices(Station.PlusStatus plusStatus) {
		if (plusStatus == Station.PlusStatus.DISABLED) {
			// Only SBS service should be shown.
			return 1;
		} else if (isLoggedIn(Service.SBS)) {
			// SBS is logged in, so only show the other two services.
			return DEFAULT_NUMBER_OF_SERVICES - 1;
		} else {
			return DEFAULT_NUMBER_OF_SERVICES;
		}
	}


	/**
	 * Listeners fire only when the number of logged-in services changes. Putting a new Facebook
	 * user while Facebook is already logged in keeps the size at, say, 2 and calls no one.
	 * Removing a service that was not logged in calls no onLogout either.
	 */
	protected void _setLoggedIn(Service service, ServiceUser user, AuthProvider authProvider) {
		int previousSize = _serviceUsers.size();

		if (user == null) {
			_serviceUsers.remove(service);
		} else {
			_serviceUsers.put(service, user);
		}
		// Preferences and the provider are updated even when no listener is called.
		_saveServiceUser(service, user);
		_setAuthProvider(service, authProvider);

		if (previousSize != _serviceUsers.size()) {
			for (OnChangeListener listener : _changeListeners) {
				if (user != null) {
					listener.onLogin(service, user);
				} else {
					listener.onLogout(service);
				}
			}
		}
	}


	protected void _setAuthProvider(Service service, AuthProvider authProvider) {
		if (authProvider == null) {
			_authProviders.remove(service);
		} else {
			_authProviders.put(service, authProvider);
		}
		_saveAuthProvider(service, authProvider);
	}


	/**
	 * Drops the user and then each logged-in service in turn, and every removal sends onLogout.
	 */
	protected void _clearLoggedIn() {
		_setUser(null);

		// Iterate over a copy, since _setLoggedIn removes entries from _serviceUsers.
		Iterator<Service> serviceKeysItr = new ArrayList<Service>(_serviceUsers.keySet()).iterator();
		while (serviceKeysItr.hasNext()) {
			Service service = serviceKeysItr.next();

			_setLoggedIn(service, null, null);
			_setAuthProvider(service, null);
			_saveAuthProvider(service, null);
			_saveServiceUser(service, null);
		}
	}


	/**
	 * The same listener can be added twice and then receives each event twice; remove takes out
	 * only one copy.
	 */
	public void addOnChangeListener(OnChangeListener changeListener) {
		_changeListeners.add(changeListener);
	}


	public void removeOnChangeListener(OnChangeListener changeListener) {
		_changeListeners.remove(changeListener);
	}


	/* Private helper methods */

	private void _restorePreviousSession() {
		// Nothing is restored unless a saved user with a non-empty token exists. Otherwise the
		// model starts logged out, even if service users are still stored.
		User user = _getUser();
		if (user != null && !user.getToken().equals("")) {
			_user = user;

			// SBS is restored without a provider.
			ServiceUser sbsUser = _getServiceUser(Service.SBS);
			if (sbsUser != null) {
				_serviceUsers.put(Service.SBS, sbsUser);
			}

			// A social login is restored only when both its provider and its service user were
			// saved.
			AuthProvider twitterAuthProvider = _getAuthProvider(Service.TWITTER);
			ServiceUser twitterUser = _getServiceUser(Service.TWITTER);
			if (twitterAuthProvider != null && twitterUser != null) {
				try {
					_serviceUsers.put(Service.TWITTER, twitterUser);
					_authProviders.put(Service.TWITTER, twitterAuthProvider);
				} catch (Exception e) {
					_setLoggedIn(Service.TWITTER, null, null);
				}
			}

			AuthProvider facebookAuthProvider = _getAuthProvider(Service.FACEBOOK);
			ServiceUser facebookUser = _getServiceUser(Service.FACEBOOK);
			if (facebookAuthProvider != null && facebookUser != null) {
				try {
					_serviceUsers.put(Service.FACEBOOK, facebookUser);
					_authProviders.put(Service.FACEBOOK, facebookAuthProvider);
				} catch (Exception e) {
					_setLoggedIn(Service.TWITTER, null, null);
				}
			}
		}
	}


	/**
	 * commit() writes synchronously on the calling thread.
	 */
	private void _saveUser(User user) {
		if (user == null) {
			_getSharedPreferences().edit().remove(USER_KEY).commit();
		} else {
			_getSharedPreferences().edit().putString(USER_KEY, _objectToString(user)).commit();
		}
	}


	/**
	 * Returns null both when nothing is saved and when the stored string cannot be read back.
	 */
	private User _getUser() {
		String serializedObject = _getSharedPreferences().getString(USER_KEY, null);

		return serializedObject != null ? (User) _stringToObject(serializedObject) : null;
	}


	/**
	 * Each service has its own key, and a null user removes that key.
	 */
	private void _saveServiceUser(Service service, ServiceUser user) {
		if (service == Service.SBS) {
			if (user == null) {
				_getSharedPreferences().edit().remove(SERVICEUSER_SBS).commit();
			} else {
				_getSharedPreferences().edit().putString(SERVICEUSER_SBS, _objectToString(user)).commit();
			}
		} else if (service == Service.TWITTER) {
			if (user == null) {
				_getSharedPreferences().edit().remove(SERVICEUSER_TWITTER).commit();
			} else {
				_getSharedPreferences().edit().putString(SERVICEUSER_TWITTER, _objectToString(user))
						.commit();
			}
		} else if (service == Service.FACEBOOK) {
			if (user == null) {
				_getSharedPreferences().edit().remove(SERVICEUSER_FACEBOOK).commit();
			} else {
				_getSharedPreferences().edit().putString(SERVICEUSER_FACEBOOK, _objectToString(user))
						.commit();
			}
		}
	}


	/**
	 * Uses the same key per service as _saveServiceUser and returns null when the value is missing
	 * or unreadable.
	 */
	private ServiceUser _getServiceUser(Service service) {
		ServiceUser user = null;
		
		if (service == Service.SBS) {
			String serializedObject = _getSharedPreferences().getString(SERVICEUSER_SBS, null);

			user = serializedObject != null ? (ServiceUser) _stringToObject(serializedObject) : null;
		} else if (service == Service.TWITTER) {
			String serializedObject = _getSharedPreferences().getString(SERVICEUSER_TWITTER, null);

			user = serializedObject != null ? (ServiceUser) _stringToObject(serializedObject) : null;
		} else if (service == Service.FACEBOOK) {
			String serializedObject = _getSharedPreferences().getString(SERVICEUSER_FACEBOOK, null);

			user = serializedObject != null ? (ServiceUser) _stringToObject(serializedObject) : null;
		}

		return user;
	}


	/**
	 * Only Twitter and Facebook providers are written, each cast to Serializable. For SBS this
	 * does nothing.
	 */
	private void _saveAuthProvider(Service service, AuthProvider authProvider) {
		if (service == Service.TWITTER) {
			if (authProvider == null) {
				_getSharedPreferences().edit().remove(AUTHPROVIDER_KEY_TWITTER).commit();
			} else {
				_getSharedPreferences().edit()
						.putString(AUTHPROVIDER_KEY_TWITTER, _objectToString((Serializable) authProvider)).commit();
			}
		} else if (service == Service.FACEBOOK) {
			if (authProvider == null) {
				_getSharedPreferences().edit().remove(AUTHPROVIDER_KEY_FACEBOOK).commit();
			} else {
				_getSharedPreferences().edit()
						.putString(AUTHPROVIDER_KEY_FACEBOOK, _objectToString((Serializable) authProvider))
						.commit();
			}
		}
	}


	private AuthProvider _getAuthProvider(Service service) {
		AuthProvider authProvider = null;

		if (service == Service.TWITTER) {
			String serializedObject = _getSharedPreferences().getString(AUTHPROVIDER_KEY_TWITTER, null);

			authProvider = serializedObject != null ? (AuthProvider) _stringToObject(serializedObject) : null;
		} else if (service == Service.FACEBOOK) {
			String serializedObject = _getSharedPreferences().getString(AUTHPROVIDER_KEY_FACEBOOK, null);

			authProvider = serializedObject != null ? (AuthProvider) _stringToObject(serializedObject) : null;
		}

		return authProvider;
	}


	/**
	 * Opened by name on each call; every key in this class lives in the UserState file.
	 */
	private SharedPreferences _getSharedPreferences() {
		return _context.getSharedPreferences("UserState", Context.MODE_PRIVATE);
	}


	/**
	 * Serializes with ObjectOutputStream, then Base64-encodes the bytes so they fit in a
	 * preference string. Returns null on IOException.
	 */
	private String _objectToString(Serializable object) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			(new ObjectOutputStream(bo)).writeObject(object);
			byte[] serializedObject = bo.toByteArray();
			bo.close();

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			Base64OutputStream b64 = new Base64OutputStream(bao, Base64.DEFAULT);
			b64.write(serializedObject);
			// Closing the Base64 stream flushes its final bytes, so it has to happen before bao is
			// read.
			b64.close();
			bao.close();

			return new String(bao.toByteArray());
		} catch (IOException e) {
			return null;
		}
	}


	private Object _stringToObject(String serializedObject) {
		Object deserializedObject = null;

		try {
			// Reverses _objectToString by decoding Base64 and then reading one object. Any
			// failure, including a stored class that does not match the current one, leaves the
			// result null.
			deserializedObject = new ObjectInputStream(new Base64InputStream(new ByteArrayInputStream(
					serializedObject.getBytes()), Base64.DEFAULT)).readObject();
		} catch (Exception e) {
		}

		return deserializedObject;
	}
}
