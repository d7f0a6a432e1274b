/*
 * Handles each push intent on the IntentService worker thread. It wraps non-empty extras in a
 * Notification model and posts a system notification that opens HomeScreen with that model
 * attached. It then completes the wakeful intent so that GcmBroadcastReceiver's wake lock is
 * released. A static counter rotates the pending-intent request codes and notification ids, so
 * several notifications can be shown side by side.
 */
package selvavo.com.massapp;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import selvavo.com.massapp.modelo.Notification;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 0;
	/**
	 * Static, so it is shared by every service instance and by both notification methods.
	 * activateNotification keeps it within 0..9.
	 */
	public static int numMessages = 0;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	private final String TAG = "GcmIntentService";

	/**
	 * Holds the model built from the most recently handled intent.
	 */
	private Notification notify = null;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (!extras.isEmpty()) {
			notify = new Notification(extras);

            Log.i(TAG, "Received: " + extras.toString());
            activateNotification(notify);

			Log.i(TAG, "YA FUE MOSTRADO");
		}
		// Placed outside the if, so the wake lock is released for intents with empty extras too.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	@SuppressWarnings("deprecation")
	private void activateNotification(Notification notify) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);


		Intent _homeIntent = new Intent(this, HomeScreen.class);
		_homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		_homeIntent.putExtra("display_notification", notify.getNotificationId());
		_homeIntent.putExtra("notification", notify);

		// The request code is the counter before it advances. Distinct codes give distinct pending
		// intents, so FLAG_UPDATE_CURRENT does not overwrite the extras of another visible
		// notification. For example, with the counter at 3, the code is 3 and the counter becomes
		// 4.
		PendingIntent contentIntent = PendingIntent.getActivity(this, numMessages,
				_homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Cycle the counter through 0..9 so pending intents and notification ids rotate
		if (numMessages < 9) {
			numMessages++;
		} else {
			numMessages = 0;
		}

		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(notify.getTitle())
				.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(notify.getMessage()))
				.setContentText(notify.getMessage());


		mBuilder.setCategory(NotificationCompat.CATEGORY_SOCIAL);
		mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		mBuilder.setAutoCancel(true);
		mBuilder.setNumber(numMessages);
		mBuilder.setContentIntent(contentIntent);

		// The id uses the counter after it advances, plus 2, so ids range over 2..11. For example,
		// with the counter at 9, it resets to 0 and the id is 2. These ids never equal
		// NOTIFICATION_ID (0), which sendNotification and cancelNotification use.
		mNotificationManager.notify(
				numMessages+2,
				mBuilder.build());
	}

	// Put the message into a notification and post it.
	@SuppressWarnings("deprecation")
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);


		Intent _homeIntent = new Intent(this, HomeScreen.class);
		_homeIntent.putExtra("display_notification", NOTIFICATION_ID);
			// Request code 0 and flags 0 reuse a single pending intent across calls.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				_homeIntent, 0);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_create_video)
				.setContentTitle("GCM Notification")
				.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(msg))
				.addAction(R.mipmap.ic_launcher, "Gracias!", contentIntent)
				.setContentText(msg);
		// Pre-increments the shared counter without wrapping it back to 0.
		mBuilder.setNumber(++numMessages);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	protected void cancelNotification(){
        Log.i("Cancel", "notification");
		// Requires mNotificationManager to be set by an earlier notification call on this
		// instance. Only the id-0 notification is cancelled.
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
}
