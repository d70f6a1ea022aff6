/*
 * Posts a caller-built map of profile fields to api/user/profile under the session and returns the
 * ServerResponse after Utils.checkForErrors. The map's keys are sent as the form field names, so
 * the caller decides which profile fields change.
 */
package com.quasaria.api;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.util.Utils;

import java.util.Map;

import org.json.JSONObject;

public class EditProfileRequest extends SpiceRequest<ServerResponse>
		implements QuasaRiaProvider.OnSessionChanged {

	private Map<String, String> mProfileParams;
	private String mSession;

	public EditProfileRequest(Map<String, String> profileParams,
			String session) {
		super(ServerResponse.class);
		// The map reference is stored as given, so any changes the caller makes to it before the
		// request runs are what gets sent.
		mProfileParams = profileParams;
		mSession = session;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		HttpRequest request = Utils.createPostRequest(
				"api/user/profile", mSession);

		request.form(mProfileParams);

		ServerResponse response = new ServerResponse(
				new JSONObject(request.body()));
		Utils.checkForErrors(response);
		return response;
	}

	@Override
	public void onSessionChanged(String session) {
		mSession = session;
	}

}
