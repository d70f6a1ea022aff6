/*
 * Posts to api/user/deleteaccount with only the session and no form fields, so the account is
 * identified by the session alone, and returns the checked ServerResponse.
 */
package com.quasaria.api;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.util.Utils;

import org.json.JSONObject;

public class DeleteAccountRequest extends SpiceRequest<ServerResponse>
		implements QuasaRiaProvider.OnSessionChanged {

	private String mSession;

	public DeleteAccountRequest(String session) {
		super(ServerResponse.class);
		mSession = session;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		HttpRequest request = Utils.createPostRequest(
				"api/user/deleteaccount", mSession);

		ServerResponse response = new ServerResponse(
				new JSONObject(request.body()));
		Utils.checkForErrors(response);
		return response;
	}

	/**
	 * Lets a pending deletion pick up a replaced session, because mSession is only read inside
	 * loadDataFromNetwork.
	 */
	@Override
	public void onSessionChanged(String session) {
		mSession = session;
	}
}
