/*
 * Opens a DatePickerDialog at the date of the Calendar passed to newInstance. The chosen date goes
 * to the callback set with setCallback.
 */
package com.quasaria.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * A date picker that starts at the given date and reports the chosen one to the callback.
 */
public class DatePickerFragment extends DialogFragment {

	public static final String TAG = DatePickerFragment.class.getSimpleName();

	private DatePickerDialog.OnDateSetListener mCallback;

	public static DatePickerFragment newInstance(Calendar calendar) {
		DatePickerFragment fragment = new DatePickerFragment();
		Bundle args = new Bundle();
		// The Calendar is stored as a Serializable so it travels in the arguments.
		args.putSerializable("calendar", calendar);
		fragment.setArguments(args);
		return fragment;
	}

	public DatePickerFragment setCallback(DatePickerDialog.OnDateSetListener callback) {
		mCallback = callback;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = (Calendar) getArguments().getSerializable("calendar");
		// Calendar.MONTH is zero-based, the same as DatePickerDialog expects, so it passes through
		// unchanged.
		return new DatePickerDialog(getActivity(), mCallback, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}
}
