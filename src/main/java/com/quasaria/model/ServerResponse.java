package com.quasaria.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerResponse {
	public static final String TAG = ServerResponse.class.getSimpleName();

	private int error;
	private String message;
	private JSONArray dataArray;
	private JSONObject profile;
	private Banner banner;
	private JSONObject data;
	private int daysThisSeason;
	private String stringData;

	/**
	 * Constructor that takes a JSONObject as a parameter and fills out all data
	 * members based off of the {@code JSONObject}.
	 * 
	 * @param jsonResponse
	 *            - The JSON response from the server that will be parsed.
	 */
	public ServerResponse(JSONObject jsonResponse) {

		// A response without an "error" key reads as 0.
		error = jsonResponse.optInt("error", 0);

		message = jsonResponse.optString("message", "");
		dataArray = jsonResponse.optJSONArray("data");

		JSONObject jsonReturn = jsonResponse.optJSONObject("return");
		if (jsonReturn != null) {
			profile = jsonReturn.optJSONObject("profile");
		}

		// Banner fields are read from the top level of the response. A response with no usable
		// "id" leaves banner null.
		try {
			banner = new Banner(jsonResponse);
		} catch (Exception e) {
			banner = null;
		}

		// Resolution order: "data" as an array, then "data" as an object, then "pins". For
		// {"data":"ok"} both dataArray and data stay null and stringData is "ok". When "data" is
		// an array and no "pins" object exists, stringData also holds the array's JSON text.
		if (dataArray == null) {
			data = jsonResponse.optJSONObject("data");
		}

		if (data == null) {
			data = jsonResponse.optJSONObject("pins");
		}

		daysThisSeason = jsonResponse.optInt("daysInSeason");

		if (data == null) {
			stringData = jsonResponse.optString("data");
		}

	}

	/**
	 * Only dataArray is set here, so error reads 0 and the other getters return null.
	 */
	public ServerResponse(JSONArray responseArray) {
		// Wraps a response whose top level is an array.
		dataArray = responseArray;
	}

	/**
	 * Gets the value of {@code error} data member from user JSON response from
	 * server.
	 * 
	 * @return The value of the error message held in the {@code error} field.
	 */
	public int getError() {
		return error;
	}

	/**
	 * Gets the value of {@code message} data member from user JSON response
	 * from server.
	 * 
	 * @return The value of the message held in the {@code message} field.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the value of {@code JSONArray} data member from user JSON response
	 * from server.
	 * 
	 * @return The value of the message held in the {@code dataArray} field.
	 */
	public JSONArray getDataArray() {
		return dataArray;
	}

	/**
	 * Gets the value of {@code profile} data member from user JSON response
	 * from server.
	 * 
	 * @return The value of the message held in the {@code profile} field.
	 */
	public JSONObject getProfile() {
		return profile;
	}

	/**
	 * Gets the value of {@code banner} data member from user JSON response
	 * from server.
	 * 
	 * @return The value held in the {@code banner} field.
	 */
	public Banner getBanner() {
		return banner;
	}

	/**
	 * Gets the value of {@code data} data member from user JSON response
	 * from server.
	 * 
	 * @return The value held in the {@code data} field.
	 */
	public JSONObject getData() {
		return data;
	}

	public int getDaysThisSeason() {
		return daysThisSeason;
	}

	public String getStringData() {
		return stringData;
	}
}
