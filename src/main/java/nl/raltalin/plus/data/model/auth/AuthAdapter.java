/*
 * Contract for asynchronous login: implementations read a credentials bundle and report either the
 * user pair or an error type and description to a listener.
 */
package nl.raltalin.plus.data.model.auth;

import android.os.Bundle;

import nl.raltalin.plus.data.model.entity.ServiceUser;
import nl.raltalin.plus.data.model.entity.User;

public interface AuthAdapter
{	
	// 'Constants'
	public static final String USER_TOKEN_KEY = "userToken";
	
	public void login(Bundle credentials, OnAuthListener listener);

	
	public interface OnAuthListener
	{
		public void onAuthComplete(User user, ServiceUser serviceUser);
		public void onAuthError(String type, String description);
	}
}
