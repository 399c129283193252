package com.ElviVan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

// The start: runs MainActivity as Android launches it, lets the splash end and the stack answer,
// then prints what the screen shows. Not part of the test suite; the README says how to run it.
public class Start extends AppTest {

	@Test
	public void run() throws Exception {
		start();
		// Real three-second wait so the splash timer and background work are due before poll().
		Thread.sleep(3000);
		poll();
		System.out.println("== ElviVan: tab " + MainActivity.tabHost.getCurrentTabTag() + " ==");
		print(MainActivity.tabHost.getCurrentView());
		System.out.println("== dialer: top line, status, balance, company ==");
		// Fixed order of views, matching the heading printed just above.
		for (int id : new int[] { R.id.textView1, R.id.textView2, R.id.textView7, R.id.textView4 })
			System.out.println(((TextView) dialer().findViewById(id)).getText());
	}

	private static void print(View view) {
		// Hidden views are skipped along with their whole subtree, since this returns before the
		// recursion.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in brackets, so blank inputs still show what they are
			// for.
			System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
		} else if (view.getContentDescription() != null)
			System.out.println("[" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
