/*
 * Downloads one data list from a caller-given URL and parses it into a ServerResponse. It then
 * writes the response's data array into the local database through the context's ContentResolver,
 * keyed by that URL. A replaced session can be pushed in through onSessionChanged before
 * execution.
 */
package com.quasaria.api;

import android.content.Context;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadDataRequest extends SpiceRequest<ServerResponse>
		implements
			QuasaRiaProvider.OnSessionChanged {

	private String mSession;
	private Context mContext;
	private String mDataUrl;

	public LoadDataRequest(Context context, String dataUrl, String session) {
		super(ServerResponse.class);
		mContext = context;
		mDataUrl = dataUrl;
		mSession = session;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		HttpRequest request = Utils.createGetRequest(mDataUrl,
				mSession);

		String body = request.body();

		ServerResponse response;
		// the rewards list comes back as a bare JSON array
		if (TextUtils.equals(mDataUrl, "api/user/rewards")) {
			JSONArray jArray = new JSONArray(body);
			response = new ServerResponse(jArray);
		} else {
			// Every URL other than the rewards one must return a JSON object, or the constructor
			// throws.
			JSONObject jObj = new JSONObject(body);
			response = new ServerResponse(jObj);
		}

		Utils.checkForErrors(response);
		// This line is reached only if Utils.checkForErrors returns without throwing, so a reply
		// it rejects is never stored.
		Utils.saveDataToDatabase(mContext.getContentResolver(),
				mDataUrl,
				response.getDataArray());

		return response;
	}

	@Override
	public void onSessionChanged(String session) {
		mSession = session;
	}
}
