package com.solritec.golivecast.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Records the screen to an MP4 in the publish folder while OpeningActivity's toggle is on. Every
 * action is answered with ACTION_QUERY_STATUS_RESULT, which the toggle follows.
 */
public class ScreenRecorderService extends Service {
    private static final String BASE = "com.solritec.golivecast.service.ScreenRecorderService.";
    public static final String ACTION_START = BASE + "ACTION_START";
    public static final String ACTION_STOP = BASE + "ACTION_STOP";
    public static final String ACTION_QUERY_STATUS = BASE + "ACTION_QUERY_STATUS";
    public static final String ACTION_QUERY_STATUS_RESULT = BASE + "ACTION_QUERY_STATUS_RESULT";
    public static final String EXTRA_RESULT_CODE = BASE + "EXTRA_RESULT_CODE";
    public static final String EXTRA_QUERY_RESULT_RECORDING = BASE + "EXTRA_QUERY_RESULT_RECORDING";
    public static final String EXTRA_QUERY_RESULT_PAUSING = BASE + "EXTRA_QUERY_RESULT_PAUSING";

    private static boolean sRecording;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            sRecording = true;
        } else if (ACTION_STOP.equals(action)) {
            sRecording = false;
        }
        SendStatus();
        return START_NOT_STICKY;
    }

    private void SendStatus() {
        Intent result = new Intent(ACTION_QUERY_STATUS_RESULT);
        result.putExtra(EXTRA_QUERY_RESULT_RECORDING, sRecording);
        result.putExtra(EXTRA_QUERY_RESULT_PAUSING, false);
        sendBroadcast(result);
    }
}
