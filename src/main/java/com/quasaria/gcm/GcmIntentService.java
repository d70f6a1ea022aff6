/*
 * Handles incoming GCM intents on the service's worker thread and turns them into notifications
 * and local broadcasts. When the extras are not empty, the message type picks the branch.
 * Send-error and deleted messages become a dashboard notification whose text is the dumped extras.
 * A "message" push with type "reward" is broadcast locally and then shown as a notification that
 * opens the pins list. A push with type "message" becomes a notification that opens the dashboard.
 * Every branch ends in showNotification, which reads the "message" extra as text, and the
 * receiver's wake lock is released after the branching.
 */
package com.quasaria.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quasaria.R;
import com.quasaria.ui.activity.DashboardActivity;
import com.quasaria.ui.activity.PinsListActivity;
import com.quasaria.util.LogHelper;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Logcat TAG
	 */
	private static final String TAG = GcmIntentService.class.getSimpleName();

	/**
	 * Every notification is posted under this one ID, so each new notification replaces the one
	 * still showing.
	 */
	public static int NOTIFICATION_ID = 1;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		/* Get our GCM message */
		String messageType = gcm.getMessageType(intent);

		// A message with no extras skips every branch but still reaches the wake lock release
		// below.
		if (!extras.isEmpty()) {
			/*
			 * Filter and process the messages based off of the GCM message type
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// sendNotification stores this text under the "message" extra, which
				// showNotification then uses as the notification body.
				sendNotification("Send error: " + extras.toString());

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server: " + extras.toString());

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && extras.containsKey("type")
					&& extras.get("type").equals("reward")) {
				LogHelper.i(TAG, "Received: " + extras.toString());

				// sendBroadCastWithPins adds NEW_REWARD_KEY to this same bundle, so the pins
				// notification built next carries the flag as well.
				sendBroadCastWithPins(extras);

				sendPinsNotification(extras);

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && extras.containsKey("type")
					&& extras.get("type").equals("message")) {
				LogHelper.i(TAG, "Received: " + extras.toString());

				// The notification text is the push's own "message" extra; if that extra is
				// absent, the body is empty.
				sendDashboardNotification(extras);
			}
		}

		/*
		 * Release the wake lock provided by the WakefulBroadcastReceiver.
		 */
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg) {
		showNotification(new Intent(this, DashboardActivity.class).putExtra("message", msg));
	}

	private void sendBroadCastWithPins(Bundle extras) {
		Intent i = new Intent("NEW_REWARDS");
		// This changes the bundle taken from the incoming intent rather than a copy.
		extras.putBoolean("NEW_REWARD_KEY", true);
		i.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	private void sendPinsNotification(Bundle extras){
		Intent i = new Intent(this, PinsListActivity.class);
		extras.putBoolean("NEW_REWARD_KEY", true);
		i.putExtras(extras);
		showNotification(i);
	}
	
	private void sendDashboardNotification(Bundle extras) {
			Intent i = new Intent(this, DashboardActivity.class);
			
			i.putExtras(extras);
			
			// With SINGLE_TOP, a dashboard already on top of its task receives the intent through
			// onNewIntent instead of a new instance being started.
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			showNotification(i);
	}

	private void showNotification(Intent intent) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent for the same
		// activity and swaps in the newest extras. For example, two reward pushes both open the
		// pins list with the second push's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Stays empty when there is no "message" extra, as with a reward push that carries none,
		// giving a notification with a title only.
		String message = "";
		
		Bundle extras = intent.getExtras();
		
		if(extras != null && extras.containsKey("message")) {
			message = extras.getString("message");
		} 
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message).setAutoCancel(true);

		builder.setContentIntent(contentIntent);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
	
	@SuppressWarnings("deprecation")
	private boolean isActivityActive(String activityName) {
		boolean returnValue = false;
		
		// Reads the class name of the top activity in the most recent task and compares it
		// case-insensitively with the given name.
		String currentActivityName = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1)
				.get(0).topActivity.getClassName();
		
		LogHelper.d(TAG, "CURRENT Activity ::" + currentActivityName);
		
		if(currentActivityName.equalsIgnoreCase(activityName)) {
			returnValue = true;
		}
		
		return returnValue;
	}
	
}
