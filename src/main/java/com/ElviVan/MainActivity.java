/*
 * Builds the tabbed main screen, where each tab hosts one activity launched by intent and shows a
 * custom indicator inflated from a shared layout. On creation it shows the splash screen if
 * mTelDialerPlusActivity.firstLoadOnStartUp is set and asks for any runtime permissions not yet
 * granted. It then adds five tabs and opens the dialpad at index 2. The TabHost sits in a static
 * field that other activities use to switch tabs, and every tab change hides the soft keyboard.
 */
package com.ElviVan;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends TabActivity {

	public static int screenHeight = 480;
	public static int tabId = 2;
	/**
	 * Shared instance that MoreActivity calls to reconnect.
	 */
	public static mTelDialerPlusActivity iActivity = new mTelDialerPlusActivity();
	int permissionRequestCode = 1;
	/**
	 * Set by addTab; ContactListActivity and MoreActivity read it to change the current tab.
	 */
	public static TabHost tabHost;
	public static boolean contact;
	String[] requiredPermissions = {


			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS,
	
			android.Manifest.permission.READ_PHONE_STATE,
			android.Manifest.permission.RECORD_AUDIO,
			android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
			android.Manifest.permission.INTERNET,
	

	};

	// This method is used to add a tab to the main tab host
	private void addTab(String labelId, int drawableId, Class<?> intent) {
		tabHost = getTabHost();
		Intent iIntent = new Intent(MainActivity.this, intent);
		// The tag is "tab" plus the label, so "dialpad" gives "tabdialpad".
		TabHost.TabSpec iTabspecObj = tabHost.newTabSpec("tab" + labelId);

		LayoutInflater iLayoutCreator = LayoutInflater.from(MainActivity.this);
		// Inflated with attachToRoot false, so the tab host, not the inflater, adds the view to
		// the widget.
		View iTabViewObject = iLayoutCreator.inflate(R.layout.tabwidget,
				getTabWidget(), false);
		TextView label;
		ImageView logo;
		label = (TextView) iTabViewObject.findViewById(R.id.txtTabText);
		label.setText(labelId);

		logo = (ImageView) iTabViewObject.findViewById(R.id.txtTabIcon);
		logo.setImageResource(drawableId);

		iTabspecObj.setIndicator(iTabViewObject);
		iTabspecObj.setContent(iIntent);
		tabHost.addTab(iTabspecObj);
	}

	public void switchTab(int tab) {
		tabHost.setCurrentTab(tab);
	}

	public static boolean hasPermissions(Context context, String... permissions) {
		// A null context or permission list yields true; otherwise the first permission not
		// granted returns false.
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	private void setTabs() {

		// The call order fixes the indexes: calllog 0, contact 1, dialpad 2, sett 3, more 4.
		addTab("calllog", R.drawable.ic_tab_call, CallLogActivity.class);
		addTab("contact", R.drawable.ic_tab_contact,
				ContactListActivity.class);
		addTab("dialpad", R.drawable.ic_tab_dialpad,
				mTelDialerPlusActivity.class);
		addTab("sett", R.drawable.ic_tab_manager, SettingsActivity.class);
		addTab("more", R.drawable.ic_tab_more, MoreActivity.class);
	}

	// This Method is used to show splash Screen
	private void showSplashScreen() {
		try {

			Intent iSplashActivity = new Intent(MainActivity.this,
					SplashActivity.class);
			// Any exception while starting the splash screen is swallowed so creation continues.
			startActivityForResult(iSplashActivity, 100);

		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		if(mTelDialerPlusActivity.firstLoadOnStartUp)
		{
			showSplashScreen();
		}
		
			if (!hasPermissions(this, requiredPermissions)){
				// The request is asynchronous; layout and tabs are set up below without waiting
				// for the user's answer.
				ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
			}

		setContentView(R.layout.maintabhostdesign);
		
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		// setTabs must run before tabHost is used, since addTab assigns it.
		setTabs();
		tabHost.setCurrentTab(2);

		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Closes any soft keyboard still shown when the user switches tabs.
				imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
			
			}
		});


	}
}
