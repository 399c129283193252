/*
 * Drives the main dialer screen of a SIP calling app on top of a native call stack loaded from
 * shared libraries. Keypad touches build the number in the contact field, and Call hands it to
 * native code and opens the CallScreen activity. A background thread wakes every 500 ms and posts
 * a refresh to the UI thread, which shows the native view string and, during a call, the elapsed
 * time. Native code reports state as newline-separated text through SetScreenTexts, which updates
 * labels, the running-state flags, the call log and the settings flow. Settings, the call log and
 * the dial log are kept as newline-joined strings in the "QTelDialer" shared preferences.
 */
package com.ElviVan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.model.VersionCodeResponse;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class mTelDialerPlusActivity extends Activity implements Runnable, OnTouchListener, SensorEventListener {
    /**
     * Filled by the URL getters near the end of the class from native strings, so they stay empty
     * until those getters run.
     */
    public static String RechargeUrl = "";
    public static String SMSUrl = "";
    public static String SignUpUrl = "";
    public static String rateUrl = "";
    TextView statusText, balanceText, companyInfoText, incomingNameText;
    TextView timerText;
    ImageView contactImage;
    TextView calleeStatusText;
    ImageView answerButton;
    ImageView declineButton;
    ImageView speakerButton;
    View callView;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    AlertDialog incomingDialog;
    /**
     * Copies of the latest company text, status and callee status taken from SetScreenTexts, kept
     * in static fields so other screens can read them without a reference to this activity.
     */
    public static String companyinfo = "";
    public static String callstatus = "";
    public static String status = "";
    public static String calleestatus = "";
    Context context;
    AlertDialog alertDialog;
    TimerTask pollTask;
    public static boolean isSettingsShow = false, showDialpadInternal = false, callingInterfaceshown = false;
    public static boolean InCallingActivity = true;
    public static boolean ArrowsActivityLoadFirst = true;
    LinearLayout answerLayout;
    LinearLayout declineLayout;
    LinearLayout oneButton;
    LinearLayout twoButton;
    LinearLayout threeButton;
    private Sensor mProximity;
    private SensorManager mSensorManager;
    LinearLayout fourButton;
    LinearLayout fiveButton;
    LinearLayout sixButton;
    LinearLayout sevenButton;
    LinearLayout eightButton;
    LinearLayout nineButton;
    LinearLayout starButton;
    LinearLayout showLogButton;
    LinearLayout hashButton;
    LinearLayout addContactButton;
    private PowerManager.WakeLock wakeLock;
    LinearLayout callButton;
    LinearLayout backspaceButton;
    TextView displayText;
    /**
     * currentState holds the latest status line, with '#' already replaced by "..".
     * onSensorChanged compares it with "Connected" and "Incoming Connected.." to decide whether
     * the proximity wake lock may be taken.
     */
    String previousState = "";
    public String currentState = "";
    /**
     * Fallback level for the proximity wake lock, used only when onCreate cannot read the platform
     * constant by reflection.
     */
    private int proximityWakeLockLevel = 0x00000020;
    /**
     * Set in onPause and cleared in onResume; while true the incoming-call timer task skips
     * posting its UI update.
     */
    private boolean isInBackground = false;
    /**
     * Set in onCreate so other classes can reach the running dialer instance through this static
     * reference.
     */
    public static mTelDialerPlusActivity qDialerActivity = null;
    /**
     * duration holds the formatted in-call time written by iRefreshRunnable. AddCallLog copies it
     * into lastduration before recording a finished call.
     */
    public static String duration = "0.0", lastduration = "";
    /**
     * Seconds counted by pollTask since an incoming call was answered. It is reset to 0 each time
     * initializeTimerTask builds a new task.
     */
    int timerTick = 0;
    Timer timer = null;
    /**
     * Created during construction on the main thread, so runnables posted to it from the Timer
     * thread run on the UI thread.
     */
    Handler uiHandler = new Handler();
    Thread iRefreshThread = null;

    /**
     * Read by the static block below and by onCreate. Answering an incoming call sets it to false.
     * Declining a call or pressing backspace sets it back to true, and onCreate then reconnects or
     * shows settings instead of restoring the saved contact.
     */
    public static boolean firstLoadOnStartUp = true;

    // native SIP stack and G.729 codec
    static {
        // Runs once when the class is initialised. firstLoadOnStartUp is declared above this
        // block, so it is already true here, and both libraries load before any native method of
        // this class is called.
        try {
            if (firstLoadOnStartUp) {
                System.loadLibrary("g729");
                System.loadLibrary("CoreStack");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the IVR number from native code. Call compares against it so IVR calls are kept out
     * of the dial log.
     */
    private static native String GetIVRNoJNI();

    static int retryCount = 3, retryLimit = retryCount;


    /**
     * Null and empty input are returned unchanged, so backspace on an empty field is a no-op. For
     * example "0123" becomes "012".
     */
    public String removeLastChar(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        return str.substring(0, str.length() - 1);
    }


    /**
     * Body of iRefreshThread, started at the end of onCreate. It loops until the sleep is
     * interrupted by onDestroy, and each pass asks the UI thread to redraw through
     * RedrawRequestFromThread.
     */
    public void run() {
        for (; ; ) {
            try {
                // An InterruptedException from this sleep is the only exit from the loop.
                Thread.sleep(500, 0);
            } catch (Exception e) {
                break;
            }
            RedrawRequestFromThread();
        }
    }

    /**
     * Capacity of both the call log and the dial log arrays. Loading, shifting and saving all stop
     * at this count, so the oldest entry beyond 30 is dropped.
     */
    public final int MAX_CALL_LOG = 30;
    QAudioHandler iAudioPlayer = null;
    private final int PICK_CONTACT = 1;
    /**
     * Runs on the UI thread about twice a second. It always refreshes displayText, and formats the
     * elapsed time only while the IN_CALL bit is set.
     */
    private Runnable iRefreshRunnable = new Runnable() {
        public void run() {
            displayText.setText(GetCurrentViewStrJNI());
            // With any running state that lacks bit 2 (for example 1 or 4), the method stops after
            // the display refresh.
            if ((GetRunningState() & RUNNING_STATE_IN_CALL) != RUNNING_STATE_IN_CALL)
                return;
            if (GetCurrentLogStrJNI().length() > 0) {
                // The native log string is read as milliseconds and must parse as a plain integer.
                // For example "3725000" becomes 3725 s, which is 62 min, so iHr=1, iMin=2, iSec=5.
                int iSec = Integer.parseInt(GetCurrentLogStrJNI());
                iSec = iSec / 1000;
                int iMin = iSec / 60;
                int iHr = iMin / 60;
                iSec = iSec % 60;
                iMin = iMin % 60;
                String sTime = "";
                // The hour part appears only when non-zero, while minutes and seconds are
                // zero-padded to two digits. The example above gives "1 H:02 M:05 S", and 65000 ms
                // gives "01 M:05 S".
                if (iHr > 0) sTime += String.valueOf(iHr) + " H:";
                if (iMin < 10) sTime += "0";
                sTime += String.valueOf(iMin) + " M:";
                if (iSec < 10) sTime += "0";
                sTime += String.valueOf(iSec) + " S";

                duration = sTime;
                // The formatted text is pushed to timerText and to CallScreen through
                // iDurationRunnable.
                iDurationThreadHandler.post(iDurationRunnable);
            }
        }
    };

    public String iContactNameCache = "";
    public String iContactNoCache = "";
    public static EditText contactNumber;
    public static TextView contactNameForm;
    EditText iOperatorCodeEdit = null;

    /**
     * Operator code types. iOperatorCodeType takes one of these from bits 8-9 of an authentication
     * callback value in SetScreenTexts. ShowSettingsForm treats NOT_CHECKED as "not verified yet".
     */
    public static final long OPERATOR_CODE_TYPE_NORMAL = 0;
    public static final long OPERATOR_CODE_TYPE_FIXED = 1;
    public static final long OPERATOR_CODE_TYPE_TEST = 2;
    public static final long OPERATOR_CODE_TYPE_NOT_CHECKED = 3;

    /**
     * -1 means no operator code. SaveSettings then writes an empty first line, and onCreate shows
     * settings rather than reconnecting while the code is not positive.
     */
    public static long iOperatorCode = -1;
    public static long iOperatorCodeType = OPERATOR_CODE_TYPE_NOT_CHECKED;
    public static String iSipUsername = "";
    public static String iSipPassword = "";
    public static String iSipPhoneNo = "";
    public static String iSipIP = "";
    public static String iSipPort = "5060";
    public static String iSipBalanceUrl = "";

    /**
     * Rebuilds iCallLogStr and iDialLogStr from the "call_log" and "dial_log" preference strings,
     * one non-blank line per entry, newest first, at most MAX_CALL_LOG each.
     */
    private void LoadCallAndDialLog() {
        int i;
        // Every slot is reset to "" first, so slots past the stored entries are empty strings
        // rather than null.
        for (i = 0; i < MAX_CALL_LOG; i++) iCallLogStr[i] = "";
        for (i = 0; i < MAX_CALL_LOG; i++) iDialLogStr[i] = "";

        SharedPreferences iPreferences = getSharedPreferences("QTelDialer", MODE_PRIVATE);
        String sCallLog = iPreferences.getString("call_log", "");
        String sPart = "";
        int iStrNo = 0;
        int iStart = 0;
        if (sCallLog != null) {
            if (sCallLog.length() > 0) {
                // A trailing newline makes the last line end with '\n', so the loop below also
                // emits it. "a\nb" is split into "a" and "b".
                sCallLog = sCallLog.concat("\n");
                for (i = 0; i < sCallLog.length() && iStrNo < MAX_CALL_LOG; i++) {
                    if (sCallLog.charAt(i) == '\n') {
                        // Blank or whitespace-only lines are skipped without using a slot, so
                        // "a\n\nb" fills slots 0 and 1.
                        sPart = sCallLog.substring(iStart, i).trim();
                        if (sPart.length() > 0) {
                            iCallLogStr[iStrNo] = sPart;
                            iStrNo++;
                        }
                        iStart = i + 1;
                    }
                }
            }
        }


        // Same parsing as above, applied to the dial log written by Call.
        sCallLog = iPreferences.getString("dial_log", "");
        sPart = "";
        iStrNo = 0;
        iStart = 0;
        if (sCallLog != null) {
            if (sCallLog.length() > 0) {
                sCallLog = sCallLog.concat("\n");
                for (i = 0; i < sCallLog.length() && iStrNo < MAX_CALL_LOG; i++) {
                    if (sCallLog.charAt(i) == '\n') {
                        sPart = sCallLog.substring(iStart, i).trim();
                        if (sPart.length() > 0) {
                            iDialLogStr[iStrNo] = sPart;
                            iStrNo++;
                        }
                        iStart = i + 1;
                    }
                }
            }
        }
    }

    /**
     * Shows a dialog asking for the operator code. Saving stores the result in iOperatorCode,
     * persists it with SaveSettings and then goes back through ShowSettingsForm, which reopens
     * this dialog while the code is still not accepted.
     */
    private void ShowOperatorForm() {

        String oOper = "";
        String oOper2 = "";


       LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        final View view = inflater.inflate(R.layout.operator_setup, null);
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle("Enter operator code")
                .setView(view)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Focus is cleared before the text is read, ahead of parsing and
                                // saving.
                                iOperatorCodeEdit.clearFocus();
                                String temp = iOperatorCodeEdit.getText().toString();
                                try {
                                    // For base users the typed text is combined with
                                    // GlobalConfiguration.baseOperatorCode. Other users' text is
                                    // parsed as the whole code.
                                    if(GlobalConfiguration.isBaseUser){
                                        // Rejected when the text is shorter than the base code's
                                        // digits or contains the base code. With base 100, "25" is
                                        // too short, and "1005" contains "100". Both show a toast
                                        // and leave iOperatorCode unchanged.
                                        if(temp.length() < (String.valueOf(GlobalConfiguration.baseOperatorCode)).length() || temp.length() !=
                                                temp.replace(String.valueOf(GlobalConfiguration.baseOperatorCode) , "").length()){
                                            Toast.makeText(mTelDialerPlusActivity.this, "Invalid operator code", Toast.LENGTH_LONG).show();
                                        }else{
                                            temp = temp.replace(String.valueOf(GlobalConfiguration.baseOperatorCode), "");
                                            // An accepted entry is added to the base code. With
                                            // base 100, "250" gives 100 + 250 = 350.
                                            iOperatorCode = GlobalConfiguration.baseOperatorCode + Long.parseLong(temp);
                                        }
                                    }else{
                                        iOperatorCode = Long.parseLong(temp);
                                    }
                                }
                                catch (Exception e2) {
                                    // Any parse failure, such as empty or non-numeric text, sets
                                    // the code to 0, which ShowSettingsForm treats as not set.
                                    iOperatorCode = 0;
                                }
                                // These run after every save press, including an invalid entry, so
                                // the current value is persisted and the form flow is
                                // re-evaluated.
                                SaveSettings();
                                ShowSettingsForm();
                            }
                        }).create();


        iOperatorCodeEdit = (EditText) view.findViewById(R.id.etTest);
        // The field is prefilled only for base users, with the stored code minus its leading
        // base-length digits. For code 100250 with base 100 it shows "250". If the code has no
        // more digits than the base, oOper2 stays empty.
        if (GlobalConfiguration.isBaseUser) {
            oOper = String.valueOf(iOperatorCode);
            if(oOper.length()>String.valueOf(GlobalConfiguration.baseOperatorCode).length()){
                oOper2 = oOper.substring(String.valueOf(GlobalConfiguration.baseOperatorCode).length());
            }
        }

        // A negative code, meaning none, leaves the field untouched.
        if (iOperatorCode >= 0)
            iOperatorCodeEdit.setText(oOper2);


        dialog.show();

    }

    /**
     * Resets every SIP setting to its default, then fills them from the "dialer_settings"
     * preference. Lines are read in the fixed order written by SaveSettings: operator code,
     * username, password, phone number, IP, port, balance URL.
     */
    private void LoadSettings() {
        // Platinum users always get the configured operator code, here and again when the first
        // stored line is read below.
        iOperatorCode = GlobalConfiguration.isPlutinumUser ? GlobalConfiguration.operatorCode: -1;
        iSipUsername = "";
        iSipPassword = "";
        iSipPhoneNo = "";
        iSipIP = "";

        iSipBalanceUrl = "";
        iSipPort = "5060";
        SharedPreferences iPreferences = getSharedPreferences("QTelDialer", MODE_PRIVATE);
        String sCallLog = iPreferences.getString("dialer_settings", "");
        String sPart = "";
        int iStart = 0;
        int i;
        int LType = 0;
        long LVal = 0;
        if (sCallLog != null) {
            if (sCallLog.length() > 0) {
                // The appended newline lets the last stored line be parsed too.
                sCallLog = sCallLog.concat("\n");
                for (i = 0; i < sCallLog.length(); i++) {
                    if (sCallLog.charAt(i) == '\n') {
                        sPart = sCallLog.substring(iStart, i);
                        if (sPart == null)
                            sPart = "";
                        // Unlike the log parser, empty lines are kept here, because each line's
                        // position decides which setting it fills.
                        sPart = sPart.trim();
                        iStart = i + 1;

                        // Digits are collected from the line and every other character is dropped.
                        // "5060a" gives 5060, and an empty line gives 0, so a saved code of -1
                        // (written as "") loads back as 0.
                        LVal = 0;
                        for (int j = 0; j < sPart.length(); j++) {
                            if (sPart.charAt(j) >= '0' && sPart.charAt(j) <= '9')
                                LVal = ((LVal * 10) + sPart.charAt(j) - '0');
                        }

                        // LType counts lines read so far and selects the target field. Only the
                        // operator code and the port use the numeric value; the others keep the
                        // trimmed text.
                        if (LType == 0) {
                            if (GlobalConfiguration.isPlutinumUser) {
                                LVal = GlobalConfiguration.operatorCode;
                            }
                            iOperatorCode = LVal;
                        } else if (LType == 1)
                            iSipUsername = sPart;
                        else if (LType == 2)
                            iSipPassword = sPart;
                        else if (LType == 3)
                            iSipPhoneNo = sPart;
                        else if (LType == 4)
                            iSipIP = sPart;
                        else if (LType == 5)
                            iSipPort = String.valueOf(LVal);
                        else if (LType == 6)
                            iSipBalanceUrl = sPart;

                        // Lines beyond the seventh still advance LType but match no branch, so
                        // they are ignored.
                        LType++;
                    }
                }
            }
        }
    }

    /**
     * Binds the views of R.layout.dialer and wires their listeners. It must run before
     * LoadSettings and the native callbacks, since those write to the TextViews looked up here.
     */
    private void init() {
        int height = getWindowManager().getDefaultDisplay().getHeight();

        contactNumber = (EditText) findViewById(R.id.txtContactNo);

        contactNumber.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                contactNumber.setInputType(InputType.TYPE_NULL); // disable soft keyboard

                contactNumber.setShowSoftInputOnFocus(true);
            }
        });


        // Screens taller than 600 pixels get 25sp text in the number field.
        if (height > 600)
            contactNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        displayText = (TextView) findViewById(R.id.textView1);


        statusText = (TextView)findViewById(R.id.textView2);
        balanceText = (TextView)findViewById(R.id.textView7);
        companyInfoText = (TextView)findViewById(R.id.textView4);
        contactNameForm = (TextView) findViewById(R.id.txtContactName);
        timerText = (TextView)findViewById(R.id.textView5);
        calleeStatusText = (TextView)findViewById(R.id.textView2rything);


        // Each keypad key routes every touch event to onTouch, which inserts the key's character
        // on release.
        oneButton = (LinearLayout) findViewById(R.id.button1);
        oneButton.setOnTouchListener(this);

        twoButton = (LinearLayout) findViewById(R.id.button2);
        twoButton.setOnTouchListener(this);

        threeButton = (LinearLayout) findViewById(R.id.button3);
        threeButton.setOnTouchListener(this);


        fourButton = (LinearLayout) findViewById(R.id.button4);
        fourButton.setOnTouchListener(this);

        fiveButton = (LinearLayout) findViewById(R.id.button5);
        fiveButton.setOnTouchListener(this);

        sixButton = (LinearLayout) findViewById(R.id.button6);
        sixButton.setOnTouchListener(this);

        sevenButton = (LinearLayout) findViewById(R.id.button7);
        sevenButton.setOnTouchListener(this);

        eightButton = (LinearLayout) findViewById(R.id.button8);
        eightButton.setOnTouchListener(this);

        nineButton = (LinearLayout) findViewById(R.id.button9);
        nineButton.setOnTouchListener(this);

        starButton = (LinearLayout) findViewById(R.id.buttonstar);
        starButton.setOnTouchListener(this);
        showLogButton = (LinearLayout) findViewById(R.id.buttonShow);


        hashButton = (LinearLayout) findViewById(R.id.buttonhash);
        hashButton.setOnTouchListener(this);

        addContactButton = (LinearLayout) findViewById(R.id.buttonaddcontact);
        addContactButton.setOnTouchListener(this);

        callButton = (LinearLayout) findViewById(R.id.buttoncall);
        callButton.setOnTouchListener(this);


        backspaceButton = (LinearLayout) findViewById(R.id.buttonbackspace);


        // Saves the current settings before opening MainActivity with its contact flag set.
        showLogButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                MainActivity.contact = true;
                SaveSettings();
                startActivity(new Intent(mTelDialerPlusActivity.this, MainActivity.class));
            }
        });


        // Opens tab 2 of MainActivity's tab host and points MainActivity at this instance.
        // Returning false leaves the long press unconsumed.
        showLogButton.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(View v) {
                MainActivity.iActivity = mTelDialerPlusActivity.this;

                MainActivity.tabHost.setCurrentTab(2);
                return false;
            }


        });


        // Deletes the last character of the number. After an answered incoming call
        // (firstLoadOnStartUp false), the first backspace also clears the shown contact name and
        // picture.
        backspaceButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if (firstLoadOnStartUp == false) {
                    contactNameForm.setText("");
                    conImage = null;
                }
                backspaceButton.setBackgroundResource(R.drawable.buttonbg);

                contactNumber.setText(removeLastChar(contactNumber.getText().toString()));
                // Resetting the flag means later presses only trim the number.
                firstLoadOnStartUp = true;
            }


        });


        // A long press empties the number, name and picture at once, and only if there is a
        // number. Returning true consumes the press.
        backspaceButton.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(View v) {
                if (contactNumber.getText().length() > 0) {
                    contactNumber.setText("");
                    contactNameForm.setText("");
                    conImage = null;
                }


                return true;
            }
        });
    }


    /**
     * Only logs a non-null version response; a null response is ignored.
     */
    private void handleSuccessResponse(VersionCodeResponse versionUpdateResponse) {
        if (versionUpdateResponse != null) {
            Log.e("TAG", "version code:::::: " + versionUpdateResponse);
        }
    }

    private void handleErrorResponse(Throwable error) {

    }

    private void showUpdateAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);
        dialog.setTitle("Update is available");
        dialog.setIcon(R.drawable.caution);
        dialog.setInverseBackgroundForced(true);
        dialog.setMessage("A new update is available in play store. Do you want to update?");
        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Stops the service that plays the incoming ringtone.
     */
    final void StopRingtone() {
        stopService(new Intent(this, RingtonePlayingService.class));
    }

    /**
     * Returns s with the character at index removed. An index outside 0..length-1 makes
     * StringBuilder.deleteCharAt throw StringIndexOutOfBoundsException.
     */
    public String RemoveChar(int index, String s) {
        return new StringBuilder(s).deleteCharAt(index).toString();
    }

    /**
     * Created on the main thread with the activity, so runnables posted from iRefreshThread run on
     * the UI thread.
     */
    private final Handler iRefreshFromThreadHandler = new Handler();

    /**
     * Called from the refresh thread every 500 ms. Each call queues one more iRefreshRunnable.
     */
    public void RedrawRequestFromThread() {
        iRefreshFromThreadHandler.post(iRefreshRunnable);
    }

    /**
     * Shows the current duration on this screen and, when CallScreen has created its duration
     * view, there as well.
     */
    private Runnable iDurationRunnable = new Runnable() {
        public void run() {
            timerText.setText(duration);
            if (CallScreen.durationForm != null) CallScreen.durationForm.setText(duration);
        }
    };

    private final Handler iDurationThreadHandler = new Handler();

    /**
     * Bit flags combined in iRunningState. A value of 3 means audio on and in a call, and 0 means
     * idle, which is what onBackPressed checks.
     */
    public static final int RUNNING_STATE_AUDIO = 1;
    public static final int RUNNING_STATE_IN_CALL = 2;
    public static final int RUNNING_STATE_AUDIO_SETTINGS = 4;
    private int iRunningState = 0;
    /**
     * Command codes carried in the low four bits of the first line passed to SetScreenTexts.
     */
    private final int CALLBACK_EVENT_AUTHENTICATION_COMPLETE = 1;
    private final int CALLBACK_EVENT_CALL_COMPLETE = 2;

    /**
     * Stores the flags and switches the audio handler on or off from bit 1 alone. State 2 disables
     * audio, state 3 enables it.
     */
    public void SetRunningState(int aState) {
        iRunningState = aState;
        if (iAudioPlayer != null)
            iAudioPlayer.EnableAudio((iRunningState & RUNNING_STATE_AUDIO) == RUNNING_STATE_AUDIO);
    }

    public int GetRunningState() {
        return iRunningState;
    }

    /**
     * Native entry points of the call stack. Audio data is passed as a byte array plus length, and
     * the string getters return text that the refresh code and SetScreenTexts display.
     */
    public native int OnRecordJNI(byte aData[], int aLen);

    public native int OnEchoPlayedJNI(byte aData[], int aLen);

    public native int InitDialerJNI();

    private native void CallJNI(String aNo);

    private native void EndCallJNI();

    public native void ReConnectJNI(byte aSettings[], int aLen);

    public native void SendDTMFJNI(String aDTMF);

    public native boolean OnDialerExitJNI();

    public native String GetCurrentViewStrJNI();

    public native String GetCurrentLogStrJNI();

    public native String GetAddCallTimeJNI();

    public native int GetPlayBufferJNI(byte[] buffer);

    public native void IncomingCallEndJNI();

    public native void IncomingCallReceiveJNI();


    /**
     * Static native getters for service URLs, read through the public URL methods further down.
     */
    private static native String GetSMSURLJNI();

    private static native String GetRechgURLJNI();

    private static native String GetSignUpURLJNI();

    private static native String GetrateURLJNI();

    private native void SoundTestJNI();

    public static final int QUERY_DEFAULT = 0;
    public static final int QUERY_MAIN_EXIT = 1;


    /**
     * Adds the finished call described by iCallLogCurrent to the top of the call log, with its
     * length appended, and stores the whole log. It does nothing when no call is pending or the
     * length is zero or negative.
     */
    public void AddCallLog(int aSec) {
        int i;
        // iCallLogCurrent is empty for IVR calls and after a completed call has been logged, so
        // those add no entry.
        if (iCallLogCurrent.length() <= 0)
            return;
        if (aSec <= 0)
            return;

        try {

            // Every entry moves down one slot, newest first, and the last slot's entry is
            // discarded.
            for (i = MAX_CALL_LOG - 1; i > 0; i--)
                iCallLogStr[i] = iCallLogStr[i - 1];
            int iSec = aSec;
            int iMin = iSec / 60;
            int iHr = iMin / 60;
            iSec = iSec % 60;
            iMin = iMin % 60;

            String iTime = "";
            if (iHr > 0) {
                iTime += String.valueOf(iHr) + " H:";
            }
            if (iMin < 10) {
                iTime += "0";
            }
            iTime += String.valueOf(iMin) + " M:";
            if (iSec < 10) {
                iTime += "0";
            }
            iTime += String.valueOf(iSec) + " S";


            lastduration = duration;

            // An entry reads as the pending "name@number@date" text, a space, and the duration.
            // 125 seconds adds "02 M:05 S".
            iCallLogStr[0] = iCallLogCurrent + " " + iTime;
            String sCallLog = "";
            // Null or empty slots are left out, so the stored string holds one line per real
            // entry.
            for (i = 0; i < MAX_CALL_LOG; i++) {
                if (iCallLogStr[i] != null)
                    if (iCallLogStr[i].length() > 0)
                        sCallLog = sCallLog + iCallLogStr[i] + "\n";
            }

            SharedPreferences iPreferences = getSharedPreferences("QTelDialer", MODE_PRIVATE);
            SharedPreferences.Editor editor = iPreferences.edit();
            editor.putString("call_log", sCallLog);
            editor.commit();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Call log and dial log entries, newest at index 0. LoadCallAndDialLog fills them, AddCallLog
     * and Call update them.
     */
    public String[] iCallLogStr = new String[MAX_CALL_LOG];
    public String[] iDialLogStr = new String[MAX_CALL_LOG];


    /**
     * Stores the settings as seven newline-terminated lines, in the order LoadSettings expects:
     * operator code, username, password, phone number, IP, port and balance URL. A negative
     * operator code is written as an empty line.
     */
    public void SaveSettings() {

        String oSettings = "";
        String iOp = "", iUser = "", iPass = "", iPh = "", iIP = "", iPort = "";

        if (iOperatorCode >= 0)
            iOp = String.valueOf(iOperatorCode);
        iUser = iSipUsername;
        iPass = iSipPassword;
        iPh = iSipPhoneNo;
        iIP = iSipIP;
        iPort = iSipPort;

        oSettings += iOp + "\n";
        oSettings += iUser + "\n";
        oSettings += iPass + "\n";
        oSettings += iPh + "\n";
        oSettings += iIP + "\n";
        oSettings += iPort + "\n";
        oSettings += iSipBalanceUrl + "\n";

        SharedPreferences iPreferences = getSharedPreferences("QTelDialer", MODE_PRIVATE);
        SharedPreferences.Editor editor = iPreferences.edit();
        editor.putString("dialer_settings", oSettings);
        editor.commit();
    }

    /**
     * Builds the same seven-line text as SaveSettings and hands its bytes to native code to
     * reconnect. The settings fields must already be loaded, as onCreate does before calling this.
     */
    public void ReConnect() {


        String oBuffer = "";
        String iOp = "", iUser = "", iPass = "", iPh = "", iIP = "", iPort = "";

        if (iOperatorCode >= 0)
            iOp = String.valueOf(iOperatorCode);
        iUser = iSipUsername;
        iPass = iSipPassword;
        iPh = iSipPhoneNo;
        iIP = iSipIP;
        iPort = iSipPort;

        oBuffer += iOp + "\n";
        oBuffer += iUser + "\n";
        oBuffer += iPass + "\n";
        oBuffer += iPh + "\n";
        oBuffer += iIP + "\n";
        oBuffer += iPort + "\n";
        oBuffer += iSipBalanceUrl + "\n";
        Log.e("qqqq", "qqqq-> ---- " + String.valueOf(oBuffer.length()));
        // Cleared so a new connection starts with the minute flag off. The incoming-call timer
        // sets it again after 30 ticks.
        isMinuteFlexAPICall = false;
        ReConnectJNI(oBuffer.getBytes(), oBuffer.getBytes().length);
    }

    public static boolean onCall = false;

    /**
     * Places a call to aNo: records a dial-log entry, resets the loudspeaker, starts the native
     * call and opens CallScreen if it is not already showing.
     */
    public void Call(String aNo) {
        // An empty number places no call and only runs ShowCallLog.
        if (aNo.length() <= 0) {
            ShowCallLog(false);
            return;
        }
        iCallLogCurrent = "";
        try {

            // Calls to the IVR number are neither logged nor set as pending, so iCallLogCurrent
            // stays empty and AddCallLog later skips them.
            if (aNo.compareTo(GetIVRNoJNI()) != 0) {
                if (contactNameForm.getText().toString().length() > 0)
                    iCallLogCurrent += contactNameForm.getText().toString() + "@";
                else
                    iCallLogCurrent += "Unknown@";
                iCallLogCurrent += aNo + "@";
                // The pending entry becomes "name@number@date", with "Unknown" used when no
                // contact name is shown.
                iCallLogCurrent += DateFormat.format("dd MMM hh:mm A", new Date().getTime()).toString();
                int i;

                // The new entry goes to slot 0 after shifting, and the full dial log is stored as
                // newline-joined non-empty entries.
                for (i = MAX_CALL_LOG - 1; i > 0; i--)
                    iDialLogStr[i] = iDialLogStr[i - 1];
                iDialLogStr[0] = iCallLogCurrent;
                String sDialStr = "";
                for (i = 0; i < MAX_CALL_LOG; i++) {
                    if (iDialLogStr[i] != null)
                        if (iDialLogStr[i].length() > 0)
                            sDialStr = sDialStr + iDialLogStr[i] + "\n";
                }

                SharedPreferences iPreferences = getSharedPreferences("QTelDialer", MODE_PRIVATE);
                SharedPreferences.Editor editor = iPreferences.edit();
                editor.putString("dial_log", sDialStr);
                editor.commit();
            }
        }
        catch (Exception ex) {
        }

        // The loudspeaker is turned off before each outgoing call.
        if (iAudioPlayer != null)
            iAudioPlayer.SetLoudSpeaker(false);

        lastCallNumber = aNo;
        CallJNI(aNo);
        // Checked so that dialing while a call screen is already open does not start a second
        // CallScreen activity.
        if (CallScreen.callingInterfaceshown == false) {
            CallingInterface();
        }
    }

    public static String lastCallNumber = "";

    // a log line ends with the number, separated from the name by the last space before the line break
    public void CallFromLog(String aLog) {
        if (aLog.length() <= 0)
            return;
        // Only the text before the first newline is read. Without a newline the method returns
        // with no change.
        int iPos = aLog.indexOf('\n');
        if (iPos < 0)
            return;
        iPos--;
        String sName = "";
        String sNo = "";
        // Walks back from the character before the newline up to the last space; those characters
        // form the number. For "Alice Smith 0123\n" the number is "0123" and the name is "Alice
        // Smith".
        for (; iPos >= 0; iPos--) {
            char ch = aLog.charAt(iPos);
            if (ch == ' ') {
                iPos--;
                break;
            }
            sNo = ch + sNo;
        }
        sNo = sNo.trim();
        // Everything left before that space becomes the name. A line with no space yields the
        // whole line as the number and an empty name.
        for (; iPos >= 0; iPos--) {
            sName = aLog.charAt(iPos) + sName;
        }
        sName = sName.trim();
        // A line with no number leaves the form unchanged.
        if (sNo.length() <= 0)
            return;
        iContactNameCache = sName;
        iContactNoCache = sNo;
        contactNameForm.setText(iContactNameCache);
        contactNumber.setText(iContactNoCache);
    }

    /**
     * Parses a status update from native code, one field per line by position: 0 callback value, 1
     * running state, 2 balance, 3 status, 4 callee status, 5 display text, 7 company info. Any
     * other line is ignored.
     */
    public void SetScreenTexts(String aTexts) {
        // The appended newline ensures the last field is also handled.
        aTexts += "\n";

        int i;
        int iStart = 0;
        int iStrNo = 0;
        for (i = 0; i < aTexts.length(); i++) {
            if (aTexts.charAt(i) == '\n') {
                String sPart = "";
                // An empty line still advances iStrNo, so later fields keep their positions.
                if (i <= iStart) {
                    sPart = "";
                } else {
                    sPart = aTexts.substring(iStart, i);
                    sPart = sPart.trim();
                }
                iStart = i + 1;
                if (iStrNo == 0 && sPart.length() > 0) {
                    long val = 0;
                    for (int j = 0; j < sPart.length(); j++) {
                        if (sPart.charAt(j) >= '0' && sPart.charAt(j) <= '9')
                            val = ((val * 10) + sPart.charAt(j) - '0');
                    }
                    // The low four bits pick the callback event. 273 (0x111) gives 1,
                    // authentication complete, and 32002 gives 2, call complete.
                    long cmdVal = val & 15;
                    if (cmdVal == CALLBACK_EVENT_AUTHENTICATION_COMPLETE) {
                        // Bits 8-9 carry the operator code type. For 273 this is 1,
                        // OPERATOR_CODE_TYPE_FIXED.
                        iOperatorCodeType = (val >> 8) & 3;
                        // Bit 5 asks for the settings form and bit 4 for saving settings. 273 has
                        // bit 4 set and bit 5 clear, so settings are saved only.
                        if ((val & 32) != 0) {
                            ShowSettingsForm();
                        }
                        if ((val & 16) != 0) {
                            SaveSettings();
                        }
                    } else if (cmdVal == CALLBACK_EVENT_CALL_COMPLETE) {
                        // The call length in seconds is in bits 8-29. 32002 = 125 << 8 | 2 logs
                        // 125 s as "02 M:05 S".
                        int dur = (int) ((val >> 8) & 0x3FFFFF);
                        AddCallLog(dur);
                        // Clearing the pending entry makes any repeat of this callback add
                        // nothing, and the incoming-call timer is stopped.
                        iCallLogCurrent = "";
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                } else if (iStrNo == 1 && sPart.length() > 0) {
                    // Only the first character is used, as a single digit. "3" sets audio and
                    // in-call.
                    int iVal = sPart.charAt(0) - '0';
                    SetRunningState(iVal);
                } else if (iStrNo == 2) {
                    // The running-state line is not range-checked beyond taking its first
                    // character's offset from '0'.
                    balanceText.setText(sPart);
                } else if (iStrNo == 3) {
                    // '#' is shown as "..", so "Incoming Connected#" becomes "Incoming
                    // Connected..", the value onSensorChanged checks. The old state is kept in
                    // previousState before it is replaced.
                    statusText.setText(sPart.replace("#", ".."));
                    status = sPart.replace("#", "..");
                    previousState = currentState;
                    currentState = status;
                    callstatus = status;
                    if (CallScreen.calleestatusForm != null) CallScreen.calleestatusForm.setText(callstatus);
                } else if (iStrNo == 4) {
                    // A literal backslash-n in the text becomes a real line break for display.
                    calleeStatusText.setText(sPart.replace("\\n", "\n"));
                    calleestatus = sPart.replace("\\n", "\n");
                } else if (iStrNo == 5) {
                    displayText.setText(sPart);
                } else if (iStrNo == 7) {
                    companyInfoText.setText(sPart);
                    companyinfo = sPart;
                }
                iStrNo++;
            }
        }
    }

    /**
     * Only registers this activity with CallLogActivity; aTab is not read.
     */
    public void ShowCallLog(boolean aTab) {
        CallLogActivity.iActivity = this;
    }

    /**
     * Opens tab 3 of MainActivity when the operator code is positive and its type has been
     * reported, or for platinum users. Otherwise it asks for the operator code first.
     */
    public void ShowSettingsForm() {
        if ((iOperatorCode > 0 && iOperatorCodeType != OPERATOR_CODE_TYPE_NOT_CHECKED) || GlobalConfiguration.isPlutinumUser) {
            Log.e("mmm", "mmm-> settings form set");

            MainActivity.iActivity = this;
            MainActivity.tabHost.setCurrentTab(3);
        } else
            ShowOperatorForm();
    }

    /**
     * Lets the user pick a phone entry. The result returns to onActivityResult with PICK_CONTACT.
     */
    public void ShowContacts() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, PICK_CONTACT);
    }

    /**
     * Sets up the proximity wake lock, views, stored settings and logs, then starts the native
     * dialer and audio handler. On a first start it reconnects or shows settings; otherwise it
     * restores the saved contact. The refresh thread starts last, once the views it updates exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialer);
        // mProximity may be null on devices without the sensor; onResume registers it as it is.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // use the platform's proximity wake lock level when it is exposed
        try {
            proximityWakeLockLevel = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
        }
        // The lock is created once and only acquired or released later in onSensorChanged and
        // onPause.
        wakeLock = powerManager.newWakeLock(proximityWakeLockLevel, getLocalClassName());
        context = this;
        qDialerActivity = this;
        // init must come before anything that writes to the views, including LoadSettings' callers
        // and native callbacks.
        init();
        try {
            // Settings are loaded before the native dialer starts, because ReConnect below
            // serialises them.
            LoadSettings();
            LoadCallAndDialLog();
        } catch (Exception ex) {
        }
        // The return value is only logged.
        int iInit = InitDialerJNI();
        Log.e("mmm", "mmm val-> " + String.valueOf(iInit));
        iAudioPlayer = QAudioHandler.getInstance(this, getApplicationContext());
        Log.e("mmm", "mmm-> " + firstLoadOnStartUp);
        Log.e("mmm", "mmm-> " + iOperatorCode);
        // A positive operator code reconnects straight away; 0 or -1 opens the settings flow
        // instead.
        if (firstLoadOnStartUp) {
            if (iOperatorCode > 0) {
                isSettingsShow = false;
                ReConnect();
            } else {
                isSettingsShow = true;
                ShowSettingsForm();
            }
        } else {
            // When returning after an answered call, the static contact name and number are put
            // back into the form.
            contactNameForm.setText(conName);
            contactNumber.setText(conMobileno);
        }
        iRefreshThread = new Thread(this);
        iRefreshThread.start();
        ShowCallLog(true);
    }

    /**
     * Interrupting the refresh thread makes its sleep throw, which ends its loop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        iRefreshThread.interrupt();
    }

    /**
     * Handles the contact picker result: finds the picked phone row, keeps only its digits and
     * fills the number and name fields.
     */
    public void onActivityResult(int aReq, int aRes, Intent aData) {
        super.onActivityResult(aReq, aRes, aData);

        if ((aReq == PICK_CONTACT) && (aRes == RESULT_OK)) {
            Uri contactData = aData.getData();

            // The last path segment of the returned URI is used as the phone row _ID for the
            // query.
            String id = contactData.getLastPathSegment();

            // A query with no rows closes the cursor and returns without changes.
            Cursor c = getContentResolver().query(Phone.CONTENT_URI, null, Phone._ID + "=?", new String[]{id}, null);
            if (!c.moveToFirst()) {
                c.close();
                return;
            }
            do {
                int phoneIdx = c.getColumnIndex(Phone.DATA);
                int nameIdx = c.getColumnIndex(Phone.DISPLAY_NAME);
                // Missing columns become empty strings, and such a row is passed over.
                String phone = (phoneIdx < 0) ? "" : c.getString(phoneIdx);
                String name = (nameIdx < 0) ? "" : c.getString(nameIdx);
                String iNums = "";
                // Only digits are kept, so "+44 20 7946" becomes "44207946".
                for (int j = 0; j < phone.length(); j++) {
                    if (phone.charAt(j) >= '0' && phone.charAt(j) <= '9') {
                        iNums += phone.charAt(j);
                    }
                }
                // The first row with any digits wins; the cursor is closed on both exit paths.
                if (iNums.length() > 0) {
                    iContactNameCache = name;
                    iContactNoCache = iNums;
                    contactNumber.setText(iContactNoCache);
                    contactNameForm.setText(iContactNameCache);
                    c.close();
                    return;
                }
            } while (c.moveToNext());
            c.close();

        }
    }

    /**
     * Pending "name@number@date" text for the current outgoing call, set by Call and cleared when
     * the call-complete callback logs it.
     */
    public static String iCallLogCurrent = "";

    /**
     * Rejects an incoming call: stops the ringtone, then tells native code.
     */
    public void IncomingCallEnd() {
        stopService(new Intent(this, RingtonePlayingService.class));
        IncomingCallEndJNI();
    }

    /**
     * Accepts an incoming call on the earpiece after stopping the ringtone.
     */
    public void IncomingCallReceive() {
        stopService(new Intent(this, RingtonePlayingService.class));
        Log.w("test", "speaker when receiving call");
        iAudioPlayer.SetLoudSpeaker(false);
        IncomingCallReceiveJNI();
    }


    /**
     * These audio routing helpers do nothing and return false when the audio handler has not been
     * created.
     */
    public void SetLoudSpeaker(boolean aVal) {
        if (iAudioPlayer != null)
            iAudioPlayer.SetLoudSpeaker(aVal);
    }

    public boolean IsLoudSpeaker() {
        if (iAudioPlayer != null) {
            return iAudioPlayer.IsLoudSpeaker();
        }
        return false;
    }

    public void SetBluetoothSpeaker(boolean aVal) {
        if (iAudioPlayer != null)
            iAudioPlayer.SetBluetoothSpeaker(aVal);
    }

    public boolean IsBluetoothSpeaker() {
        if (iAudioPlayer != null) {
            return iAudioPlayer.IsBluetoothSpeaker();
        }
        return false;
    }

    /**
     * Clears the CallScreen flag before ending the call, so the next Call can open the call screen
     * again.
     */
    public void EndCall() {
        CallScreen.callingInterfaceshown = false;
        EndCallJNI();

    }

    public void CallIVR() {
        Call(GetIVRNoJNI());
    }

    /**
     * Each getter re-reads its URL from native code, caches it in the matching static field and
     * returns it.
     */
    public String RechargeUrl() {
        RechargeUrl = GetRechgURLJNI();
        return RechargeUrl;
    }

    public String SignUpUrl() {
        SignUpUrl = GetSignUpURLJNI();
        return SignUpUrl;
    }


    public String rateUrl() {
        rateUrl = GetrateURLJNI();
        return rateUrl;
    }

    public static String SMSUrl() {
        SMSUrl = GetSMSURLJNI();
        return SMSUrl;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The menu is cleared and rebuilt on every display, so items are never added twice. Ids 1000,
     * 1001 and 1005 are matched in onOptionsItemSelected.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        menu.add(1, 1000, 0, "Settings").setIcon(R.drawable.seetings);
        menu.add(2, 1001, 0, "Reconnect").setIcon(R.drawable.reconnect);
        menu.add(1, 1005, 0, "Exit").setIcon(R.drawable.exit);
        return true;
    }

    /**
     * 1000 opens settings and 1001 reconnects. Any other id, including 1005, exits the app.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1000) {
            ShowSettingsForm();

            return true;
        } else if (item.getItemId() == 1001) {
            ReConnect();
        } else {
            // When native code reports true, a 500 ms pause runs before ExitApp, which calls the
            // exit hook again.
            if (OnDialerExitJNI()) {
                try {
                    Thread.sleep(500, 0);
                } catch (Exception ex) {
                }
            }
            ExitApp();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops audio, signals native exit, waits one second, then ends the process with
     * System.exit(1).
     */
    public void ExitApp() {
        iAudioPlayer.Stop();
        OnDialerExitJNI();
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
        }
        System.runFinalization();
        System.exit(1);
    }
    /**
     * Started with the application context rather than this activity.
     */
    public void CallingInterface() {
        Intent callingActivity = new Intent(getApplicationContext(), CallScreen.class);
        startActivity(callingActivity);
    }

    /**
     * When idle, asks before exiting; while any of the audio, in-call or audio-settings bits is
     * set, Back ends the call.
     */
    public void onBackPressed() {
        if ((GetRunningState() & (RUNNING_STATE_AUDIO | RUNNING_STATE_IN_CALL | RUNNING_STATE_AUDIO_SETTINGS)) == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(true);
            dialog.setTitle("Confirmation");
            dialog.setIcon(R.drawable.caution);
            dialog.setInverseBackgroundForced(true);
            String msg = "Do you want to exit?";
            dialog.setMessage(msg);
            dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ExitApp();
                }
            });
            dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.create().show();
        } else {
            EndCall();
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Becomes true once pollTask has run 30 times. While it is true, declining does not cancel the
     * timer.
     */
    static boolean isMinuteFlexAPICall = false;

    /**
     * Shows a non-cancelable incoming-call dialog with answer, decline and speaker controls.
     * Answering starts a one-second timer for the call time; declining ends the call.
     */
    public void incomingCallingInterface() {

        LayoutInflater inflaterC = LayoutInflater.from(getApplicationContext());
        callView = inflaterC.inflate(R.layout.incomingcallinterface, null);

        incomingNameText = (TextView) callView.findViewById(R.id.incoming_number);
        TextView callingStatusEditTextEvent = (TextView) callView.findViewById(R.id.call_button_text_top);
        TextView calleeStatusEditTextEvent = (TextView) callView.findViewById(R.id.call_button_text_center);
        contactImage = (ImageView) callView.findViewById(R.id.contact_picture);
        TextView timerText1 = (TextView) callView.findViewById(R.id.timer_text);

        TextView balanceText = (TextView) callView.findViewById(R.id.call_button_text_bottom);

        answerButton = (ImageView) callView.findViewById(R.id.buttonAnswer);
        speakerButton = (ImageView) callView.findViewById(R.id.button_speaker);
        declineButton = (ImageView) callView.findViewById(R.id.buttonDecline);

        answerLayout = (LinearLayout) callView.findViewById(R.id.call_button_layout_top);
        declineLayout = (LinearLayout) callView.findViewById(R.id.call_button_layout_bottom);

        // The answer row starts visible and is hidden once the call is answered.
        answerLayout.setVisibility(View.VISIBLE);

        // Marks that a call was answered, so later backspace clears the contact and onCreate
        // restores it, then starts a fresh timer ticking every 1000 ms.
        answerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                firstLoadOnStartUp = false;
                incomingDialog.dismiss();
                IncomingCallReceive();
                answerButton.setVisibility(View.INVISIBLE);
                answerLayout.setVisibility(View.GONE);
                timer = new Timer();
                initializeTimerTask();
                timer.schedule(pollTask, 0, 1000);
            }
        });

        // Resets the answered flag and stops the timer unless the 30-tick flag is set, then ends
        // the call.
        declineButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                firstLoadOnStartUp = true;
                if (isMinuteFlexAPICall == false) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
                incomingDialog.dismiss();
                IncomingCallEnd();

            }


        });


        // Toggles the loudspeaker based on its current state and switches the button image to
        // match.
        speakerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (IsLoudSpeaker() == false) {
                    speakerButton.setBackgroundResource(R.drawable.speakeron);
                    SetLoudSpeaker(true);
                } else {
                    speakerButton.setBackgroundResource(R.drawable.speakeroff);
                    SetLoudSpeaker(false);
                }
            }
        });


        // The picture is left at the layout default when no contact bitmap is stored.
        if (conImage != null) {
            contactImage.setImageBitmap(conImage);
        }


        // setCancelable(false) stops Back and outside taps from closing it, so it closes only
        // through the answer or decline handlers.
        incomingDialog = new AlertDialog.Builder(mTelDialerPlusActivity.this).setTitle(R.string.incomingcall).setIcon(R.drawable.caution).setCancelable(false).create();
        // Zero spacing on all four sides places the view flush against the dialog edges.
        incomingDialog.setView(callView, 0, 0, 0, 0);

        incomingDialog.show();

        // The whole answer row behaves like the answer button.
        answerLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                firstLoadOnStartUp = false;
                incomingDialog.dismiss();
                IncomingCallReceive();
                answerButton.setVisibility(View.INVISIBLE);
                answerLayout.setVisibility(View.GONE);
                timer = new Timer();
                initializeTimerTask();
                timer.schedule(pollTask, 0, 1000);
            }
        });

        // The decline row does the same as the decline button, but also stops the ringtone first.
        declineLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                firstLoadOnStartUp = true;
                StopRingtone();
                if (isMinuteFlexAPICall == false) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
                incomingDialog.dismiss();
                IncomingCallEnd();
            }
        });
    }

    /**
     * Builds a fresh task with its count reset to 0; the caller schedules it on a new Timer.
     */
    public void initializeTimerTask() {
        timerTick = 0;
        pollTask = new TimerTask() {
            public void run() {
                timerTick++;
                // At the 30th tick the minute flag is set once and stays set until ReConnect
                // clears it.
                if (isMinuteFlexAPICall == false && timerTick == 30) {
                    isMinuteFlexAPICall = true;
                }
                // While the activity is paused, ticks still count but the label is not updated.
                if (isInBackground == false) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            // 3725 ticks give 1 h, 2 min, 5 s and the label "1 H:02 M:05 S"; 65
                            // ticks give "01 M:05 S".
                            int hours = timerTick / 3600;
                            int minutes = (timerTick % 3600) / 60;
                            int seconds = timerTick % 60;
                            String timeString = "";
                            if (hours > 0)
                                timeString += String.valueOf(hours) + " H:";
                            if (minutes < 10)
                                timeString += "0";
                            timeString += String.valueOf(minutes) + " M:";
                            if (seconds < 10)
                                timeString += "0";
                            timeString += String.valueOf(seconds) + " S";
                            timerText.setText(timeString);
                        }
                    });
                }
            }
        };
    }

    /**
     * A proximity reading from -4 to 4 counts as near. When near during a connected call, the wake
     * lock is held for up to 600000 ms; any other reading releases it.
     */
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (event.values[0] >= -4 && event.values[0] <= 4) {
                // Matched without regard to case against the status text as rewritten by
                // SetScreenTexts.
                if (currentState.equalsIgnoreCase("Connected") || currentState.equalsIgnoreCase("Incoming Connected..")) {
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        wakeLock.acquire(600000);
                    }
                }
            } else if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Registers for proximity events only while in the foreground, and lets the timer task update
     * the UI again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isInBackground = false;
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Stops proximity events and drops a held wake lock, so nothing keeps the screen lock past the
     * pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isInBackground = true;
        mSensorManager.unregisterListener(this);
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }


    /**
     * Every non-release event, such as down or move, paints the key red; release restores the
     * normal background and applies the key. Returning true consumes each event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent eve) {
        switch (v.getId()) {
            case R.id.button1:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    oneButton.setBackgroundResource(R.drawable.buttonbg);
                    // The character goes in at the cursor position, not always at the end.
                    contactNumber.getText().insert(contactNumber.getSelectionStart(), "1");
                } else {
                    oneButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;

            case R.id.button2:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    twoButton.setBackgroundResource(R.drawable.buttonbg);
                    contactNumber.getText().insert(contactNumber.getSelectionStart(), "2");
                } else {
                    twoButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            case R.id.button3:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    threeButton.setBackgroundResource(R.drawable.buttonbg);
                    contactNumber.getText().insert(contactNumber.getSelectionStart(), "3");
                } else {
                    threeButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            case R.id.button4:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    fourButton.setBackgroundResource(R.drawable.buttonbg);
                    contactNumber.getText().insert(contactNumber.getSelectionStart(), "4");
                } else {
                    fourButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            case R.id.button5:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    fiveButton.setBackgroundResource(R.drawable.buttonbg);
                    contactNumber.getText().insert(contactNumber.getSelectionStart(), "5");
                } else {
                    fiveButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            case R.id.button6:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    sixButton.setBackgroundResource(R.drawable.buttonbg);
                    contactNumber.getText().insert(contactNumber.getSelectionStart(), "6");
                } else {
                    sixButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            case R.id.button7:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    sevenButton.setBackgroundResource(R.drawable.buttonbg);
                    contactNumber.getText().insert(contactNumber.getSelectionStart(), "7");
                } else {
                    sevenButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            case R.id.button8:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    eightButton.setBackgroundResource(R.drawable.buttonbg);
                    contactNumber.getText().insert(contactNumber.getSelectionStart(), "8");
                } else {
                    eightButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            case R.id.button9:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    nineButton.setBackgroundResource(R.drawable.buttonbg);
                    contactNumber.getText().insert(contactNumber.getSelectionStart(), "9");
                } else {
                    nineButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            case R.id.buttonstar:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    starButton.setBackgroundResource(R.drawable.buttonbg);
                    contactNumber.getText().insert(contactNumber.getSelectionStart(), "*");
                } else {
                    starButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            case R.id.buttonhash:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    hashButton.setBackgroundResource(R.drawable.buttonbg);
                    contactNumber.getText().insert(contactNumber.getSelectionStart(), "#");
                } else {
                    hashButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            // With a non-empty number, opens the contacts app to show or create an entry for it as
            // a tel: URI.
            case R.id.buttonaddcontact:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    addContactButton.setBackgroundResource(R.drawable.buttonbg);
                    if (contactNumber.getText().length() > 0) {
                        String contactNo = contactNumber.getText().toString();
                        Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + contactNo));
                        intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
                        startActivity(intent);
                    }
                } else {
                    addContactButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            case R.id.buttoncall:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    callButton.setBackgroundResource(R.drawable.buttonbg);
                    // A recorder left uninitialised is set up again before dialing.
                    AudioRecord audioRecord = iAudioPlayer.iAudioRecorder;
                    if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                        iAudioPlayer.initializeAudioRecorder();
                    }
                    // Dials only with a non-empty number and no call screen already open.
                    if (contactNumber.getText().toString().length() > 0 && CallScreen.callingInterfaceshown == false) {
                        Call(contactNumber.getText().toString());
                    }
                } else {
                    callButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
            case R.id.buttonbackspace:
                if (eve.getAction() == MotionEvent.ACTION_UP) {
                    if (firstLoadOnStartUp == false) {
                        contactNameForm.setText("");
                        conImage = null;
                    }
                    backspaceButton.setBackgroundResource(R.drawable.buttonbg);
                    contactNumber.setText(removeLastChar(contactNumber.getText().toString()));
                    firstLoadOnStartUp = true;
                } else {
                    backspaceButton.setBackgroundResource(R.drawable.red_circle);
                }
                break;
        }
        return true;
    }

    /**
     * Contact details kept in static fields so they survive a new instance. onCreate restores name
     * and number when firstLoadOnStartUp is false, and the incoming dialog shows conImage.
     */
    public static Bitmap conImage;
    public static String conMobileno = "";
    public static String conName = "";
    public static String contactNO = "";

}
