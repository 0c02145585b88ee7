/*
 * Logs in against the API either with email and password or with a stored user token, each on a
 * background task. The background step turns the JSON reply into a User, or returns the exception
 * as its result. The main-thread step then checks the result's type, builds a ServiceUser whose
 * avatar address holds an MD5 hash of the lowercased, trimmed email, and calls the listener once.
 * Both login paths share the injected API client and the hashing helper.
 */
package nl.raltalin.plus.data.model.auth;

import android.os.AsyncTask;
import android.os.Bundle;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.message.BasicHeader;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.egeniq.utils.api.APIClient;
import com.egeniq.utils.api.APIException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import nl.raltalin.plus.ServiceContainer;
import nl.raltalin.plus.api.SBSAPIUtils;
import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.data.model.entity.User;

import org.json.JSONObject;

public class SBSAuthAdapter implements AuthAdapter
{
	private static final String TAG = SBSAuthAdapter.class.getName();
	private static final boolean DEBUG = false;
	
	private final APIClient _apiClient;
	
	
	public SBSAuthAdapter(APIClient apiClient)
	{
		_apiClient = apiClient;
	}
	
	@Override
	public void login(Bundle credentials, final OnAuthListener listener)
	{
		// Read once on the calling thread and captured by the task, so later changes to the bundle
		// do not affect this request.
		final String email 		 = credentials.getString("email");
		final String password 	 = credentials.getString("password");
		
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... args) {
				// Holds either a User or an APIException, so a single value can carry success or
				// failure from the background thread to onPostExecute.
				Object result;
				try
				{
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("email", email));
					params.add(new BasicNameValuePair("password", password));
					
					HttpEntity entity = new UrlEncodedFormEntity(params);
					
					JSONObject json = _apiClient.post("sessions", entity, true);
					// In the session reply the user sits under the "user" key, unlike the token
					// path, which parses the root object.
					result = SBSAPIUtils.getUser(json, "user", null);
				}
				catch (APIException e)
				{
					result = e;
				}
				catch (Exception e)
				{
					// Any other exception is wrapped, so onPostExecute can cast every non-User
					// result to APIException.
					result = new APIException(e);
				}
				
				return result;
			}
			@Override
			protected void onPostExecute(Object result)
			{
				// Runs on the main thread; anything that is not a User is handled as the error
				// result.
				if (result instanceof User)
				{
					User user = (User)result;
					ServiceUser serviceUser = new ServiceUser();
					serviceUser.setAvatarURL("http://www.gravatar.com/avatar/" + md5(email.toLowerCase().trim()));
					serviceUser.setDisplayName(user.getDisplayName());
					
					listener.onAuthComplete(user, serviceUser);
				}
				else
				{
					APIException exception = (APIException)result;
					listener.onAuthError(exception.getCode(), exception.getMessage());
				}
			}
		};
		// login returns at once; the listener is called later, after the background step finishes.
		ServiceContainer.getInstance().getUtils().executeOnThreadPool(task);
	}

	/**
	 * Not part of AuthAdapter, so callers need this concrete type to sign in again from a saved
	 * token.
	 */
	public void loginWithToken(String userToken, final OnAuthListener listener)
	{
		final String token = userToken;
		
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... args) {
				Object result;
				try
				{
					// The token travels only as a request header; the GET has no body.
					Header[] headers = { new BasicHeader("X-SBS-SecondScreen-User-Token", token) };
					JSONObject json = _apiClient.get("users/@me", false, headers);
					// This reply is the user object itself, hence the null key.
					result = SBSAPIUtils.getUser(json, null, null);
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
					User user = (User)result;
					ServiceUser serviceUser = new ServiceUser();
					// The email comes from the server's user record here, since the caller
					// supplied none.
					serviceUser.setAvatarURL("http://www.gravatar.com/avatar/" + md5(user.getEmail().toLowerCase().trim()));
					serviceUser.setDisplayName(user.getDisplayName());
					
					listener.onAuthComplete(user, serviceUser);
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
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset, or an empty string if MD5 is unavailable.
	 */
	private String md5(final String s)
	{
	    final String MD5 = "MD5";
	    try
	    {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String (two digits per byte)
	        StringBuffer hexString = new StringBuffer();
	        // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as "ff"
	        // rather than a sign-extended value.
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
	        return hexString.toString();

	    }
	    catch (NoSuchAlgorithmException e)
	    {
	    }
	    return "";
	}
}
