/*
 * Full-screen in-call view showing the callee's name, number, status and duration, copied from
 * mTelDialerPlusActivity's static fields. It drives the call through
 * mTelDialerPlusActivity.qDialerActivity: ending it, toggling the loudspeaker, and sending DTMF
 * tones from a twelve-key pad. onCreate inflates the layout, wires the buttons and keys, and
 * prepares a proximity wake lock. onResume and onPause register and unregister the proximity
 * listener, which holds the lock while the sensor reads near and releases it otherwise. Leaving
 * through End call or Back finishes the activity and switches MainActivity's tab host to tab 2.
 */
package com.ElviVan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CallScreen extends Activity implements View.OnTouchListener,SensorEventListener{

	Button endCallButton;	
	ImageView speakerButton;
	ImageView dialpadButton;
	
	/**
	 * Being static, this would keep the last instance's value, so onCreate resets it to false to
	 * match the hidden dialpad.
	 */
	public static boolean showDialpadInternal;
	public static String lastduration = "";
	public static String duration = "0.0";	
	public static String status = "",callstatus="",calleestatus="";
	
	public static String conName = "";
	public static String conMobileno= "";
	public static String contactNO="";
	public static TextView callermobilenumberForm,lastdurationForm;
	public static TextView durationForm,calleestatusForm,callernameForm;
	public static EditText contactNumber;
	private final Handler iRefreshFromThreadHandler = new Handler();
    LinearLayout key0Layout; 
    LinearLayout key1Layout; 
    LinearLayout key2Layout;
    LinearLayout key3Layout; 
    LinearLayout key4Layout; 
    LinearLayout key5Layout; 
    LinearLayout key6Layout; 
    LinearLayout key7Layout; 
    LinearLayout key8Layout; 
    LinearLayout key9Layout; 
    LinearLayout keyStarLayout;
    LinearLayout keyHashLayout;
    LinearLayout dialpadLayout,dialpadHolder;
    View contentView;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Fallback level, used only if reading the PowerManager constant by reflection fails.
     */
    private int            proximityWakeLockLevel = 0x00000020;
    private boolean isInBackground = false;
    /**
     * Set true once the view is built and set false only by End call; Back leaves it unchanged.
     */
    public static boolean callingInterfaceshown = false;
	@SuppressLint("NewApi")
    @SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lets the call screen appear over the lock screen, wake the display and keep it on while
		// shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		// Inflated with the application context and no parent; it becomes the content view only at
		// the end of onCreate, after all views are wired.
		contentView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.calling_tab, null);
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		 try {
	           // Reads the constant through reflection; if the field is missing or unreadable, any
	           // Throwable is ignored and the default level is kept.
	           proximityWakeLockLevel = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
	        } catch (Throwable ignored) {
	        }
		// The lock is created here but not acquired; onSensorChanged acquires and releases it.
		wakeLock = powerManager.newWakeLock(proximityWakeLockLevel,getLocalClassName());
		
		durationForm = (TextView) contentView.findViewById(R.id.duration);		
		calleestatusForm = (TextView) contentView.findViewById(R.id.callstatus);
		callernameForm = (TextView) contentView.findViewById(R.id.callername);
		callermobilenumberForm = (TextView) contentView.findViewById(R.id.callermobilenumber);
		// Requires mTelDialerPlusActivity.contactNameForm to exist already, since its text is read
		// here.
		callernameForm.setText(mTelDialerPlusActivity.contactNameForm.getText());
		callermobilenumberForm.setText(mTelDialerPlusActivity.lastCallNumber);
		calleestatusForm.setText(mTelDialerPlusActivity.callstatus);
		durationForm.setText(mTelDialerPlusActivity.duration);
		
		speakerButton = (ImageView) contentView.findViewById(R.id.ic_speaker);
		
		dialpadButton = (ImageView) contentView.findViewById(R.id.ic_dialpad);
		
		dialpadLayout = (LinearLayout) contentView.findViewById(R.id.dialpad_layout);
		dialpadHolder = (LinearLayout) contentView.findViewById(R.id.dialpad_ringt);
		// The dialpad starts hidden, in step with showDialpadInternal being set false below.
		dialpadLayout.setVisibility(View.GONE);
		
		endCallButton = (Button) contentView.findViewById(R.id.rl_endcall);	
		
		showDialpadInternal = false;
		init_calling_dtmf(contentView);

		callingInterfaceshown = true;
		
		// Ends the call, marks the interface as closed, finishes this activity and brings the tab
		// host to tab 2.
		endCallButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				mTelDialerPlusActivity.qDialerActivity.EndCall();
				callingInterfaceshown = false;
				finish();		
				MainActivity.tabHost.setCurrentTab(2);
			}
		});
		
		speakerButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {			
				
				// Both icons are reset first. The speaker icon then changes to speaker_off only
				// when the loudspeaker is being turned on: off to on shows speaker_off, while on
				// to off leaves speaker_on.
				speakerButton.setImageResource(R.drawable.speaker_on);
				dialpadButton.setImageResource(R.drawable.dialpad_off);
				if (mTelDialerPlusActivity.qDialerActivity.IsLoudSpeaker()) {
					mTelDialerPlusActivity.qDialerActivity.SetLoudSpeaker(false);				
				} else {
					mTelDialerPlusActivity.qDialerActivity.SetLoudSpeaker(true);
					speakerButton.setImageResource(R.drawable.speaker_off);
				}
			}
		});
		
		dialpadButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {				
				
				speakerButton.setImageResource(R.drawable.speaker_on);
				dialpadButton.setImageResource(R.drawable.dialpad_off);
				// Toggles on the static flag: false shows the pad and sets dialpad_on, true hides
				// it again.
				if(showDialpadInternal == false) {
					dialpadButton.setImageResource(R.drawable.dialpad_on);
					dialpadLayout.setVisibility(View.VISIBLE);
					showDialpadInternal = true;
					// The holder is made visible through post, so it runs on the UI thread after
					// the current click is handled and the pad layout is already visible.
					dialpadHolder.post(new Runnable() {
						
						public void run() {
							dialpadHolder.setVisibility(View.VISIBLE);
						}
					});
				} else {
					dialpadLayout.setVisibility(View.GONE);
					showDialpadInternal = false;
				}
			}
		});
		setContentView(contentView);
	}

	/**
	 * Registers this activity as touch listener on all twelve keys; this must run on the inflated
	 * view before any key can send tones.
	 */
	public void init_calling_dtmf(View view) {
		key1Layout = (LinearLayout) view.findViewById(R.id.key1);
		key1Layout.setOnTouchListener(this);
		key2Layout = (LinearLayout) view.findViewById(R.id.key2);
		key2Layout.setOnTouchListener(this);
		key3Layout = (LinearLayout) view.findViewById(R.id.key3);
		key3Layout.setOnTouchListener(this);
		key4Layout = (LinearLayout) view.findViewById(R.id.key4);
		key4Layout.setOnTouchListener(this);
		key5Layout = (LinearLayout) view.findViewById(R.id.key5);
		key5Layout.setOnTouchListener(this);
		key6Layout = (LinearLayout) view.findViewById(R.id.key6);
		key6Layout.setOnTouchListener(this);
		key7Layout = (LinearLayout) view.findViewById(R.id.key7);
		key7Layout.setOnTouchListener(this);
		key8Layout = (LinearLayout) view.findViewById(R.id.key8);
		key8Layout.setOnTouchListener(this);
		key9Layout = (LinearLayout) view.findViewById(R.id.key9);
		key9Layout.setOnTouchListener(this);
		keyStarLayout = (LinearLayout) view.findViewById(R.id.key_star);
		keyStarLayout.setOnTouchListener(this);
		key0Layout = (LinearLayout) view.findViewById(R.id.key0);
		key0Layout.setOnTouchListener(this);
		keyHashLayout = (LinearLayout) view.findViewById(R.id.key_hash);
		keyHashLayout.setOnTouchListener(this);		
	
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// A reading from -4 to 4 inclusive counts as near. For example, 0 acquires the lock
			// with a ten-minute timeout, while 5 releases it. The isHeld checks avoid acquiring
			// twice or releasing a lock not held.
			if (event.values[0] >= -4 && event.values[0] <= 4) {
				if (wakeLock != null && !wakeLock.isHeld()) {
					wakeLock.acquire(10*60*1000L /*10 minutes*/);
				}
			} else {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isInBackground = true;
		// Stops sensor events while hidden and drops the lock so the screen is not held off in the
		// background.
		mSensorManager.unregisterListener(this);
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	    
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInBackground = false;
		// Pairs with the unregister in onPause, so proximity events arrive only while this screen
		// is in front.
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	public void onBackPressed() {
		// Leaves the call running and callingInterfaceshown unchanged; only the view is closed and
		// tab 2 selected.
		finish();
		MainActivity.tabHost.setCurrentTab(2);
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Each key shows its pressed background on every event except ACTION_UP, which sends that
		// key's DTMF character and restores the normal background. For example, tapping key 5
		// shows the pressed background on down and sends "5" on up.
		switch(v.getId()) {      
		
		case R.id.key1: 
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("1");
			key1Layout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				key1Layout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;
		
		case R.id.key2:
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("2");
			key2Layout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				key2Layout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;
		
		case R.id.key3:
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("3");
			key3Layout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				key3Layout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;
		
		case R.id.key4:
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("4");
			key4Layout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				key4Layout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;
			
		case R.id.key5:
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("5");
			key5Layout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				key5Layout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;
			
		case R.id.key6:
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("6");
			key6Layout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				key6Layout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;
			
		case R.id.key7:
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("7");
			key7Layout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				key7Layout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;
			
		case R.id.key8:
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("8");
			key8Layout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				key8Layout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;
			
		case R.id.key9:
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("9");
			key9Layout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				key9Layout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;
			
		case R.id.key0:
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("0");
			key0Layout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				key0Layout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;
			
		case R.id.key_star:
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("*");
			keyStarLayout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				keyStarLayout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;
			
		case R.id.key_hash:
			if(event.getAction() == MotionEvent.ACTION_UP) {
			mTelDialerPlusActivity.qDialerActivity.SendDTMFJNI("#");
			keyHashLayout.setBackgroundResource(R.drawable.bg_dialpad_key);
    		}
			else 
				keyHashLayout.setBackgroundResource(R.drawable.bg_dialpad_key_pressed);
			break;					
		}
		
		// Consuming each event keeps the up event coming here, which is where the tone is sent.
		return true;
		
		
	}
}
