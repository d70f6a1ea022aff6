/*
 * Sets a new password using a reset code, posting both to api/user/setpass without a session, and
 * returns the ServerResponse once Utils.checkForErrors has checked it.
 */
package com.quasaria.api;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.util.Utils;

import org.json.JSONObject;

public class RetrievePasswordRequest extends SpiceRequest<ServerResponse> {

    private String mCode;
    private String mPassword;

    public RetrievePasswordRequest(String code, String password) {
        super(ServerResponse.class);
        mCode = code;
        mPassword = password;
    }

    @Override
    public ServerResponse loadDataFromNetwork() throws Exception {
        HttpRequest request = Utils.createPostRequest("api/user/setpass",
                null);
        // With no session attached, the code and the password are the only data sent with this
        // request.
        request.form("User[code]", mCode);
        request.form("User[password]", mPassword);

        ServerResponse response = new ServerResponse(new JSONObject(request.body()));
        Utils.checkForErrors(response);
        return response;
    }
}
