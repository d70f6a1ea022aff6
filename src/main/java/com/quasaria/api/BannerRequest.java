/*
 * RoboSpice request that fetches the banner list with a GET to api/banner/list, sending the
 * session and the wanted banner size. It wraps the JSON reply in a ServerResponse, which
 * Utils.checkForErrors inspects before it is returned. The session can be swapped through the
 * OnSessionChanged callback before the request runs.
 */
package com.quasaria.api;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.util.Utils;

import org.json.JSONObject;

public class BannerRequest extends SpiceRequest<ServerResponse> implements
		QuasaRiaProvider.OnSessionChanged {

	/**
	 * Only these two values are meant for mSize, which is sent unchanged as the size form field.
	 */
	public final static int BANNER_SIZE_SMALL = 0;
	public final static int BANNER_SIZE_BIG = 1;

	private String mSession;
	private int mSize;

	public BannerRequest(String session, int size) {
		super(ServerResponse.class);
		mSession = session;
		mSize = size;
	}

	@Override
	public ServerResponse loadDataFromNetwork() throws Exception {
		HttpRequest request = Utils.createGetRequest("api/banner/list",
				mSession);
		request.form("size", mSize);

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
