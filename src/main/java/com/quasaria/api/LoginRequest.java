/*
 * Logs in by posting the username, password, a fixed os_type and the push id as device token to
 * api/user/login. It then stores the returned profile through Utils.saveUserProfile before handing
 * the ServerResponse back.
 */
package com.quasaria.api;

import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.util.Utils;

import org.json.JSONObject;

public class LoginRequest extends SpiceRequest<ServerResponse> {

	private Context mContext;
	private String mLogin;
	private String mPassword;
	private String pushId;

	public LoginRequest(Context context, String login, String password, String pushId) {
		super(ServerResponse.class);
		mContext = context;
		mLogin = login;
		mPassword = password;
		this.pushId = pushId;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		HttpRequest request = Utils
				.createPostRequest("api/user/login", null);
		request.form("User[username]", mLogin);
		request.form("User[password]", mPassword);

		request.form("User[os_type]", 1);
		request.form("User[device_token]", pushId);

		ServerResponse response = new ServerResponse(
				new JSONObject(request.body()));
		Utils.checkForErrors(response);
		// Reached only if Utils.checkForErrors returns normally, so the profile is saved only from
		// a response that passed the check.
		Utils.saveUserProfile(mContext, response.getProfile());
		return response;
	}
}
