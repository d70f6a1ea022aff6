/*
 * Fetches the current user's profile with a GET to api/user/get under the session, saves it
 * through Utils.saveUserProfile and returns the ServerResponse.
 */
package com.quasaria.api;

import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.util.Utils;

import org.json.JSONObject;

public class UserProfileRequest extends SpiceRequest<ServerResponse> {

	private String mSession;

	private Context mContext;

	public UserProfileRequest(Context context, String session) {
		super(ServerResponse.class);
		mContext = context;
		mSession = session;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		HttpRequest request = Utils.createGetRequest(
				"api/user/get", mSession);

		ServerResponse response = new ServerResponse(
				new JSONObject(request.body()));
		Utils.checkForErrors(response);
		// Runs only after Utils.checkForErrors returns, so the stored profile comes from the same
		// response that is returned to the caller.
		Utils.saveUserProfile(mContext, response.getProfile());
		return response;
	}
}
