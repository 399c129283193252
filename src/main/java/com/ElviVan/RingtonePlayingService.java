/*
 * Plays the system's default ringtone from the moment the service is started until it is
 * destroyed, keeping the current Ringtone in a static field so that onDestroy can stop it.
 */
package com.ElviVan;

import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

public class RingtonePlayingService extends Service {
	static Ringtone ringtone;

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onDestroy()
	{
		Log.e("rab", "rab service: stop");
		ringtone.stop();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		ringtone = RingtoneManager.getRingtone(getBaseContext(), notification);
		ringtone.play();
		Log.e("rab", "rab service: start");
		// START_NOT_STICKY means the system will not restart the service, or the ringtone, after
		// killing it.
		return START_NOT_STICKY;
	}
}
