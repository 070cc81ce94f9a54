package com.solritec.golivecast.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.audiopipeline.RAPEngine;
import com.solritec.golivecast.datas.GoLiveMediaItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Plays one sound pad (SFX or music) through the engine's music player of the same index: while
 * its item is shown, the item's file is decoded to 16-bit PCM and written there at the item's
 * volume, from the start again where the item loops. A sound that ends on its own turns its pad
 * off.
 */
public class MusicPlayer {
    private static final int THUMBNAIL_SIZE = 200;
    private static final long TIMEOUT_US = 10000;
    // The engine plays every player at this rate.
    private static final int ENGINE_SAMPLE_RATE = 48000;

    private final int mIndex;
    private Handler mMainThreadHandler;
    private volatile GoLiveMediaItem mTargetMediaItem;
    private volatile boolean mLoopStatus;
    private Thread mThread;

    public MusicPlayer(int index) {
        mIndex = index;
    }

    /**
     * Starts the player thread; handler is the main thread's, where an ended sound hides its item.
     */
    public void Setup(Handler handler) {
        mMainThreadHandler = handler;
        mLoopStatus = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PlayerLoop();
            }
        }, "MusicPlayer" + mIndex);
        mThread.start();
    }

    /**
     * The pad item this player plays; it sounds while the item is shown.
     */
    public void SetTargetMediaItem(GoLiveMediaItem item) {
        mTargetMediaItem = item;
    }

    /**
     * Stops the sound now and forgets the item.
     */
    public void Stop() {
        mTargetMediaItem = null;
    }

    public void release() {
        mTargetMediaItem = null;
        mLoopStatus = false;
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
            }
            mThread = null;
        }
    }

    private void PlayerLoop() {
        while (mLoopStatus) {
            GoLiveMediaItem item = mTargetMediaItem;
            if (item != null && item.isShown() && item.GetMediaUri() != null) {
                if (Play(item)) {
                    final GoLiveMediaItem ended = item;
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BroadcastActivity.gBroadcastActivity != null) BroadcastActivity.gBroadcastActivity.ExecPadFunction(ended, false);
                            else ended.requestToHide();
                        }
                    });
                    // Not again until the main thread has hidden it.
                    while (mLoopStatus && ended.isShown() && mTargetMediaItem == ended) Sleep(10);
                }
            } else {
                Sleep(10);
            }
        }
    }

    private boolean Playing(GoLiveMediaItem item) {
        return mLoopStatus && mTargetMediaItem == item && item.isShown();
    }

    private boolean Play(final GoLiveMediaItem item) {
        return PlayAudio(mIndex, item, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Playing(item);
            }
        });
    }

    /**
     * Decodes item's sound into the engine's music player index (the movie player for -1) at the
     * item's volume while playing says so. True when it ended (or can't be played), false when
     * stopped.
     */
    static boolean PlayAudio(int index, GoLiveMediaItem item, Callable<Boolean> playing) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        boolean ended = false;
        boolean started = false;
        try {
            extractor.setDataSource(item.GetMediaUri().getPath());
            MediaFormat format = SelectTrack(extractor, "audio/");
            if (format == null) return true;
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            Resampler resampler = new Resampler();

            float volume = item.GetVolume();
            SetVolume(index, volume);
            if (index < 0) RAPEngine.startMoviePlayer();
            else RAPEngine.startMusicPlayer(index);
            started = true;
            // When the engine will have played all written so far.
            long playedMs = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            byte[] pcm = new byte[0];
            while (playing.call()) {
                if (volume != item.GetVolume()) {
                    volume = item.GetVolume();
                    SetVolume(index, volume);
                }
                if (!inputDone) inputDone = FeedInput(codec, extractor, item);
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    rate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                } else if (out >= 0) {
                    if (info.size > 0) {
                        if (pcm.length < info.size) pcm = new byte[info.size];
                        ByteBuffer buf = codec.getOutputBuffer(out);
                        buf.position(info.offset);
                        buf.get(pcm, 0, info.size);
                        byte[] converted = resampler.Convert(pcm, info.size, rate, channels);
                        if (index < 0) RAPEngine.writeMoviePlayerBuffer(channels, converted, converted.length, AudioTrack.WRITE_BLOCKING);
                        else RAPEngine.writeMusicPlayerBuffer(index, channels, converted, converted.length, AudioTrack.WRITE_BLOCKING);
                        playedMs = Math.max(playedMs, System.currentTimeMillis()) + converted.length / (2 * channels) * 1000L / ENGINE_SAMPLE_RATE;
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Stopping the engine's player drops what it holds: wait until it has played
                        // it, and a little more for the engine's own buffer.
                        while (playing.call() && System.currentTimeMillis() < playedMs + 20) Sleep(10);
                        ended = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ended = true;
        } finally {
            if (started) {
                if (index < 0) RAPEngine.stopMoviePlayer();
                else RAPEngine.stopMusicPlayer(index);
            }
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException e) {
                }
                codec.release();
            }
            extractor.release();
        }
        return ended;
    }

    /**
     * Converts decoded 16-bit PCM from its sample rate to the engine's by linear interpolation,
     * carried on from one buffer to the next.
     */
    static class Resampler {
        // The previous buffer's last frame, and where the next output frame lies after it (in
        // input frames).
        private short[] mLast = new short[0];
        private double mPosition;

        byte[] Convert(byte[] pcm, int size, int rate, int channels) {
            if (rate == ENGINE_SAMPLE_RATE) return Arrays.copyOf(pcm, size);
            if (mLast.length != channels) mLast = new short[channels];
            ShortBuffer in = ByteBuffer.wrap(pcm, 0, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int frames = size / (2 * channels);
            double step = (double) rate / ENGINE_SAMPLE_RATE;
            ByteBuffer out = ByteBuffer.allocate(((int) ((frames - mPosition) / step) + 1) * 2 * channels).order(ByteOrder.LITTLE_ENDIAN);
            for (; mPosition < frames - 1; mPosition += step) {
                int i = (int) Math.floor(mPosition);
                double fraction = mPosition - i;
                for (int c = 0; c < channels; c++) {
                    int a = i < 0 ? mLast[c] : in.get(i * channels + c);
                    int b = in.get((i + 1) * channels + c);
                    out.putShort((short) Math.round(a + (b - a) * fraction));
                }
            }
            mPosition -= frames;
            for (int c = 0; c < channels; c++) mLast[c] = in.get((frames - 1) * channels + c);
            return Arrays.copyOf(out.array(), out.position());
        }
    }

    private static void SetVolume(int index, float volume) {
        if (index < 0) RAPEngine.setMoviePlayerVolume(volume);
        else RAPEngine.setMusicPlayerVolume(index, volume);
    }

    /**
     * Selects the first track whose mime starts with kind and returns its format, or null.
     */
    static MediaFormat SelectTrack(MediaExtractor extractor, String kind) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            if (f.getString(MediaFormat.KEY_MIME).startsWith(kind)) {
                extractor.selectTrack(i);
                return f;
            }
        }
        return null;
    }

    /**
     * Queues the next sample into codec, from the start again at the end when item loops; true
     * once the end of stream is queued.
     */
    static boolean FeedInput(MediaCodec codec, MediaExtractor extractor, GoLiveMediaItem item) {
        int in = codec.dequeueInputBuffer(TIMEOUT_US);
        if (in < 0) return false;
        ByteBuffer buf = codec.getInputBuffer(in);
        int size = extractor.readSampleData(buf, 0);
        if (size < 0 && item.isLoop()) {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            size = extractor.readSampleData(buf, 0);
        }
        if (size < 0) {
            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
        extractor.advance();
        return false;
    }

    static void Sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * A pad thumbnail: the title in textColor on a square of the type's colour (SFX or music).
     */
    public static Bitmap MakeThumbnail(int mediaType, Uri uri, String title, int textColor) {
        Bitmap bitmap = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mediaType == GoLiveMediaItem.GoLiveMediaType_SFX ? Color.rgb(0xC0, 0x60, 0x20) : Color.rgb(0x20, 0x50, 0xA0));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(THUMBNAIL_SIZE / 8.0f);
        String text = (title == null || title.isEmpty()) && uri != null ? uri.getLastPathSegment() : title;
        if (text != null) canvas.drawText(text, 8, THUMBNAIL_SIZE / 2.0f, paint);
        return bitmap;
    }
}
