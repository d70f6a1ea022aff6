/*
 * Fetches one resort's snow report with a SnowReportRequest and turns each field of the response's
 * JSON data into a text line. A non-cancelable spinner shows from onCreate until the request
 * succeeds, or fails in a way Utils.handleErrors does not take over. The SpiceManager is started
 * in onCreate and stopped in onDestroy.
 */
package com.quasaria.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.quasaria.R;
import com.quasaria.api.QuasaRiaSpiceService;
import com.quasaria.api.SnowReportRequest;
import com.quasaria.model.ServerResponse;
import com.quasaria.ui.fragment.AlertFragment;
import com.quasaria.ui.fragment.ProgressFragment;
import com.quasaria.util.Utils;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Shows each field of the resort's snow report as a labelled line.
 */
public class SnowReportActivity extends BaseActivity {

	private SpiceManager mSpiceManager = new SpiceManager(QuasaRiaSpiceService.class);
	private SnowReportRequest mSnowReportRequest;
	private ProgressFragment mProgressFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snow_report);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarCustomTitle(getString(R.string.snow_report));
		mSpiceManager.start(this);

		mProgressFragment = ProgressFragment.newInstance(getString(R.string.loading));
		mProgressFragment.show(getSupportFragmentManager(), ProgressFragment.TAG);
		// The resort comes from the "resort_id" extra, which is -1 when absent, and the session ID
		// from preferences, which is empty when absent.
		mSnowReportRequest = new SnowReportRequest(getIntent().getIntExtra("resort_id", -1),
				PreferenceManager.getDefaultSharedPreferences(this).getString("sessionID", ""));
		mSpiceManager.execute(mSnowReportRequest, mSnowReportListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSpiceManager.shouldStop();
	}

	private RequestListener<ServerResponse> mSnowReportListener = new RequestListener<ServerResponse>() {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// Utils.handleErrors receives this request and listener. On true, the spinner stays up
			// and no alert shows.
			if (!Utils.handleErrors(SnowReportActivity.this, mSpiceManager, spiceException, mSnowReportRequest, mSnowReportListener)) {
				mProgressFragment.dismiss();
				AlertFragment.newInstance(getString(R.string.error), spiceException.getCause().getMessage())
						.show(getSupportFragmentManager(), AlertFragment.TAG);
			}
		}

		@Override
		public void onRequestSuccess(ServerResponse serverResponse) {
			mProgressFragment.dismiss();
			LinearLayout llReport = (LinearLayout) findViewById(R.id.ll_report);
			JSONObject data = serverResponse.getData();
			// With null data, the spinner is already gone and the report stays empty.
			if (data == null) {
				return;
			}
			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Trace: key "base_depth" with value 120 becomes the label "base depth", and the
				// line reads "Base depth: 120".
				String label = key.replace('_', ' ');
				// Reuses the action bar title layout as a plain TextView, inflated without a
				// parent. Multi-line is switched on so long values wrap.
				TextView line = (TextView) View.inflate(SnowReportActivity.this, R.layout.action_bar_title, null);
				line.setSingleLine(false);
				line.setText(Character.toUpperCase(label.charAt(0)) + label.substring(1) + ": " + data.optString(key));
				llReport.addView(line);
			}
		}
	};
}
