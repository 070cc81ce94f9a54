/*
 * Runs one recording or live-broadcast session, with the global BroadcastActivity.gRecordMode flag
 * choosing between a local .mp4 file and an RTMP stream. StartRecord builds a muxer with one video
 * encoder and one audio encoder. In broadcast mode, the current live service first creates the
 * live event through a callback, then an RTMPSender connects, and the muxer starts only when
 * onConnectionSuccessRtmp fires. The encoder listener routes encoder events: it starts and stops
 * the GL renderer and audio engine, feeds codec config and encoded samples to the sender, and in
 * record mode asks the media scanner to index the saved file. StopRecord tears down the sender,
 * live service and muxer and clears BroadcastActivity.gBroadcasting.
 */
package com.solritec.golivecast.manager;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.audiopipeline.AudiopipelineManager;
import com.solritec.golivecast.audiopipeline.RAPEngine;
import com.solritec.golivecast.common.GoLivecastReasonCallback;
import com.solritec.golivecast.rtmp.RTMPSender;
import com.solritec.golivecast.sns.CustomRTMPService;
import com.solritec.golivecast.sns.FacebookLiveRTMPService;
import com.solritec.golivecast.sns.LiveServiceBase;
import com.solritec.golivecast.sns.TwitcastingRTMPService;
import com.solritec.golivecast.sns.TwitchRTMPService;
import com.solritec.golivecast.sns.WeiboRTMPService;
import com.solritec.golivecast.sns.YouTubeLiveRTMPService;
import com.solritec.golivecast.videopipeline.GLRender;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.ossrs.rtmp.ConnectCheckerRtmp;

import sg.quavatra.tl_videolibrary.movieexport.TL_VideoExport_MediaAudioEncoder;
import sg.quavatra.tl_videolibrary.movieexport.TL_VideoExport_MediaEncoder;
import sg.quavatra.tl_videolibrary.movieexport.TL_VideoExport_MediaEncoderListener;
import sg.quavatra.tl_videolibrary.movieexport.TL_VideoExport_MediaMuxerWrapper;
import sg.quavatra.tl_videolibrary.movieexport.TL_VideoExport_MediaVideoEncoder;

/**
 * Implements ConnectCheckerRtmp so that the RTMPSender built with this instance reports connection
 * events back here.
 */
public class OutputManager implements ConnectCheckerRtmp {
    private final String LOG_TAG = "OutputManager";

    private TL_VideoExport_MediaMuxerWrapper mMediaMuxer;
    private RTMPSender mRTMPSender;
    private List<LiveServiceBase> mServiceArray;
    /**
     * Taken from the muxer's output path in StartRecord and read later by the media scan once an
     * encoder stops.
     */
    private String mStoreMoviePath;

    /**
     * Shared by both encoders of a session, so each callback checks the encoder's type to tell
     * video from audio.
     */
    private final TL_VideoExport_MediaEncoderListener mMediaEncoderListener = new TL_VideoExport_MediaEncoderListener() {
        @Override
        public void onPrepared(TL_VideoExport_MediaEncoder encoder) {

        }

        @Override
        public void onStarted(TL_VideoExport_MediaEncoder encoder) {
            // Only the video encoder's start matters: it starts the audio engine's recording and
            // hands the encoder to the renderer so rendered frames feed it.
            if (encoder instanceof TL_VideoExport_MediaVideoEncoder) {
                TL_VideoExport_MediaVideoEncoder videoEncoder = (TL_VideoExport_MediaVideoEncoder) encoder;
                RAPEngine.startRecord();
                GLRender.gGLRender.StartRecord(videoEncoder);
            }
        }

        @Override
        public void onStopped(TL_VideoExport_MediaEncoder encoder) {
            if (encoder instanceof TL_VideoExport_MediaVideoEncoder) {
                GLRender.gGLRender.StopRecord();
                // Each encoder's stop queues its own scan of the same path on the UI thread, so
                // one saved file can be scanned once per encoder.
                if (BroadcastActivity.gRecordMode) {
                    OpeningActivity.gOpeningActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanFile(mStoreMoviePath);
                        }
                    });
                }
            }
            if (encoder instanceof TL_VideoExport_MediaAudioEncoder) {
                RAPEngine.stopRecord();
                if (BroadcastActivity.gRecordMode) {
                    OpeningActivity.gOpeningActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanFile(mStoreMoviePath);
                        }
                    });
                }
            }
        }

        @Override
        public void onChangeFormat(TL_VideoExport_MediaEncoder encoder, MediaFormat format) {
            // Record mode creates no sender, so there is nowhere to forward codec config.
            if (BroadcastActivity.gRecordMode) {
                return;
            }

            // get sps & pps and pass them to RTMPSender
            if (encoder instanceof TL_VideoExport_MediaVideoEncoder) {
                if (mRTMPSender != null) {
                    // For H.264 from MediaCodec, csd-0 carries the SPS and csd-1 the PPS, which
                    // the sender needs before it can stream frames.
                    mRTMPSender.SetSpsPps(format.getByteBuffer("csd-0"), format.getByteBuffer("csd-1"));
                }
            }
        }

        @Override
        public void writeSampleData(TL_VideoExport_MediaEncoder encoder, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // In record mode samples are not sent anywhere from here; in broadcast mode every
            // encoded sample goes to the sender.
            if (BroadcastActivity.gRecordMode) {
                return;
            }

            if (mRTMPSender != null) {
                if (encoder instanceof TL_VideoExport_MediaVideoEncoder) {
                    mRTMPSender.SetH264Data(buffer, info);
                } else {
                    // Any encoder that is not the video encoder is treated as the AAC audio
                    // source.
                    mRTMPSender.SetAacDataRtp(buffer, info);
                }
            }
        }

        @Override
        public ByteBuffer onReadAudioBuffer(int sampleSize) {
            // Audio for encoding is pulled from the audio pipeline in chunks of the requested
            // size.
            return AudiopipelineManager.gAudiopipelineManager.ReadAudioDataForRecord(sampleSize);
        }

        private Pair<ByteBuffer, ByteBuffer> decodeSpsPpsFromBuffer(ByteBuffer outputBuffer, int length) {
            byte[] spsBytes = null, ppsBytes = null;
            byte[] csd = new byte[length];
            outputBuffer.get(csd, 0, length);
            int spsStart = -1, ppsStart = -1;

            int spsEnd = 0;
            for (int i = 0; i < length - 4; i++) {
                if (csd[i] == 0 && csd[i + 1] == 0 && csd[i + 2] == 0 && csd[i + 3] == 1) {
                    if (spsStart != -1) {
                        break;
                    }
                    spsStart = i;
                }
                spsEnd++;
            }
            if (spsEnd == length - 4) {
                spsEnd = -1;
            }

            if (spsStart != -1 && spsEnd != -1) {
                ppsStart = spsEnd;
            }

            //if we got sps and pps, copy them to new buffers
            if (spsStart != -1 && ppsStart != -1) {
                spsBytes = new byte[spsEnd];
                System.arraycopy(csd, spsStart, spsBytes, 0, spsEnd);
                ppsBytes = new byte[length - spsEnd];
                System.arraycopy(csd, ppsStart, ppsBytes, 0, length - spsEnd);
            }
            if (spsBytes != null && ppsBytes != null) {
                return new Pair<ByteBuffer, ByteBuffer>(ByteBuffer.wrap(spsBytes), ByteBuffer.wrap(ppsBytes));
            }
            return null;
        }
    };


    /**
     * Holds six service singletons in a fixed order; name lookups return the first service whose
     * name matches.
     */
    public OutputManager() {
        mServiceArray = new ArrayList<LiveServiceBase>();

        mServiceArray.add(FacebookLiveRTMPService.SharedInstance());
        mServiceArray.add(YouTubeLiveRTMPService.SharedInstance());
        mServiceArray.add(TwitchRTMPService.SharedInstance());
        mServiceArray.add(TwitcastingRTMPService.SharedInstance());
        mServiceArray.add(WeiboRTMPService.SharedInstance());
        mServiceArray.add(CustomRTMPService.SharedInstance());
    }

    public void release() {
        // Only drops references; stopping a running sender or muxer is done by StopRecord.
        freeResource();
    }

    private void freeResource() {
        mMediaMuxer = null;
        mRTMPSender = null;
    }

    public List<LiveServiceBase> GetServices() {
        return mServiceArray;
    }

    /**
     * Linear search by exact name; an unknown or null name matches nothing and yields null.
     */
    public LiveServiceBase GetServiceByName(String serviceName) {
        LiveServiceBase liveService;

        int count = mServiceArray.size();
        for (int i = 0; i < count; i++) {
            liveService = mServiceArray.get(i);
            if (liveService.GetServiceName().equals(serviceName)) {
                return liveService;
            }
        }
        return null;
    }

    public LiveServiceBase GetCurrentService() {
        // The active service is whichever one matches the name in
        // BroadcastActivity.gBroadcastServiceType, so a name that matches nothing gives null.
        return GetServiceByName(BroadcastActivity.gBroadcastServiceType);
    }

    /**
     * A broadcast can start only outside record mode, for a known service, and only when that
     * service's CanStart agrees.
     */
    public boolean CanStartBroadcast() {
        if (BroadcastActivity.gRecordMode) {
            return false;
        }

        LiveServiceBase liveService = GetServiceByName(BroadcastActivity.gBroadcastServiceType);
        if (liveService == null) {
            return false;
        }
        if (liveService.CanStart()) {
            return true;
        }
        return false;
    }

    /**
     * Prepares encoders and muxer, then either starts recording at once (record mode) or creates
     * the live event and waits for its callback (broadcast mode).
     */
    public void StartRecord() {
        freeResource();

        final LiveServiceBase rtmpservice = GetCurrentService();

        try {
            RAPEngine.setBroadcastVolume(BroadcastActivity.gBroadcastVolume);

            int videoBitrate, audioBitrate;
            if (BroadcastActivity.gRecordMode) {
                mMediaMuxer = new TL_VideoExport_MediaMuxerWrapper(".mp4");
                // 5 * 1024 * 1024 = 5,242,880 bit/s for video and 128,000 bit/s for audio;
                // broadcast mode uses the service's recommended rates instead.
                videoBitrate = 5 * 1024 * 1024;     // 5Mbps
                audioBitrate = 128000;
            } else {
                videoBitrate = rtmpservice.GetRecommendVideoBitRate();
                audioBitrate = rtmpservice.GetRecommendAudioBitRate();
                mMediaMuxer = new TL_VideoExport_MediaMuxerWrapper();
            }
            mStoreMoviePath = mMediaMuxer.getOutputPath();

            new TL_VideoExport_MediaVideoEncoder(mMediaMuxer, mMediaEncoderListener, BroadcastActivity.gBroadcastWidth, BroadcastActivity.gBroadcastHeight, videoBitrate, 2);
            // Audio is encoded at a 48,000 Hz sample rate.
            new TL_VideoExport_MediaAudioEncoder(mMediaMuxer, mMediaEncoderListener, 48000, audioBitrate);
            mMediaMuxer.prepare();

            // In broadcast mode the muxer is left stopped here; it starts in
            // onConnectionSuccessRtmp once the RTMP connection is up.
            if (BroadcastActivity.gRecordMode) {
                mMediaMuxer.startRecording();
                BroadcastActivity.gBroadcasting = true;
            }

        } catch (final IOException e) {
            Log.e("Error", e.getLocalizedMessage());
            // With no working muxer or encoders nothing is started, and the session stays off.
            return;
        }

        if (BroadcastActivity.gRecordMode == false) {
            // The calling thread blocks for at most 5000 ms waiting for CreateLiveService's
            // callback; after a timeout or an interrupt the method returns anyway, and the
            // callback may still run later.
            final Object waitObject = new Object();
            // Set with the notify, so a callback that finishes before the wait is not waited for.
            final boolean[] finished = { false };

            rtmpservice.CreateLiveService(new GoLivecastReasonCallback() {
                @Override
                public void onFinished(boolean success, String reason) {
                    String rtmpurl = rtmpservice.GetRTMPStreamURL();

                    // An empty stream URL ends the session with a fixed authentication message,
                    // even if the service reported success.
                    if (rtmpurl.length() > 0) {
                        if (success) {
                            mRTMPSender = new RTMPSender(OutputManager.this);
                            mRTMPSender.Start(rtmpurl);
                            BroadcastActivity.gBroadcasting = true;
                        }
                        else {
                            // StopRecord tears down the muxer prepared above, and then the failure
                            // reason goes to the activity.
                            StopRecord();
                            onConnectionFailedRtmp(reason);
                        }
                    }
                    else {
                        StopRecord();
                        onConnectionFailedRtmp("Authentication problem occurred.");
                    }

                    synchronized (waitObject) { finished[0] = true; waitObject.notifyAll(); }
                }
            });

            try {
                synchronized (waitObject) { if (!finished[0]) waitObject.wait(5000); }
            } catch (InterruptedException e) {}
        }
        else {
            BroadcastActivity.gBroadcasting = true;
        }
    }

    private void scanFile(String path) {
        MediaScannerConnection.scanFile(BroadcastActivity.gBroadcastActivity,
                new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        BroadcastActivity.gBroadcastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BroadcastActivity.gBroadcastActivity, "Saved", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * Outside record mode it stops and releases the sender and ends the live event on the current
     * service; in both modes it stops the muxer, renderer and audio engine.
     */
    public void StopRecord() {
        if (!BroadcastActivity.gRecordMode) {
            if (mRTMPSender != null) {
                mRTMPSender.Stop();
                mRTMPSender.release();
                mRTMPSender = null;
            }

            LiveServiceBase liveService = GetCurrentService();
            liveService.StopLiveService();
        }

        // A null muxer, from an earlier stop or a failed start, skips the muxer, renderer and
        // audio-engine teardown.
        if (mMediaMuxer != null) {
            mMediaMuxer.stopRecording();
            mMediaMuxer = null;

            GLRender.gGLRender.StopRecord();
            RAPEngine.stopRecord();
        }

        // Cleared on every path, so the UI sees no session after any stop.
        BroadcastActivity.gBroadcasting = false;
    }

    /**
     * Called periodically while a session runs; only live services are kept alive, and local
     * recording needs nothing.
     */
    public void UpdateRecordTimer() {
        if (!BroadcastActivity.gRecordMode) {
            LiveServiceBase liveService = GetCurrentService();
            liveService.KeepAlive();
        }
    }

    @Override
    public void onConnectionSuccessRtmp() {
        // Starting the muxer here ties encoding to a confirmed connection, so no encoded data is
        // produced before the RTMP link exists.
        mMediaMuxer.startRecording();

        BroadcastActivity.gBroadcastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BroadcastActivity.gBroadcastActivity, "Connection success", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onConnectionFailedRtmp(String reason) {
        // Failures from the sender and from the live-service callback in StartRecord both end in
        // the activity's cancel handling with the given reason.
        BroadcastActivity.gBroadcastActivity.BroadcastWasCanceled(reason);
    }

    @Override
    public void onDisconnectRtmp() {
        // Disconnects only show a toast; the session is not stopped from here.
        BroadcastActivity.gBroadcastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BroadcastActivity.gBroadcastActivity, "Disconnected", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Auth results and bitrate changes from the RTMP layer are ignored.
     */
    @Override
    public void onAuthErrorRtmp() {

    }

    @Override
    public void onAuthSuccessRtmp() {

    }

    @Override
    public void onNewBitrateRtmp(long bitrate) {

    }
}
