package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the platform's media extractor (the phone's native parsers): reads 16-bit PCM WAV
 * files as one "audio/raw" track in samples of 4096 bytes; other files are refused as unsupported.
 */
@Implements(MediaExtractor.class)
public class StandInMediaExtractor {
    private static final int SAMPLE_BYTES = 4096;

    private byte[] mPcm;
    private MediaFormat mFormat;
    private int mFrameBytes;
    private int mSampleRate;
    private int mPosition;
    private boolean mSelected;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        byte[] file;
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            file = new byte[(int) in.length()];
            in.readFully(file);
        }
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw new IOException("unsupported: " + path);
        int channels = 0;
        for (int at = 12; at + 8 <= file.length; ) {
            int id = b.getInt(at), size = b.getInt(at + 4);
            if (id == 0x20746d66) { // "fmt "
                if (b.getShort(at + 8) != 1 || b.getShort(at + 22) != 16) throw new IOException("not 16-bit PCM: " + path);
                channels = b.getShort(at + 10);
                mSampleRate = b.getInt(at + 12);
            } else if (id == 0x61746164 && channels > 0) { // "data"
                mPcm = new byte[Math.min(size, file.length - at - 8)];
                System.arraycopy(file, at + 8, mPcm, 0, mPcm.length);
                mFrameBytes = channels * 2;
                mFormat = MediaFormat.createAudioFormat("audio/raw", mSampleRate, channels);
                return;
            }
            at += 8 + size + (size & 1);
        }
        throw new IOException("no PCM data: " + path);
    }

    @Implementation
    protected int getTrackCount() {
        return mFormat == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return mFormat;
    }

    @Implementation
    protected void selectTrack(int index) {
        mSelected = true;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!mSelected || mPosition >= mPcm.length) return -1;
        int n = Math.min(SAMPLE_BYTES, mPcm.length - mPosition);
        buffer.clear();
        buffer.position(offset);
        buffer.put(mPcm, mPosition, n);
        return n;
    }

    @Implementation
    protected long getSampleTime() {
        if (mPosition >= mPcm.length) return -1;
        return (long) (mPosition / mFrameBytes) * 1000000L / mSampleRate;
    }

    @Implementation
    protected boolean advance() {
        mPosition += SAMPLE_BYTES;
        return mPosition < mPcm.length;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        mPosition = (int) (timeUs * mSampleRate / 1000000L) * mFrameBytes;
    }

    @Implementation
    protected void release() {
        mPcm = null;
    }
}
