/*
 * Adds a Cancel button to AlertFragment's dialog, so the inherited listener fires only on the
 * positive answer.
 */
package com.quasaria.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks to confirm an action: the alert with a cancel button; the listener hears the positive answer.
 */
public class ConfirmationFragment extends AlertFragment {

	public static final String TAG = ConfirmationFragment.class.getSimpleName();

	public static ConfirmationFragment newInstance(String title, String message) {
		ConfirmationFragment fragment = new ConfirmationFragment();
		// Borrows AlertFragment's argument bundle, so the "title" and "message" keys match what
		// the parent's onCreateDialog reads.
		fragment.setArguments(AlertFragment.newInstance(title, message).getArguments());
		return fragment;
	}

	public ConfirmationFragment setOnPositiveClickListener(DialogInterface.OnClickListener listener) {
		setOnClickListener(listener);
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
		// With a null listener, Cancel only dismisses the dialog. The button is added before the
		// dialog is shown, which is when AlertDialog lays out its buttons.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
				(DialogInterface.OnClickListener) null);
		return dialog;
	}
}
