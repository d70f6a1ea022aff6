/*
 * Shows a single-choice dialog over string items, with an optional parallel array of image
 * resource IDs drawn left of each row. A tap reports the item and its index to the listener, when
 * one is set, and dismisses the dialog.
 */
package com.quasaria.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A single-choice list of the given items, each with its image where images are given.
 */
public class DataPickerFragment extends DialogFragment {

	public static final String TAG = DataPickerFragment.class.getSimpleName();

	public interface OnDataSelectListener {
		void onDataSelected(String value, int position);
	}

	private OnDataSelectListener mListener;

	/**
	 * When given, imageIds must have an entry for every item position. For selected, -1 leaves no
	 * row checked.
	 */
	public static DataPickerFragment newInstance(String[] items, int[] imageIds, int selected) {
		DataPickerFragment fragment = new DataPickerFragment();
		Bundle args = new Bundle();
		args.putStringArray("items", items);
		args.putIntArray("images", imageIds);
		args.putInt("selected", selected);
		fragment.setArguments(args);
		return fragment;
	}

	public DataPickerFragment setOnDataSelectListener(OnDataSelectListener listener) {
		mListener = listener;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String[] items = getArguments().getStringArray("items");
		final int[] images = getArguments().getIntArray("images");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				// Resource 0 means no drawable, so with no image array the rows are plain text.
				view.setCompoundDrawablesWithIntrinsicBounds(images != null ? images[position] : 0, 0, 0, 0);
				return view;
			}
		};
		return new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(adapter, getArguments().getInt("selected"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener lives only in the field, so after the fragment is
						// re-created the tap just dismisses.
						if (mListener != null)
							mListener.onDataSelected(items[which], which);
						dismiss();
					}
				})
				.create();
	}
}
