/*
 * Lets the user edit a message and post it to Facebook through the FacebookFacade library, with a
 * screenshot attached when one can be read. getShareIntent packs the link, title, description and
 * a file URI into extras; onCreate reads them back, loads the file's bytes for a preview and fills
 * the message box with the description. The post button authorizes first if needed, then publishes
 * with the image when bytes were read or as a plain message otherwise, and finishes in every
 * outcome. onStart also asks for authorization whenever the facade is not yet authorized.
 */
package com.quasaria.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.socialsharing.common.AuthListener;
import com.nostra13.socialsharing.facebook.FacebookFacade;
import com.quasaria.R;
import com.quasaria.social.observers.FacebookEventObserver;
import com.quasaria.ui.widget.EditTextWithFont;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FacebookSharingActivity extends FragmentActivity {

    /**
     * Created in onCreate and used by onStart, the post button and publishMessageWithImage.
     */
    private FacebookFacade facebook;
    private FacebookEventObserver facebookEventObserver;

    private EditTextWithFont messageEditText;
    /**
     * Stays null when the file could not be opened, which selects the text-only post.
     */
    private byte[] bitmapByteArray;
    private String link;
    private String linkName;
    private String description;

    /**
     * pictureUri must be a file URI string, because onCreate reads it as a local path.
     */
    public static Intent getShareIntent(Context context, String link, String title, String description, String pictureUri){

        Intent facebookIntent = new Intent(context, FacebookSharingActivity.class );
        Bundle bundle = new Bundle();
        bundle.putString("FACEBOOK_LINK_TITLE", title);
        bundle.putString("FACEBOOK_LINK", link);
        bundle.putString("FACEBOOK_DESCRIPTION", description);
        bundle.putString("FACEBOOK_PICTURE", pictureUri);
        facebookIntent.putExtras(bundle);
        // With NO_HISTORY the activity leaves the back stack once the user navigates away from it.
        facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return facebookIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_facebook);

        facebook = new FacebookFacade(this, "YOUR_FACEBOOK_APP_ID");
        facebookEventObserver = FacebookEventObserver.newInstance();

        messageEditText = (EditTextWithFont) findViewById(R.id.et_message);
        Button postButton = (Button) findViewById(R.id.button_post);
        ImageView ivScreenShot = (ImageView)findViewById(R.id.iv_screenshot);

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
           link = bundle.getString("FACEBOOK_LINK");
           linkName = bundle.getString("FACEBOOK_LINK_TITLE");
           description = bundle.getString("FACEBOOK_DESCRIPTION");

            String stringUri = bundle.getString("FACEBOOK_PICTURE");
            Uri uri = Uri.parse(stringUri);
            // getPath turns the file URI into a filesystem path; length() is the size the byte
            // buffer is allocated with.
            File file = new File(uri.getPath());
            int size = (int) file.length();
            byte[] bytes = null;

            // An IOException is swallowed; if opening the file fails, bytes stays null and no
            // preview is shown.
            try {
                InputStream inputStream = new FileInputStream(file);
                bytes = new byte[size];
                inputStream.read(bytes);
                inputStream.close();

            } catch (IOException e) {

            }

            if(bytes != null){
                bitmapByteArray = bytes;
                ivScreenShot.setVisibility(View.VISIBLE);
                ivScreenShot.setImageBitmap(BitmapFactory.decodeByteArray(bitmapByteArray, 0, bitmapByteArray.length));
            }

            messageEditText.setText(description);
        }

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When already authorized the post goes out at once; otherwise it waits for
                // onAuthSucceed, and every path finishes the activity.
                if (facebook.isAuthorized()) {
                    publishMessageWithImage();
                    finish();
                } else {
                    facebook.authorize(new AuthListener() {
                        @Override
                        public void onAuthSucceed() {
                            publishMessageWithImage();
                            finish();
                        }

                        @Override
                        public void onAuthFail(String error) {
                            // The error text from the facade is shown as a toast before closing.
                            Toast.makeText(FacebookSharingActivity.this, error, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void publishMessageWithImage() {
        // The posted message is whatever is in the box now, prefilled with the description.
        String message = messageEditText.getEditableText().toString();

        if(bitmapByteArray != null){
            facebook.publishMessageWithImage(message, link, linkName, description, bitmapByteArray, null);
        }
        else {
            facebook.publishMessage(message, link, linkName, description);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        facebookEventObserver.registerListeners(getApplicationContext());
        // Requests authorization on each start while unauthorized, with no listener, so nothing is
        // posted from here.
        if (!facebook.isAuthorized()) {
            facebook.authorize();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
