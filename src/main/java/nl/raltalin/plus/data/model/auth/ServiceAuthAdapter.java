/*
 * Logs in, or links an account, using a token from an external service whose name is fixed at
 * construction. With no user token in the bundle it opens a new session; with one, it posts to the
 * current user's connection endpoint. As in the email adapter, a background task yields a User or
 * an APIException. The main-thread step then builds a ServiceUser from the bundle's own token,
 * display name and avatar URL before calling the listener.
 */
package nl.raltalin.plus.data.model.auth;

import android.os.AsyncTask;
import android.os.Bundle;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.egeniq.utils.api.APIException;

import java.util.ArrayList;
import java.util.List;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIClient;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.data.model.entity.User;

import org.json.JSONObject;

/**
 * The keys below are what login reads from the bundle; USER_TOKEN_KEY, inherited from AuthAdapter,
 * chooses between the two endpoints.
 */
public class ServiceAuthAdapter implements AuthAdapter
{
	// 'Constants'
	public static final String SERVICE_TOKEN_KEY = "SERVICE_TOKEN";
	public static final String DISPLAY_NAME_KEY = "DISPLAY_NAME";
	public static final String AVATAR_URL_KEY = "AVATAR_URL";
	
	// Logging
	private static final String TAG = ServiceAuthAdapter.class.getName();
	private static final boolean DEBUG = false;
	
	// Dependencies
	private final SBSAPIClient _apiClient;
	
	// Properties
	private final String _service;
	
	
	/**
	 * The service name is sent as the "service" form field on every request.
	 */
	public ServiceAuthAdapter(String service, SBSAPIClient apiClient)
	{
		_service = service;
		_apiClient = apiClient;	
	}
	
	@Override
	public void login(Bundle credentials, final OnAuthListener listener)
	{
		// The user token is optional; whether it is present alone selects the endpoint and how the
		// reply is parsed.
		final String userToken 	 	= credentials.containsKey(USER_TOKEN_KEY) ? credentials.getString(USER_TOKEN_KEY) : null;
		final String serviceToken 	= credentials.getString(SERVICE_TOKEN_KEY);
		final String displayName	= credentials.getString(DISPLAY_NAME_KEY);
		final String avatarURL		= credentials.getString(AVATAR_URL_KEY);

		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... args) {
				Object result;
				try
				{
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("service", _service));
					params.add(new BasicNameValuePair("token", 	 serviceToken));
					params.add(new BasicNameValuePair("displayName", displayName));
					
					// Example: with no user token the request goes to sessions and the user is
					// read under "user"; with a token it goes to users/@me/connection and the
					// reply root is parsed.
					String path = userToken == null ? "sessions" : "users/@me/connection";
					HttpEntity entity = new UrlEncodedFormEntity(params);
					JSONObject json = _apiClient.post(path, entity, true);
					result = SBSAPIUtils.getUser(json, userToken == null ? "user" : null, null);
				}
				catch (APIException e)
				{
					result = e;
				}
				catch (Exception e)
				{
					result = new APIException(e);
				}
				
				return result;
			}
			@Override
			protected void onPostExecute(Object result)
			{
				if (result instanceof User)
				{
					ServiceUser serviceUser = new ServiceUser();
					// The ServiceUser is filled from the bundle values, not from the server reply.
					serviceUser.setToken(serviceToken);
					serviceUser.setDisplayName(displayName);
					serviceUser.setAvatarURL(avatarURL);
					
					listener.onAuthComplete((User)result, serviceUser);
				}
				else
				{
					APIException exception = (APIException)result;
					listener.onAuthError(exception.getCode(), exception.getMessage());
				}
			}
		};
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task);
	}
}
