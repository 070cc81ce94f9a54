/*
 * Decodes AAC-LC audio frames with an Android MediaCodec and passes each decoded block to the
 * owning TL_INetCastReceiver. Setup creates, configures and starts the codec on a background
 * thread, so the codec only exists once that thread has run, and PushNewInputData needs it to
 * exist. PushNewInputData then feeds one frame and drains at most one output buffer per call,
 * holding the codec object's monitor throughout. CheckParameter restarts the codec when the rate
 * or channel count changes, and release stops it and drops the owner.
 */
package sg.quavatra.tl_inetcastlibrary.decode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import sg.quavatra.tl_inetcastlibrary.TL_INetCastReceiver;

public class TL_INetCastAudioDecoder
{
    private static final String TAG = "TL_INetCastAudioDecoder";
    private static final String MIME_TYPE = "audio/mp4a-latm";

    /**
     * Receives every decoded block through OnNotify_DecodedAudio, so it must be set before
     * PushNewInputData yields output.
     */
    private TL_INetCastReceiver mOwner;

    private MediaCodec mMediaCodec;
    /**
     * The first Setup uses these defaults. CheckParameter changes them, and the codec's reported
     * output format overwrites them.
     */
    private int mSamplerate = 48000;
    private int mChannelCount = 1;
    /**
     * Set only after configure and start succeed on the setup thread; Stop does nothing while it
     * is false.
     */
    private boolean mRunning;

    public void release()
    {
        // Stop runs before the reference is dropped, so a started codec is stopped first.
        if( mMediaCodec != null )
        {
            Stop();
            mMediaCodec = null;
        }

        mOwner = null;
    }

    public void SetOwner( TL_INetCastReceiver owner )
    {
        mOwner = owner;
    }

    public boolean Setup()
    {
        // Creation, configuration and start run on a new thread, so Setup returns true before any
        // of them finishes. If createDecoderByType throws IOException, the thread ends and
        // mRunning stays false.
        new Thread( new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    mMediaCodec = MediaCodec.createDecoderByType( MIME_TYPE );
                }
                catch( IOException e )
                {
                    return;
                }

                // Stop and PushNewInputData lock this same object, so they cannot run while the
                // codec is being configured and started.
                synchronized( mMediaCodec )
                {
                    final MediaFormat format = MediaFormat.createAudioFormat( MIME_TYPE, mSamplerate, mChannelCount );

                    // AAC AudioSpecificConfig: object type, sampling frequency index, channel configuration
                    int audioProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                    int samplingFreqIndex;
                    // Only 48000 maps to index 3; every other rate gets index 4.
                    if( mSamplerate == 48000 )
                        samplingFreqIndex = 3;
                    else
                        samplingFreqIndex = 4;

                    int channelConfig = mChannelCount;
                    ByteBuffer csd = ByteBuffer.allocate( 2 );
                    // The 5-bit profile, the 4-bit index split across both bytes, then the channel
                    // count. For example, AACObjectLC is 2, so 48000 Hz mono gives byte 0 =
                    // (2<<3)|(3>>1) = 0x11 and byte 1 = ((3&1)<<7)|(1<<3) = 0x88.
                    csd.put( 0, (byte) ((audioProfile << 3) | (samplingFreqIndex >> 1)) );
                    csd.put( 1, (byte) (((samplingFreqIndex & 1) << 7) | (channelConfig << 3)) );
                    format.setByteBuffer( "csd-0", csd );

                    // With no surface, decoded samples come back in output buffers for
                    // PushNewInputData to copy.
                    mMediaCodec.configure( format, null, null, 0 );
                    mMediaCodec.start();

                    mRunning = true;
                }
            }
        } ).start();

        return true;
    }

    public boolean CheckParameter( int samplerate, int channel_count )
    {
        // Restarts only when either value differs, and returns true then. The new codec starts
        // asynchronously, so IsRunning stays false until Setup's thread finishes.
        if( mSamplerate != samplerate || channel_count != mChannelCount )
        {
            Stop();

            mSamplerate = samplerate;
            mChannelCount = channel_count;

            Setup();
            return true;
        }
        else
            return false;
    }

    public void Stop()
    {
        // Only a running codec is stopped, and it is not released. An IllegalStateException from
        // stop is swallowed, and mRunning is cleared either way.
        if( mRunning )
        {
            try
            {
                synchronized( mMediaCodec )
                {
                    mMediaCodec.stop();
                }
            }
            catch( IllegalStateException e )
            {

            }

            mRunning = false;
        }
    }

    public boolean IsRunning()
    {
        return mRunning;
    }

    public void PushNewInputData( double timestamp, int frame_size, byte[] data )
    {
        synchronized( mMediaCodec )
        {
            int inputBufferIndex;

            ByteBuffer[] inputBuffers;
            try
            {
                inputBuffers = mMediaCodec.getInputBuffers();
                // Waits at most 10 microseconds; if no input buffer is free, this frame is not
                // queued.
                inputBufferIndex = mMediaCodec.dequeueInputBuffer( 10 );
            }
            catch( IllegalStateException e )
            {
                return;
            }

            if( inputBufferIndex >= 0 )
            {
                final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put( data, 0, frame_size );
                // The presentation time is the monotonic clock in microseconds at the moment of
                // queuing.
                final long pts = System.nanoTime() / 1000;
                mMediaCodec.queueInputBuffer( inputBufferIndex, 0, frame_size, pts, 0 );
            }

            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputBufferIndex = mMediaCodec.dequeueOutputBuffer( info, 10 );

            if( outputBufferIndex >= 0 )
            {
                ByteBuffer outputBuffer;

                outputBuffer = mMediaCodec.getOutputBuffers()[outputBufferIndex];

                // Copies info.size bytes out so the codec buffer can be released right after the
                // owner is notified.
                byte[] outData = new byte[info.size];
                outputBuffer.get( outData );
                outputBuffer.clear();

                // The owner gets the current rate and channels, which reflect any earlier format
                // change.
                mOwner.OnNotify_DecodedAudio( mSamplerate, mChannelCount, outData );

                mMediaCodec.releaseOutputBuffer( outputBufferIndex, false );
            }
            else if( outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED )
            {
                mMediaCodec.getOutputBuffers();
            }
            else if( outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED )
            {
                MediaFormat outFormat = mMediaCodec.getOutputFormat();

                // The decoder's reported values replace the configured ones, so a later
                // CheckParameter compares against these.
                mSamplerate = outFormat.getInteger( MediaFormat.KEY_SAMPLE_RATE );
                mChannelCount = outFormat.getInteger( MediaFormat.KEY_CHANNEL_COUNT );
                Log.e( TAG, "ChangedFormat:" + mSamplerate + "," + mChannelCount );
            }
        }
    }
}
