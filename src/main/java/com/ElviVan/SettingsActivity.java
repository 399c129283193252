/*
 * Settings screen for the dialer. onCreate copies the static SIP fields of mTelDialerPlusActivity
 * into edit boxes, and the Save button writes them back through SaveSettings, which also triggers
 * a reconnect and switches to tab 2. For base users, the operator code shown and typed is only the
 * part that follows GlobalConfiguration.baseOperatorCode. The sign-up and recharge buttons open
 * the operator's URL in MyWebView, and pressing back asks before exiting the process.
 */
package com.ElviVan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {
	private EditText iOperatorCodeEdit = null;
	private EditText iSipUsernameEdit = null;
	private EditText iSipPasswordEdit = null;
	private EditText iSipPhoneNoEdit = null;
	private EditText iSipBalanceUrlEdit = null;
	private EditText iSipIPEdit = null;
	private EditText iSipPortEdit = null;
	
	/**
	 * Saves nothing unless the parsed operator code is positive; aDirectDial only suppresses the
	 * toast on failure.
	 */
	final void SaveSettings(boolean aDirectDial)
	{
		String operatorCodeStr = iOperatorCodeEdit.getText().toString();
		
		if ( operatorCodeStr == null )
			operatorCodeStr = "";
		
		long operatorCodeTemp = 0;
		
		// For base users, the typed digits are appended to the base code: with base 12, typing
		// "3a4" gives 12 → 123 → 1234. Non-digits are skipped, so for other users "3a4" gives 34.
		if ( GlobalConfiguration.isBaseUser == true )
			operatorCodeTemp = GlobalConfiguration.baseOperatorCode;
		
		for (int i=0; i < operatorCodeStr.length(); i++ )
		{
			if ((operatorCodeStr.charAt(i) >= '0') && (operatorCodeStr.charAt(i) <= '9') )
			{
				operatorCodeTemp *= 10;
				operatorCodeTemp += ( operatorCodeStr.charAt(i) - '0');
			}
		}
		
		// We must have a valid operator
		if (operatorCodeTemp <= 0 )
		{
			if (aDirectDial == false)
				Toast.makeText(getApplicationContext(), "Enter valid operator code !!!",Toast.LENGTH_SHORT).show();
			
			return ;
		}
		
		int operatorClass = 0;
		// First compare the operator codes
		if ( operatorCodeTemp < mTelDialerPlusActivity.iOperatorCode )
			operatorClass = -1;
		else if ( operatorCodeTemp == mTelDialerPlusActivity.iOperatorCode )
			operatorClass = 0;
		else
			operatorClass = 1;
		
		mTelDialerPlusActivity.iOperatorCode = operatorCodeTemp;
		mTelDialerPlusActivity.iSipUsername.compareTo(iSipUsernameEdit.getText().toString());
		mTelDialerPlusActivity.iSipUsername = iSipUsernameEdit.getText().toString();
		mTelDialerPlusActivity.iSipPassword.compareTo(iSipPasswordEdit.getText().toString());
		mTelDialerPlusActivity.iSipPassword = iSipPasswordEdit.getText().toString();
		mTelDialerPlusActivity.iSipPhoneNo.compareTo(iSipPhoneNoEdit.getText().toString());
		mTelDialerPlusActivity.iSipPhoneNo = iSipPhoneNoEdit.getText().toString();
		
		// IP, port and balance URL are stored only for test-type operator codes, even though their
		// edit boxes are filled for every type.
		if ( mTelDialerPlusActivity.iOperatorCodeType == mTelDialerPlusActivity.OPERATOR_CODE_TYPE_TEST )
		{
			mTelDialerPlusActivity.iSipIP.compareTo(iSipIPEdit.getText().toString());
			mTelDialerPlusActivity.iSipIP = iSipIPEdit.getText().toString();
			mTelDialerPlusActivity.iSipPort.compareTo(iSipIPEdit.getText().toString());
			mTelDialerPlusActivity.iSipPort = iSipPortEdit.getText().toString();
			mTelDialerPlusActivity.iSipBalanceUrl.compareTo(iSipBalanceUrlEdit.getText().toString());
			mTelDialerPlusActivity.iSipBalanceUrl = iSipBalanceUrlEdit.getText().toString();
		}

		// Reconnect using the new provider settings.
		if ( MainActivity.iActivity != null )
		{
			mTelDialerPlusActivity.firstLoadOnStartUp = false;
			MainActivity.iActivity.ReConnect();
			MainActivity.tabHost.setCurrentTab(2);
		}
	}

	/**
	 * Uses the sign-up URL of the current dialer, if one exists, and shows a toast instead of
	 * opening a page when it is null or empty; both paths return false.
	 */
	final boolean SignUP()
	{
		String signUpURL = "";
		
		if ( mTelDialerPlusActivity.qDialerActivity != null )
			signUpURL = mTelDialerPlusActivity.qDialerActivity.SignUpUrl();
		
		Log.e("", "Signup URL:");
		Log.e("", "a:"+signUpURL);
		
		if ( signUpURL == null || signUpURL.equals(""))
		{
			Toast.makeText(getApplicationContext(), "No SignUp URL is set for this Operator Code",Toast.LENGTH_SHORT).show();
			return false;
		}
		
		Intent intent = new Intent(getApplicationContext(), MyWebView.class);
		intent.putExtra("WEB_URL", signUpURL);
		startActivity(intent);
		return false;
	}
	
	/**
	 * Same flow as SignUP, but with the recharge URL.
	 */
	final boolean recharge()
	{
		String rechargeUrl = "";
		if ( mTelDialerPlusActivity.qDialerActivity != null )
			rechargeUrl = mTelDialerPlusActivity.qDialerActivity.RechargeUrl();
		
		Log.e("", "rechageURL:");
		Log.e("", "a:"+rechargeUrl);

		if ( rechargeUrl == null || rechargeUrl.equals(""))
		{
			Toast.makeText(getApplicationContext(), "No Reharge URL is set for this Operator Code",Toast.LENGTH_SHORT).show();
			return false;
		}
		
		Intent intent = new Intent(getApplicationContext(), MyWebView.class);
		intent.putExtra("WEB_URL", rechargeUrl);
		startActivity(intent);
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 	builder.setCancelable(true);
	 	builder.setTitle("Confirmation");
	 	builder.setIcon(R.drawable.app_icon);
		builder.setInverseBackgroundForced(true);
		builder.setMessage("Do you want to exit?");
	 	
		builder.setPositiveButton("Yes",
			new DialogInterface.OnClickListener()
			{
	 			public void onClick(DialogInterface dialog, int which)
				{    	        	
	 				dialog.dismiss();
	 				// Ends the whole process, not only this activity.
	 				System.exit(1);
				}
	 		});

		builder.setNegativeButton("No",
			new DialogInterface.OnClickListener()
			{
	 			public void onClick(DialogInterface dialog, int which)
				{
	 				dialog.dismiss();
				}
	 		});

		builder.create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		iOperatorCodeEdit = (EditText)findViewById(R.id.editText_operator_code);
		TextView operatorCodetext = (TextView) findViewById(R.id.textOprCodeSip);

		// Hides the operator code box and its label; SaveSettings still reads the box's text.
		if ( GlobalConfiguration.isPlutinumUser )
		{
			iOperatorCodeEdit.setVisibility(View.GONE);
			operatorCodetext.setVisibility(View.GONE);
		}

		iSipUsernameEdit = (EditText)findViewById(R.id.editText_sip_username);
		iSipPasswordEdit = (EditText)findViewById(R.id.editText_sip_password);
		iSipPhoneNoEdit = (EditText)findViewById(R.id.editText_sip_phoneno);
		iSipIPEdit = (EditText)findViewById(R.id.editText_sip_ip);
		iSipPortEdit = (EditText)findViewById(R.id.editText_sip_port);
		iSipBalanceUrlEdit = (EditText)findViewById(R.id.editText_sip_balanceurl);

		if ( iOperatorCodeEdit != null )
		{
			if ( GlobalConfiguration.isBaseUser == true )
			{
				// Shows the stored code with the base prefix removed, for example stored 1234 with
				// base 12 shows "34". A stored code that is not longer than the base shows an
				// empty box.
				if ( ( mTelDialerPlusActivity.iOperatorCode > 0 ) &&
						( String.valueOf(mTelDialerPlusActivity.iOperatorCode).length() > String.valueOf(GlobalConfiguration.baseOperatorCode).length() ))
				{
					iOperatorCodeEdit.setText(String.valueOf(mTelDialerPlusActivity.iOperatorCode).substring(String.valueOf(GlobalConfiguration.baseOperatorCode).length()));
				}
				else
				{
					iOperatorCodeEdit.setText("");
				}
			}
			else
			{
				if ( mTelDialerPlusActivity.iOperatorCode > 0 )
					iOperatorCodeEdit.setText(String.valueOf(mTelDialerPlusActivity.iOperatorCode));
				else
					iOperatorCodeEdit.setText("");
			}
		}
		if ( iSipUsernameEdit != null )
			iSipUsernameEdit.setText(mTelDialerPlusActivity.iSipUsername);
		if ( iSipPasswordEdit != null )
			iSipPasswordEdit.setText(mTelDialerPlusActivity.iSipPassword);
		if ( iSipPhoneNoEdit != null )
			iSipPhoneNoEdit.setText(mTelDialerPlusActivity.iSipPhoneNo);
		if ( iSipIPEdit != null )
			iSipIPEdit.setText(mTelDialerPlusActivity.iSipIP);
		if ( iSipPortEdit != null )
			iSipPortEdit.setText(mTelDialerPlusActivity.iSipPort);
		if ( iSipBalanceUrlEdit != null )
			iSipBalanceUrlEdit.setText(mTelDialerPlusActivity.iSipBalanceUrl);

		Button saveButton  = (Button)findViewById(R.id.sip_save);
		Button backButton  = (Button)findViewById(R.id.sip_back);
		Button signUpButton  = (Button)findViewById(R.id.sip_signup);
		Button rechargeButton  = (Button)findViewById(R.id.sip_recharge);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity.tabHost.setCurrentTab(2);
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				SaveSettings(false);
				// Switches to tab 2 even when SaveSettings rejected the operator code.
				MainActivity.tabHost.setCurrentTab(2);
			}
		});

		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				SignUP();
			}
		});

		rechargeButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				recharge();
			}
		});
	}
}
