package sg.quavatra.tl_inetcastlibrary.encode;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

import sg.quavatra.tl_inetcastlibrary.TL_INetCastSenderWithoutEncode;

/**
 * AAC-LC encoder of the microphone, 48 kHz mono (the console engine's rate), with
 * gAudioRecordGain applied to the samples.
 * Drain hands each raw AAC frame to the sender, which puts the ADTS header in front.
 */
public class TL_INetCastAudioEncoder {
    // Mic gain, 0 (muted) to 1; the sender drops the mic track while it is 0 or less.
    public static float gAudioRecordGain = 1.0f;

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 48000;
    // ADTS sampling frequency index of SAMPLE_RATE
    private static final int SAMPLE_RATE_INDEX = 3;
    private static final int CHANNEL_COUNT = 1;
    private static final int BIT_RATE = 64000;
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int TIMEOUT_USEC = 10000;

    private MediaCodec mMediaCodec;
    private AudioRecord mAudioRecord;
    private Thread mRecordThread;
    private volatile boolean mIsRecording;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public TL_INetCastAudioEncoder() {
    }

    public void Prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLES_PER_FRAME * 2 * CHANNEL_COUNT);

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();

        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = Math.max(minBufferSize, SAMPLES_PER_FRAME * 2 * CHANNEL_COUNT * 4);
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            throw new IOException("AudioRecord is not initialized");
    }

    public void release() {
        mIsRecording = false;
        if (mRecordThread != null) {
            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
            }
            mRecordThread = null;
        }
        if (mAudioRecord != null) {
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
            } catch (IllegalStateException e) {
            }
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    /**
     * Starts the mic and a thread that feeds it, gain applied, to the codec.
     */
    public void startRecording() {
        mAudioRecord.startRecording();
        mIsRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                RecordLoop();
            }
        }, "TL_INetCastAudioEncoder");
        mRecordThread.start();
    }

    private void RecordLoop() {
        short[] samples = new short[SAMPLES_PER_FRAME * CHANNEL_COUNT];
        long sampleCount = 0;
        long startUs = System.nanoTime() / 1000;
        while (mIsRecording) {
            int read = mAudioRecord.read(samples, 0, samples.length);
            if (read <= 0)
                continue;
            float gain = gAudioRecordGain;
            int index = -1;
            while (mIsRecording && index < 0)
                index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index < 0)
                break;
            ByteBuffer input = mMediaCodec.getInputBuffer(index);
            input.clear();
            input.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int count = Math.min(read, input.remaining() / 2);
            for (int i = 0; i < count; i++) {
                float value = samples[i] * gain;
                if (value > Short.MAX_VALUE)
                    value = Short.MAX_VALUE;
                else if (value < Short.MIN_VALUE)
                    value = Short.MIN_VALUE;
                input.putShort((short) value);
            }
            long ptsUs = startUs + sampleCount * 1000000L / (SAMPLE_RATE * CHANNEL_COUNT);
            mMediaCodec.queueInputBuffer(index, 0, count * 2, ptsUs, 0);
            sampleCount += count;
        }
    }

    /**
     * Hands every AAC frame the codec has ready to the sender. False once the encoder is released.
     */
    public boolean Drain(TL_INetCastSenderWithoutEncode sender) {
        if (mMediaCodec == null)
            return false;
        for (;;) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
                return true;
            if (index < 0)
                continue;
            ByteBuffer encoded = mMediaCodec.getOutputBuffer(index);
            if (encoded != null && mBufferInfo.size > 0
                    && (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                byte[] frame = new byte[mBufferInfo.size];
                encoded.position(mBufferInfo.offset);
                encoded.get(frame);
                sender.AppendAudioPacket(0, ByteBuffer.wrap(frame), SAMPLE_RATE_INDEX, CHANNEL_COUNT);
            }
            mMediaCodec.releaseOutputBuffer(index, false);
        }
    }
}
