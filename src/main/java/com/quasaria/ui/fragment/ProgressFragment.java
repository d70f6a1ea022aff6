/*
 * Builds a spinner dialog with a message, which neither Back nor an outside touch can close, so
 * only a dismiss call in code removes it.
 */
package com.quasaria.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A spinner with a message that the user cannot dismiss.
 */
public class ProgressFragment extends DialogFragment {

	public static final String TAG = ProgressFragment.class.getSimpleName();

	public static ProgressFragment newInstance(String message) {
		ProgressFragment fragment = new ProgressFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.setArguments(args);
		// Set on the fragment so the dialog it creates cannot be cancelled with Back.
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getArguments().getString("message"));
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}
