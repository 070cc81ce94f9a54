package standin;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ObjIntConsumer;

/**
 * Stand-in for the phone's hardware codecs: registers codecs with Robolectric's MediaCodec shadow,
 * by MIME type. Each passes its input through unchanged (PCM stays PCM through "AAC"), so the
 * byte flow through the app's encoders and decoders stays real. Add a line per codec the code
 * creates. The H.264 encoder's input Surface and its frames are StandInSurfaceEncoder's.
 *
 * Two decoders do a decoder's work, one of its own for each MediaCodec (NewDecoder):
 * - "video/avc" passes each access unit through as one frame (no pixels: GL draws nothing here),
 *   in presentation order: its reorder buffer holds as many frames as the SPS's VUI allows
 *   (max_num_reorder_frames; none without it), and hands out all it holds at an IDR picture and at
 *   the end of the stream, so B-frames come out with rising times. A frame released to render is
 *   counted (FramesRendered) and tells the SurfaceTexture of the Surface it was configured with
 *   that a frame is available, as the phone's decoder does. The satellite camera's placeholder NAL
 *   units are frames to it alike.
 * - "audio/mp4a-latm" decodes AAC to 16-bit PCM (JAAD, in jcodec) when its format is a file's
 *   track: the extractor gives a track's format with its duration (KEY_DURATION). A format without
 *   one is a live stream's, here only the satellite camera's, whose frames the pass-through AAC
 *   encoder made: PCM, which passes through unchanged. So the stand-in encoder and decoder agree.
 */
public class StandInCodecs {
    public static final int BUFFER_SIZE = 256 * 1024;
    private static final AtomicInteger gFramesRendered = new AtomicInteger();

    public static void Install() {
        AddEncoder("audio/mp4a-latm");
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                StandInSurfaceEncoder.OnConfigured(format);
            }
        }));
        AddDecoder("audio/mp4a-latm");
        AddDecoder("video/avc");
        AddDecoder("audio/raw");
    }

    public static void AddEncoder(String mime) {
        ShadowMediaCodec.addEncoder(mime, PassThrough());
    }

    public static void AddDecoder(String mime) {
        ShadowMediaCodec.addDecoder(mime, PassThrough());
    }

    static ShadowMediaCodec.CodecConfig PassThrough() {
        return new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in));
    }

    /** Frames the "video/avc" decoders have rendered to a Surface, in this run. */
    public static int FramesRendered() {
        return gFramesRendered.get();
    }

    /** A decoder of its own for a new MediaCodec of mime, or null where the registered one serves. */
    static ShadowMediaCodec.CodecConfig.Codec NewDecoder(String mime) {
        if (mime.equals("video/avc")) return new VideoDecoder();
        if (mime.equals("audio/mp4a-latm")) return new AacDecoder();
        return null;
    }

    static class VideoDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private Surface mSurface;
        private int mReorderFrames;
        private final List<Integer> mHeld = new ArrayList<>();
        private final Map<Integer, MediaCodec.BufferInfo> mInfos = new HashMap<>();

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            mSurface = surface;
            ByteBuffer csd = format.getByteBuffer("csd-0");
            for (ByteBuffer nal : csd == null ? new ArrayList<ByteBuffer>() : H264Utils.splitFrame(csd.duplicate())) {
                if ((nal.get() & 0x1f) != 7) continue;
                SeqParameterSet sps = H264Utils.readSPS(nal);
                if (sps.vuiParams != null && sps.vuiParams.bitstreamRestriction != null)
                    mReorderFrames = sps.vuiParams.bitstreamRestriction.numReorderFrames;
            }
        }

        /**
         * The reorder buffer: takes the access unit queued in input buffer index (data) and hands
         * each one that leaves it to decode, in presentation order.
         */
        void Queue(int index, MediaCodec.BufferInfo info, ByteBuffer data, ObjIntConsumer<MediaCodec.BufferInfo> decode) {
            boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            boolean idr = false;
            for (ByteBuffer nal : H264Utils.splitFrame(data))
                idr |= nal.hasRemaining() && (nal.get(nal.position()) & 0x1f) == 5;
            while ((end || idr) && !mHeld.isEmpty())
                decode.accept(mInfos.get(mHeld.get(0)), mHeld.remove(0));
            int at = 0;
            while (at < mHeld.size() && mInfos.get(mHeld.get(at)).presentationTimeUs <= info.presentationTimeUs)
                at++;
            mHeld.add(at, index);
            mInfos.put(index, info);
            while (mHeld.size() > (end ? 0 : mReorderFrames))
                decode.accept(mInfos.get(mHeld.get(0)), mHeld.remove(0));
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(in);
        }

        void Rendered() {
            if (mSurface == null) return;
            gFramesRendered.incrementAndGet();
            StandInSurfaceEncoder.FrameAvailable(mSurface);
        }
    }

    static class AacDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private Decoder mDecoder;
        private final SampleBuffer mPcm = new SampleBuffer();

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            if (!format.containsKey(MediaFormat.KEY_DURATION)) return;
            ByteBuffer csd = format.getByteBuffer("csd-0");
            byte[] config = new byte[csd.remaining()];
            csd.duplicate().get(config);
            try {
                mDecoder = new Decoder(config);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            mPcm.setBigEndian(false);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (mDecoder == null) {
                out.put(in);
                return;
            }
            if (!in.hasRemaining()) return;
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            try {
                mDecoder.decodeFrame(frame, mPcm);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.put(mPcm.getData());
        }
    }
}
