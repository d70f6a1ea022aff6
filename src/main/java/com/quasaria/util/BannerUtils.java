/*
 * Shows or hides a banner image view using two URLs kept in default preferences, and loads the
 * image with Picasso.
 */
package com.quasaria.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the small banner that UpdateBannerService stored, and opens its website on a tap.
 */
public class BannerUtils {

	public static void setupBanner(final Context context, ImageView ivBanner) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String imageUrl = preferences.getString("banner_image_url", "");
		final String websiteUrl = preferences.getString("banner_website_url", "");

		// An empty or missing image URL hides the view, so the banner never shows without an
		// image.
		if (TextUtils.isEmpty(imageUrl)) {
			ivBanner.setVisibility(View.GONE);
			return;
		}

		ivBanner.setVisibility(View.VISIBLE);
		Picasso.with(context).load(imageUrl).into(ivBanner);
		// Passing null removes any listener left from an earlier call when no website URL is
		// stored.
		ivBanner.setOnClickListener(TextUtils.isEmpty(websiteUrl) ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new-task flag lets the start work when the context is not an activity.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
	}
}
