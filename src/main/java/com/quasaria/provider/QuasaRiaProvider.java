/*
 * Serves the app's content provider through a SQLite provider library under the authority
 * com.quasaria. The static helpers build content URIs whose last path segment names a table. A
 * query ending in full_pin_info is answered from a three-table join, and every other query goes to
 * the superclass. Each nested query interface pairs a projection array with index constants that
 * must match the array positions.
 */
package com.quasaria.provider;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import novoda.lib.sqliteprovider.provider.SQLiteContentProviderImpl;

public class QuasaRiaProvider extends SQLiteContentProviderImpl {

	public static final String ID = "_id";
	public static final String AUTHORITY = "com.quasaria";
	public static final String CONTENT_AUTHORITY = "content://" + AUTHORITY;

	public static final String TABLE_BRANDS = "brands";
	public static final String TABLE_RESORTS = "resorts";
	public static final String TABLE_PINS = "pins";
	public static final String TABLE_REWARDS = "rewards";
	public static final String TABLE_COLLECTED_PINS = "collectedPins";
	public static final String TABLE_STATES = "states";
	public static final String FULL_PIN_INFO = "full_pin_info";

	/**
	 * Matches collected pins to pins by the shared _id, then pins to resorts through resort_id.
	 * Because both joins are INNER, a collected pin with no matching pin or resort row is dropped
	 * from the result.
	 */
	public static final String COLLECTED_PINS_JOIN_PINS_JOIN_RESORTS = TABLE_COLLECTED_PINS + " INNER JOIN " + TABLE_PINS
			+ " ON " + TABLE_COLLECTED_PINS + "." + ID + "=" + TABLE_PINS + "." + ID + " INNER JOIN " + TABLE_RESORTS
			+ " ON " + TABLE_PINS + ".resort_id=" + TABLE_RESORTS + "." + ID;

	public static Uri getBrandsUri() {
		return Uri.parse(CONTENT_AUTHORITY).buildUpon().appendPath(TABLE_BRANDS).build();
	}

	public static Uri getResortsUri() {
		return Uri.parse(CONTENT_AUTHORITY).buildUpon().appendPath(TABLE_RESORTS).build();
	}

	public static Uri getPinsUri() {
		return Uri.parse(CONTENT_AUTHORITY).buildUpon().appendPath(TABLE_PINS).build();
	}

	public static Uri getCollectedPinsUri() {
		return Uri.parse(CONTENT_AUTHORITY).buildUpon().appendPath(TABLE_COLLECTED_PINS).build();
	}

	public static Uri getFullPinsUri() {
		return Uri.parse(CONTENT_AUTHORITY).buildUpon().appendPath(FULL_PIN_INFO).build();
	}

	public static Uri getRewardsUri() {
		return Uri.parse(CONTENT_AUTHORITY).buildUpon().appendPath(TABLE_REWARDS).build();
	}

	public static Uri getStateUri() {
		return Uri.parse(CONTENT_AUTHORITY).buildUpon().appendPath(TABLE_STATES).build();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor cursor;

		// Only the last segment is checked, so any URI ending in full_pin_info takes the join path
		// whatever comes before it.
		if (TextUtils.equals(uri.getLastPathSegment(), FULL_PIN_INFO)) {

			// The query runs directly on the joined tables with no GROUP BY or HAVING, passing the
			// caller's selection and sort order unchanged.
			cursor = getReadableDatabase().query(
					QuasaRiaProvider.COLLECTED_PINS_JOIN_PINS_JOIN_RESORTS, projection, selection, selectionArgs,
					null, null, sortOrder);

		} else {
			cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
		return cursor;
	}

	public interface BrandQuery {

		/**
		 * Each index constant below is a position in this array, so adding or reordering columns
		 * means updating the constants to match.
		 */
		String[] projection = { QuasaRiaProvider.ID, "name", "dateCreate", "dateUpdate", };

		int ID = 0;
		int NAME = 1;
		int CREATION_DATE = 2;
		int UPDATE_DATE = 3;
	}

	public interface StateQuery {

		String[] projection = { QuasaRiaProvider.ID, "state_name", "short_name", "country" };

		int ID = 0;
		int STATE_NAME = 1;
		int SHORT_NAME = 2;
		int COUNTRY = 3;

	}

	public interface ResortQuery {

		/**
		 * The last two entries are subqueries. "collected" is 1 when at least one pin of this
		 * resort has collected = 1, and 0 otherwise. "state_name" is looked up in states where
		 * short_name equals the resort's state.
		 */
		String[] projection = { QuasaRiaProvider.ID, "name", "country", "state", "city",
				"latitude", "longtitude", "site", "address",
				"image", "trail_map", "dateCreate", "dateUpdate",
				"type", "facebook_tag", "twitter_tag",
				"(SELECT count(*) FROM " + TABLE_PINS + " where " + TABLE_RESORTS + "." + QuasaRiaProvider.ID + " = "
						+ TABLE_PINS + ".resort_id AND " + TABLE_PINS + ".collected = 1) > 0 as collected",
				"(SELECT state_name FROM " + TABLE_STATES + " where " + TABLE_RESORTS + ".state = " + TABLE_STATES
						+ ".short_name) as state_name"

		};

		int ID = 0;
		int NAME = 1;
		int COUNTRY = 2;
		int STATE = 3;
		int CITY = 4;
		int LATITUDE = 5;
		int LONGITUDE = 6;
		int SITE = 7;
		int ADDRESS = 8;
		int IMAGE = 9;
		int TRAIL_MAP = 10;
		int CREATION_DATE = 11;
		int UPDATE_DATE = 12;
		int RESORT_TYPE = 13;
		int FACEBOOK_TAG = 14;
		int TWITTER_TAG = 15;
		/**
		 * Reads the computed subquery flag, not a stored column.
		 */
		int COLLECTED = 16;
		int STATE_NAME = 17;
	}

	public interface PinQuery {
		String[] projection = { QuasaRiaProvider.ID, "image", "title", "resort_id", "dateCreate",
				"dateUpdate", "latitude", "longtitude", "gps", "collected" };

		int ID = 0;
		int IMAGE = 1;
		int TITLE = 2;
		int RESORT_ID = 3;
		int CREATION_DATE = 4;
		int UPDATE_DATE = 5;
		int LATITUDE = 6;
		int LONGITUDE = 7;
		/**
		 * Position 8 of the projection is the "gps" column.
		 */
		int RADIUS = 8;
		int COLLECTED = 9;
	}

	public interface CollectedPinQuery {
		String[] projection = { QuasaRiaProvider.ID, "pin_type", "firstCheckinDate",
				"pinsCount" };

		int ID = 0;
		int PIN_TYPE = 1;
		int FIRST_CHECK_IN_DATE = 2;
		int PINS_COUNT = 3;
	}

	public interface FullPinQuery {
		/**
		 * Columns present in more than one joined table are qualified: _id, latitude and
		 * longtitude come from pins, and the two image columns are aliased pin_image and
		 * resort_image to keep them apart. Unqualified names such as "title" or "name" rely on
		 * existing in only one of the three tables.
		 */
		String[] projection = { TABLE_PINS + "." + QuasaRiaProvider.ID, TABLE_PINS + ".image AS pin_image",
				"title", "resort_id", TABLE_PINS + ".latitude",
				TABLE_PINS + ".longtitude", "gps", "collected",
				"pin_type", "firstCheckinDate", "pinsCount",
				"name", "country", "state", "city", "site",
				"address", TABLE_RESORTS + ".image AS resort_image",
				"trail_map", "type", "facebook_tag", "twitter_tag" };

		int ID = 0;
		int PIN_IMAGE = 1;
		int TITLE = 2;
		int RESORT_ID = 3;
		int LATITUDE = 4;
		int LONGITUDE = 5;
		/**
		 * Position 6 is the "gps" column.
		 */
		int RADIUS = 6;
		int COLLECTED = 7;
		int PIN_TYPE = 8;
		int FIRST_CHECK_IN_DATE = 9;
		int PINS_COUNT = 10;
		int NAME = 11;
		int COUNTRY = 12;
		int STATE = 13;
		int CITY = 14;
		int SITE = 15;
		int ADDRESS = 16;
		int RESORT_IMAGE = 17;
		int TRAIL_MAP = 18;
		int RESORT_TYPE = 19;
		int FACEBOOK_TAG = 20;
		int TWITTER_TAG = 21;
	}

	public interface RewardQuery {
		String[] projection = { QuasaRiaProvider.ID, "name", "text", "image",
				"collected", "twitter_tag", "facebook_tag", "url",
				"sponsored_text" };

		int ID = 0;
		int NAME = 1;
		int TEXT = 2;
		int IMAGE = 3;
		int COLLECTED = 4;
		int TWITTER_TAG = 5;
		int FACEBOOK_TAG = 6;
		int URL = 7;
		int SPONSORED_TEXT = 8;

	}

	/**
	 * Callback for a changed session ID.
	 */
	public interface OnSessionChanged {
		public void onSessionChanged(String newSessionId);
	}

}
