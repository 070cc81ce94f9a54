/*
 * Runs screen recording as a foreground service driven by start intents: ACTION_START takes the
 * MediaProjection granted to the caller and records it into a time-stamped MP4, and ACTION_STOP
 * finishes the file and stops the service. The static sMuxer is the only recording state, so its
 * being non-null is what SendStatus reports as recording. Start and stop both return early when
 * that state already matches, so repeated toggles do nothing extra.
 */
package com.solritec.golivecast.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.solritec.golivecast.OpeningActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sg.quavatra.tl_mediaprojection.TL_MPMediaMuxer;
import sg.quavatra.tl_mediaprojection.visual.TL_MPMediaScreenEncoder;

/**
 * Records the screen to an MP4 in the publish folder while OpeningActivity's toggle is on. Every
 * action is answered with ACTION_QUERY_STATUS_RESULT, which the toggle follows.
 */
public class ScreenRecorderService extends Service {
    private static final String TAG = "ScreenRecorderService";
    private static final String BASE = "com.solritec.golivecast.service.ScreenRecorderService.";
    public static final String ACTION_START = BASE + "ACTION_START";
    public static final String ACTION_STOP = BASE + "ACTION_STOP";
    public static final String ACTION_QUERY_STATUS = BASE + "ACTION_QUERY_STATUS";
    public static final String ACTION_QUERY_STATUS_RESULT = BASE + "ACTION_QUERY_STATUS_RESULT";
    public static final String EXTRA_RESULT_CODE = BASE + "EXTRA_RESULT_CODE";
    public static final String EXTRA_QUERY_RESULT_RECORDING = BASE + "EXTRA_QUERY_RESULT_RECORDING";
    public static final String EXTRA_QUERY_RESULT_PAUSING = BASE + "EXTRA_QUERY_RESULT_PAUSING";

    private static final int NOTIFICATION_ID = 1;
    private static final int FRAME_RATE = 25;

    /**
     * Static so the state outlives a service instance; non-null exactly while a recording is
     * running.
     */
    private static TL_MPMediaMuxer sMuxer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action, such as ACTION_QUERY_STATUS, changes nothing and
        // still gets a status reply.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            StartRecording(intent);
        } else if (ACTION_STOP.equals(action)) {
            StopRecording();
        }
        SendStatus();
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    private void StartRecording(Intent intent) {
        // A second start while recording is ignored, and the reply still says recording.
        if (sMuxer != null) return;

        // A projection may only be taken by a foreground service of the mediaProjection type.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, TAG)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Recording the screen")
                .build();
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = projectionManager.getMediaProjection(
                intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent);
        // The grant in the intent could not be turned into a projection, so the foreground notice
        // is dropped and nothing is recorded.
        if (projection == null) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            return;
        }

        // Depends on OpeningActivity's static instance being set; mkdirs creates the folder if it
        // is missing.
        File dir = OpeningActivity.gOpeningActivity.GetPublishDir();
        dir.mkdirs();
        // The name uses local time down to the second, so two starts within one second give the
        // same name.
        String name = "Screen_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The encoder takes even sizes only.
        int width = metrics.widthPixels & ~1;
        // Clearing bit 0 rounds down to even, e.g. 1081 becomes 1080, while 1080 stays 1080.
        int height = metrics.heightPixels & ~1;
        try {
            sMuxer = new TL_MPMediaMuxer(new File(dir, name).getPath());
            // The encoder is built on sMuxer before prepare and startRecording, which is the order
            // this setup follows.
            new TL_MPMediaScreenEncoder(sMuxer, null, projection,
                    width, height, metrics.densityDpi, 0, FRAME_RATE);
            sMuxer.prepare();
            sMuxer.startRecording();
        } catch (IOException e) {
            Log.e(TAG, "cannot record the screen", e);
            // Resetting sMuxer makes the status report not recording and lets a later start try
            // again.
            sMuxer = null;
            projection.stop();
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    private void StopRecording() {
        if (sMuxer == null) return;
        sMuxer.stopRecording();
        sMuxer = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Only a real stop ends the service; a stop while idle leaves it running.
        stopSelf();
    }

    private void SendStatus() {
        Intent result = new Intent(ACTION_QUERY_STATUS_RESULT);
        result.putExtra(EXTRA_QUERY_RESULT_RECORDING, sMuxer != null);
        // Pausing is never supported here, so it is always reported false.
        result.putExtra(EXTRA_QUERY_RESULT_PAUSING, false);
        sendBroadcast(result);
    }
}
