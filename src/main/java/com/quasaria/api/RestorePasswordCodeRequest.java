/*
 * Asks the server to generate a password-reset code for an email by posting it to
 * api/user/generatecode without a session, and returns the checked ServerResponse.
 * RetrievePasswordRequest later posts a code together with a new password to api/user/setpass.
 */
package com.quasaria.api;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.util.Utils;

import org.json.JSONObject;

public class RestorePasswordCodeRequest
        extends
            SpiceRequest<ServerResponse> {

    private String mEmail;

    public RestorePasswordCodeRequest(String email) {
        super(ServerResponse.class);
        mEmail = email;
    }

    @Override
    public ServerResponse loadDataFromNetwork() throws Exception {
        // Passing null builds the request without a session.
        HttpRequest request = Utils.createPostRequest(
                "api/user/generatecode", null);
        request.form("User[email]", mEmail);

        ServerResponse response = new ServerResponse(
                new JSONObject(request.body()));
        Utils.checkForErrors(response);
        return response;
    }
}
