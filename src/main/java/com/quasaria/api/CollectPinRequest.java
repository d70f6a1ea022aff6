/*
 * Sends a map of pin ids as form fields in a POST to api/user/pins and returns the server's reply
 * as a ServerResponse checked by Utils.checkForErrors. The session is read only when the request
 * executes, so a change delivered through onSessionChanged beforehand is the one used.
 */
package com.quasaria.api;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.util.Utils;

import java.util.Map;

import org.json.JSONObject;

public class CollectPinRequest extends SpiceRequest<ServerResponse>
		implements
			QuasaRiaProvider.OnSessionChanged {

	private Map<String, String> mIds;
	private String mSession;

	public CollectPinRequest(Map<String, String> ids, String session) {
		super(ServerResponse.class);
		mIds = ids;
		mSession = session;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		HttpRequest request = Utils.createPostRequest(
				"api/user/pins", mSession);
		// Each map entry becomes one form field, with its key as the name and its value as the
		// value.
		request.form(mIds);

		String body = request.body();

		JSONObject result = new JSONObject(body);
		ServerResponse serverResponse = new ServerResponse(result);
		Utils.checkForErrors(serverResponse);
		return serverResponse;
	}

	@Override
	public void onSessionChanged(String session) {
		mSession = session;
	}
}
