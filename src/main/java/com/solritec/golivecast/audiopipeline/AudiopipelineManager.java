/*
 * Chooses the recording and playback device ids for the native RAPEngine and starts or stops its
 * echo path around device changes. Setup creates the engine and registers mAudioDeviceCallback, so
 * every device add or removal reruns QueryAudioDevice. A device whose product name contains
 * "GO:LIVECAST" wins only when it appears as both input and output; otherwise wired headphones or
 * the built-in speaker and the built-in mic are used. A changed selection stops echo, and if echo
 * had been on, SetAudioDevice is posted 500 ms later to push the ids and restart. The static
 * gAudiopipelineManager points at the latest instance until release clears it.
 */
package com.solritec.golivecast.audiopipeline;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.solritec.golivecast.OpeningActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudiopipelineManager {
	static public float gReverbEffectRate = 0.0f;
	static public boolean gMicEffectEnable = true;
	/**
	 * Set by each constructor and cleared by release, so it refers to the most recently built
	 * instance.
	 */
	static public AudiopipelineManager gAudiopipelineManager = null;
	private int mInputdeviceID;
	private int mOutputdeviceID;
	private boolean mFoundGoLivecastAudio;
	private AudioManager mAudioManager;
	private AudioFocusRequest mAudioFocusRequest;
	private AudiopipelineManagerCallback mCallBack;
	private Handler mMainThreadHandler;
	
	public AudiopipelineManager(){
		gAudiopipelineManager = this;
		// The no-argument Handler binds to the constructing thread's Looper, so the manager must
		// be built on a thread that has one; the delayed restarts run on that thread.
		mMainThreadHandler = new Handler();
	}
	public void release(){
		Halt();
		// Stops the rescans and the restarts still waiting on the handler.
		if(mAudioManager != null){
			mAudioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);
		}
		mMainThreadHandler.removeCallbacksAndMessages(null);
		gAudiopipelineManager = null;
	}
	public void SetCallback(AudiopipelineManagerCallback callback){
		mCallBack = callback;
	}
	/**
	 * Must run before RescanDevice or RequestAudioFocus, which use mAudioManager, and needs
	 * OpeningActivity.gOpeningActivity to be set already.
	 */
	public void Setup(int scale){
		RAPEngine.create();
		RAPEngine.setFrameBufScale(scale);
		mAudioManager = (AudioManager) OpeningActivity.gOpeningActivity.getSystemService(Context.AUDIO_SERVICE);
		// A null handler delivers device callbacks on the main thread.
		mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, null);
		OpeningActivity.gOpeningActivity.AllocateAudioPlayers();
	}
	public void Halt(){
		OpeningActivity.gOpeningActivity.FreeAudioPlayers();
	}
	public void RescanDevice(){
		QueryAudioDevice();
	}
	// Picks GO:LIVECAST if present as both input and output, otherwise falls back to built-in/wired devices
	private void QueryAudioDevice(){
		// Zero means "nothing found"; StartEngine refuses to turn echo on while either id is still
		// zero.
		int inputdeviceID = 0;
		int outputdeviceID = 0;

		int oldInputDeviceId = mInputdeviceID;
		int oldOutputDeviceId =  mOutputdeviceID;
		// Read before StopEngine below can turn echo off, so the restart decision reflects the
		// state before the scan.
		boolean echoWasOn = RAPEngine.isEchoOn();

		mFoundGoLivecastAudio = false;
		//Output
		AudioDeviceInfo[] outputs = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		for (AudioDeviceInfo info : outputs) {
			String productName = String.valueOf(info.getProductName());
			// Substring match on the product name; the first matching device in list order is
			// taken.
			if (productName.contains("GO:LIVECAST")) {
				outputdeviceID = info.getId();
				break;
			}
		}
		//Input
		AudioDeviceInfo[] inputs = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
		for (AudioDeviceInfo info : inputs) {
			String productName = String.valueOf(info.getProductName());
			if (productName.contains("GO:LIVECAST")) {
				inputdeviceID = info.getId();
				break;
			}
		}
		if(outputdeviceID != 0 && inputdeviceID != 0){
			Log.d("QueryAudioDevice", "Found GO:LIVECAST.");
			mFoundGoLivecastAudio = true;
			mOutputdeviceID = outputdeviceID;
			mInputdeviceID = inputdeviceID;
		}
		if(!mFoundGoLivecastAudio){
			Log.d("QueryAudioDevice", "Not found GO:LIVECAST.");
			// A one-sided GO:LIVECAST match is dropped, so the built-in/wired scan below decides.
			outputdeviceID = 0;
			inputdeviceID = 0;
			
			//Output
			for (AudioDeviceInfo device : outputs) {
				// Headphones always overwrite the choice, while the speaker is taken only if
				// nothing is chosen yet. Example: outputs [speaker id 2, headphones id 5] give 2,
				// then 5.
				switch (device.getType()) {
					case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
						outputdeviceID = device.getId();
						break;
					case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
						if(outputdeviceID == 0){
							outputdeviceID = device.getId();
						}
						break;
				}
			}
			//Input
			for (AudioDeviceInfo device : inputs) {
				if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
					inputdeviceID = device.getId();
					Arrays.toString(device.getChannelCounts());
					break;
				}
			}
			mOutputdeviceID = outputdeviceID;
			mInputdeviceID = inputdeviceID;
		}

		// Echo is stopped only when an id actually changed, but a restart is still posted below
		// whenever echo was on, and that restart also notifies the callback.
		if(oldOutputDeviceId != mOutputdeviceID || oldInputDeviceId != mInputdeviceID){
			StopEngine();
		}
		if(echoWasOn){
			mMainThreadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SetAudioDevice();
				}
			}, 500);
		}
	}
	private AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallback() {
		@Override
		public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
			QueryAudioDevice();
		}
		@Override
		public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
			QueryAudioDevice();
		}
	};
	/**
	 * The request is kept in mAudioFocusRequest so that UnfocusAudio can abandon the same object.
	 */
	public void RequestAudioFocus(){
		AudioAttributes playbackAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();        // Request audio focus for playback
		mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(playbackAttributes)
				.setAcceptsDelayedFocusGain(true)
				.setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {

					}
				})
				.build();
		mAudioManager.requestAudioFocus(mAudioFocusRequest);
	}
	/**
	 * Does nothing if no request is held, so a second call is a no-op.
	 */
	public void UnfocusAudio(){
		if(mAudioFocusRequest != null){
			mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
			mAudioFocusRequest  = null;
		}
	}

	/**
	 * The ids and the GO:LIVECAST flag are pushed before StartEngine so the engine starts on the
	 * new devices.
	 */
	public void SetAudioDevice(){
		RAPEngine.setRecordingDeviceId(mInputdeviceID);
		RAPEngine.setPlaybackDeviceId(mOutputdeviceID);
		RAPEngine.setConnectedGolivecast(mFoundGoLivecastAudio);
		StartEngine();
		if(mCallBack != null){
			mCallBack.OnNotify_ChangedAudioDevice(mFoundGoLivecastAudio);
		}
	}
	public boolean FoundGoLivecastAudio(){
		return mFoundGoLivecastAudio;
	}
	public void StartEngine(){
		// If either id is zero, echo is left as it is rather than being switched on.
		boolean execute = (mInputdeviceID != 0 && mOutputdeviceID != 0);
		if(execute){
			RAPEngine.setEchoOn(true);
		}
	}
	public void StopEngine(){
		RAPEngine.setEchoOn(false);
	}
	public void SetBroadcastVolume(double volume){
		RAPEngine.setBroadcastVolume(volume);
	}
	public void SetPadVolume(double volume){
		RAPEngine.setPadVolume(volume);
	}
	public void SetEffectEnable(boolean enable){
		RAPEngine.setEffectEnable(enable);
	}
	/**
	 * Passes the static gReverbEffectRate, so callers must set that field before calling.
	 */
	public void SetEffectRate(){
		RAPEngine.setEffectRate(gReverbEffectRate);
	}
	public float GetAVAmplitude(){
		return RAPEngine.getAverageAmp();
	}
	public float GetPeakAmplitude(){
		return RAPEngine.getPeakAmp();
	}
	/**
	 * Allocates a fresh array of size bytes on each call, lets the engine fill it, and wraps it
	 * with position 0 and limit size.
	 */
	public ByteBuffer ReadAudioDataForRecord(int size){
		byte[] data = new byte[size];
		RAPEngine.readForRecord(size, data);
		return ByteBuffer.wrap(data);
	}
}
