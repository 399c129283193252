/*
 * Launches the system contact picker, limited to phone entries, each time this tab resumes. When a
 * pick comes back, it reads that row's number and display name through the content resolver. The
 * number is cut down to its digits. The result goes into static fields shared with
 * mTelDialerPlusActivity and into its name and number form, and then the tab host switches to
 * index tabId. The form's current values are cached first, so a cancelled or empty pick writes
 * them back unchanged.
 */
package com.ElviVan;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Display;
import android.widget.TabHost;

public class ContactListActivity extends Activity {
	public static TabHost tabHost;
	public static int screenHeight = 480;
	/**
	 * Index 2 is the dialpad tab, given the order in which MainActivity adds its tabs.
	 */
	public static int tabId = 2;
	public static String iContactNameCache;
	public static String iContactNoCache;

	int pickRequestCode = 1;

	public void ShowContacts() {

		Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		// Setting the phone content type makes the picker return a phone data row, whose last path
		// segment is matched against Phone._ID below.
		pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(pickContactIntent, pickRequestCode);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Seeding the caches from the form means every path below, including a cancel or an empty
		// cursor, still has values to write back.
		iContactNameCache = mTelDialerPlusActivity.contactNameForm.getText().toString();
		iContactNoCache = mTelDialerPlusActivity.contactNumber.getText().toString();

		if (requestCode == pickRequestCode) {

			if (resultCode == RESULT_OK) {

				Uri uri = data.getData();

				String id = uri.getLastPathSegment();

				Cursor cursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null, ContactsContract.CommonDataKinds.Phone._ID + "=?",
						new String[] { id }, null);

				if (!cursor.moveToFirst()) {
					cursor.close();
					return;
				} else {

					do {

						int phoneNumberColumn = cursor
								.getColumnIndex(Phone.NUMBER);

						int displayName = cursor
								.getColumnIndex(Phone.DISPLAY_NAME);

						String iTempNumberCache;
						if (phoneNumberColumn < 0) {
							iTempNumberCache = "";
						} else {
							iTempNumberCache = cursor
									.getString(phoneNumberColumn);
						}

						String iTempNameCache;
						if (displayName < 0) {
							iTempNameCache = "";
						} else {
							iTempNameCache = cursor.getString(displayName);
						}

						String iFinalNumber = "";

						// Keep only the digits of the phone number
						for (int i = 0; i < iTempNumberCache.length(); i++) {
							// Example: "+1 (555) 010-2000" becomes "15550102000".
							if (iTempNumberCache.charAt(i) >= '0'
									&& iTempNumberCache.charAt(i) <= '9') {
								iFinalNumber += iTempNumberCache.charAt(i);
							}
						}

						// Rows with no digits are skipped; the first row with at least one digit
						// wins and ends the loop.
						if (iFinalNumber.length() > 0) {
							iContactNameCache = iTempNameCache;
							iContactNoCache = iFinalNumber;
							break;
						}

					} while (cursor.moveToNext());
					cursor.close();

				}
			} 
			
		}
		
		mTelDialerPlusActivity.conName=iContactNameCache;
		mTelDialerPlusActivity.conMobileno=iContactNoCache;
		mTelDialerPlusActivity.contactNumber.setText(iContactNoCache);
		mTelDialerPlusActivity.contactNameForm.setText(iContactNameCache);
		
		
		MainActivity.tabHost.setCurrentTab(tabId);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so the picker opens each time this tab becomes active again.
		ShowContacts();
	}


}
