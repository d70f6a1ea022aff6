/*
 * Builds a banner from a JSON object. Only "id" is required, because getInt throws when it is
 * missing; every other field falls back to 0 or "" when absent.
 */
package com.quasaria.model;

import org.json.JSONObject;

public class Banner {
	public int id = -1;
	public int size;
	public String site;
	public String imageUrl;
	public int counter;
	public int resortId;

	public Banner(JSONObject data) throws Exception {
		this.id = data.getInt("id");
		this.size = data.optInt("size");
		this.site = data.optString("site");
		this.imageUrl = data.optString("image");
		this.counter = data.optInt("counter");
		this.resortId = data.optInt("resort_id");

	}
}
