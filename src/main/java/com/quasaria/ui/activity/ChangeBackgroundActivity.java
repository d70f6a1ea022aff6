/*
 * Shows a grid of drawables taken from a resource array and lets the user pick one as the
 * background. The picked index is saved under "background_image_position" in the default shared
 * preferences, and 0 is used when nothing has been saved yet. The activity field
 * mSelectedBackgroundPosition is the only selection state, and the adapter's getView reads it to
 * decide which cell shows its overlays. A tap updates that field, redraws the grid, saves the
 * index and then calls updateBackground.
 */
package com.quasaria.ui.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quasaria.R;
import com.quasaria.ui.widget.SquareImageView;

public class ChangeBackgroundActivity extends BaseActivity {

	private SharedPreferences mSharedPreferences;
	/**
	 * Index into backgrounds_array and not a resource id, so reordering the array changes which
	 * image a saved value refers to.
	 */
	private int mSelectedBackgroundPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_background);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarCustomTitle(getString(R.string.change_background));
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mSelectedBackgroundPosition = mSharedPreferences.getInt("background_image_position", 0);
		
		GridView gvBackgrounds = (GridView) findViewById(R.id.gv_backgrounds);
		TypedArray backgroundsArray = getResources().obtainTypedArray(R.array.backgrounds_array);
		final BackgroundsAdapter adapter = new BackgroundsAdapter(this, backgroundsArray);
		gvBackgrounds.setAdapter(adapter);
		gvBackgrounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectedBackgroundPosition = position;
				// Without this, the previously selected cell would keep its overlays until it
				// happened to be rebound.
				adapter.notifyDataSetChanged();
				mSharedPreferences.edit().putInt("background_image_position", position).apply();
				updateBackground();
			}
		});
	}

	private class BackgroundsAdapter extends ArrayAdapter<Integer> {

		TypedArray mmBackgroundsArray;
		
		public BackgroundsAdapter(Activity activity, TypedArray backgroundsArray) {
			// Resource 0 is passed because getView inflates its own layout. The ArrayAdapter's own
			// list stays empty, which is why getCount reads the TypedArray length instead.
			super(activity, 0);
			mmBackgroundsArray = backgroundsArray;
		}

		@Override
		public int getCount() {
			return mmBackgroundsArray.length();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// A recycled row already carries a ViewHolder in its tag, so the findViewById lookups
			// run only when a row is first inflated.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.grid_backgrounds_element, 
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.ivBackground = (SquareImageView) convertView.findViewById(R.id.iv_background);
				viewHolder.ivDimmer = (ImageView) convertView.findViewById(R.id.iv_dimmer);
				viewHolder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_selected);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Drawable background = mmBackgroundsArray.getDrawable(position);
			
			viewHolder.ivBackground.setImageDrawable(background);
			
			// Both branches set visibility explicitly because a recycled view may still show
			// another position's overlays. For example, with 2 selected, a view reused from
			// position 2 for position 5 must have them hidden again.
			if(position == mSelectedBackgroundPosition) {
				viewHolder.ivSelected.setVisibility(View.VISIBLE);
				viewHolder.ivDimmer.setVisibility(View.VISIBLE);
			} else {
				viewHolder.ivSelected.setVisibility(View.GONE);
				viewHolder.ivDimmer.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		private class ViewHolder {
			public SquareImageView ivBackground;
			public ImageView ivDimmer;
			public ImageView ivSelected;
		}

	}
	
}
