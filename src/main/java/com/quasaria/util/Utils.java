/*
 * Shared helpers for a client of one fixed HTTP API, built on the HttpRequest library, with static
 * methods that hold no state of their own. Requests carry the stored session cookie.
 * checkForErrors turns bad responses into exceptions with numeric messages, and handleErrors reads
 * such a number from an exception's cause to retry after a fresh login. JSON arrays from the API
 * are synced into content-provider tables: new rows are inserted and rows the server no longer
 * sends are deleted. The rest converts date strings, saves and clears the user profile in default
 * shared preferences, and scales and captures bitmaps.
 */
package com.quasaria.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.QuasariaApplication;
import com.quasaria.api.LoginRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.provider.QuasaRiaProvider;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Appends apiFunction to the fixed base URL as an already-encoded path, so the caller must
	 * escape it. The result goes through java.net.URI to get a URL. The connect timeout is 5000
	 * ms, and the cookie header is sent only when session is non-empty.
	 */
	public static HttpRequest createGetRequest(String apiFunction, String session) throws Exception {
		Uri.Builder uri = Uri.parse("http://api.example").buildUpon();
		uri.appendEncodedPath(apiFunction);
		HttpRequest request = HttpRequest.get(new URI(uri.build().toString()).toURL())
				.acceptJson()
				.connectTimeout(5000)
				.contentType("application/x-www-form-urlencoded;charset=UTF-8");

		if (!TextUtils.isEmpty(session))
			request.header("Cookie", session);

		return request;
	}

	/**
	 * Builds the same URL, headers and timeout as createGetRequest, but uses the POST method so
	 * callers can add a form body.
	 */
	public static HttpRequest createPostRequest(String apiUrl, String session) throws Exception {
		Uri.Builder uri = Uri.parse("http://api.example").buildUpon();
		uri.appendEncodedPath(apiUrl);

		HttpRequest request = HttpRequest.post(new URI(uri.build().toString()).toURL())
				.acceptJson()
				.connectTimeout(5000)
				.contentType("application/x-www-form-urlencoded;charset=UTF-8");

		if (!TextUtils.isEmpty(session))
			request.header("Cookie", session);

		return request;
	}

	/**
	 * Error 1 raises the server's message, and any code of 300 or more raises the code itself as
	 * the text, such as "403". Codes 0, 2 to 299 and negatives pass silently. That numeric text is
	 * what handleErrors parses back from an exception's cause.
	 */
	public static void checkForErrors(ServerResponse response) throws Exception {
		if (response.getError() == 1) {
			throw new Exception(response.getMessage());
		} else if (response.getError() >= 300) {
			throw new Exception(String.valueOf(response.getError()));
		}
	}

	/**
	 * The pins array goes into the collected-pins table first. Any failure there is swallowed, so
	 * the preferences below are still written.
	 */
	public static void saveUserProfile(Context context, JSONObject profile) {
		try {
			Utils.saveDataToDatabase(context.getContentResolver(), "api/user/get", profile.getJSONArray("pins"));
		} catch (Exception e) {
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		// The session is stored as a ready-made cookie value, which the request builders send
		// unchanged as the Cookie header.
		editor.putString("sessionID", "PHPSESSID=" + profile.optString("sessionID"));
		// "id" must be present and numeric: optString yields an empty string when it is absent,
		// and parseInt throws on that.
		editor.putInt("id", Integer.parseInt(profile.optString("id")));
		editor.putString("username", profile.optString("username"));
		editor.putString("email", profile.optString("email"));
		editor.putString("registerDate", profile.optString("registerDate"));
		editor.putString("lastvisitDate", profile.optString("lastvisitDate"));

		editor.putString("name", profile.optString("name"));
		editor.putString("sex", profile.optString("sex"));
		editor.putString("birthDate", profile.optString("birthDate"));
		editor.putString("status", profile.optString("status"));

		editor.putString("country", profile.optString("country"));
		editor.putString("state", profile.optString("state"));
		editor.putString("hometown", profile.optString("hometown"));

		editor.putInt("ski_homeMountain", profile.optInt("ski_homeMountain"));
		editor.putInt("ski_favouriteMountain", profile.optInt("ski_favouriteMountain"));
		editor.putString("ski_skis", profile.optString("ski_skis"));
		editor.putString("ski_boots", profile.optString("ski_boots"));
		editor.putString("ski_poles", profile.optString("ski_poles"));
		editor.putString("ski_snowboard", profile.optString("ski_snowboard"));
		editor.putString("ski_bindings", profile.optString("ski_bindings"));
		editor.putString("ski_eyewere", profile.optString("ski_eyewere"));
		editor.putString("ski_outerwear", profile.optString("ski_outerwear"));
		editor.putString("ski_gloves", profile.optString("ski_gloves"));
		editor.putString("ski_helmet", profile.optString("ski_helmet"));

		editor.putInt("skill", profile.optInt("skill"));
		editor.putString("start_skiing", profile.optString("start_skiing"));
		editor.putString("latitude", profile.optString("latitude"));
		editor.putString("longtitude", profile.optString("longtitude"));
		editor.putString("avatar", profile.optString("avatar"));
		String daysInSeason = profile.optString("daysInSeason");
		// Unlike "id", an empty or missing daysInSeason is stored as 0 instead of failing.
		editor.putInt("daysInSeason", TextUtils.isEmpty(daysInSeason) ? 0 : Integer.parseInt(daysInSeason));
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	/**
	 * The username is read before clear(). An editor applies clear() ahead of its puts, so keeping
	 * the username works regardless of call order.
	 */
	public static void clearUserProfile(SharedPreferences preferences, boolean removeUsername) {
		SharedPreferences.Editor editor = preferences.edit();

		String username = "";
		if (!removeUsername)
			username = preferences.getString("username", "");

		editor.clear();

		if (!removeUsername)
			editor.putString("username", username);

		editor.apply();
	}

	/**
	 * Returns true when the failure is dealt with here: either the request was cancelled, or a
	 * re-login was started for a 403. It returns false when the caller should handle the error
	 * itself.
	 */
	public static boolean handleErrors(final Context context, final SpiceManager spiceManager, SpiceException ex,
			final SpiceRequest<ServerResponse> spiceRequest, final RequestListener<ServerResponse> requestListener) {
		Integer errorCode;
		try {
			// Also fails when the cause is missing, since getCause() is then null, or when its
			// message is not a number. Both cases land in the catch.
			errorCode = Integer.parseInt(ex.getCause().getMessage());
		} catch (Exception e) {
			if (TextUtils.equals(ex.getMessage(), "Request has been cancelled explicitely.")) {
				return true;
			}

			// Gives the exception a cause carrying its own message, so later code reading
			// ex.getCause() does not get null.
			if (ex.getCause() == null)
				ex.initCause(new Throwable(ex.getMessage()));
			return false;
		}

		// Wraps the original listener. A failed login is reported to it as the request's own
		// failure.
		RequestListener<ServerResponse> innerRequestListener = new RequestListener<ServerResponse>() {

			@Override
			public void onRequestFailure(SpiceException spiceException) {
				requestListener.onRequestFailure(spiceException);
			}

			@Override
			public void onRequestSuccess(ServerResponse response) {
				((QuasaRiaProvider.OnSessionChanged)spiceRequest).onSessionChanged(PreferenceManager.getDefaultSharedPreferences(context).getString("sessionID", ""));
				spiceManager.execute(spiceRequest, requestListener);
			}
		};

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		switch (errorCode) {
		case 403:
			// Logs in again with the stored username, password and push id. Only this 403 path
			// starts a retry.
			spiceManager.execute(new LoginRequest(context, settings.getString("username", ""), settings.getString("password", ""), QuasariaApplication.getSettings().getPushId()), innerRequestListener);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Syncs one table with a server array in two batches: inserts for every element, then deletes
	 * for rows that existed before but were not returned by the inserts. If the table was empty,
	 * dataIds stays null and no deletes run.
	 */
	public static void saveDataToDatabase(ContentResolver contentResolver, String dataType, JSONArray array) throws Exception {
		ArrayList<Integer> dataIds = null;
		Uri contentUri = getUri(dataType);
		// Snapshot of the row ids present before the sync. Anything still left in this list after
		// the inserts is stale.
		Cursor cursor = contentResolver.query(contentUri, new String[]{BaseColumns._ID}, null, null, null);

		if (cursor.getCount() > 0) {
			dataIds = new ArrayList<Integer>(cursor.getCount());

			while (cursor.moveToNext())
				dataIds.add(cursor.getInt(0));
		}
		cursor.close();

		int dataLength = array.length();
		ArrayList<ContentProviderOperation> insertOperations = new ArrayList<ContentProviderOperation>(dataLength);

		for(int i = 0; i < dataLength; i++) {
			JSONObject jsonObject = array.getJSONObject(i);
			ContentValues values = getContentValues(dataType, jsonObject);
			insertOperations.add(ContentProviderOperation.newInsert(contentUri).withValues(values).build());
		}

		// Each result's URI ends in the inserted row id. The loop below relies on that to match
		// new rows against the old ids.
		ContentProviderResult[] result = contentResolver.applyBatch(QuasaRiaProvider.AUTHORITY, insertOperations);

		if (dataIds != null) {
			// Rows still listed here were not part of the new data and get deleted
			for (ContentProviderResult contentProviderResult : result) {
				// rowId is an Integer object, so remove(rowId) removes by value, not by index.
				Integer rowId = Integer.valueOf(contentProviderResult.uri.getLastPathSegment());
				if (dataIds.contains(rowId))
					dataIds.remove(rowId);
			}

			ArrayList<ContentProviderOperation> deleteOperations = new ArrayList<ContentProviderOperation>(dataLength);
			StringBuilder whereQuery = new StringBuilder();

			// Builds "_id==N OR _id==M ..." selections in chunks to keep each statement bounded. A
			// chunk is flushed after the terms at index 999, 1998 and so on, so the first chunk
			// holds 1000 ids and later ones 999. Any remainder is flushed after the loop.
			for (int i = 0; i < dataIds.size(); i++) {
				if (whereQuery.length() > 0)
					whereQuery.append(" OR ");
				whereQuery.append(BaseColumns._ID).append("==").append(dataIds.get(i)).append(" ");

				if (i != 0 && i % 999 == 0) {
					deleteOperations.add(ContentProviderOperation.newDelete(contentUri).withSelection(whereQuery.toString(), null).build());
					whereQuery.delete(0, whereQuery.length());
				}
			}

			if (whereQuery.length() > 0) {
				deleteOperations.add(ContentProviderOperation.newDelete(contentUri).withSelection(whereQuery.toString(), null).build());
			}
			contentResolver.applyBatch(QuasaRiaProvider.AUTHORITY, deleteOperations);
		}
	}

	/**
	 * Maps an API path to its provider table. It uses the same five keys as getContentValues, and
	 * an unknown key throws.
	 */
	private static Uri getUri(String dataType) throws Exception {
		if (TextUtils.equals(dataType, "api/resort"))
			return QuasaRiaProvider.getResortsUri();
		else if (TextUtils.equals(dataType, "api/pin"))
			return QuasaRiaProvider.getPinsUri();
		else if (TextUtils.equals(dataType, "api/brand"))
			return QuasaRiaProvider.getBrandsUri();
		else if (TextUtils.equals(dataType, "api/user/get"))
			return QuasaRiaProvider.getCollectedPinsUri();
		else if (TextUtils.equals(dataType, "api/user/rewards"))
			return QuasaRiaProvider.getRewardsUri();

		throw new Exception("Bad data url");
	}

	/**
	 * Picks the row converter for the same five keys. Each converter uses getX calls, so a missing
	 * field throws JSONException and aborts the sync before any batch is applied.
	 */
	private static ContentValues getContentValues(String dataType, JSONObject jsonObject) throws Exception {
		if (TextUtils.equals(dataType, "api/resort"))
			return getResortsContentValues(jsonObject);
		else if (TextUtils.equals(dataType, "api/pin"))
			return getPinsContentValues(jsonObject);
		else if (TextUtils.equals(dataType, "api/brand"))
			return getBrandsContentValues(jsonObject);
		else if (TextUtils.equals(dataType, "api/user/get"))
			return getCollectedPinsContentValues(jsonObject);
		else if (TextUtils.equals(dataType, "api/user/rewards"))
			return getRewardsContentValues(jsonObject);

		throw new Exception("Bad data url");
	}

	private static ContentValues getResortsContentValues(JSONObject jsonObject) throws JSONException {
		ContentValues values = new ContentValues();

		// Ids arrive as strings and are parsed into the primary key, so server ids replace the
		// provider's own numbering.
		values.put(BaseColumns._ID, Integer.parseInt(jsonObject.getString("id")));
		values.put("name", jsonObject.getString("name").trim());
		values.put("country", jsonObject.getString("country"));
		values.put("state", jsonObject.getString("state"));
		values.put("city", jsonObject.getString("city"));
		values.put("latitude", jsonObject.getDouble("latitude"));
		values.put("longtitude", jsonObject.getDouble("longtitude"));
		values.put("site", jsonObject.getString("site"));
		values.put("address", jsonObject.getString("address"));
		values.put("image", jsonObject.getString("image"));
		values.put("trail_map", jsonObject.getString("trail_map"));
		values.put("dateCreate", jsonObject.getString("dateCreate"));
		values.put("dateUpdate", jsonObject.getString("dateUpdate"));
		values.put("type", jsonObject.getString("type"));
		values.put("facebook_tag", jsonObject.getString("facebook_tag"));
		values.put("twitter_tag", jsonObject.getString("twitter_tag"));

		return values;
	}

	private static ContentValues getPinsContentValues(JSONObject jsonObject) throws JSONException {
		ContentValues values = new ContentValues();

		values.put(BaseColumns._ID, Integer.parseInt(jsonObject.getString("id")));
		values.put("image", jsonObject.getString("image"));
		values.put("title", jsonObject.getString("title"));
		values.put("resort_id", jsonObject.getInt("resort_id"));
		values.put("dateCreate", jsonObject.getString("dateCreate"));
		values.put("dateUpdate", jsonObject.getString("dateUpdate"));
		values.put("latitude", jsonObject.getDouble("latitude"));
		values.put("longtitude", jsonObject.getDouble("longtitude"));
		values.put("gps", jsonObject.getDouble("gps"));
		// The JSON boolean is stored as 1 or 0. Rewards below store their "collected" field as the
		// raw string instead.
		values.put("collected", jsonObject.getBoolean("collected") ? 1 : 0);

		return values;
	}

	private static ContentValues getBrandsContentValues(JSONObject jsonObject) throws JSONException {
		ContentValues values = new ContentValues();

		values.put(BaseColumns._ID, Integer.parseInt(jsonObject.getString("id")));
		values.put("name", jsonObject.getString("name"));
		values.put("dateCreate", jsonObject.getString("dateCreate"));
		values.put("dateUpdate", jsonObject.getString("dateUpdate"));

		return values;
	}

	private static ContentValues getCollectedPinsContentValues(JSONObject jsonObject) throws JSONException {
		ContentValues values = new ContentValues();

		// Collected pins are keyed by the pin's id ("pinId"), not by an id of their own.
		values.put(BaseColumns._ID, Integer.parseInt(jsonObject.getString("pinId")));
		values.put("pin_type", jsonObject.getString("pin_type"));
		values.put("firstCheckinDate", jsonObject.getString("firstCheckinDate"));
		values.put("pinsCount", jsonObject.getInt("pinsCount"));

		return values;
	}

	private static ContentValues getRewardsContentValues(JSONObject jsonObject) throws JSONException {
		ContentValues values = new ContentValues();

		values.put(BaseColumns._ID, Integer.parseInt(jsonObject.getString("id")));
		values.put("name", jsonObject.getString("name"));
		values.put("text", jsonObject.getString("text"));
		values.put("image", jsonObject.getString("image"));
		values.put("collected", jsonObject.getString("collected"));
		values.put("twitter_tag", jsonObject.getString("twitter_tag"));
		values.put("facebook_tag", jsonObject.getString("facebook_tag"));
		values.put("url", jsonObject.getString("url"));
		values.put("sponsored_text", jsonObject.getString("sponsored_text"));

		return values;
	}

	/**
	 * Parses "yyyy-MM-dd" with an optional " HH:mm:ss". For example, "2014-03-05 14:07:09" gives
	 * MONTH 2, because Calendar months start at 0, plus day 5 and 14:07:09. It returns null for an
	 * empty string or the zero date.
	 */
	public static Calendar getCalendar(String dateString) {
		Calendar result = Calendar.getInstance();

		if (TextUtils.isEmpty(dateString) || TextUtils.equals(dateString, "0000-00-00"))
			return null;

		String[] dateTimeSplitted = dateString.split(" ");
		String[] dateParts = dateTimeSplitted[0].split("-");
		result.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
		result.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
		result.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));

		// A date-only string keeps the current time of day and milliseconds from
		// Calendar.getInstance().
		if (dateTimeSplitted.length > 1) {
			String[] timeParts = dateTimeSplitted[1].split(":");
			result.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
			result.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
			result.set(Calendar.SECOND, Integer.parseInt(timeParts[2]));
		}

		return result;
	}

	/**
	 * Produces the same layout that getCalendar parses, in the device's default time zone.
	 */
	public static String getServerString(Calendar date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date.getTime());
	}

	public static String getFormattedString(Calendar date) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		return sdf.format(date.getTime());
	}

	public static String getFormattedStringWithTime(Calendar date) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		return sdf.format(date.getTime());
	}

	public static boolean isEmailValid(String email) {
		// Uses the platform's built-in email pattern, and the whole string must match.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isDebuggable(Context context) {
		return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	/**
	 * Scales the bitmap so that its longer side equals length
	 *
	 * @param bitmap Source bitmap
	 * @param length Desired width/height length
	 * @param stretch Scale even if the bitmap is not larger than length
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int length, boolean stretch){
		// Requests above 2048 are capped, so neither side of the result exceeds 2048.
		if (length > 2048)
			length = 2048;

		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		
		// Without stretch, bitmaps already within length are returned as they are. With stretch,
		// smaller ones are enlarged too.
		if (width > length || height > length || stretch) {
			double offset;
			boolean isWidthLarger = width > height;
			double first;
			double second;

			if (isWidthLarger){
				first = width;
				second = height;
			} else {
				first = height;
				second = width;
			}

			// offset is the long side divided by the short side. For 3000x1500 with length 1024,
			// offset is 2.0 and the result is 1024x512. A square bitmap takes the height branch
			// and becomes length by length.
			offset = first/second;

			if (isWidthLarger)
				bitmap = Bitmap.createScaledBitmap(bitmap, length, (int) (length / offset),false);//normalize width
			else
				bitmap = Bitmap.createScaledBitmap(bitmap, (int)(length/offset), length, false);  //normalize height
		}

		return  bitmap;
	}

	public static byte[] getBytesScreenshot(View layout, Activity activity) {
		Bitmap bitmap = getBitmapFromView(layout, activity);

		// Shrinks the capture so its longer side is at most 1024, and never enlarges it.
		bitmap = Utils.scaleBitmap(bitmap, 1024, false);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
		return stream.toByteArray();
	}

	private static Bitmap getBitmapFromView(View layout, Activity activity)
	{
		// The view must already be laid out. A width or height of 0 makes createBitmap throw.
		Bitmap returnedBitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);

		// Fills the canvas first so transparent parts of the view come out in the background
		// colour.
		canvas.drawColor(layout.getResources().getColor(R.color.background_dimmer));

		layout.draw(canvas);
		return returnedBitmap;
	}

	@SuppressWarnings("deprecation")
	private static Drawable getDrawableBackground(Activity activity){
		// Picks one entry of the backgrounds array by the index saved under
		// "background_image_position", defaulting to the first.
		TypedArray imgs = activity.getResources().obtainTypedArray(R.array.backgrounds_array);
		int backgroundNumber = PreferenceManager.getDefaultSharedPreferences(activity).getInt("background_image_position", 0);

		return imgs.getDrawable(backgroundNumber);
	}
}
