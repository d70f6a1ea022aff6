/*
 * Ends the session with a GET to api/user/logout and returns the parsed, checked ServerResponse.
 */
package com.quasaria.api;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.util.Utils;

import org.json.JSONObject;

public class LogoutRequest extends SpiceRequest<ServerResponse> {

	private String mSession;

	/**
	 * Unlike most session-taking requests here, this one has no OnSessionChanged hook, so the
	 * session given here is the one sent.
	 */
	public LogoutRequest(String session) {
		super(ServerResponse.class);
		mSession = session;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		HttpRequest request = Utils.createGetRequest("api/user/logout",
				mSession);

		ServerResponse response = new ServerResponse(
				new JSONObject(request.body()));
		Utils.checkForErrors(response);
		return response;
    }
}
