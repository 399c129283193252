/*
 * Checks the in-call screen that a dialed call opens: the caller's name, number, status and
 * duration, and ending the call by its button or by back. It also checks the speaker and Bluetooth
 * toggles, the in-call keypad's tones, the proximity wake lock, and that audio only flows while a
 * call lasts. Every test builds its screen through call(), which uses AppTest's start, register
 * and poll in that order.
 */
package com.ElviVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;

public class CallScreenTest extends AppTest {

	// dials from the dialer tab and opens the call screen that the dialer asked for
	private CallScreen call() {
		start();
		register("ann", "secret");
		mTelDialerPlusActivity.contactNameForm.setText("Bob");
		((EditText) dialer().findViewById(R.id.txtContactNo)).setText("5551234");
		// Drops the permission request and the splash intents, so that the next started intent is
		// the call screen.
		nextStarted();
		nextStarted();
		press(dialer().findViewById(R.id.buttoncall));
		// Builds CallScreen from the very intent the dialer started, so the screen gets the name
		// and number the dialer passed.
		CallScreen screen = Robolectric.buildActivity(CallScreen.class, nextStarted()).setup().get();
		// The call becomes "Connected" only once the poll delivers it.
		poll();
		return screen;
	}

	private static String text(CallScreen screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsCallAndEndCallClosesIt() {
		CallScreen screen = call();
		assertEquals("Bob", text(screen, R.id.callername));
		assertEquals("5551234", text(screen, R.id.callermobilenumber));
		assertEquals("Connected", text(screen, R.id.callstatus));
		// The duration reads "00 M:00 S" right after connecting, with minutes and seconds padded
		// to two digits.
		assertEquals("00 M:00 S", text(screen, R.id.duration));
		// Switches to tab 4 first, so the assertion below shows that closing the screen moves back
		// to tab 2.
		MainActivity.tabHost.setCurrentTab(4);
		screen.findViewById(R.id.rl_endcall).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(2, MainActivity.tabHost.getCurrentTab());
		// The screen's status changes to "Call ended" only after the poll delivers the end.
		poll();
		assertEquals("Call ended", text(screen, R.id.callstatus));
		assertFalse(CallScreen.callingInterfaceshown);
	}

	@Test
	public void backClosesScreen() {
		CallScreen screen = call();
		MainActivity.tabHost.setCurrentTab(4);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(2, MainActivity.tabHost.getCurrentTab());
	}

	@Test
	public void speakerTogglesLoudSpeakerAndPicture() {
		CallScreen screen = call();
		ImageView speaker = (ImageView) screen.findViewById(R.id.ic_speaker);
		speaker.performClick();
		assertTrue(dialer().IsLoudSpeaker());
		// With the loudspeaker on, the picture is speaker_off; turning it off again shows
		// speaker_on.
		assertEquals(R.drawable.speaker_off, shadowOf(speaker.getDrawable()).getCreatedFromResId());
		speaker.performClick();
		assertFalse(dialer().IsLoudSpeaker());
		assertEquals(R.drawable.speaker_on, shadowOf(speaker.getDrawable()).getCreatedFromResId());
		android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
		// Bluetooth is checked through the dialer's methods and the AudioManager's SCO flag, since
		// the screen has no button for it.
		dialer().SetBluetoothSpeaker(true);
		assertTrue(audio.isBluetoothScoOn() && dialer().IsBluetoothSpeaker());
		dialer().SetBluetoothSpeaker(false);
		assertFalse(dialer().IsBluetoothSpeaker());
	}

	@Test
	public void dialPadSendsTones() {
		CallScreen screen = call();
		View dialpad = screen.findViewById(R.id.dialpad_layout);
		screen.findViewById(R.id.ic_dialpad).performClick();
		assertEquals(View.VISIBLE, dialpad.getVisibility());
		// Twelve keys: digits 0 to 9, star and hash.
		int[] keys = { R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6,
				R.id.key7, R.id.key8, R.id.key9, R.id.key_star, R.id.key_hash };
		for (int key : keys)
			press(screen.findViewById(key));
		poll();
		// The dialer's top line shows the number, the status and every tone sent, in the order
		// pressed.
		assertEquals("5551234 Connected 0123456789*#", ((TextView) dialer().findViewById(R.id.textView1)).getText().toString());
		screen.findViewById(R.id.ic_dialpad).performClick();
		assertEquals(View.GONE, dialpad.getVisibility());
	}

	@Test
	public void proximityTakesAndReleasesWakeLock() {
		CallScreen screen = call();
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// A reading of 1 takes the wake lock; a reading of 9 releases it.
		screen.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 1 }).build());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		screen.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 9 }).build());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void audioEchoesThroughStackOnlyInCall() throws Exception {
		// The fake microphone fills every read with byte 7 and reports the full size as read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				java.util.Arrays.fill(data, offset, offset + size, (byte) 7);
				return size;
			}
		});
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every buffer written to any AudioTrack, so the test can see what the player
		// received.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		CallScreen screen = call();
		// getInstance returns the same singleton that the dialer holds as its player.
		assertEquals(QAudioHandler.getInstance(dialer(), app), dialer().iAudioPlayer);
		// 2.5 s gives the audio threads time to start and to move data from the recorder to the
		// player.
		Thread.sleep(2500);
		// both the player and the recorder run in the call
		QAudioHandler audio = dialer().iAudioPlayer;
		assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, audio.iAudioPlayer.getPlayState());
		assertEquals(android.media.AudioRecord.RECORDSTATE_RECORDING, audio.iAudioRecorder.getRecordingState());
		assertTrue(played.size() > 0);
		// A first played byte of 7 shows that the recorded data came back out through the player.
		assertEquals(7, played.toByteArray()[0]);
		screen.findViewById(R.id.rl_endcall).performClick();
		poll();
		// Gives the audio threads time to stop after the call has ended.
		Thread.sleep(1500);
		assertEquals(android.media.AudioTrack.PLAYSTATE_STOPPED, audio.iAudioPlayer.getPlayState());
		assertEquals(android.media.AudioRecord.RECORDSTATE_STOPPED, audio.iAudioRecorder.getRecordingState());
		// The buffer is emptied and then checked after 1 s: nothing written in that time shows
		// that no audio plays once the call is over.
		played.reset();
		Thread.sleep(1000);
		assertEquals(0, played.size());
	}
}
