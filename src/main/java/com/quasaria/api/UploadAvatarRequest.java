/*
 * Uploads an avatar image as a multipart POST to api/user/avatar under the session, taking the
 * file name, content type and bytes from the caller. It returns the ServerResponse once
 * Utils.checkForErrors has run. The session can be updated through onSessionChanged until the
 * request executes.
 */
package com.quasaria.api;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.util.Utils;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

public class UploadAvatarRequest extends SpiceRequest<ServerResponse>
        implements
            QuasaRiaProvider.OnSessionChanged {

    private String mSession;
    private String mFileName;
    private String mFileType;
    /**
     * The stream's read position advances as the file part is written, so the bytes are sent from
     * wherever the stream stands when the request runs.
     */
    private ByteArrayInputStream mByteArrayInputStream;

    public UploadAvatarRequest(String fileName, String fileType,
            ByteArrayInputStream byteArrayInputStream,
            String session) {
        super(ServerResponse.class);
        mFileName = fileName;
        mFileType = fileType;
        mByteArrayInputStream = byteArrayInputStream;
        mSession = session;
    }

    @Override
    public ServerResponse loadDataFromNetwork() throws Exception {
        HttpRequest request = Utils.createPostRequest("api/user/avatar",
                mSession);
        request.part("Avatar[avatar]", "");
        request.part("Avatar[avatar]", mFileName, mFileType, mByteArrayInputStream);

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
