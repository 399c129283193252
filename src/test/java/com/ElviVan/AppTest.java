package com.ElviVan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

// Starts the app as Android does (MainActivity and its tabs) and lets the stack's 500 ms poll run.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;

	@Before
	public void resetProcess() {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
		// a new process: the statics start as they are declared
		mTelDialerPlusActivity.firstLoadOnStartUp = true;
		mTelDialerPlusActivity.iOperatorCodeType = mTelDialerPlusActivity.OPERATOR_CODE_TYPE_NOT_CHECKED;
		GlobalConfiguration.isPlutinumUser = true;
		GlobalConfiguration.isBaseUser = false;
		CallScreen.callingInterfaceshown = false;
		MainActivity.iActivity = new mTelDialerPlusActivity();
	}

	@After
	public void stopPollThreads() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement frame : thread.getStackTrace())
				if (frame.getClassName().equals(mTelDialerPlusActivity.class.getName()) && frame.getMethodName().equals("run"))
					thread.interrupt();
	}

	protected static MainActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		poll();
		return main;
	}

	protected static mTelDialerPlusActivity dialer() {
		return mTelDialerPlusActivity.qDialerActivity;
	}

	// lets the dialer's poll deliver what the stack has to tell
	protected static void poll() {
		try {
			Thread.sleep(700);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void press(View key) {
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	// registers with the settings tab, as a user does at the first start
	protected static void register(String user, String password) {
		MainActivity.tabHost.setCurrentTab(3);
		View settings = MainActivity.tabHost.getCurrentView();
		((android.widget.EditText) settings.findViewById(R.id.editText_sip_username)).setText(user);
		((android.widget.EditText) settings.findViewById(R.id.editText_sip_password)).setText(password);
		settings.findViewById(R.id.sip_save).performClick();
		poll();
	}
}
