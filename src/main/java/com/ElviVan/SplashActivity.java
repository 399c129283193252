/*
 * Shows the splash layout, then closes itself after about three seconds. A background thread
 * sleeps and posts finish() back through a Handler created on the activity's thread.
 */
package com.ElviVan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity implements
		Runnable {

	private final Handler iRefreshFromThreadHandler = new Handler();

	private Runnable iRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_splash);
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		try
		{
			Thread.sleep(3000);
		} catch (Exception ex) {
		}
		// finish() runs on the thread that created the handler, not on this sleeping thread; an
		// interrupted sleep finishes early.
		iRefreshFromThreadHandler.post(iRefreshRunnable);
	}

}
