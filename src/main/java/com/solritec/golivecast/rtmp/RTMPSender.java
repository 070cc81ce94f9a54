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
    // AudioSpecificConfig of the audio encoder's output: object type 2 (AAC-LC), sampling index 3
    // (48 kHz), 2 channels, in the bits 00010 0011 0010 000.
    private static final byte[] AAC_CONFIG = {0x11, (byte) 0x90};

    private SrsFlvMuxer mFlvMuxer;

    public RTMPSender(ConnectCheckerRtmp connectChecker) {
        mFlvMuxer = new SrsFlvMuxer(connectChecker);
        mFlvMuxer.setAudioSpecificConfig(AAC_CONFIG);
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

    public void SetAacDataRtp(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        mFlvMuxer.sendAudio(buffer, info);
    }
}
