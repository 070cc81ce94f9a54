package sg.quavatra.tl_mediaprojection;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * What the encoders of this library need from a muxer. An encoder registers itself with
 * addEncoder when it is constructed; the muxer starts once every registered encoder has added its
 * track, and stops once every started encoder has stopped.
 */
public interface ITL_MPMediaMuxer {
    void addEncoder(TL_MPMediaEncoder encoder);

    void prepare() throws IOException;

    void startRecording();

    void stopRecording();

    boolean isStarted();

    /**
     * Returns true when this call started the muxer.
     */
    boolean start();

    void stop();

    int addTrack(MediaFormat format);

    void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo);
}
