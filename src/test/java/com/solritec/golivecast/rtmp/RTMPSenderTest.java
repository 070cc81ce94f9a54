/*
 * Publishes hand-made H.264 and AAC data through RTMPSender to a LocalRtmpServer, then reads back
 * the FLV file the server recorded to check what arrived. The ConnectCheckerRtmp callbacks push
 * their events onto a queue, so the test can wait for "success" after Start and "disconnect" after
 * Stop and release, in that order. The recording is parsed only after the server has been stopped
 * in the finally block. The FLV tags are then checked for the AAC header, each audio frame, the
 * AVC header and the key frame.
 */
package com.solritec.golivecast.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import net.ossrs.rtmp.ConnectCheckerRtmp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RTMPSenderTest {
    /**
     * Filled from whatever thread RTMPSender calls back on; poll with a timeout returns null when
     * nothing arrives, so a missing callback fails the assertEquals instead of hanging.
     */
    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private final ConnectCheckerRtmp mChecker = new ConnectCheckerRtmp() {
        public void onConnectionSuccessRtmp() { mEvents.add("success"); }
        public void onConnectionFailedRtmp(String reason) { mEvents.add("failed " + reason); }
        public void onDisconnectRtmp() { mEvents.add("disconnect"); }
        public void onAuthErrorRtmp() { mEvents.add("autherror"); }
        public void onAuthSuccessRtmp() { mEvents.add("authsuccess"); }
        // Bitrate reports are ignored because no assertion checks them.
        public void onNewBitrateRtmp(long bitrate) { }
    };

    /**
     * Describes one whole buffer: offset 0, the given size, a timestamp in microseconds and no
     * flags.
     */
    private static MediaCodec.BufferInfo Info(int size, long ptsUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, ptsUs, 0);
        return info;
    }

    @Test
    public void publishedFramesReachTheServer() throws Exception {
        // Raw AAC frames opening with a channel pair element: a stereo stream.
        byte[] aac = {0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};
        LocalRtmpServer server = new LocalRtmpServer();
        server.Start();
        try {
            RTMPSender sender = new RTMPSender(mChecker);
            sender.Start("rtmp://127.0.0.1:1935/live/sendertest");
            assertEquals("success", mEvents.poll(10, TimeUnit.SECONDS));

            // Hand-made H.264 parameter sets and one IDR slice, as MediaCodec gives them (Annex-B).
            byte[] sps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xBF, (byte) 0xE5};
            byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
            byte[] idr = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xFF};
            // The parameter sets are given before the IDR slice; the recording is later expected
            // to hold an AVC header tag built from them.
            sender.SetSpsPps(ByteBuffer.wrap(sps), ByteBuffer.wrap(pps));
            sender.SetH264Data(ByteBuffer.wrap(idr), Info(idr.length, 0));
            // Five copies of the same frame, with timestamps 21333 µs apart, so the count at the
            // end must come to exactly 5.
            for (int i = 0; i < 5; i++) sender.SetAacDataRtp(ByteBuffer.wrap(aac), Info(aac.length, i * 21333L));
            sender.Stop();
            sender.release();
            assertEquals("disconnect", mEvents.poll(5, TimeUnit.SECONDS));
        } finally {
            server.Stop();
        }

        List<Object[]> tags = LocalRtmpServer.RecordedTags("sendertest");
        int audio = 0;
        boolean avcHeader = false, keyFrame = false;
        for (Object[] tag : tags) {
            byte[] p = (byte[]) tag[1];
            // FLV tag type 8 is audio. Packet type 0 (byte 1) is the AAC sequence header, which
            // must equal these fixed four bytes.
            if ((Integer) tag[0] == 8 && p[1] == 0) assertArrayEquals(new byte[]{(byte) 0xAF, 0, 0x11, (byte) 0x90}, p);
            // Packet type 1 carries a raw frame after a 2-byte header; a frame is counted only
            // when the rest of the payload equals the 6 bytes sent.
            if ((Integer) tag[0] == 8 && p[1] == 1 && Arrays.equals(aac, Arrays.copyOfRange(p, 2, p.length))) audio++;
            // Type 9 is video, and 0x17 marks an AVC key frame; packet type 0 is the sequence
            // header. p[6] must equal the SPS byte after its NAL header (0x42). The PPS has 4
            // bytes once its start code is dropped, so its NAL header 0x68 sits 4 bytes from the
            // end.
            if ((Integer) tag[0] == 9 && p[0] == 0x17 && p[1] == 0) avcHeader = p[6] == 0x42 && p[p.length - 4] == 0x68;
            // Bytes 2–4 are the composition time, so bytes 5–8 hold the NAL length. The 10-byte
            // IDR less its 4-byte start code gives 6, followed by the NAL header 0x65.
            if ((Integer) tag[0] == 9 && p[0] == 0x17 && p[1] == 1) keyFrame = Arrays.equals(new byte[]{0, 0, 0, 6, 0x65}, Arrays.copyOfRange(p, 5, 10));
        }
        assertEquals(5, audio);
        assertTrue(avcHeader);
        assertTrue(keyFrame);
    }
}
