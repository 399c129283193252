/*
 * Checks every tab: the call log with its dialed and called lists and its clearing, the contacts
 * tab handing a picked number to the dialer, the settings tab saving and opening pages, and the
 * more tab's reconnect, pages, about and exit. It also checks the web view and the about screen.
 * Tabs are reached through the MainActivity that owns the tab host, and the log's rows are read
 * only once its loading dialog has closed.
 */
package com.ElviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TabsTest extends AppTest {

	private static Activity tab(int index) {
		MainActivity.tabHost.setCurrentTab(index);
		// The tab's activity is the current one of the LocalActivityManager belonging to the
		// MainActivity that owns the tab host.
		return ((MainActivity) MainActivity.tabHost.getContext()).getLocalActivityManager().getCurrentActivity();
	}

	// waits for the log to load in the background, then reads its rows
	private static String rows(CallLogActivity log) throws Exception {
		// Waits at most 100 rounds of 30 ms, about 3 s, idling the looper each time so the
		// background load can post its result.
		for (int i = 0; i < 100 && log.loadingDialog.isShowing(); i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(log.loadingDialog.isShowing());
		ListView list = (ListView) log.findViewById(R.id.lvListItem);
		String rows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row through the adapter and joins name, number and date with "|", one
			// row per line.
			View row = list.getAdapter().getView(i, null, list);
			rows += ((TextView) row.findViewById(R.id.calllog_name)).getText() + "|" + ((TextView) row.findViewById(R.id.calllog_number)).getText()
					+ "|" + ((TextView) row.findViewById(R.id.calllog_date)).getText() + "\n";
		}
		return rows;
	}

	private static void touch(View view) {
		// Only an up event: these views react to it alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static void assertAsksToExit(Activity activity) {
		activity.onBackPressed();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Do you want to exit?", shadowOf(confirm).getMessage().toString());
		click(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(confirm.isShowing());
	}

	@Test
	public void callLogShowsBothLogsAndCleansUp() throws Exception {
		start();
		register("ann", "secret");
		((EditText) dialer().findViewById(R.id.txtContactNo)).setText("5551234");
		press(dialer().findViewById(R.id.buttoncall));
		Thread.sleep(1000);
		poll();
		dialer().EndCall();
		poll();
		CallLogActivity log = (CallLogActivity) tab(0);
		View dialed = log.findViewById(R.id.linearLayout1), called = log.findViewById(R.id.linearLayout2);
		// linearLayout2 lists calls with their duration; linearLayout1 lists dialed numbers with
		// an empty date.
		touch(called);
		assertTrue(rows(log), rows(log).matches("Unknown\\|5551234\\|.* 00 M:0[1-9] S\n"));
		// The chosen list's bar shows its "_on" picture and the other bar its plain one.
		assertEquals(R.drawable.dial_bar_on, shadowOf(called.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.call_bar, shadowOf(dialed.getBackground()).getCreatedFromResId());
		touch(dialed);
		assertEquals("Unknown|5551234|\n", rows(log));
		assertEquals(R.drawable.call_bar_on, shadowOf(dialed.getBackground()).getCreatedFromResId());

		// Item 2000 empties the dialed list: no rows, no dial_log key and an empty iDialLogStr[0].
		log.onOptionsItemSelected(new RoboMenuItem(2000));
		assertEquals("", rows(log));
		assertNull(app.getSharedPreferences("QTelDialer", 0).getString("dial_log", null));
		assertEquals("", dialer().iDialLogStr[0]);
		touch(called);
		// Clearing the dialed list leaves the call list as it was.
		assertTrue(rows(log).length() > 0);
		assertAsksToExit(log);
	}

	@Test
	public void contactsTabPutsPickedNumberOnDialer() {
		start();
		nextStarted();
		nextStarted();
		ContactListActivity contacts = (ContactListActivity) tab(1);
		assertEquals(Intent.ACTION_PICK, nextStarted().getAction());
		contacts.onActivityResult(1, Activity.RESULT_OK, picked(1));
		// The number keeps only its digits, the name is set, and the dialer tab (2) is shown.
		assertEquals("15550123", mTelDialerPlusActivity.contactNumber.getText().toString());
		assertEquals("Ann", mTelDialerPlusActivity.contactNameForm.getText().toString());
		assertEquals(2, MainActivity.tabHost.getCurrentTab());
		// A pick with no number and a cancelled pick both leave the dialer's fields unchanged.
		mTelDialerPlusActivity.contactNumber.setText("999");
		contacts.onActivityResult(1, Activity.RESULT_OK, picked(2));
		contacts.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals("999", mTelDialerPlusActivity.contactNumber.getText().toString());
		assertEquals("Ann", mTelDialerPlusActivity.contactNameForm.getText().toString());
	}

	@Test
	public void settingsTabShowsSavesAndOpensPages() {
		// Saved settings, one value per line, with operator code 11111, user "ann", password
		// "secret" and phone "555".
		app.getSharedPreferences("QTelDialer", 0).edit().putString("dialer_settings", "11111\nann\nsecret\n555\n\n5060\n\n").commit();
		start();
		// the platinum user's operator code stays the built-in one
		assertEquals(23986, mTelDialerPlusActivity.iOperatorCode);
		assertEquals("Registered", ((TextView) dialer().findViewById(R.id.textView2)).getText().toString());
		SettingsActivity settings = (SettingsActivity) tab(3);
		// For a platinum user the operator code field is hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.editText_operator_code).getVisibility());
		assertEquals("ann", ((TextView) settings.findViewById(R.id.editText_sip_username)).getText().toString());
		assertEquals("555", ((TextView) settings.findViewById(R.id.editText_sip_phoneno)).getText().toString());
		((EditText) settings.findViewById(R.id.editText_sip_password)).setText("");
		// a test operator code saves the IP too
		mTelDialerPlusActivity.iOperatorCodeType = mTelDialerPlusActivity.OPERATOR_CODE_TYPE_TEST;
		((EditText) settings.findViewById(R.id.editText_sip_ip)).setText("localhost");
		// Saving stores the IP and switches to the dialer tab.
		settings.findViewById(R.id.sip_save).performClick();
		assertEquals("localhost", mTelDialerPlusActivity.iSipIP);
		assertEquals(2, MainActivity.tabHost.getCurrentTab());
		poll();
		assertEquals("Enter user and password", ((TextView) dialer().findViewById(R.id.textView2)).getText().toString());
		tab(3).findViewById(R.id.sip_back).performClick();
		assertEquals(2, MainActivity.tabHost.getCurrentTab());
		nextStarted();
		nextStarted();
		tab(3).findViewById(R.id.sip_signup).performClick();
		// The signup page is passed to the web view in the WEB_URL extra.
		assertEquals("http://localhost/elvivan/signup", nextStarted().getStringExtra("WEB_URL"));
		settings.findViewById(R.id.sip_recharge).performClick();
		assertEquals(MyWebView.class.getName(), nextStarted().getComponent().getClassName());
		assertAsksToExit(settings);
	}

	@Test
	public void settingsRefuseInvalidOperatorCodeAndUnknownOneHasNoPages() {
		GlobalConfiguration.isPlutinumUser = false;
		start();
		SettingsActivity settings = (SettingsActivity) tab(3);
		EditText code = (EditText) settings.findViewById(R.id.editText_operator_code);
		// A user who is not platinum sees the operator code field.
		assertEquals(View.VISIBLE, code.getVisibility());
		// "0" is refused with a toast; "777" is accepted and set as the operator code.
		code.setText("0");
		settings.findViewById(R.id.sip_save).performClick();
		assertEquals("Enter valid operator code !!!", ShadowToast.getTextOfLatestToast());
		code.setText("777");
		settings.findViewById(R.id.sip_save).performClick();
		assertEquals(777, mTelDialerPlusActivity.iOperatorCode);
		poll();
		settings.findViewById(R.id.sip_signup).performClick();
		// Operator code 777 has no signup or recharge page, so each button only shows a toast.
		assertEquals("No SignUp URL is set for this Operator Code", ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.sip_recharge).performClick();
		assertEquals("No Reharge URL is set for this Operator Code", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreTabReconnectPagesAboutAndExit() {
		start();
		nextStarted();
		nextStarted();
		Activity more = tab(4);
		mTelDialerPlusActivity.iSipUsername = "ann";
		mTelDialerPlusActivity.iSipPassword = "secret";
		// Reconnect uses the credentials set above, switches to the dialer tab and, after the
		// poll, shows "Registered".
		touch(more.findViewById(R.id.reconnectButton));
		assertEquals(2, MainActivity.tabHost.getCurrentTab());
		poll();
		assertEquals("Registered", ((TextView) dialer().findViewById(R.id.textView2)).getText().toString());
		press(more.findViewById(R.id.rechargeButton));
		assertEquals("http://localhost/elvivan/recharge", nextStarted().getStringExtra("WEB_URL"));
		// press sends a down and an up, yet only one page is started.
		assertNull(nextStarted()); // one tap, one page
		touch(more.findViewById(R.id.rateButton));
		assertEquals("http://localhost/elvivan/rate", nextStarted().getStringExtra("WEB_URL"));
		touch(more.findViewById(R.id.aboutButton));
		assertEquals(About.class.getName(), nextStarted().getComponent().getClassName());
		assertAsksToExit(more);
		touch(more.findViewById(R.id.exitButton));
		// The exit dialog's positive button ends the process with status 1.
		assertExits(() -> click((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE));
	}

	@Test
	public void moreTabSaysWhenNoPageIsSet() {
		// Without the platinum user there are no recharge or rate pages.
		GlobalConfiguration.isPlutinumUser = false;
		start();
		Activity more = tab(4);
		touch(more.findViewById(R.id.rechargeButton));
		assertEquals("No Reharge URL is set for this Operator Code", ShadowToast.getTextOfLatestToast());
		touch(more.findViewById(R.id.rateButton));
		assertEquals("No Rate URL is set for this Operator Code", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webViewLoadsUrlAndAboutShowsNameAndVersion() {
		MyWebView web = Robolectric.buildActivity(MyWebView.class,
				new Intent(app, MyWebView.class).putExtra("WEB_URL", "http://localhost/elvivan/rate")).setup().get();
		// The web view is the first child of the content view; its last loaded URL must be the
		// WEB_URL extra.
		android.webkit.WebView view = (android.webkit.WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://localhost/elvivan/rate", shadowOf(view).getLastLoadedUrl());
		About about = Robolectric.buildActivity(About.class).setup().get();
		// The about screen's first view shows the app's name and version.
		assertEquals("ElviVan 1.0", ((TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
	}
}
