/*
 * Declares the Java entry points to the native audio library as static native methods. The enum's
 * single constant acts only as a namespace, so no instance is needed to make calls. The static
 * initializer loads the library when the class is first initialized, which happens on the first
 * call to any of these methods. The methods cover device routing, the echo path, recording, and
 * the music, movie and satellite-camera players, plus volumes, effects and meters.
 */
package com.solritec.golivecast.audiopipeline;

public enum RAPEngine {
	INSTANCE;

	static {
		// If the library cannot be loaded, this throws UnsatisfiedLinkError, and class
		// initialization fails with it.
		System.loadLibrary("golivecast-aaudio");
	}

	/**
	 * AudiopipelineManager.Setup calls this before setFrameBufScale and before any device is set.
	 */
	public static native boolean create();
	public static native void delete();

	public static native void setRecordingDeviceId(int deviceId);
	public static native void setPlaybackDeviceId(int deviceId);
	public static native void setConnectedGolivecast(boolean connected);
	public static native void setFrameBufScale(int scale);
	public static native int getFrameBufScale();
	public static native void setEchoOn(boolean start);
	public static native boolean isEchoOn();

	public static native void startRecord();
	public static native void stopRecord();
	
	public static native void setDeviceName(String name);

	public static native void setPadVolume(double volume);

	public static native void setBroadcastVolume(double volume);

	public static native void startMusicPlayer(int index);

	public static native void stopMusicPlayer(int index);

	public static native void setMusicPlayerVolume(int index, float volume);
	public static native void writeMusicPlayerBuffer(int index, int trackType, byte[] data, int sizeInBytes, int writeMode);

	public static native void startMoviePlayer();

	public static native void stopMoviePlayer();

	public static native void setMoviePlayerVolume(float volume);
	
	public static native void writeMoviePlayerBuffer(int trackType, byte[] data, int sizeInBytes, int writeMode);

	public static native void startSatelliteCamera();

	public static native void stopSatelliteCamera();

	public static native void setSatelliteCameraVolume(float volume);
	public static native void writeSatelliteCameraBuffer(int trackType, int micIndex, byte[] data, int sizeInBytes, int writeMode);

	public static native void setEffectEnable(boolean enable);
	public static native void setEffectRate(float rate);
	public static native float getAverageAmp();
	public static native float getPeakAmp();
	/**
	 * Fills the caller's array; AudiopipelineManager passes one exactly size bytes long.
	 */
	public static native void readForRecord(int size, byte[] outBuffer);
}
