/*
 * Loads the trail map image with Picasso into the screen's image view, under an Up-enabled action
 * bar.
 */
package com.quasaria.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.quasaria.R;
import com.squareup.picasso.Picasso;

/**
 * Shows the resort's trail map, from the same host as the resort's picture.
 */
public class TrailMapActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trail_map);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarCustomTitle(getString(R.string.trail_map));

		// The "trail_map" extra is a path appended to a fixed host prefix. The load is
		// asynchronous, and on failure the no-image drawable is shown.
		Picasso.with(this).load("http://ski.example" + getIntent().getStringExtra("trail_map"))
				.error(R.drawable.ic_no_image)
				.into((ImageView) findViewById(R.id.iv_trail_map));
	}
}
