/*
 * Puts one titled marker per row of the resorts query on the map. The camera starts on the first
 * resort read, or on the position in the extras when the intent carries one. With no resorts and
 * no extras, the camera is not moved. Tapping a marker's info window sends that marker's
 * coordinates to AreaActivity.
 */
package com.quasaria.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quasaria.R;
import com.quasaria.provider.QuasaRiaProvider;
import com.quasaria.provider.QuasaRiaProvider.ResortQuery;

/**
 * Every resort as a marker, centred on the "latitude"/"longtitude" extras when they are given. A
 * marker's info window opens the resort.
 */
public class MapActivity extends BaseActivity implements GoogleMap.OnInfoWindowClickListener {

	/**
	 * The map zoom level used for the initial camera move.
	 */
	private static final float ZOOM = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarCustomTitle(getString(R.string.map));

		GoogleMap map = ((MapView) findViewById(R.id.map_view)).getMap();
		map.setOnInfoWindowClickListener(this);

		// Stays null when the cursor is empty, which is what skips the camera move below.
		LatLng center = null;
		Cursor cursor = getContentResolver().query(QuasaRiaProvider.getResortsUri(), ResortQuery.projection,
				null, null, null);
		while (cursor.moveToNext()) {
			LatLng position = new LatLng(cursor.getDouble(ResortQuery.LATITUDE), cursor.getDouble(ResortQuery.LONGITUDE));
			map.addMarker(new MarkerOptions().position(position).title(cursor.getString(ResortQuery.NAME)));
			if (center == null) {
				center = position;
			}
		}
		cursor.close();

		Bundle extras = getIntent().getExtras();
		// Only the presence of "latitude" is tested; both values then replace the first-resort
		// centre.
		if (extras != null && extras.containsKey("latitude")) {
			center = new LatLng(extras.getDouble("latitude"), extras.getDouble("longtitude"));
		}
		if (center != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, ZOOM));
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The resort is passed by its coordinates under the same "latitude"/"longtitude" keys this
		// activity reads, not by an ID.
		Bundle bundle = new Bundle(2);
		bundle.putDouble("latitude", marker.getPosition().latitude);
		bundle.putDouble("longtitude", marker.getPosition().longitude);
		startActivity(new Intent(this, AreaActivity.class).putExtras(bundle));
	}
}
