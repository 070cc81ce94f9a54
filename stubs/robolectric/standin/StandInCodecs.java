package standin;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * Stand-in for the phone's hardware codecs: registers codecs with Robolectric's MediaCodec shadow,
 * by MIME type. Each passes its input through unchanged (PCM stays PCM through "AAC"), so the
 * byte flow through the app's encoders and decoders stays real. Add a line per codec the code
 * creates. The H.264 encoder's input Surface and its frames are StandInSurfaceEncoder's.
 */
public class StandInCodecs {
    public static final int BUFFER_SIZE = 256 * 1024;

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
}
