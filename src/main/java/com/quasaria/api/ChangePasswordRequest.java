/*
 * Posts a new password to api/user/changepass under the current session and returns the parsed
 * ServerResponse once Utils.checkForErrors has seen it.
 */
package com.quasaria.api;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.util.Utils;

import org.json.JSONObject;

public class ChangePasswordRequest extends SpiceRequest<ServerResponse> {

	private String mPassword;
	private String mSession;

	public ChangePasswordRequest(String password, String session) {
		super(ServerResponse.class);
		mPassword = password;
		mSession = session;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		HttpRequest request = Utils.createPostRequest(
				"api/user/changepass", mSession);
		request.form("User[password]", mPassword);

		// A body that is not a JSON object makes the JSONObject constructor throw, and that
		// exception propagates out of loadDataFromNetwork to RoboSpice.
		ServerResponse response = new ServerResponse(
				new JSONObject(request.body()));
		Utils.checkForErrors(response);
		return response;
	}
}
