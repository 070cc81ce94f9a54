package standin;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for a phone's H.264 encoder fed through its input Surface (a device). Robolectric's
 * codecs take byte buffers only and its EGL draws nothing, so: createInputSurface gives a Surface,
 * and each eglSwapBuffers on an EGL window over that Surface hands the encoder one frame, as the
 * GPU would. The frame becomes H.264 the way a hardware encoder emits it: a codec-config buffer
 * with SPS and PPS (the SPS holds the configured size) first, then an IDR frame every
 * KEY_I_FRAME_INTERVAL and P frames between, with 4-byte start codes. The picture data itself is a
 * placeholder. signalEndOfInputStream ends the stream with an end-of-stream buffer. An EGL window
 * surface also reports the size of its window, as a phone's EGL does: the encoder's configured size,
 * or a SurfaceTexture's default buffer size. A Surface made from a SurfaceTexture hands a frame
 * available to that SurfaceTexture's listener, as the native side does (FrameAvailable).
 */
public class StandInSurfaceEncoder {
    private static final Map<Surface, StandInSurfaceEncoder> gInputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<MediaCodec, StandInSurfaceEncoder> gEncoders = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<EGLSurface, Object> gWindows = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<SurfaceTexture, int[]> gTextureSizes = Collections.synchronizedMap(new WeakHashMap<>());
    // The native side's weak reference to each SurfaceTexture, by the SurfaceTexture's name.
    private static final Map<String, WeakReference<SurfaceTexture>> gTextures = Collections.synchronizedMap(new HashMap<>());

    private final MediaCodec mCodec;
    private byte[] mConfig;
    private int mFrame;
    private int mKeyFrameInterval;

    private StandInSurfaceEncoder(MediaCodec codec) {
        mCodec = codec;
    }

    /**
     * Puts SPS and PPS for the configured size into the encoder's output format; called when a
     * stand-in "video/avc" encoder is configured.
     */
    static void OnConfigured(MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS(width, height)));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS()));
    }

    private synchronized void Frame() {
        if (mConfig == null) {
            MediaFormat format = mCodec.getInputFormat();
            ByteArrayOutputStream config = new ByteArrayOutputStream();
            config.writeBytes(SPS(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)));
            config.writeBytes(PPS());
            if (!Queue(config.toByteArray(), MediaCodec.BUFFER_FLAG_CODEC_CONFIG))
                return;
            mConfig = config.toByteArray();
            int fps = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
            int seconds = format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL) ? format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) : 1;
            mKeyFrameInterval = Math.max(1, fps * seconds);
        }
        boolean key = (mFrame % mKeyFrameInterval) == 0;
        byte[] frame = {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) 0x88, (byte) (0x80 | (mFrame & 0x7F))};
        // A frame the encoder has no room for is dropped, as a busy encoder drops it.
        if (Queue(frame, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0))
            mFrame++;
    }

    private synchronized void EndOfStream() {
        for (int i = 0; i < 50; i++) {
            if (Queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM))
                return;
        }
    }

    /** A frame reached surface: the SurfaceTexture it was made from (and named after) hears of it. */
    static void FrameAvailable(Surface surface) {
        WeakReference<SurfaceTexture> texture = gTextures.get(ReflectionHelpers.<String>getField(surface, "mName"));
        if (texture != null)
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, texture));
    }

    private boolean Queue(byte[] data, int flags) {
        int index = mCodec.dequeueInputBuffer(flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM ? 10000 : 0);
        if (index < 0)
            return false;
        ByteBuffer input = mCodec.getInputBuffer(index);
        input.clear();
        input.put(data);
        mCodec.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, flags);
        return true;
    }

    static byte[] SPS(int width, int height) {
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        Bits bits = new Bits(0x67);
        bits.U(8, 66);          // profile_idc: baseline
        bits.U(8, 0xC0);        // constraint_set0/1
        bits.U(8, 31);          // level_idc
        bits.UE(0);             // seq_parameter_set_id
        bits.UE(0);             // log2_max_frame_num_minus4
        bits.UE(2);             // pic_order_cnt_type
        bits.UE(1);             // max_num_ref_frames
        bits.U(1, 0);           // gaps_in_frame_num_value_allowed_flag
        bits.UE(mbWidth - 1);
        bits.UE(mbHeight - 1);
        bits.U(1, 1);           // frame_mbs_only_flag
        bits.U(1, 1);           // direct_8x8_inference_flag
        boolean crop = (mbWidth * 16 != width) || (mbHeight * 16 != height);
        bits.U(1, crop ? 1 : 0);
        if (crop) {
            bits.UE(0);
            bits.UE((mbWidth * 16 - width) / 2);
            bits.UE(0);
            bits.UE((mbHeight * 16 - height) / 2);
        }
        bits.U(1, 0);           // vui_parameters_present_flag
        return bits.Finish();
    }

    static byte[] PPS() {
        Bits bits = new Bits(0x68);
        bits.UE(0);             // pic_parameter_set_id
        bits.UE(0);             // seq_parameter_set_id
        bits.U(1, 0);           // entropy_coding_mode_flag
        bits.U(1, 0);           // bottom_field_pic_order_in_frame_present_flag
        bits.UE(0);             // num_slice_groups_minus1
        bits.UE(0);             // num_ref_idx_l0_default_active_minus1
        bits.UE(0);             // num_ref_idx_l1_default_active_minus1
        bits.U(1, 0);           // weighted_pred_flag
        bits.U(2, 0);           // weighted_bipred_idc
        bits.UE(0);             // pic_init_qp_minus26 (se 0)
        bits.UE(0);             // pic_init_qs_minus26 (se 0)
        bits.UE(0);             // chroma_qp_index_offset (se 0)
        bits.U(1, 1);           // deblocking_filter_control_present_flag
        bits.U(1, 0);           // constrained_intra_pred_flag
        bits.U(1, 0);           // redundant_pic_cnt_present_flag
        return bits.Finish();
    }

    /** A NAL unit with a 4-byte start code, written bit by bit. */
    private static class Bits {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
        private int mCurrent;
        private int mCount;

        Bits(int nalHeader) {
            mOut.writeBytes(new byte[] {0, 0, 0, 1, (byte) nalHeader});
        }

        void U(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                mCurrent = (mCurrent << 1) | ((value >> i) & 1);
                if (++mCount == 8) {
                    mOut.write(mCurrent);
                    mCurrent = 0;
                    mCount = 0;
                }
            }
        }

        void UE(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            U(length - 1, 0);
            U(length, value + 1);
        }

        byte[] Finish() {
            U(1, 1);            // rbsp_stop_one_bit
            while (mCount != 0)
                U(1, 0);
            return mOut.toByteArray();
        }
    }

    /**
     * MediaCodec as Robolectric has it, plus the input Surface and its end of stream, and for a
     * decoder StandInCodecs has one for, that decoder of its own (Robolectric shares one codec among
     * all codecs of a type), told of each frame released to render; a video decoder's input goes
     * through its reorder buffer.
     */
    @Implements(MediaCodec.class)
    public static class ShadowSurfaceCodec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec mRealCodec;
        private CodecConfig.Codec mDecoder;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            mDecoder = encoder ? null : StandInCodecs.NewDecoder(name);
            if (mDecoder != null)
                ReflectionHelpers.setField(ShadowMediaCodec.class, this, "fakeCodec", mDecoder);
        }

        @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            if (!(mDecoder instanceof StandInCodecs.VideoDecoder)) {
                super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
                return;
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(offset, size, presentationTimeUs, flags);
            ByteBuffer data = getBuffers(true)[index].duplicate();
            data.limit(offset + size).position(offset);
            ((StandInCodecs.VideoDecoder) mDecoder).Queue(index, info, data, (held, heldIndex) ->
                    super.native_queueInputBuffer(heldIndex, held.offset, held.size, held.presentationTimeUs, held.flags));
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            if (render && mDecoder instanceof StandInCodecs.VideoDecoder)
                ((StandInCodecs.VideoDecoder) mDecoder).Rendered();
        }

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            StandInSurfaceEncoder encoder = new StandInSurfaceEncoder(mRealCodec);
            gInputSurfaces.put(surface, encoder);
            gEncoders.put(mRealCodec, encoder);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            StandInSurfaceEncoder encoder = gEncoders.get(mRealCodec);
            if (encoder != null)
                encoder.EndOfStream();
        }
    }

    /** EGL as Robolectric has it; a buffer swapped on a window over an encoder's Surface is a frame. */
    @Implements(EGL14.class)
    public static class ShadowSurfaceEGL14 extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
            if (window != null)
                gWindows.put(surface, window);
            return surface;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            gWindows.remove(surface);
            return true;
        }

        @Implementation
        protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value, int offset) {
            Object window = gWindows.get(surface);
            int[] size = (window instanceof SurfaceTexture) ? gTextureSizes.get(window) : null;
            StandInSurfaceEncoder encoder = (window instanceof Surface) ? gInputSurfaces.get(window) : null;
            if (encoder != null) {
                MediaFormat format = encoder.mCodec.getInputFormat();
                size = new int[] {format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)};
            }
            if (size == null || (attribute != EGL14.EGL_WIDTH && attribute != EGL14.EGL_HEIGHT))
                return false;
            value[offset] = (attribute == EGL14.EGL_WIDTH) ? size[0] : size[1];
            return true;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Object window = gWindows.get(surface);
            StandInSurfaceEncoder encoder = (window instanceof Surface) ? gInputSurfaces.get(window) : null;
            if (encoder != null)
                encoder.Frame();
            return ShadowEGL14.eglSwapBuffers(display, surface);
        }
    }

    /** SurfaceTexture as Robolectric has it, keeping its default buffer size and its weak reference. */
    @Implements(SurfaceTexture.class)
    public static class ShadowSizedSurfaceTexture extends ShadowSurfaceTexture {
        @RealObject
        private SurfaceTexture mRealTexture;

        @Implementation
        protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> weakSelf) {
            gTextures.put(mRealTexture.toString(), weakSelf);
        }

        @Implementation
        protected void nativeSetDefaultBufferSize(int width, int height) {
            gTextureSizes.put(mRealTexture, new int[] {width, height});
        }
    }
}
