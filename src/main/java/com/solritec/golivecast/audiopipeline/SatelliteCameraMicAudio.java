/*
 * Opens a mono 16-bit microphone stream at 44.1 kHz on its own thread and keeps reading it until
 * stopped, discarding the data. The thread tries the sources in AUDIO_SOURCES in order and uses
 * the first AudioRecord that reports STATE_INITIALIZED. startRecording and stopRecording use
 * mAudioThread to decide whether a thread is running, so repeated starts do not create a second
 * one. The volatile flags carry the stop request from the caller to the thread.
 */
package com.solritec.golivecast.audiopipeline;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

public class SatelliteCameraMicAudio {
	private static final boolean DEBUG = false;
	private static final String TAG = SatelliteCameraMicAudio.class.getSimpleName();

	private static final int SAMPLE_RATE = 44100;
	public static final int SAMPLES_PER_FRAME = 1024;
	public static final int FRAMES_PER_BUFFER = 25;

	private AudioThread mAudioThread = null;
	/**
	 * Volatile so that flag changes made on the caller's thread become visible to the reading loop
	 * without locking.
	 */
	private volatile boolean mIsCapturing;
	private volatile boolean mRequestStop = false;

	public SatelliteCameraMicAudio(){
		mIsCapturing = false;
	}

	/**
	 * Does nothing while a thread already exists, until stopRecording has joined it and cleared
	 * the field.
	 */
	public void startRecording(){
		if(mAudioThread == null){
			mRequestStop = false;
			mIsCapturing = true;
			mAudioThread = new AudioThread();
			mAudioThread.start();
		}
	}
	public void stopRecording(){
		if(mAudioThread != null){
			mRequestStop = true;
			// The thread ends within one read; waiting for it keeps a later start from meeting it.
			try{
				mAudioThread.join();
			} catch (final InterruptedException e) {
			}
			mAudioThread = null;
		}
	}

	private class AudioThread extends Thread{
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			try{
				final int min_buffer_size = AudioRecord.getMinBufferSize(
					SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
				int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
				if (buffer_size < min_buffer_size)
					buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;
				AudioRecord audioRecord = null;
				// The first source that constructs and initializes is kept; later sources are not
				// tried.
				for (final int source : AUDIO_SOURCES) {
					try {
						audioRecord = new AudioRecord(source, SAMPLE_RATE,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
						if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
							// An AudioRecord that failed to initialize is released here so that
							// its resources are freed before the next source is tried.
							audioRecord.release();
							audioRecord = null;
						}
					} catch (final Exception ex) {
						audioRecord = null;
					}
					if (audioRecord != null) break;
				}
				if (audioRecord != null) {
					try{
						if(mIsCapturing){
							// 1024 bytes hold 512 mono 16-bit samples; the same buffer is cleared
							// and reused on every read.
							final ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);
							audioRecord.startRecording();
							try{
								// Data is read and discarded until a stop is requested
								while(mIsCapturing && !mRequestStop){
									buf.clear();
									audioRecord.read(buf, SAMPLES_PER_FRAME);
								}
							} finally {
								audioRecord.stop();
							}
						}
					} finally {
						audioRecord.release();
					}
				} else {
					Log.e(TAG, "failed to initialize AudioRecord");
				}
			} catch (final Exception e) {
				Log.e(TAG, "AudioThread#run", e);
			}
			// Reached on every exit path, including a failed open or an exception, so mIsCapturing
			// is false once the thread ends.
			mIsCapturing = false;
		}
	}

	private static final int[] AUDIO_SOURCES = new int[] {
		MediaRecorder.AudioSource.CAMCORDER,
		MediaRecorder.AudioSource.MIC,
		MediaRecorder.AudioSource.DEFAULT,
		MediaRecorder.AudioSource.VOICE_COMMUNICATION,
		MediaRecorder.AudioSource.VOICE_RECOGNITION,
	};
}
