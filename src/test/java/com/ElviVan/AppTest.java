/*
 * Gives every Robolectric test of the app a fresh process and shared helpers to drive it.
 * resetProcess puts the app's statics back to their declared values before each test. endProcess
 * stops the audio singleton and the dialers' poll threads after each test, so neither reaches into
 * the next one. Tests call start() first, then act through press, click, register, ring or picked,
 * and call poll() after any step whose answer comes back through the dialer's poll.
 */
package com.ElviVan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// Starts the app as Android does (MainActivity and its tabs) and lets the stack's 500 ms poll run.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;

	@Before
	public void resetProcess() {
		app = RuntimeEnvironment.getApplication();
		// Points the activity thread's system context at this test's application context, so code
		// that reaches the system context works with the same application as the rest of the test.
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
		// a new process: the statics start as they are declared
		mTelDialerPlusActivity.firstLoadOnStartUp = true;
		mTelDialerPlusActivity.iOperatorCodeType = mTelDialerPlusActivity.OPERATOR_CODE_TYPE_NOT_CHECKED;
		GlobalConfiguration.isPlutinumUser = true;
		GlobalConfiguration.isBaseUser = false;
		CallScreen.callingInterfaceshown = false;
		// A fresh dialer object, so MainActivity.iActivity holds nothing from the previous test.
		MainActivity.iActivity = new mTelDialerPlusActivity();
	}

	@After
	public void endProcess() throws InterruptedException {
		// Reads the private static singleton by reflection; it is null when no code in the test
		// created it.
		QAudioHandler audio = ReflectionHelpers.getStaticField(QAudioHandler.class, "instance");
		if (audio != null)
			audio.Stop();
		// Clears the singleton so that the next test's getInstance builds a new handler instead of
		// reusing a stopped one.
		ReflectionHelpers.setStaticField(QAudioHandler.class, "instance", null);
		stopPollThreads();
	}

	// ends the dialers' polls, so that none posts a refresh into the next test
	protected static void stopPollThreads() throws InterruptedException {
		// A thread counts as a dialer poll when any frame of its current stack is
		// mTelDialerPlusActivity.run; all other threads are left alone.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement frame : thread.getStackTrace())
				if (frame.getClassName().equals(mTelDialerPlusActivity.class.getName()) && frame.getMethodName().equals("run")) {
					thread.interrupt();
					// Waits at most 2000 ms; a thread that is still alive after that is left
					// running.
					thread.join(2000);
				}
	}

	// Exit ends the process: a security manager turns System.exit into an exception here
	static void assertExits(Runnable exit) {
		// checkPermission allows everything, so installing this manager and the test's other calls
		// go through; only checkExit throws, and it carries the exit status in its message.
		SecurityManager manager = new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(manager);
		try {
			exit.run();
			// fail throws an AssertionError, not a SecurityException, so the catch below does not
			// swallow it.
			org.junit.Assert.fail("no exit");
		} catch (SecurityException e) {
			// Only status 1 passes; an exit with any other status fails the test.
			org.junit.Assert.assertEquals("exit 1", e.getMessage());
		} finally {
			// Removes the manager in every case, so later tests can exit and check permissions
			// normally.
			System.setSecurityManager(null);
		}
	}

	protected static MainActivity start() {
		// setup() runs create, start, resume and makes the activity visible, as a launch does; the
		// tabs and the dialer are built during it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		poll();
		return main;
	}

	protected static mTelDialerPlusActivity dialer() {
		return mTelDialerPlusActivity.qDialerActivity;
	}

	// lets the dialer's poll deliver what the stack has to tell (and polls once more, for a slow machine)
	protected static void poll() {
		try {
			// 600 ms is longer than the 500 ms poll, so at least one poll has run before the
			// redraw below.
			Thread.sleep(600);
		} catch (InterruptedException e) {
		}
		// Asks for the redraw directly, so what the stack reported is drawn even if the poll
		// thread's own post has not arrived yet.
		dialer().RedrawRequestFromThread();
		// Runs every task posted to the main looper, including the redraw requested above.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void press(View key) {
		// A down and then an up event at (0, 0) with event time 0, so a key that reacts to touch
		// events sees one full tap; performClick alone would not reach those listeners.
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	protected static void click(android.app.AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the main looper so that work the button's handler posts has run before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the host's default ringtone, then the service started as the switch does for an incoming call
	protected org.robolectric.android.controller.ServiceController<RingtonePlayingService> ring() {
		// Stores a ringtone URI in the settings and gives media info with a 60000 ms duration to
		// both that URI and DEFAULT_RINGTONE_URI, so the player can prepare either source; the
		// ring stream volume is set to 5 so it is not zero.
		android.net.Uri tone = android.net.Uri.parse("content://media/internal/audio/media/1");
		android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.System.RINGTONE, tone.toString());
		for (android.net.Uri uri : new android.net.Uri[] { tone, android.provider.Settings.System.DEFAULT_RINGTONE_URI })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).setStreamVolume(android.media.AudioManager.STREAM_RING, 5, 0);
		// Creates the service and then delivers one start command with flags 0 and start id 1.
		return Robolectric.buildService(RingtonePlayingService.class).create().startCommand(0, 1);
	}

	protected Intent nextStarted() {
		// Returns the oldest started intent not yet read, or null when none is left; tests call it
		// to drop the permission request and the splash before they look for their own intent.
		return shadowOf(app).getNextStartedActivity();
	}

	// registers with the settings tab, as a user does at the first start
	protected static void register(String user, String password) {
		// Tab index 3 is the settings tab.
		MainActivity.tabHost.setCurrentTab(3);
		View settings = MainActivity.tabHost.getCurrentView();
		((android.widget.EditText) settings.findViewById(R.id.editText_sip_username)).setText(user);
		((android.widget.EditText) settings.findViewById(R.id.editText_sip_password)).setText(password);
		settings.findViewById(R.id.sip_save).performClick();
		// Registration is answered asynchronously, so poll() lets the dialer show its result
		// before register returns.
		poll();
	}

	// the device's contacts: row 1 has a number, row 2 has none
	public static class Contacts extends android.content.ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns are _id, the phone number and the display name, in that order.
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { "_id", Phone.NUMBER, Phone.DISPLAY_NAME });
			// args[0] is the id taken from the picked URI; any id other than 1 or 2 gives an empty
			// cursor. The provider needs at least one selection argument.
			if (args[0].equals("1"))
				cursor.addRow(new Object[] { 1, "+1 (555) 0123", "Ann" });
			else if (args[0].equals("2"))
				cursor.addRow(new Object[] { 2, "", "Nobody" });
			return cursor;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	protected static Intent picked(int id) {
		// Installs Contacts under com.android.contacts, the authority of Phone.CONTENT_URI, so the
		// app's queries for the picked row reach it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// The result's data is Phone.CONTENT_URI with the id appended: for example, picked(1) ends
		// in "/1", and the provider then answers with Ann's row.
		return new Intent().setData(android.net.Uri.withAppendedPath(Phone.CONTENT_URI, String.valueOf(id)));
	}
}
