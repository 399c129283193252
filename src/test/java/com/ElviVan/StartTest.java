package com.ElviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void startShowsTabsSplashAndAsksForSettings() throws Exception {
		MainActivity main = start();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
		assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(5, MainActivity.tabHost.getTabWidget().getTabCount());
		assertEquals("calllog", ((TextView) MainActivity.tabHost.getTabWidget().getChildTabViewAt(0).findViewById(R.id.txtTabText)).getText().toString());
		// built-in operator code, no user yet: the stack asks for the settings
		assertEquals(3, MainActivity.tabHost.getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SettingsActivity);
		assertEquals("Enter user and password", ((TextView) dialer().findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void splashFinishesAfterThreeSeconds() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Thread.sleep(3200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}
}
