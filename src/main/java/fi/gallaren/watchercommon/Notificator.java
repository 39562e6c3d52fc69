/*
 * Posts two kinds of notification. One is a location-disabled prompt that opens system settings.
 * The other is a survey prompt, shown only after a remote check reports surveys as enabled.
 * notifyQuestionaire stores the title and text and starts an asynchronous request;
 * onRequestFinished reads survey_enabled from the JSON reply, and launchNotifyQuestionaire then
 * builds a survey URL carrying the watch and phone models. The constructor records itself as the
 * static instance, so getInstance returns null until one is built and the most recent one after
 * that.
 */
package fi.gallaren.watchercommon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class Notificator implements NetworkRequestListener {

	Context mContext;
	private static Notificator mInstance = null;
	private static String TAG = "NOTIFICATIONS";

	public Notificator( Context context ) {
		mContext = context;
		mInstance = this;
	}

	public static Notificator getInstance() {
		return mInstance;
	}


	public void notifyLocationDisabled() {
		// The fixed id 2 makes a repeat call replace the earlier location notification instead of
		// stacking, and it does not collide with the survey's id 1.
		int notificationId = 2;

		String msg     = "Enable \"Location\" to get weather forecast for your location.";
		String msgHead = "Inaccurate weather";

		Intent intentLocation = new Intent(android.provider.Settings.ACTION_SETTINGS);
		PendingIntent pendingIntentLocation = PendingIntent.getActivity(mContext, 0, intentLocation, 0);

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(mContext)
						.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle("Watcher: " + msgHead)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
						.setContentText( msg )
						.setContentIntent(pendingIntentLocation)
						.setAutoCancel(true);

		// Get an instance of the NotificationManager service
		NotificationManagerCompat notificationManager =
				NotificationManagerCompat.from(mContext);

		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	/**
	 * These hold the title and text between notifyQuestionaire and the async reply. A second call
	 * made before the first reply arrives overwrites them, so both replies use the newer values.
	 */
	String mSurveyText;
	String mSurveyTitle;

	public void notifyQuestionaire( String title, String msg ) {
		mSurveyTitle = title;
		mSurveyText  = msg;

		NetworkRequest r = new NetworkRequest();
		r.setListener(this);
		r.get(Defs.Urls.SURVEY_ENABLED);
	}

	@Override
	public void onRequestFinished(String result) {
		try {
			// An empty string from a failed request, or a reply without survey_enabled, throws
			// JSONException here, so no notification is shown.
			JSONObject jsonRoot = new JSONObject(result);
			boolean enabled = jsonRoot.getBoolean("survey_enabled");
			Log.d("NOTIFICATION", "Survey enabled:" + enabled);
			if ( enabled ) launchNotifyQuestionaire( mSurveyTitle, mSurveyText );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
	}

	private void launchNotifyQuestionaire( String title, String msg ) {
		int notificationId = 1;
		try {
			Uri.Builder b = new Uri.Builder();
			Settings settings = new Settings(mContext);
			// Example query: watch=unknown when WatchModel was never saved, and android set from
			// Settings.getDeviceModel.
			b.scheme("http").authority("survey.example").appendPath(Defs.Notification.LOCAL_PATH).appendPath(Defs.Notification.FILE)
					.appendQueryParameter("watch", settings.getString("WatchModel","unknown"))
					.appendQueryParameter("android", Settings.getDeviceModel());

			Uri uri = b.build();

			Log.d(TAG, "Notification URL: " + uri.toString());

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);


			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(mContext)
							.setSmallIcon(R.drawable.ic_notification)
							.setContentTitle(title)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
							.setContentText( msg )
							.setContentIntent(pendingIntent)
							.setAutoCancel(true);

			// Get an instance of the NotificationManager service
			NotificationManagerCompat notificationManager =
					NotificationManagerCompat.from(mContext);

			notificationManager.notify(notificationId, notificationBuilder.build());

			Log.d(TAG, "Notification sent.");
		} catch (Exception e ) {
			AnalyticsHandler.logError( e.getMessage() );
		}
	}

}
