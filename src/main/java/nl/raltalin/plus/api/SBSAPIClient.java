/*
 * Wraps the shared API client so every request it executes carries platform and app-version
 * headers. The signed-in user's token is added only on POST requests and on paths ending in
 * users/@me, before the parent class performs the call.
 */
package nl.raltalin.plus.api;

import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;

import com.egeniq.utils.api.APIClient;
import com.egeniq.utils.api.APIException;

import nl.raltalin.plus.Config;
import nl.raltalin.plus.Utils;
import nl.raltalin.plus.data.model.UserStateModel;

public class SBSAPIClient extends APIClient {

	/**
	 * Passed to _setLoggingEnabled in the constructor, so request logging stays off while this is
	 * false.
	 */
	private final boolean DEBUG = false;

	private final Config _config;
	private final Utils _utils;
	private final UserStateModel _userStateModel;
	
	public SBSAPIClient(Config config, Utils utils, UserStateModel userStateModel) {
		super(config.getBaseURL(), config.getSecureBaseURL());
		_setLoggingEnabled(DEBUG);
        _config = config;
        _utils = utils;
        _userStateModel = userStateModel;
	}

    @Override
    protected Object _executeAPIRequest(ResponseType responseType, HttpRequestBase httpRequest) throws APIException {
        // add the request headers
        httpRequest.setHeader("X-SBS-SecondScreen-Platform", "android-" + _config.getPlatform().name().toLowerCase());
        httpRequest.setHeader("X-SBS-SecondScreen-Version", _utils.getAppVersion());

        // add the user token if needed
        if (_userStateModel != null && _userStateModel.isLoggedIn() &&
                (httpRequest.getMethod().equalsIgnoreCase("POST") || httpRequest.getURI().getPath().matches(".*users/@me$"))) {
            // Example: a logged-in GET to a path ending in /users/@me gets the token, while a GET
            // to /users/@me/friends does not, because the pattern is anchored at the end.
            httpRequest.setHeader("X-SBS-SecondScreen-User-Token", _userStateModel.getUser().getToken());
        }

        // call the parent
        return super._executeAPIRequest(responseType, httpRequest);
    }
}
