package standin;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.jcodec.codecs.aac.AACUtils;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's media extractor (the phone's native parsers): reads 16-bit PCM WAV
 * files as one "audio/raw" track in samples of 4096 bytes, and MP4 files (parsed by jcodec) as their
 * H.264 track ("video/avc", SPS and PPS as csd-0 and csd-1, samples with start codes) and AAC track
 * ("audio/mp4a-latm", its AudioSpecificConfig as csd-0, raw AAC frames), each track's format with
 * its duration; other files are refused as unsupported. Samples come in file order with their
 * presentation times and sync flags. Retriever stands in for the metadata retriever on the same
 * parse.
 */
@Implements(MediaExtractor.class)
public class StandInMediaExtractor {
    private static final int SAMPLE_BYTES = 4096;

    private List<Track> mTracks;
    private Track mSelected;
    private int mPosition;

    /** One track: its format and its samples, in order. */
    static class Track {
        final MediaFormat mFormat;
        final List<byte[]> mSamples = new ArrayList<>();
        final List<Long> mTimesUs = new ArrayList<>();
        final List<Boolean> mSync = new ArrayList<>();

        Track(MediaFormat format) {
            mFormat = format;
        }

        void Add(byte[] sample, long timeUs, boolean sync) {
            mSamples.add(sample);
            mTimesUs.add(timeUs);
            mSync.add(sync);
        }

        /** The last sync sample at or before timeUs (the first sample before them all). */
        int SyncAt(long timeUs) {
            int found = 0;
            for (int i = 0; i < mSamples.size() && mTimesUs.get(i) <= timeUs; i++) {
                if (mSync.get(i)) found = i;
            }
            return found;
        }
    }

    static List<Track> Read(byte[] file, String name) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length >= 12 && b.getInt(4) == 0x70797466) // "ftyp"
            return ReadMp4(file);
        if (file.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) throw new IOException("unsupported: " + name);
        int channels = 0;
        int sampleRate = 0;
        for (int at = 12; at + 8 <= file.length; ) {
            int id = b.getInt(at), size = b.getInt(at + 4);
            if (id == 0x20746d66) { // "fmt "
                if (b.getShort(at + 8) != 1 || b.getShort(at + 22) != 16) throw new IOException("not 16-bit PCM: " + name);
                channels = b.getShort(at + 10);
                sampleRate = b.getInt(at + 12);
            } else if (id == 0x61746164 && channels > 0) { // "data"
                int end = at + 8 + Math.min(size, file.length - at - 8);
                Track track = new Track(MediaFormat.createAudioFormat("audio/raw", sampleRate, channels));
                for (int from = at + 8; from < end; from += SAMPLE_BYTES) {
                    byte[] sample = new byte[Math.min(SAMPLE_BYTES, end - from)];
                    System.arraycopy(file, from, sample, 0, sample.length);
                    track.Add(sample, (long) ((from - at - 8) / (channels * 2)) * 1000000L / sampleRate, true);
                }
                List<Track> tracks = new ArrayList<>();
                tracks.add(track);
                return tracks;
            }
            at += 8 + size + (size & 1);
        }
        throw new IOException("no PCM data: " + name);
    }

    private static List<Track> ReadMp4(byte[] file) throws IOException {
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(file)));
        List<Track> tracks = new ArrayList<>();
        for (DemuxerTrack source : demuxer.getTracks()) {
            DemuxerTrackMeta meta = source.getMeta();
            MediaFormat format;
            if (meta.getCodec() == Codec.H264) {
                format = MediaFormat.createVideoFormat("video/avc", meta.getVideoCodecMeta().getSize().getWidth(), meta.getVideoCodecMeta().getSize().getHeight());
                List<ByteBuffer> parameterSets = H264Utils.splitFrame(meta.getCodecPrivate());
                for (int i = 0; i < 2; i++) {
                    ByteBuffer csd = ByteBuffer.allocate(4 + parameterSets.get(i).remaining());
                    csd.putInt(1).put(parameterSets.get(i)).flip();
                    format.setByteBuffer("csd-" + i, csd);
                }
            } else if (meta.getCodec() == Codec.AAC) {
                AudioFormat audio = AACUtils.parseAudioInfo(meta.getCodecPrivate().duplicate()).getFormat();
                format = MediaFormat.createAudioFormat("audio/mp4a-latm", audio.getSampleRate(), audio.getChannels());
                format.setByteBuffer("csd-0", meta.getCodecPrivate());
            } else {
                continue;
            }
            format.setLong(MediaFormat.KEY_DURATION, (long) (meta.getTotalDuration() * 1000000));
            Track track = new Track(format);
            for (Packet packet; (packet = source.nextFrame()) != null; ) {
                ByteBuffer data = packet.getData();
                // jcodec hands AAC frames with an ADTS header (9 bytes with its CRC, else 7): the raw frame follows.
                if (meta.getCodec() == Codec.AAC) data.position(data.position() + ((data.get(data.position() + 1) & 1) == 0 ? 9 : 7));
                byte[] sample = new byte[data.remaining()];
                data.get(sample);
                track.Add(sample, packet.getPts() * 1000000L / packet.getTimescale(), packet.isKeyFrame());
            }
            tracks.add(track);
        }
        return tracks;
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        mTracks = Read(Files.readAllBytes(Paths.get(path)), path);
    }

    @Implementation
    protected int getTrackCount() {
        return mTracks == null ? 0 : mTracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return mTracks.get(index).mFormat;
    }

    @Implementation
    protected void selectTrack(int index) {
        mSelected = mTracks.get(index);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (mSelected == null || mPosition >= mSelected.mSamples.size()) return -1;
        byte[] sample = mSelected.mSamples.get(mPosition);
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        return sample.length;
    }

    @Implementation
    protected long getSampleTime() {
        if (mPosition >= mSelected.mSamples.size()) return -1;
        return mSelected.mTimesUs.get(mPosition);
    }

    @Implementation
    protected boolean advance() {
        mPosition++;
        return mPosition < mSelected.mSamples.size();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        mPosition = mSelected.SyncAt(timeUs);
    }

    @Implementation
    protected void release() {
        mTracks = null;
    }

    /**
     * Stand-in for the platform's metadata retriever on MP4 files: the duration (of the longest
     * track, in ms) and, decoded by jcodec's H.264 decoder, the picture of the sync frame at or
     * before the asked time. The file is read when it is set, as the phone reads it then; other
     * files are refused as unsupported.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        private List<Track> mTracks;

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            try {
                mTracks = Read(new FileInputStream(fd).readAllBytes(), fd.toString());
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Implementation
        protected String extractMetadata(int key) {
            if (key != MediaMetadataRetriever.METADATA_KEY_DURATION) return null;
            long durationUs = 0;
            for (Track track : mTracks) {
                if (track.mFormat.containsKey(MediaFormat.KEY_DURATION)) durationUs = Math.max(durationUs, track.mFormat.getLong(MediaFormat.KEY_DURATION));
            }
            return String.valueOf(durationUs / 1000);
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            for (Track track : mTracks) {
                if (track.mFormat.getString(MediaFormat.KEY_MIME).equals("video/avc")) {
                    int width = track.mFormat.getInteger(MediaFormat.KEY_WIDTH), height = track.mFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    byte[][] buffer = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
                    // A sync sample carries its SPS and PPS, so it decodes on its own.
                    Picture yuv = new H264Decoder().decodeFrame(ByteBuffer.wrap(track.mSamples.get(track.SyncAt(timeUs))), buffer);
                    Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
                    ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
                    int[] pixels = new int[yuv.getCroppedWidth() * yuv.getCroppedHeight()];
                    byte[] data = rgb.getPlaneData(0);
                    for (int y = 0; y < yuv.getCroppedHeight(); y++) {
                        for (int x = 0; x < yuv.getCroppedWidth(); x++) {
                            int at = 3 * ((y + yuv.getStartY()) * yuv.getWidth() + x + yuv.getStartX());
                            pixels[y * yuv.getCroppedWidth() + x] = 0xFF000000 | (data[at] + 128) << 16 | (data[at + 1] + 128) << 8 | (data[at + 2] + 128);
                        }
                    }
                    return Bitmap.createBitmap(pixels, yuv.getCroppedWidth(), yuv.getCroppedHeight(), Bitmap.Config.ARGB_8888);
                }
            }
            return null;
        }
    }
}
