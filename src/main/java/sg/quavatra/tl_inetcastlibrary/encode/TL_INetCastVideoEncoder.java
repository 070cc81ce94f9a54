package sg.quavatra.tl_inetcastlibrary.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import sg.quavatra.tl_inetcastlibrary.TL_INetCastCommon;
import sg.quavatra.tl_inetcastlibrary.TL_INetCastSenderWithoutEncode;

/**
 * H.264 encoder fed through its input Surface. Drain hands its output to the sender as Annex-B
 * NAL units with 4-byte start codes, one a packet: SPS and PPS go once, before the first IDR, and
 * nothing goes before that IDR.
 */
public class TL_INetCastVideoEncoder {
    private static final String MIME_TYPE = "video/avc";
    private static final int I_FRAME_INTERVAL = 1;
    private static final int TIMEOUT_USEC = 10000;
    // Largest payload a packet gets; the receiver's 128 KiB buffer also holds its 32-byte header
    // and the next 1 KiB read. A longer NAL unit goes on in the following packets.
    private static final int MAX_PACKET_SIZE = 128 * 1024 - TL_INetCastCommon.HeaderSize - 1024;

    private final int mWidth;
    private final int mHeight;
    private final int mBitRate;
    private final int mFrameRate;
    private MediaCodec mMediaCodec;
    private Surface mInputSurface;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private final ArrayList<byte[]> mConfigNALs = new ArrayList<>();
    private boolean mSentKeyFrame;
    private volatile boolean mStopRequested;
    private final Object mSync = new Object();
    private boolean mFrameAvailable;

    public TL_INetCastVideoEncoder(int width, int height, int bitRate, int frameRate) {
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mFrameRate = frameRate;
    }

    public void Prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();
    }

    public void release() {
        mStopRequested = true;
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
            } catch (IllegalStateException e) {
            }
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    /**
     * Ends draining: Drain returns false from now on.
     */
    public void Stop() {
        mStopRequested = true;
        synchronized (mSync) {
            mSync.notifyAll();
        }
    }

    public Surface GetInputSurface() {
        return mInputSurface;
    }

    /**
     * Called by the renderer after each frame drawn into the input surface.
     */
    public void FrameAvailableSoon() {
        synchronized (mSync) {
            mFrameAvailable = true;
            mSync.notifyAll();
        }
    }

    /**
     * Sends what the codec has ready. True when done for now; false once Stop was called or the
     * client is gone.
     */
    public boolean Drain(TL_INetCastSenderWithoutEncode sender) {
        synchronized (mSync) {
            if (!mFrameAvailable && !mStopRequested) {
                try {
                    mSync.wait(TIMEOUT_USEC / 1000);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            mFrameAvailable = false;
        }
        if (mStopRequested || mMediaCodec == null)
            return false;

        for (;;) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
                return true;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = mMediaCodec.getOutputFormat();
                if (format.containsKey("csd-0") && format.containsKey("csd-1")) {
                    mConfigNALs.clear();
                    AddNALs(mConfigNALs, format.getByteBuffer("csd-0"));
                    AddNALs(mConfigNALs, format.getByteBuffer("csd-1"));
                }
                continue;
            }
            if (index < 0)
                continue;

            ByteBuffer encoded = mMediaCodec.getOutputBuffer(index);
            ArrayList<byte[]> nals = new ArrayList<>();
            if (encoded != null && mBufferInfo.size > 0) {
                encoded.position(mBufferInfo.offset);
                encoded.limit(mBufferInfo.offset + mBufferInfo.size);
                AddNALs(nals, encoded);
            }
            mMediaCodec.releaseOutputBuffer(index, false);

            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                mConfigNALs.clear();
                mConfigNALs.addAll(nals);
                continue;
            }
            for (byte[] nal : nals) {
                int type = nal[4] & 0x1F;
                if (type == 7 || type == 8) {
                    // In-band parameter sets replace the stored ones.
                    if (type == 7)
                        mConfigNALs.clear();
                    mConfigNALs.add(nal);
                    continue;
                }
                if (!mSentKeyFrame) {
                    if (type != 5)
                        continue;
                    for (byte[] config : mConfigNALs) {
                        if (!SendNAL(sender, config))
                            return false;
                    }
                    mSentKeyFrame = true;
                }
                if (!SendNAL(sender, nal))
                    return false;
            }
        }
    }

    private boolean SendNAL(TL_INetCastSenderWithoutEncode sender, byte[] nal) {
        for (int offset = 0; offset < nal.length; offset += MAX_PACKET_SIZE) {
            int length = Math.min(MAX_PACKET_SIZE, nal.length - offset);
            if (!sender.AppendVideoPacket(0, ByteBuffer.wrap(nal, offset, length).slice()))
                return false;
        }
        return true;
    }

    /**
     * Splits an Annex-B buffer at its 3- or 4-byte start codes; each unit gets a 4-byte start
     * code. A buffer without a start code is taken as one unit.
     */
    static void AddNALs(ArrayList<byte[]> out, ByteBuffer buffer) {
        ByteBuffer src = buffer.duplicate();
        byte[] data = new byte[src.remaining()];
        src.get(data);

        int start = -1;
        int i = 0;
        while (i + 3 <= data.length) {
            int codeLength = 0;
            if (data[i] == 0 && data[i + 1] == 0) {
                if (data[i + 2] == 1)
                    codeLength = 3;
                else if (i + 4 <= data.length && data[i + 2] == 0 && data[i + 3] == 1)
                    codeLength = 4;
            }
            if (codeLength == 0) {
                i++;
                continue;
            }
            if (start >= 0)
                AddNAL(out, data, start, i);
            i += codeLength;
            start = i;
        }
        if (start < 0)
            AddNAL(out, data, 0, data.length);
        else
            AddNAL(out, data, start, data.length);
    }

    private static void AddNAL(ArrayList<byte[]> out, byte[] data, int from, int to) {
        if (to <= from)
            return;
        byte[] nal = new byte[4 + to - from];
        nal[3] = 1;
        System.arraycopy(data, from, nal, 4, to - from);
        out.add(nal);
    }
}
