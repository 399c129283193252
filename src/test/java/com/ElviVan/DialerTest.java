/*
 * Checks the dialer tab: the keypad, backspace, add contact, dialing, the texts the stack sends,
 * logging of calls, the options menu, the back key, the show button and the operator code dialog.
 * It also checks incoming calls, the proximity sensor, calling from the log, from contacts and the
 * IVR number, and that settings and logs survive a restart. Logs and settings are read from the
 * "QTelDialer" preferences under the keys dial_log, call_log and dialer_settings.
 */
package com.ElviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialerTest extends AppTest {

	private static String text(int id) {
		return ((TextView) dialer().findViewById(id)).getText().toString();
	}

	private static void dial(String number) {
		((EditText) dialer().findViewById(R.id.txtContactNo)).setText(number);
		press(dialer().findViewById(R.id.buttoncall));
	}

	@Test
	public void dialPadInsertsAtCursorAndBackspaceClears() {
		start();
		EditText number = (EditText) dialer().findViewById(R.id.txtContactNo);
		// Digits 1 to 9, star and hash; 0 is not pressed, which gives "123456789*#".
		int[] keys = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
				R.id.button7, R.id.button8, R.id.button9, R.id.buttonstar, R.id.buttonhash };
		for (int key : keys)
			press(dialer().findViewById(key));
		assertEquals("123456789*#", number.getText().toString());
		// With the cursor at 0, pressing 5 inserts it at the front: "123456789*#" becomes
		// "5123456789*#".
		number.setSelection(0);
		press(dialer().findViewById(R.id.button5));
		assertEquals("5123456789*#", number.getText().toString());

		View key = dialer().findViewById(R.id.button1);
		// Only a down event: the key shows red_circle while it is held.
		key.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(R.drawable.red_circle, shadowOf(key.getBackground()).getCreatedFromResId());

		View backspace = dialer().findViewById(R.id.buttonbackspace);
		register("ann", "secret"); // saving the settings lets backspace clear a picked name
		mTelDialerPlusActivity.contactNameForm.setText("Ann");
		// A click removes only the last character, "#", and also clears the name.
		backspace.performClick();
		assertEquals("5123456789*", number.getText().toString());
		assertEquals("", text(R.id.txtContactName));
		mTelDialerPlusActivity.contactNameForm.setText("Ann");
		// A long click clears the whole number, not just one character.
		backspace.performLongClick();
		assertEquals("", number.getText().toString());
		assertEquals("", text(R.id.txtContactName));
	}

	@Test
	public void addContactOpensShowOrCreateOnlyWithNumber() {
		start();
		nextStarted();
		nextStarted();
		press(dialer().findViewById(R.id.buttonaddcontact));
		// With an empty number, add contact starts nothing.
		assertNull(nextStarted());
		((EditText) dialer().findViewById(R.id.txtContactNo)).setText("5551234");
		press(dialer().findViewById(R.id.buttonaddcontact));
		Intent intent = nextStarted();
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, intent.getAction());
		assertEquals("tel:5551234", intent.getDataString());
		// The contact app is told to create a contact, not just to show one.
		assertTrue(intent.getBooleanExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, false));
	}

	@Test
	public void callWritesDialLogReachesStackAndOpensCallScreen() {
		start();
		register("ann", "secret");
		nextStarted();
		nextStarted();
		press(dialer().findViewById(R.id.buttoncall));
		// Call with an empty number starts no call screen.
		assertNull(nextStarted());
		mTelDialerPlusActivity.contactNameForm.setText("Bob");
		dial("5551234");
		// Each dial log entry starts with name@number@; here the name is the one set on the form,
		// "Bob".
		String log = app.getSharedPreferences("QTelDialer", 0).getString("dial_log", "");
		assertTrue(log, log.startsWith("Bob@5551234@"));
		assertEquals(CallScreen.class.getName(), nextStarted().getComponent().getClassName());
		poll();
		assertEquals("Connected", text(R.id.textView2));
		assertEquals("5551234", text(R.id.textView2rything));
		assertTrue(text(R.id.textView1).startsWith("5551234 Connected"));
		// The duration has the form "00 M:0d S", since fewer than ten seconds have passed.
		assertTrue(text(R.id.textView5), text(R.id.textView5).matches("00 M:0\\d S"));
	}

	@Test
	public void stackTextsSetStatusBalanceAndCompany() {
		start();
		assertEquals("Enter user and password", text(R.id.textView2));
		register("ann", "secret");
		assertEquals("Registered", text(R.id.textView2));
		assertEquals("Balance: 5.00", text(R.id.textView7));
		assertEquals("ElviVan VoIP", text(R.id.textView4));
		assertEquals("ann", text(R.id.textView1));
		// the stack asked to save the settings
		assertTrue(app.getSharedPreferences("QTelDialer", 0).getString("dialer_settings", "").contains("ann\nsecret"));
	}

	@Test
	public void endedCallIsLoggedOnlyFromOneSecond() throws Exception {
		start();
		register("ann", "secret");
		dial("5551234");
		poll();
		// This call ends at once, under one second, so call_log stays empty.
		dialer().EndCall();
		poll();
		assertEquals("", app.getSharedPreferences("QTelDialer", 0).getString("call_log", ""));
		dial("5551234");
		// Waiting 1 s makes the second call last long enough to be logged.
		Thread.sleep(1000);
		poll();
		dialer().EndCall();
		poll();
		assertEquals("Call ended", text(R.id.textView2));
		String log = app.getSharedPreferences("QTelDialer", 0).getString("call_log", "");
		// With no name set, the entry is "Unknown@5551234@…" followed by the duration and a
		// newline, for example "00 M:01 S".
		assertTrue(log, log.matches("Unknown@5551234@.* 00 M:0[1-9] S\n"));
		// iCallLogStr[0] holds the newest entry without its trailing newline.
		assertEquals(log.trim(), dialer().iCallLogStr[0]);
		// an incoming call that follows is not logged under the number dialed before
		ring();
		dialer().incomingCallingInterface();
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.buttonAnswer).performClick();
		Thread.sleep(1000);
		poll();
		dialer().onBackPressed();
		poll();
		// call_log still holds only the dialed call's entry.
		assertEquals(log, app.getSharedPreferences("QTelDialer", 0).getString("call_log", ""));
	}

	@Test
	public void optionsMenuSettingsReconnectExit() {
		start();
		MainActivity.tabHost.setCurrentTab(2);
		// Item 1000 opens the settings tab (index 3).
		dialer().onOptionsItemSelected(new RoboMenuItem(1000));
		assertEquals(3, MainActivity.tabHost.getCurrentTab());
		mTelDialerPlusActivity.iSipUsername = "ann";
		mTelDialerPlusActivity.iSipPassword = "secret";
		// Item 1001 reconnects with the credentials set just above, which the next poll shows as
		// "Registered".
		dialer().onOptionsItemSelected(new RoboMenuItem(1001));
		poll();
		assertEquals("Registered", text(R.id.textView2));
		// Item 1005 ends the process with status 1.
		assertExits(() -> dialer().onOptionsItemSelected(new RoboMenuItem(1005)));
		assertFalse(dialer().OnDialerExitJNI()); // the stack was told
		assertFalse(dialer().iAudioPlayer.iRunning);
	}

	@Test
	public void backKeyAsksToExitOrEndsCall() {
		start();
		register("ann", "secret");
		dialer().onBackPressed();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Do you want to exit?", shadowOf(confirm).getMessage().toString());
		click(confirm, AlertDialog.BUTTON_NEGATIVE);
		// The negative button closes the question and leaves the dialer running.
		assertFalse(dialer().isFinishing());
		dial("5551234");
		poll();
		// During a call, back ends the call instead of asking to exit.
		dialer().onBackPressed();
		poll();
		assertEquals("Call ended", text(R.id.textView2));
	}

	@Test
	public void showButtonSavesAndReopensLongClickMakesItTheDialer() {
		MainActivity main = start();
		nextStarted();
		nextStarted();
		mTelDialerPlusActivity.iSipUsername = "ann";
		// Show sets MainActivity.contact, starts MainActivity again and saves settings that begin
		// with the operator code and the username.
		dialer().findViewById(R.id.buttonShow).performClick();
		assertTrue(MainActivity.contact);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(app.getSharedPreferences("QTelDialer", 0).getString("dialer_settings", "").startsWith("23986\nann\n"));
		// Puts a different dialer in iActivity, so the long click below can be seen restoring this
		// one.
		MainActivity.iActivity = new mTelDialerPlusActivity();
		MainActivity.tabHost.setCurrentTab(4);
		dialer().findViewById(R.id.buttonShow).performLongClick();
		assertEquals(dialer(), MainActivity.iActivity);
		assertEquals(2, MainActivity.tabHost.getCurrentTab());
	}

	@Test
	public void settingsAndLogsAreReadBackAtNextStart() throws Exception {
		// The controller is kept so that this first start can be taken through pause, stop and
		// destroy later.
		org.robolectric.android.controller.ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		poll();
		register("ann", "secret");
		dial("5551234");
		poll();
		// a new start of the process: the first one ends, and its dialer's poll with it
		Thread refresh = dialer().iRefreshThread;
		first.pause().stop().destroy();
		refresh.join(2000);
		assertFalse(refresh.isAlive());
		shadowOf(android.os.Looper.getMainLooper()).idle(); // a refresh that the ended poll posted last runs on its own dialer
		// Resets the start-up flag and blanks the username, so the next start must read both back
		// from the saved settings.
		mTelDialerPlusActivity.firstLoadOnStartUp = true;
		mTelDialerPlusActivity.iSipUsername = "";
		start();
		assertEquals("ann", mTelDialerPlusActivity.iSipUsername);
		assertEquals("Registered", text(R.id.textView2));
		assertTrue(dialer().iDialLogStr[0].startsWith("Unknown@5551234@"));
		assertEquals(23986, mTelDialerPlusActivity.iOperatorCode);
	}

	@Test
	public void operatorCodeDialogSavesCodeAndRefusesWrongOne() {
		// A user who is not platinum is asked for an operator code by a dialog at start.
		GlobalConfiguration.isPlutinumUser = false;
		start();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etTest)).setText("23986");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(23986, mTelDialerPlusActivity.iOperatorCode);
		assertTrue(app.getSharedPreferences("QTelDialer", 0).getString("dialer_settings", "").startsWith("23986\n"));

		// As a base user with base code 23000, "00986" leaves the code at 23986, and entering
		// 23000 itself gives the "Invalid operator code" toast.
		GlobalConfiguration.isBaseUser = true;
		GlobalConfiguration.baseOperatorCode = 23000;
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etTest)).setText("00986");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(23986, mTelDialerPlusActivity.iOperatorCode);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etTest)).setText("23000");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Invalid operator code", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void incomingCallDeclineSpeakerAnswer() throws Exception {
		start();
		register("ann", "secret");
		ring();
		dialer().incomingCallingInterface();
		AlertDialog incoming = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		incoming.findViewById(R.id.buttonDecline).performClick();
		// Declining stops RingtonePlayingService.
		assertEquals(RingtonePlayingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		poll();
		assertEquals("Call declined", text(R.id.textView2));

		dialer().incomingCallingInterface();
		incoming = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		View speaker = incoming.findViewById(R.id.button_speaker);
		// Three presses: on, off, on, so the speaker is on when Answer is pressed; the check below
		// shows the loudspeaker is off after answering.
		speaker.performClick();
		assertTrue(dialer().IsLoudSpeaker());
		assertEquals(R.drawable.speakeron, shadowOf(speaker.getBackground()).getCreatedFromResId());
		speaker.performClick();
		assertFalse(dialer().IsLoudSpeaker());
		speaker.performClick();
		incoming.findViewById(R.id.buttonAnswer).performClick();
		// Answering closes the dialog and stops the ringtone service.
		assertFalse(incoming.isShowing());
		assertFalse(dialer().IsLoudSpeaker());
		assertEquals(RingtonePlayingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		poll();
		// Two polls, so the answered call has shown its status and has run at least one second.
		poll();
		assertEquals("Incoming Connected..", text(R.id.textView2));
		assertTrue(text(R.id.textView5), text(R.id.textView5).matches("00 M:0[1-9] S"));
		// the call ends: its timer stops
		dialer().onBackPressed();
		poll();
		// The duration text is read after the end; after 1.2 s more it has not changed.
		String ended = text(R.id.textView5);
		Thread.sleep(1200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(ended, text(R.id.textView5));
	}

	@Test
	public void proximityTakesAndReleasesWakeLockInCall() {
		start();
		register("ann", "secret");
		android.hardware.Sensor proximity = ShadowSensor.newInstance(android.hardware.Sensor.TYPE_PROXIMITY);
		// Outside a call, even a reading of 0 takes no wake lock.
		dialer().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0 }).build());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		dial("5551234");
		poll();
		dialer().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0 }).build());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// A reading of 5 releases the lock that 0 took during the call.
		dialer().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5 }).build());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void callFromLogCallIvrAndShowContacts() {
		start();
		register("ann", "secret");
		// The log line "Bob Smith 5551234" becomes the name "Bob Smith" and the number "5551234".
		dialer().CallFromLog("Bob Smith 5551234\n");
		assertEquals("Bob Smith", text(R.id.txtContactName));
		assertEquals("5551234", text(R.id.txtContactNo));

		dialer().ShowContacts();
		assertEquals(Intent.ACTION_PICK, nextStarted().getAction());
		// Contact 2 has an empty number, so the number field keeps "5551234".
		dialer().onActivityResult(1, android.app.Activity.RESULT_OK, picked(2));
		assertEquals("5551234", text(R.id.txtContactNo));
		// Ann's "+1 (555) 0123" keeps only its digits: "15550123".
		dialer().onActivityResult(1, android.app.Activity.RESULT_OK, picked(1));
		assertEquals("15550123", text(R.id.txtContactNo));
		assertEquals("Ann", text(R.id.txtContactName));

		// The IVR call dials 1800300 and writes nothing to dial_log.
		dialer().CallIVR();
		poll();
		assertTrue(text(R.id.textView1).startsWith("1800300 Connected"));
		assertEquals("", app.getSharedPreferences("QTelDialer", 0).getString("dial_log", ""));
	}
}
