/*
 * Fetches the snow report for one resort with a GET whose query carries the resort id, sends the
 * session alongside, and returns the checked ServerResponse. The resort is fixed at construction,
 * while the session may be replaced through onSessionChanged.
 */
package com.quasaria.api;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.util.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class SnowReportRequest extends SpiceRequest<ServerResponse>
		implements
			QuasaRiaProvider.OnSessionChanged {

	private String mSession;
	private final int mResortId;

	public SnowReportRequest(int resortId, String session) {
		super(ServerResponse.class);
		mResortId = resortId;
		mSession = session;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		// The path is built by concatenation; for example, resort id 12 gives
		// api/resort/snowreport?id=12.
		HttpRequest request = Utils.createGetRequest(
				String.format(Locale.ENGLISH, "api/resort/snowreport" + "?id="
						+ mResortId), mSession);

		JSONObject jObj = new JSONObject(request.body());
		ServerResponse response = new ServerResponse(jObj);
		Utils.checkForErrors(response);

		return response;
	}

	@Override
	public void onSessionChanged(String session) {
		mSession = session;
	}
}
