package sg.quavatra.tl_videolibrary.movieexport;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface TL_VideoExport_MediaEncoderListener {
    void onPrepared(TL_VideoExport_MediaEncoder encoder);

    void onStarted(TL_VideoExport_MediaEncoder encoder);

    void onStopped(TL_VideoExport_MediaEncoder encoder);

    /**
     * The codec's output format, before any sample of it.
     */
    void onChangeFormat(TL_VideoExport_MediaEncoder encoder, MediaFormat format);

    /**
     * Each encoded sample; buffer spans just the sample.
     */
    void writeSampleData(TL_VideoExport_MediaEncoder encoder, ByteBuffer buffer, MediaCodec.BufferInfo info);

    /**
     * Asks for sampleSize bytes of 16-bit PCM for the audio encoder.
     */
    ByteBuffer onReadAudioBuffer(int sampleSize);
}
