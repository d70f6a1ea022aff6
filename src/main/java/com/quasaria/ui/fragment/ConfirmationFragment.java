package com.quasaria.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks to confirm an action; the listener hears the positive answer.
 */
public class ConfirmationFragment extends DialogFragment {

	public static final String TAG = ConfirmationFragment.class.getSimpleName();

	private DialogInterface.OnClickListener mOnPositiveClickListener;

	public static ConfirmationFragment newInstance(String title, String message) {
		ConfirmationFragment fragment = new ConfirmationFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	public ConfirmationFragment setOnPositiveClickListener(DialogInterface.OnClickListener listener) {
		mOnPositiveClickListener = listener;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(android.R.string.ok, mOnPositiveClickListener)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
