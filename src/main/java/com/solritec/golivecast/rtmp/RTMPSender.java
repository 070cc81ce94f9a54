package com.solritec.golivecast.rtmp;

import android.media.MediaCodec;

import net.ossrs.rtmp.ConnectCheckerRtmp;
import net.ossrs.rtmp.SrsFlvMuxer;

import java.nio.ByteBuffer;

/**
 * Publishes the encoders' H.264 and AAC output to one RTMP URL. Connection events go to the
 * ConnectCheckerRtmp given at construction, on the sender's own thread.
 */
public class RTMPSender {
    // The audio encoder runs at 48 kHz: sampling frequency index 3.
    private static final int AAC_SAMPLERATE_INDEX = 3;

    private SrsFlvMuxer mFlvMuxer;
    private boolean mAacConfigSet = false;

    public RTMPSender(ConnectCheckerRtmp connectChecker) {
        mFlvMuxer = new SrsFlvMuxer(connectChecker);
    }

    public void Start(String url) {
        mFlvMuxer.start(url);
    }

    public void Stop() {
        mFlvMuxer.stop();
    }

    public void release() {
        mFlvMuxer.release();
    }

    public void SetSpsPps(ByteBuffer sps, ByteBuffer pps) {
        mFlvMuxer.setSpsPPs(sps, pps);
    }

    public void SetH264Data(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        mFlvMuxer.sendVideo(buffer, info);
    }

    /**
     * The AAC-LC config is made here from the first frame: a raw frame that opens with a channel
     * pair element (id 1) is stereo, else mono.
     */
    public void SetAacDataRtp(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!mAacConfigSet && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            int channels = ((buffer.get(info.offset) >> 5) & 7) == 1 ? 2 : 1;
            int config = (2 << 11) | (AAC_SAMPLERATE_INDEX << 7) | (channels << 3);
            mFlvMuxer.setAudioSpecificConfig(new byte[]{(byte) (config >> 8), (byte) config});
            mAacConfigSet = true;
        }
        mFlvMuxer.sendAudio(buffer, info);
    }
}
