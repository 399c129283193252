/*
 * Checks the start of the app as a launch runs it: first the permission request, then the splash,
 * five tabs with their labels and icons, and the settings tab chosen because no user is set. It
 * also checks that changing tab hides the soft keyboard, and that the splash finishes on its own
 * after about three seconds.
 */
package com.ElviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void startShowsTabsSplashAndAsksForSettings() throws Exception {
		MainActivity main = start();
		// The permission request is started before the splash, so it is read first.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
		assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(5, MainActivity.tabHost.getTabWidget().getTabCount());
		android.view.View tab = MainActivity.tabHost.getTabWidget().getChildTabViewAt(0);
		assertEquals("calllog", ((TextView) tab.findViewById(R.id.txtTabText)).getText().toString());
		// Each tab view has a text and an icon; the first tab is "calllog" with ic_tab_call.
		assertEquals(R.drawable.ic_tab_call, shadowOf(((ImageView) tab.findViewById(R.id.txtTabIcon)).getDrawable()).getCreatedFromResId());
		// built-in operator code, no user yet: the stack asks for the settings
		assertEquals(3, MainActivity.tabHost.getCurrentTab());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof SettingsActivity);
		assertEquals("Enter user and password", ((TextView) dialer().findViewById(R.id.textView2)).getText().toString());
		// changing tab hides the soft keyboard
		InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the keyboard for the number field first, so its hiding on a tab change can be
		// seen.
		keyboard.showSoftInput(dialer().findViewById(R.id.txtContactNo), 0);
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		MainActivity.tabHost.setCurrentTab(2);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void splashFinishesAfterThreeSeconds() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Sleeps 3200 ms, past the splash's three seconds, then idles the looper so the delayed
		// finish runs.
		Thread.sleep(3200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}
}
