/*
 * Presents the More tab's image buttons for reconnecting, recharging, rating, an about screen and
 * exiting. Rate and recharge ask the shared mTelDialerPlusActivity instance for a URL and open it
 * in MyWebView, or show a toast when none is available. Reconnect delegates to
 * MainActivity.iActivity and then returns to the dialpad tab. Exiting, from the button or the back
 * key, goes through the same Yes/No dialog and ends the process on Yes.
 */
package com.ElviVan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class MoreActivity extends Activity {

	ImageView reconnectButton,rechargeButton,rateButton,aboutButton,exitButton;

	/**
	 * Returns false on every path; the touch listeners ignore the result.
	 */
	final boolean rate() {
		
		String rateUrl="";
	
		mTelDialerPlusActivity iQActivity = mTelDialerPlusActivity.qDialerActivity;

		// Without the shared dialer instance the URL stays empty and the toast branch runs.
		if (iQActivity != null) {
			rateUrl = iQActivity.rateUrl();
		}
		
		Log.e("","rateURL:");
		Log.e("","a:"+rateUrl);

		// Null and empty URLs both count as unset.
		if (rateUrl != null && !rateUrl.equals("")) {
			Intent iInt = new Intent(getApplicationContext(), MyWebView.class);
			// The address travels to the web view activity in the WEB_URL extra.
			iInt.putExtra("WEB_URL", rateUrl);
			startActivity(iInt);
		} else {
			Toast.makeText(getApplicationContext(),
					"No Rate URL is set for this Operator Code",
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	//This method is used to open the recharge page in a webview 
	final boolean recharge() {
		
		// Mirrors rate(): stays empty unless the shared dialer instance supplies a recharge URL.
		String rechargeUrl="";
	
		mTelDialerPlusActivity iQActivity = mTelDialerPlusActivity.qDialerActivity;

		if (iQActivity != null) {
			rechargeUrl = iQActivity.RechargeUrl();
		}
		
		Log.e("","rechageURL:");
		Log.e("","a:"+rechargeUrl);

		if (rechargeUrl != null && !rechargeUrl.equals("")) {
			Intent iInt = new Intent(getApplicationContext(), MyWebView.class);
			iInt.putExtra("WEB_URL", rechargeUrl);
			startActivity(iInt);
		} else {
			Toast.makeText(getApplicationContext(),
					"No Reharge URL is set for this Operator Code",
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * Replaces the default back behaviour with an exit confirmation; on No the activity stays
	 * open.
	 */
	@Override
	public void onBackPressed() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setCancelable(true);
		adb.setTitle("Confirmation");
		adb.setIcon(R.drawable.icon);
		adb.setInverseBackgroundForced(true);
		adb.setMessage("Do you want to exit?");

		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				// Terminates the whole process with status 1 rather than finishing only this
				// activity.
				System.exit(1);
			}
		});

		adb.setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		adb.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity_layout);
		
		reconnectButton = (ImageView)findViewById(R.id.reconnectButton);
		rechargeButton = (ImageView)findViewById(R.id.rechargeButton);
		rateButton = (ImageView)findViewById(R.id.rateButton);
		aboutButton = (ImageView)findViewById(R.id.aboutButton);
		exitButton = (ImageView)findViewById(R.id.exitButton);
	
		reconnectButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger lift triggers the action; returning true for every event keeps
				// the rest of the gesture with this listener.
				if (event.getAction() != MotionEvent.ACTION_UP)
					return true;
				MainActivity.iActivity.ReConnect();	
				// Index 2 is the dialpad tab.
				MainActivity.tabHost.setCurrentTab(2);
				return true;
			}
		});
		
		rechargeButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP)
					return true;
				recharge();	
		
				return true;
			}
		});
		
		rateButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP)
					return true;
				rate();		
				return true;
			}
		});
		
		aboutButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Unlike the buttons above, this runs for any touch event delivered, not only
				// ACTION_UP.
				Intent aboutIntent = new Intent(
						getApplicationContext(),
						About.class);
				startActivity(aboutIntent);	
				return false;
			}
		});
		
		exitButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same confirmation as onBackPressed, built with MoreActivity.this because this
				// here refers to the listener.
				AlertDialog.Builder adb = new AlertDialog.Builder(MoreActivity.this);
				adb.setCancelable(true);
				adb.setTitle("Confirmation");
				adb.setIcon(R.drawable.icon);
				adb.setInverseBackgroundForced(true);
				adb.setMessage("Do you want to exit?");

				adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						System.exit(1);
					}
				});

				adb.setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});

				adb.create().show();		
				return false;
			}
		});
	}
}
