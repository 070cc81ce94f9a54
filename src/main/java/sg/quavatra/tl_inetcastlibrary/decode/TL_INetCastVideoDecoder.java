/*
 * Decodes an H.264 stream straight to a Surface with an Android MediaCodec. SetSPSandPPS and
 * SetOutputSurface come first. initH264Decoder then parses the SPS with the inner ParseSPS bit
 * reader to learn the picture size, configures the codec with SPS and PPS as codec-specific data,
 * and starts it. Each handleInputVideo call queues one frame's bytes, timestamped from a frame
 * counter. handleOutputVideo drains every ready output buffer to the surface. Both loops run only
 * while mIsRunning is set: Stop clears it, and release also stops and frees the codec.
 */
package sg.quavatra.tl_inetcastlibrary.decode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TL_INetCastVideoDecoder
{
    private final static String TAG = "TL_INetCastDecoder";

    private static final String MIME_TYPE = "video/avc";

    // largest MaxFS (frame size in macroblocks) of any H.264 level
    private static final long MAX_FRAME_SIZE_IN_MBS = 139264;

    /**
     * Cropped picture size in pixels from ParseSPS, written only when the SPS yields a positive
     * size.
     */
    private int mWidth;

    private int mHeight;

    /**
     * Becomes true once an SPS yields a positive size; nothing in this class resets it.
     */
    private boolean mResolved = false;

    /**
     * Must be set before initH264Decoder, which passes it to configure.
     */
    private Surface mOutputSurface;

    private MediaCodec mVideoMediaCodec;

    private final Object mVideoSync = new Object();

    /**
     * Counts handleInputVideo calls since the last initH264Decoder; each frame's pts is derived
     * from it.
     */
    private long mVideoTimeCounter;

    /**
     * Taken once at init. The output array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED; the input
     * array is not.
     */
    private ByteBuffer[] mVideoInputBuffers;

    private ByteBuffer[] mVideoOutputBuffers;

    private MediaCodec.BufferInfo mVideoBufferInfo;

    /**
     * Set by initH264Decoder after start and cleared by Stop and release; the input and output
     * loops end when it is false.
     */
    protected boolean mIsRunning;

    /**
     * ParseSPS reads these SPS bytes in place, and the codec receives them unchanged as csd-0.
     */
    private byte[] mHeaderSPS;

    private byte[] mHeaderPPS;

    public void release()
    {
        // Clearing the flag first lets the input and output loops exit before the codec is stopped
        // and released.
        mIsRunning = false;

        if( mVideoMediaCodec != null )
        {
            mVideoMediaCodec.stop();
            mVideoMediaCodec.release();
            mVideoMediaCodec = null;
        }
    }

    public boolean IsResolved()
    {
        return mResolved;
    }

    public int GetWidth()
    {
        return mWidth;
    }

    public int GetHeight()
    {
        return mHeight;
    }

    public void SetOutputSurface( Surface surface )
    {
        mOutputSurface = surface;
    }

    public void SetSPSandPPS( byte[] sps, byte[] pps )
    {
        mHeaderSPS = sps;
        mHeaderPPS = pps;
    }

    public void Stop()
    {
        // Clears only the flag; the codec stays started until release.
        mIsRunning = false;
    }

    public boolean IsRunning()
    {
        return mIsRunning;
    }

    /**
     * Needs both SPS and PPS. Returns null and leaves the decoder unchanged when either is missing
     * or the SPS gives a non-positive size; returns null, with the size resolved but the decoder
     * not running, when no decoder can be created.
     */
    public MediaCodec initH264Decoder()
    {
        MediaCodec videoMediaCodec = null;
        if( mHeaderSPS != null && mHeaderPPS != null )
        {
            ParseSPS sps = new ParseSPS();
            // Parse leaves sps.mWidth and sps.mHeight at 0 when the SPS is invalid or too large.
            sps.Parse();

            if( sps.mWidth <= 0 || sps.mHeight <= 0 )
            {
                return null;
            }

            mWidth = sps.mWidth;
            mHeight = sps.mHeight;
            mResolved = true;

            final MediaFormat videoFormat = MediaFormat.createVideoFormat( MIME_TYPE, mWidth, mHeight );
            videoFormat.setByteBuffer( "csd-0", ByteBuffer.wrap( mHeaderSPS ) );
            videoFormat.setByteBuffer( "csd-1", ByteBuffer.wrap( mHeaderPPS ) );
            // The input size limit in bytes equals the pixel count, e.g. 1920x1080 gives
            // 2,073,600.
            videoFormat.setInteger( MediaFormat.KEY_MAX_INPUT_SIZE, mWidth * mHeight );
            // The same rate of 30 is the divisor in handleInputVideo's pts.
            videoFormat.setInteger( MediaFormat.KEY_FRAME_RATE, 30 );
            try
            {
                videoMediaCodec = MediaCodec.createDecoderByType( MIME_TYPE );

                // Because the surface is passed here, decoded frames are rendered to it rather
                // than read back.
                videoMediaCodec.configure( videoFormat, mOutputSurface, null, 0 );
                videoMediaCodec.start();
            }
            catch( IOException e )
            {
                return null;
            }

            // Reset so the new codec's timestamps restart from frame 0.
            mVideoTimeCounter = 0;

            mVideoMediaCodec = videoMediaCodec;

            mVideoBufferInfo = new MediaCodec.BufferInfo();
            // Cached arrays that are indexed by the buffer indices the codec returns.
            mVideoInputBuffers = videoMediaCodec.getInputBuffers();
            mVideoOutputBuffers = videoMediaCodec.getOutputBuffers();

            mIsRunning = true;
        }

        return videoMediaCodec;
    }

    public void SetAudioFormat( final MediaFormat audioFormat )
    {
        // An audio codec's csd-0 is the AAC-LC AudioSpecificConfig of the format's own rate and
        // channels, built as TL_INetCastAudioDecoder builds it; SPS and PPS are the video codec's.
        int samplingFreqIndex = (audioFormat.getInteger( MediaFormat.KEY_SAMPLE_RATE ) == 48000) ? 3 : 4;
        int channelConfig = audioFormat.getInteger( MediaFormat.KEY_CHANNEL_COUNT );
        // Writes into the caller's format and replaces any existing csd-0. For example, 48000 Hz
        // stereo gives bytes 0x11 and ((3&1)<<7)|(2<<3) = 0x90.
        audioFormat.setByteBuffer( "csd-0", ByteBuffer.wrap( new byte[] {
                (byte) ((MediaCodecInfo.CodecProfileLevel.AACObjectLC << 3) | (samplingFreqIndex >> 1)),
                (byte) (((samplingFreqIndex & 1) << 7) | (channelConfig << 3)) } ) );
    }

    public void handleInputVideo( byte[] data )
    {
        // Computed once before the loop, so every retry uses the same value. For example, counter
        // 3 gives 3/30*1e9 = 100,000,000.
        final long pts = (long) (mVideoTimeCounter / 30.0 * 1000 * 1000 * 1000);

        while( mIsRunning )
        {
            // A timeout of 0 means the call does not wait.
            int inputBufferIndex = mVideoMediaCodec.dequeueInputBuffer( 0 );

            // Other negative codes loop again while running.
            if( inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER )
            {
                // With no free input buffer the frame is dropped, but the counter still advances,
                // which leaves a gap in the timestamps.
                break;
            }
            else if( inputBufferIndex >= 0 )
            {
                // Empty data consumes a dequeued buffer without queuing it back.
                if( data.length > 0 )
                {
                    mVideoInputBuffers[inputBufferIndex].clear();
                    mVideoInputBuffers[inputBufferIndex].put( data );

                    mVideoMediaCodec.queueInputBuffer( inputBufferIndex, 0, data.length, pts, 0 );
                }

                break;
            }
        }

        mVideoTimeCounter++;
    }

    public void handleOutputVideo()
    {
        // Releases every ready buffer until none is ready within 10 microseconds or
        // dequeueOutputBuffer throws IllegalStateException. It also stops when mIsRunning is
        // cleared.
        while( mIsRunning )
        {
            int decoderStatus = MediaCodec.INFO_TRY_AGAIN_LATER;

            try
            {
                decoderStatus = mVideoMediaCodec.dequeueOutputBuffer( mVideoBufferInfo, 10 );
            }
            catch( IllegalStateException e )
            {
                return;
            }

            if( decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER )
            {
                return;
            }
            else if( decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED )
            {
                mVideoOutputBuffers = mVideoMediaCodec.getOutputBuffers();
            }
            else if( decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED )
            {
                MediaFormat newFormat = mVideoMediaCodec.getOutputFormat();
            }
            else if( decoderStatus < 0 )
            {
                // Any other negative status escapes to the caller as a RuntimeException.
                throw new RuntimeException( "unexpected result from video decoder.dequeueOutputBuffer: " + decoderStatus );
            }
            else
            {
                // Only buffers carrying data are rendered; empty ones are released without
                // rendering.
                boolean doRender = (mVideoBufferInfo.size > 0) && (mVideoBufferInfo.size != 0);
                mVideoMediaCodec.releaseOutputBuffer( decoderStatus, doRender );//解码成功， 则放给surface层渲染
            }
        }
    }

    /**
     * A bit reader over the enclosing decoder's mHeaderSPS, most significant bit first. Parse
     * walks the SPS fields in syntax order and discards all but those that fix the size. It leaves
     * mWidth and mHeight at 0 when the values are out of range.
     */
    class ParseSPS
    {
        int mWidth;

        int mHeight;

        /**
         * Bit cursor, counted from the start of mHeaderSPS.
         */
        int m_nCurrentBit;

        int ReadBit()
        {
            // For example, bit 13 gives index 1 and offset 6, so the byte is shifted right by 2.
            // Past the end the cursor still advances and 0 is returned, so a truncated SPS reads
            // as zeros.
            int nIndex = m_nCurrentBit / 8;
            int nOffset = m_nCurrentBit % 8 + 1;

            m_nCurrentBit++;
            if( nIndex >= mHeaderSPS.length )
            {
                return 0;
            }
            return (mHeaderSPS[nIndex] & 0xff) >> (8 - nOffset) & 0x01;
        }

        int ReadBits( int n )
        {
            int r = 0;
            for( int i = 0; i < n; i++ )
            {
                // The first bit read becomes the highest: bits 1, 0, 1 with n = 3 give 5.
                r |= (ReadBit() << (n - i - 1));
            }

            return r;
        }

        int ReadExponentialGolombCode()
        {
            int r = 0;
            int i = 0;

            // Counts leading zeros, consuming the terminating 1. The count stops at 32, so an
            // endless run of zero bits, as past the end of the array, cannot loop forever. For
            // example, 00111 gives i = 2, then ReadBits(2) = 3, plus 3 = 6.
            while( ReadBit() == 0 && i < 32 )
            {
                i++;
            }

            r = ReadBits( i );
            r += (1 << i) - 1;
            return r;
        }

        int ReadSE()
        {
            int r = ReadExponentialGolombCode();
            // Maps code numbers to signed values: 0→0, 1→1, 2→-1, 3→2, 4→-2.
            if( (r & 0x01) != 0 )
            {
                r = (r + 1) / 2;
            }
            else
            {
                r = -(r / 2);
            }
            return r;
        }

        void Parse()
        {
            // Skips the first five bytes, so profile_idc is read from byte index 5.
            m_nCurrentBit = 5 * 8;

            int profile_idc = ReadBits( 8 );
            ReadBit();//constraint_set0_flag//(buffer[1] & 0x80)>>7;
            ReadBit();//constraint_set1_flag//(buffer[1] & 0x40)>>6;
            ReadBit();//constraint_set2_flag//(buffer[1] & 0x20)>>5;
            ReadBit();//constraint_set3_flag//(buffer[1] & 0x10)>>4;
            ReadBit();//constraint_set4_flag
            ReadBit();//constraint_set5_flag
            ReadBits( 2 );//reserved_zero_2bits

            int level_idc = ReadBits( 8 );
            int seq_parameter_set_id = ReadExponentialGolombCode();//ue(v)
            // 4:2:0 unless the profile says otherwise.
            int chroma_format_idc = 1;

            // Only these profiles carry chroma format, bit depths and scaling matrices; for any
            // other profile chroma_format_idc stays 1.
            if( profile_idc == 100 || profile_idc == 110 ||
                    profile_idc == 122 || profile_idc == 244 || profile_idc == 44 ||
                    profile_idc == 83 || profile_idc == 86 || profile_idc == 118 )
            {
                chroma_format_idc = ReadExponentialGolombCode();//ue(v)

                if( chroma_format_idc == 3 )
                {
                    int residual_colour_transform_flag = ReadBit();
                }

                int bit_depth_luma_minus8 = ReadExponentialGolombCode();//ue(v)
                int bit_depth_chroma_minus8 = ReadExponentialGolombCode();//ue(v)
                int qpprime_y_zero_transform_bypass_flag = ReadBit();
                int seq_scaling_matrix_present_flag = ReadBit();

                if( seq_scaling_matrix_present_flag != 0 )
                {
                    // There are 8 lists, or 12 when chroma_format_idc is 3; the first 6 have 16
                    // entries and the rest 64.
                    for( int i = 0; i < ((chroma_format_idc != 3) ? 8 : 12); i++ )
                    {
                        int seq_scaling_list_present_flag = ReadBit();
                        if( seq_scaling_list_present_flag != 0 )
                        {
                            int sizeOfScalingList = (i < 6) ? 16 : 64;
                            int lastScale = 8;
                            int nextScale = 8;

                            for( int j = 0; j < sizeOfScalingList; j++ )
                            {
                                // Once nextScale reaches 0, no further deltas are read for this
                                // list, so no more bits are consumed for it.
                                if( nextScale != 0 )
                                {
                                    int delta_scale = ReadSE();
                                    nextScale = (lastScale + delta_scale + 256) % 256;
                                }

                                if( nextScale != 0 )
                                    lastScale = nextScale;
                            }
                        }
                    }
                }
            }

            int log2_max_frame_num_minus4 = ReadExponentialGolombCode();//ue(v)

            int pic_order_cnt_type = ReadExponentialGolombCode();//ue(v)
            // Type 2 carries no extra fields here.
            if( pic_order_cnt_type == 0 )
            {
                int log2_max_pic_order_cnt_lsb_minus4 = ReadExponentialGolombCode();//ue(v)
            }
            else if( pic_order_cnt_type == 1 )
            {
                int delta_pic_order_always_zero_flag = ReadBit();
                int offset_for_non_ref_pic = ReadSE();
                int offset_for_top_to_bottom_field = ReadSE();
                int num_ref_frames_in_pic_order_cnt_cycle = ReadExponentialGolombCode();

                // The cursor bound stops a huge count from corrupt data at the end of the array.
                for( int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle && m_nCurrentBit < mHeaderSPS.length * 8; i++ )
                {
                    ReadSE();          //sps->offset_for_ref_frame[i])
                }
            }

            int max_num_ref_frames = ReadExponentialGolombCode();
            int gaps_in_frame_num_value_allowed_flag = ReadBit();

            int pic_width_in_mbs_minus1 = ReadExponentialGolombCode();
            int pic_height_in_map_units_minus1 = ReadExponentialGolombCode();

            int frame_mbs_only_flag = ReadBit();

            // With frame_mbs_only_flag 0, map units are field pairs, which doubles the height in
            // macroblocks below.
            if( frame_mbs_only_flag == 0 )
            {
                int mb_adaptive_frame_field_flag = ReadBit();
            }

            int direct_8x8_inference_flag = ReadBit();
            int frame_cropping_flag = ReadBit();

            int frame_crop_left_offset = 0;
            int frame_crop_right_offset = 0;
            int frame_crop_top_offset = 0;
            int frame_crop_bottom_offset = 0;

            if( frame_cropping_flag != 0 )
            {
                frame_crop_left_offset = ReadExponentialGolombCode();
                frame_crop_right_offset = ReadExponentialGolombCode();
                frame_crop_top_offset = ReadExponentialGolombCode();
                frame_crop_bottom_offset = ReadExponentialGolombCode();
            }

            int vui_parameter_present_flag = ReadBit();

            // The 1L promotes the arithmetic to long, so the +1 and the multiplication cannot
            // overflow before the range checks.
            long mbWidth = pic_width_in_mbs_minus1 + 1L;
            long mbHeight = (2 - frame_mbs_only_flag) * (pic_height_in_map_units_minus1 + 1L);

            // A large ue(v) can wrap to a negative int, so negative sizes and offsets are rejected
            // along with sizes over MAX_FRAME_SIZE_IN_MBS. For example, 120x68 = 8160 macroblocks
            // passes.
            if( pic_width_in_mbs_minus1 < 0 || pic_height_in_map_units_minus1 < 0 ||
                    frame_crop_left_offset < 0 || frame_crop_right_offset < 0 ||
                    frame_crop_top_offset < 0 || frame_crop_bottom_offset < 0 ||
                    mbWidth > MAX_FRAME_SIZE_IN_MBS || mbHeight > MAX_FRAME_SIZE_IN_MBS ||
                    mbWidth * mbHeight > MAX_FRAME_SIZE_IN_MBS )
            {
                mWidth = 0;
                mHeight = 0;
                return;
            }

            // A crop offset removes 2 pixels across in 4:2:0 and 4:2:2, else 1, and 2 lines down in
            // 4:2:0, else 1, twice that with frame_mbs_only_flag 0. For example, 120x68 MBs with
            // bottom crop 4 gives 1920 x (1088-8) = 1920x1080; interlaced, bottom crop 2 does.
            long cropUnitX = (chroma_format_idc == 1 || chroma_format_idc == 2) ? 2 : 1;
            long cropUnitY = ((chroma_format_idc == 1) ? 2 : 1) * (2 - frame_mbs_only_flag);
            long width = (mbWidth * 16) - frame_crop_left_offset * cropUnitX - frame_crop_right_offset * cropUnitX;
            long height = (mbHeight * 16) - (frame_crop_top_offset * cropUnitY) - (frame_crop_bottom_offset * cropUnitY);

            // Crops at least as large as the picture leave a zero or negative size, which is
            // rejected here.
            if( width <= 0 || height <= 0 )
            {
                mWidth = 0;
                mHeight = 0;
                return;
            }

            mWidth = (int) width;
            mHeight = (int) height;
        }
    }
}
