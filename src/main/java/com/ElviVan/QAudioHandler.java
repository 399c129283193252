/*
 * Runs full-duplex 8 kHz mono 16-bit PCM audio for a call: a single instance, created through
 * getInstance, starts a thread whose run() picks a working AudioTrack output stream and
 * AudioRecord source, sets the audio manager to communication mode, and then starts a "Record"
 * thread and a "Play" thread. The record thread hands captured bytes to the activity's
 * OnRecordJNI, and the play thread pulls bytes from GetPlayBufferJNI and writes them to the track.
 * EnableAudio toggles both threads between paused and running through request fields that each
 * thread reads in its own loop. Stop ends both loops, after which run() releases the devices and
 * restores MODE_NORMAL.
 */
package com.ElviVan;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

public class QAudioHandler implements Runnable {
	/**
	 * Receives every recorded chunk through OnRecordJNI and supplies every playback chunk through
	 * GetPlayBufferJNI.
	 */
	mTelDialerPlusActivity iActivity;
	private Context iContext;
	/**
	 * Holds the single instance; getInstance creates it once, and later calls ignore their
	 * arguments and return it.
	 */
	private static QAudioHandler instance;
	private static boolean isUpperVersion;
	boolean iRunning;
	/**
	 * Shared by both worker threads and written by each of them when it acts on its request; it
	 * starts true, so nothing is captured or played until EnableAudio(true).
	 */
	boolean iPaused;
	private final int REQUEST_PAUSE = 1;
	private final int REQUEST_PLAY = 2;
	private final int REQUEST_NONE = 3;
	int iRequest = REQUEST_NONE;
	/**
	 * iRequest is consumed and reset by the record thread, iPlayRequest by the play thread, so a
	 * single EnableAudio call reaches both threads independently.
	 */
	int iPlayRequest = REQUEST_NONE; // the player thread's own copy of iRequest
	
	public static final int BUFFER_SIZE = 400;
	public static int iRecordCount = 0;

	public int iRecordedLength = 0;
	
	AudioTrack iAudioPlayer = null;
	AudioRecord iAudioRecorder = null;
	
	private String iPlayTargetStr = "";
	private String iRecordSourceStr = "";

	boolean recordThreadRunning = false;
	boolean playerThreadRunning = false;
	static AudioManager audioManager;

	/**
	 * First holds the track's construction buffer size, then is overwritten with the write chunk
	 * size used by the play loop.
	 */
	int play_buf_unit;
	/**
	 * Recorder buffer size in bytes; each read asks for half of it.
	 */
	int record_buf_unit;

	public void start() {
	}

	private QAudioHandler(mTelDialerPlusActivity activity, Context context) {
		iActivity = activity;
		iContext = context;
		iRunning = true;
		iPaused = true;
		Thread playerThread = new Thread(this);
		playerThread.start();
	}
	
	public static QAudioHandler getInstance(mTelDialerPlusActivity activity, Context context) {
		if (instance == null)
			instance = new QAudioHandler(activity, context);
		return instance;
	}

	private AudioManager GetAudioManager() {
		return (AudioManager) iContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void SetLoudSpeaker(boolean aVal) {
		GetAudioManager().setSpeakerphoneOn(aVal);
	}

	public boolean IsLoudSpeaker() {
		return GetAudioManager().isSpeakerphoneOn();
	}

	public void SetBluetoothSpeaker(boolean aVal) {
		GetAudioManager().setBluetoothScoOn(aVal);
	}

	public boolean IsBluetoothSpeaker() {
		return GetAudioManager().isBluetoothScoOn();
	}

	/**
	 * Filled by GetPlayBufferJNI; the play loop writes only the first count bytes it reports.
	 */
	byte[] iPlayBuf = new byte[8000];

	/**
	 * Tried in this order until a recorder initializes; supported_sources_str must keep the same
	 * order, because its entry at the same index becomes iRecordSourceStr.
	 */
	private final int supported_sources[] = { MediaRecorder.AudioSource.MIC,
			MediaRecorder.AudioSource.VOICE_COMMUNICATION,
			MediaRecorder.AudioSource.VOICE_UPLINK,
			MediaRecorder.AudioSource.DEFAULT };
	private final String supported_sources_str[] = {
			"MediaRecorder.AudioSource.MIC",
			"MediaRecorder.AudioSource.VOICE_COMMUNICATION",
			"MediaRecorder.AudioSource.VOICE_UPLINK",
			"MediaRecorder.AudioSource.DEFAULT" };

	/**
	 * Rebuilds the recorder by trying each source in turn, keeping the first one that is not
	 * uninitialized and skipping any that throw, then starts recording if the chosen recorder is
	 * initialized. The record thread calls it when resuming while the current recorder is not
	 * initialized.
	 */
	final void initializeAudioRecorder() {
		for (int source_index = 0; source_index < supported_sources.length; source_index++) {
			int audio_source = supported_sources[source_index];

			try {
				record_buf_unit = AudioRecord.getMinBufferSize(8000,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// Any minimum below 4096 becomes 6144 bytes (for example, 640 becomes 6144), and
				// 4096 or more is kept as it is.
				if ((record_buf_unit == 640) || (record_buf_unit < 4096)) {
					record_buf_unit = 4096 + 4096 / 2;
				} else if (record_buf_unit == 4096) {
					record_buf_unit = record_buf_unit * 1;
				}
				iAudioRecorder = new AudioRecord(audio_source, 8000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, record_buf_unit);

				if (iAudioRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
					iRecordSourceStr = supported_sources_str[source_index];
					break;
				}
			} catch (Exception ex) {
				Log.e("Record", "qqqq Record initialize: " + ex.getMessage());
			}
		}

		if (iAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED)
			iAudioRecorder.startRecording();
	}

	/**
	 * Does nothing when the requested state already holds; for example, enable=false while paused
	 * returns at once. Otherwise it queues PLAY if paused, or PAUSE if running, for both threads.
	 */
	public void EnableAudio(boolean enable) {
		
		if (enable == !iPaused) {
			return;
		}
		if (iPaused)
			iRequest = iPlayRequest = REQUEST_PLAY;
		else
			iRequest = iPlayRequest = REQUEST_PAUSE;

	}

	public void Stop() {
		// Only clears the flag; the worker loops notice it on their next pass, which can be up to
		// about a second later while paused.
		iRunning = false;
	}

	byte[] record_temp;
	private byte[] echo_temp;
	private byte[] silence_play;

	/**
	 * Runs on the thread started by the constructor and stays in this method for the whole
	 * session, from device setup, through starting the workers and waiting on them, to teardown.
	 */
	@Override
	public void run() {

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		audioManager = (AudioManager) iContext.getSystemService(Context.AUDIO_SERVICE);
		
		int play_stream = -1;
		int record_source = -1;
		
		int play_audio_sources[] = { AudioManager.STREAM_VOICE_CALL, MediaRecorder.AudioSource.VOICE_DOWNLINK,
				AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM };
		
		String play_audio_targets[] = { "AudioManager.STREAM_VOICE_CALL",
				"MediaRecorder.AudioSource.VOICE_DOWNLINK",
				"AudioManager.STREAM_MUSIC", "AudioManager.STREAM_SYSTEM" };

		// Tries each output stream type in order, keeps the first track that is not uninitialized,
		// and moves on to the next type when construction throws.
		for (int i = 0; i < play_audio_sources.length; i++) {
			play_stream = play_audio_sources[i];
			try
			{
				play_buf_unit = AudioTrack.getMinBufferSize(8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				Log.e("mmmm", "MMMM play_buf_unit_before:" + play_buf_unit);
				// The track buffer is at least BUFFER_SIZE*8 = 3200 bytes, which is 200 ms of
				// 16-bit mono audio at 8000 Hz.
				if (play_buf_unit < BUFFER_SIZE*8) {
					play_buf_unit = BUFFER_SIZE*8;
				}
				
				Log.e("mmmm", "MMMM play_buf_unit" + play_buf_unit);
				iAudioPlayer = new AudioTrack(play_stream, 8000,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, play_buf_unit,
						AudioTrack.MODE_STREAM);
				// Chunk size used when writing to the player
				play_buf_unit = 160;

				if (iAudioPlayer.getState() != AudioTrack.STATE_UNINITIALIZED) {
					iPlayTargetStr = play_audio_targets[i];
					break;
				}
			}
			catch (Exception ex) {
			}
		}
		// Reached only if no track was ever constructed, in which case no recorder is created and
		// no worker thread starts.
		if (iAudioPlayer == null)
			return;

		// Chooses the recorder the same way as initializeAudioRecorder, but does not start it;
		// recording starts when the record thread handles its first PLAY request.
		for (int source_index = 0; source_index < supported_sources.length; source_index++) {
			int audio_source = supported_sources[source_index];
			record_source = supported_sources[source_index];

			try
			{
				record_buf_unit = AudioRecord.getMinBufferSize(8000,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				if ((record_buf_unit == 640) || (record_buf_unit < 4096)) {
					record_buf_unit = 4096 + 4096 / 2;
				} else if (record_buf_unit == 4096) {
					record_buf_unit = record_buf_unit * 1;
				}
				iAudioRecorder = new AudioRecord(audio_source, 8000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, record_buf_unit);

				if (iAudioRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
					iRecordSourceStr = supported_sources_str[source_index];
					break;
				}
			}
			catch (Exception ex) {

			}
		}

		Log.e("Recorder", "qtel Recorder Target: " + iRecordSourceStr);
		
		silence_play = new byte[play_buf_unit];
		record_temp   = new byte[record_buf_unit];
		echo_temp   = new byte[play_buf_unit];

		for (int i = 0; i < play_buf_unit; i++) {
			silence_play[i] = 0;
		}
		for (int i = 0; i < record_buf_unit; i++) {
			record_temp[i] = 0;
		}
		for (int i = 0; i < play_buf_unit; i++) {
			echo_temp[i] = 0;
		}

		isUpperVersion = true;
		
		// Puts the device into call-style routing with the earpiece rather than the speaker; the
		// teardown at the end restores MODE_NORMAL.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setSpeakerphoneOn(false);
		isUpperVersion = false;
		
		if (isUpperVersion == true) {
			audioManager.setStreamVolume(record_source,
					audioManager.getStreamMaxVolume(record_source), 0);
			audioManager.setStreamVolume(play_stream,
					(int) (audioManager.getStreamMaxVolume(play_stream)*.75), 0);
			audioManager.setStreamVolume(AudioManager.STREAM_RING,
					(int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)*.75), 0);
		} else {
			audioManager.setStreamVolume(record_source,
					audioManager.getStreamMaxVolume(record_source), 0);
			audioManager.setStreamVolume(play_stream,
					audioManager.getStreamMaxVolume(play_stream), 0);
			audioManager.setStreamVolume(AudioManager.STREAM_RING,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
		}
		Log.e("mmmm", "mmmmm:"+Build.VERSION.SDK_INT+":"+isUpperVersion+":"+
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		iAudioPlayer.setStereoVolume(1.0f, 1.0f);
		iAudioPlayer.setPlaybackRate(8000);

		// Both worker threads therefore begin in their paused branch until EnableAudio(true)
		// queues PLAY.
		iPaused = true;

		Thread recordThread = new Thread("Record") {
			@Override
			public void run() {
				while (iRunning) {
					long now = System.currentTimeMillis();

					// The request is cleared only after it has been handled, so a request set
					// during this step can be overwritten and lost.
					if (iRequest != REQUEST_NONE) {
						if (iRequest == REQUEST_PAUSE) {
							iPaused = true;
							if (iAudioRecorder != null) {
								iAudioRecorder.stop();
							}
						} else {
							iPaused = false;
							if (iAudioRecorder != null) {
								if (iAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED)
									iAudioRecorder.startRecording();
								else
									initializeAudioRecorder();
							}
						}
						iRequest = REQUEST_NONE;
					}

					// While paused, the loop polls once a second, so a PLAY request can take up to
					// about one second to start capture.
					if (iPaused) {

						try {
							Thread.sleep(1000, 0);
						} catch (Exception ex) {

						}
						continue;
					}

					int read = 0;
					// With record_buf_unit at 6144, each read asks for 3072 bytes, which is 1536
					// samples or 192 ms of audio.
					read = iAudioRecorder.read(record_temp, 0, record_buf_unit/2);

					if (read > 0) {
						iActivity.OnRecordJNI(record_temp, read);
					}

					// A zero-byte read restarts recording and retries once within the same pass.
					if (read == 0) {
						iAudioRecorder.startRecording();
						read = iAudioRecorder.read(record_temp, 0, record_buf_unit/2);

						if (read > 0) {
							iActivity.OnRecordJNI(record_temp, read);
						}
					}
					long diff = System.currentTimeMillis() - now;

					// A pass that took 10 ms or more loops again at once; shorter passes sleep 10
					// ms first.
					if (diff >= 10) {
						continue;
					}

					try {
						Thread.sleep(10, 0);
					} catch (Exception ex) {

					}

				}
				recordThreadRunning = false;
			}
		};

		recordThread.start();
		recordThreadRunning = true;

		Thread playerThread = new Thread("Play") {
			@Override
			public void run() {
				while (iRunning) {
					long now = System.currentTimeMillis();
					// Mirrors the record thread's request handling, but stops or plays the track
					// instead of the recorder.
					if (iPlayRequest != REQUEST_NONE) {
						if (iPlayRequest == REQUEST_PAUSE) {
							iPaused = true;
							iAudioPlayer.stop();
						} else {
							iPaused = false;
							iAudioPlayer.play();
						}
						iPlayRequest = REQUEST_NONE;
					}
					if (iPaused) {
						try {
							Thread.sleep(1000, 0);
						} catch (Exception ex) {

						}
						continue;
					}

					// The data is written in 160-byte chunks plus a tail; for example, count=500
					// writes three chunks covering bytes 0–479, then 20 bytes from offset 480.
					int count = iActivity.GetPlayBufferJNI(iPlayBuf);
					if (count > 0) {
						int count_unit = count / play_buf_unit;
						for (int i = 0; i < count_unit; i++) {
							iAudioPlayer.write(iPlayBuf, i * play_buf_unit, play_buf_unit);
						}
						if (count > (play_buf_unit * count_unit)) {
							iAudioPlayer.write(iPlayBuf, count_unit * play_buf_unit, count
									- (count_unit * play_buf_unit));
						}

					}
					
					long diff = System.currentTimeMillis() - now;
					if (diff >= 10) {
						continue;
					}
					
					try {
						Thread.sleep(10, 0);
					} catch (Exception ex) {

					}
				}
				playerThreadRunning = false;
			}
		};

		playerThread.start();
		playerThreadRunning = true;

		// Polls every 100 ms and exits as soon as either worker has left its loop.
		while (playerThreadRunning == true && recordThreadRunning == true) {
			try {
				Thread.sleep(100, 0);
			} catch (Exception ex) {

			}
		}

		// Stops and releases both devices and clears the references, so this instance cannot play
		// or record again.
		iAudioRecorder.stop();
		iAudioPlayer.stop();
		iAudioRecorder.release();
		iAudioPlayer.release();
		iAudioPlayer=null;
		iAudioRecorder=null;

		audioManager.setMode(AudioManager.MODE_NORMAL);
	}
}
