/*
 * Sets the help layout, turns on the action bar's Up button and sets the custom title from the
 * help string.
 */
package com.quasaria.ui.activity;

import android.os.Bundle;

import com.quasaria.R;

/**
 * Shows the app's help text.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarCustomTitle(getString(R.string.help));
	}
}
