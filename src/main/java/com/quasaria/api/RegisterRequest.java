/*
 * Registers a new account by sending the username, password, repeated password, a fixed os_type
 * and the push id as device token to api/user/register. It returns the ServerResponse after
 * Utils.checkForErrors. No session is sent and no profile is stored here.
 */
package com.quasaria.api;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.util.Utils;

import org.json.JSONObject;

public class RegisterRequest extends SpiceRequest<ServerResponse> {

	private String mLogin;
	private String mPassword;
	private String mPasswordRepeat;
	private String pushId;

	public RegisterRequest(String login, String password,
			String passwordRepeat, String pushId) {
		super(ServerResponse.class);
		mLogin = login;
		mPassword = password;
		// Both passwords are forwarded as given, with no comparison before sending.
		mPasswordRepeat = passwordRepeat;
		this.pushId = pushId;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		HttpRequest request = Utils
				.createGetRequest("api/user/register", null);
		request.form("User[username]", mLogin);
		request.form("User[password]", mPassword);
		request.form("User[password_repeat]", mPasswordRepeat);
		request.form("User[os_type]", 1);
		request.form("User[device_token]", pushId);

		ServerResponse response = new ServerResponse(
				new JSONObject(request.body()));
		Utils.checkForErrors(response);
		return response;
	}
}
