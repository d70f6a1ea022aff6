/*
 * Looks up the current temperature at a latitude and longitude from the OpenWeatherMap weather
 * endpoint, independent of the app's session and Utils helpers. It returns the temperature as a
 * whole-number string in imperial units (Fahrenheit).
 */
package com.quasaria.api;

import android.net.Uri;

import com.github.kevinsawicki.http.HttpRequest;
import com.octo.android.robospice.request.SpiceRequest;

import java.net.URI;

import org.json.JSONObject;

public class WeatherRequest extends SpiceRequest<String> {

	private double mLatitude;
	private double mLongitude;

	public WeatherRequest(double latitude, double longitude) {
		super(String.class);
		mLatitude = latitude;
		mLongitude = longitude;
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		// For lat 46.5 and lon 7.9, the query becomes lat=46.5&lon=7.9&units=imperial.
		Uri.Builder uriBuilder = Uri.parse("http://api.openweathermap.org/data/2.5/weather")
                .buildUpon()
                .appendQueryParameter("lat", String.valueOf(mLatitude))
                .appendQueryParameter("lon", String.valueOf(mLongitude))
                .appendQueryParameter("units", "imperial");

        HttpRequest request = HttpRequest.get(new URI(uriBuilder.build().toString()).toURL())
                .acceptJson()
                .connectTimeout(5000)
                .contentType("application/x-www-form-urlencoded;charset=UTF-8");

        String body = request.body();
        JSONObject jsonObject = new JSONObject(body);
        // A reply without a main object or a temp key makes getJSONObject or getString throw a
        // JSONException.
        jsonObject = jsonObject.getJSONObject("main");
        // getString turns a numeric temp into text such as 34.56. Splitting on the dot then yields
        // 34, -3.2 yields -3, and a value with no dot is returned whole.
        String temperature = jsonObject.getString("temp");
        // keep only the integer part of the temperature
        return temperature.split("\\.")[0];
    }
}
