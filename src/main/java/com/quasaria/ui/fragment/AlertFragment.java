/*
 * Builds an OK-only dialog from a title and message kept in the fragment's arguments, with an
 * optional listener for the OK button.
 */
package com.quasaria.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message with an OK button; the optional listener hears the OK.
 */
public class AlertFragment extends DialogFragment {

	public static final String TAG = AlertFragment.class.getSimpleName();

	/**
	 * Held only in the field, not the arguments; when null, OK just dismisses the dialog.
	 */
	private DialogInterface.OnClickListener mOnClickListener;

	public static AlertFragment newInstance(String title, String message) {
		AlertFragment fragment = new AlertFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Returns this, so it can be chained between newInstance and show.
	 */
	public AlertFragment setOnClickListener(DialogInterface.OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(android.R.string.ok, mOnClickListener)
				.create();
	}
}
