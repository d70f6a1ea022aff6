/*
 * Deletes one collected item by posting its id to a caller-chosen URL under the session, and
 * returns the checked ServerResponse. The form field name depends on that URL, so the same class
 * serves both pin and reward deletion.
 */
package com.quasaria.api;

import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeleteCollectRequest extends SpiceRequest<ServerResponse>
		implements
			QuasaRiaProvider.OnSessionChanged {

	private String mUrl;
	private int mIdToDelete;
	private String mSession;

	public DeleteCollectRequest(String url, int idToDelete, String session) {
		super(ServerResponse.class);
		mUrl = url;
		mIdToDelete = idToDelete;
		mSession = session;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		HttpRequest request = Utils.createPostRequest(mUrl, mSession);

		Map<String, String> ids = new HashMap<String, String>();
		// TextUtils.equals tolerates a null mUrl. Any URL other than api/user/deletepin, null
		// included, yields reward_id; for example, deletepin with id 7 sends pin_id=7.
		String paramName = TextUtils.equals(mUrl,
				"api/user/deletepin") ? "pin_id" : "reward_id";
		ids.put(paramName, String.valueOf(mIdToDelete));

		request.form(ids);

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
