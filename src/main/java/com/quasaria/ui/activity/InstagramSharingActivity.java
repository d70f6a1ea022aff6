/*
 * Hands an image and caption to Instagram through a send intent limited to its package, or opens
 * its store page when it is not installed. Callers build the launch intent with getShareIntent,
 * whose no-history flag keeps this relay screen off the back stack.
 */
package com.quasaria.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class InstagramSharingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent shareIntent;

		// A launch intent exists only when the package is installed, so its presence decides
		// between sharing and the store page.
		Intent instagram = getPackageManager().getLaunchIntentForPackage(
				"com.instagram.android");

		if (instagram != null) {

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setPackage("com.instagram.android");
			shareIntent.setType("image/*");

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Without the picture extra, the share intent goes out with neither a stream nor a
				// caption.
				if (extras.containsKey("INSTAGRAM_PICTURE")) {

					Uri imageUri = Uri.parse(extras
							.getString("INSTAGRAM_PICTURE"));

					String description = extras
							.getString("INSTAGRAM_DESCRIPTION");

					shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
					shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				}
			}

		} else {

			// Instagram is not installed: open its store page instead
			shareIntent = new Intent(Intent.ACTION_VIEW);
			shareIntent.setData(Uri
					.parse("market://details?id=com.instagram.android"));
		}

		startActivity(shareIntent);
	}

	/**
	 * The message becomes the caption text, and the uri string is parsed into the image stream in
	 * onCreate.
	 */
	public static Intent getShareIntent(Context context, String message,
			String uri) {
		Intent shareIntent = new Intent(context,
				InstagramSharingActivity.class);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		Bundle extras = new Bundle();
		extras.putString("INSTAGRAM_DESCRIPTION", message);
		extras.putString("INSTAGRAM_PICTURE", uri);
		shareIntent.putExtras(extras);

		return shareIntent;
	}
}
