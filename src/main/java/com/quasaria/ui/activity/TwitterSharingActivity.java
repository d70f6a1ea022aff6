/*
 * Forwards a message and picture URI to Twitter's send screen. getShareIntent packs them as extras
 * and marks this activity as no-history. When the Twitter package has no launch intent, the store
 * page for it opens instead.
 */
package com.quasaria.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Starts Twitter's share screen with the text and the screenshot, or opens its store page when
 * the app is missing.
 */
public class TwitterSharingActivity extends Activity {

	private static final String TWITTER_PACKAGE = "com.twitter.android";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent shareIntent;
		// A null launch intent is treated as the app not being installed.
		if (getPackageManager().getLaunchIntentForPackage(TWITTER_PACKAGE) != null) {
			Bundle extras = getIntent().getExtras();
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setPackage(TWITTER_PACKAGE);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_TEXT, extras.getString("TWITTER_MESSAGE"));
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(extras.getString("TWITTER_PICTURE")));
		} else {
			shareIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + TWITTER_PACKAGE));
		}

		startActivity(shareIntent);
	}

	/**
	 * FLAG_ACTIVITY_NO_HISTORY keeps this forwarding activity out of the back stack, so it
	 * finishes once the user leaves it.
	 */
	public static Intent getShareIntent(Context context, String message, String uri) {
		Intent shareIntent = new Intent(context, TwitterSharingActivity.class);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		shareIntent.putExtra("TWITTER_MESSAGE", message);
		shareIntent.putExtra("TWITTER_PICTURE", uri);
		return shareIntent;
	}
}
