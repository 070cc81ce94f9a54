/*
 * Discovers a named service with Android network service discovery, connects to the first server
 * it resolves over TCP, and splits the byte stream into packets made of a fixed-size header and a
 * payload. A successful resolution starts a network thread that owns the socket and runs
 * Threadloop and Decode; Decode creates fresh decoders and feeds each chunk it receives into
 * Appendbuffer. Complete video payloads pass through the parser to VideoDecodeProcedure, and audio
 * payloads lose their 7-byte ADTS header before reaching the audio decoder. A non-empty
 * mServiceName marks a connection as busy, and both the failure path and Threadloop's exit clear
 * it, so a retry 3000 ms later can connect again. release sets the quit flag and waits until the
 * network thread drops the socket.
 */
package sg.quavatra.tl_inetcastlibrary;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import sg.quavatra.tl_inetcastlibrary.decode.TL_INetCastAudioDecoder;
import sg.quavatra.tl_inetcastlibrary.decode.TL_INetCastVideoDecoder;

/**
 * Receives a stream of framed audio and video packets from one discovered server at a time,
 * reassembles them and feeds the video and audio decoders. Discovery, networking and decoding run
 * on their own threads and share state through fields; the loop flags and the socket are volatile.
 */
public class TL_INetCastReceiver {
    /**
     * True while a connection thread is running. ConnectToServer sets it, release or the end of
     * Threadloop clears it, and both receive loops check it on every pass.
     */
    private volatile boolean mLoopStatus;
    /**
     * Set only by release and never cleared in this class, so a released receiver ignores later
     * resolutions and stops its loops.
     */
    private volatile boolean mQuitStatus;
    /**
     * Backing array of mReceiveBuffer, 128 KiB per session. Leftover bytes of a partial packet are
     * copied back to its start after each packet is extracted.
     */
    private byte[] mReceiveBufferRaw;
    private ByteBuffer mReceiveBuffer;
    /**
     * Written by the network thread and polled by release, which waits until it becomes null.
     */
    private volatile Socket mClientSocket;

    private TL_INetCastNSDManager mNSDManager;
    private final String LOG_TAG = "TL_INetCastReceiver";
    private TL_INetCastVideoDecoder mVideoDecoder;
    private Surface mOutputSurface;
    private ITL_INetCastReceiverCallback mReceiverCallback;

    private TL_INetCastAudioDecoder mAudioDecoder;
    private TL_INetCastParser mVideoParser;
    private int mStreamType;
    private byte[] mHeaderSPS;
    private byte[] mHeaderPPS;
    /**
     * Empty while idle. Otherwise it holds the name of the server being connected to, and
     * ConnectToServer rejects any other server until it is cleared.
     */
    private String mServiceName = "";

    public TL_INetCastReceiver() {
        // The parser is opened once for the receiver's lifetime; release discards it and nothing
        // here recreates it.
        mVideoParser = new TL_INetCastParser();
        mVideoParser.Open();
    }

    public void release() {
        // Set first so that a pending resolution and both receive loops stop before the socket
        // wait below.
        mQuitStatus = true;
        if (mNSDManager != null) {
            mNSDManager.StopServiceDiscovery();
            mNSDManager = null;
        }
        // Only when a connection is active: clearing the flag ends Threadloop, which closes the
        // socket and nulls mClientSocket, and this loop polls every 10 ms until that happens.
        if (mLoopStatus) {
            mLoopStatus = false;
            while (mClientSocket != null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            // Decode nulls the decoders when its session ends, so they are stopped only if still
            // present.
            if (mVideoDecoder != null) {
                mVideoDecoder.Stop();
            }
            if (mAudioDecoder != null) {
                mAudioDecoder.Stop();
            }
            mOutputSurface = null;
        }
        if (mVideoParser != null) {
            mVideoParser.release();
            mVideoParser = null;
        }
    }

    public void SetOutputSurface(Surface surface) {
        mOutputSurface = surface;
    }

    public String GetConnectedServerName() {
        return mServiceName;
    }


    public void SetCallback(ITL_INetCastReceiverCallback callback) {
        mReceiverCallback = callback;
    }

    /**
     * Replaces any earlier discovery session. Every successful resolution then tries to connect,
     * unless release has already been called.
     */
    public void Setup(Context context, String serviceName) {
        if (mNSDManager != null) {
            mNSDManager.StopServiceDiscovery();
            mNSDManager = null;
        }
        mNSDManager = new TL_INetCastNSDManager(context);

        mNSDManager.SetServiceName(serviceName);
        mNSDManager.SetResolveListener(new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(LOG_TAG, "Resolve failed: " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e(LOG_TAG, "Resolve Succeeded. " + serviceInfo);
                // 현재 프로그램의 상태가 유효한 경우에만 연결을 진행합니다.
                if (!mQuitStatus) {
                    ConnectToServer(serviceInfo);
                }
            }
        });
        mNSDManager.StartServiceDiscovery(context);
    }

    public boolean IsResolved() {
        // False until a connection has created a decoder and that decoder reports itself resolved.
        if (mVideoDecoder == null)
            return false;
        return mVideoDecoder.IsResolved();
    }

    public int GetWidth() {
        // Read from the current decoder, which exists only while a Decode session is running.
        return mVideoDecoder.GetWidth();
    }

    public int GetHeight() {
        return mVideoDecoder.GetHeight();
    }

    private void ConnectToServer(final NsdServiceInfo serviceInfo) {
        // A non-empty name means a connection already exists or is being made, so further
        // resolutions are ignored.
        if (mServiceName != null && mServiceName.length() > 0) {
            return;
        }
        // Flag and name are set before the network thread starts, so a second resolution arriving
        // in the meantime is rejected.
        mLoopStatus = true;
        mServiceName = serviceInfo.getServiceName();
        // Create a new thread for which all networking operations will take place
        new Thread(new Runnable() {

            @Override
            public void run()
            {
                try {
                    // Blocking connect. On failure the socket stays null and the name is cleared,
                    // so another server can be chosen.
                    mClientSocket = new Socket(serviceInfo.getHost(), serviceInfo.getPort());
                } catch (IOException e) {
                    mClientSocket = null;
                }
                if (mClientSocket != null) {
                    if( mReceiverCallback != null ) {
                        // 클라이언트 네트워크 주소가 할당된 상태입니다. 수신과 관련된 프로세스를 진행합니다.
                        mReceiverCallback.OnConnected();
                    }
                    // Returns only after the connection has ended; by then the socket, the loop
                    // flag and the name have been reset.
                    Threadloop();
                }
                else {
                    mServiceName = "";
                }
                // Whether the connection failed or ended, a short-lived handler thread asks
                // discovery to resolve again after 3000 ms and then quits its looper.
                HandlerThread thread = new HandlerThread("TryOthers");
                thread.start();

                Handler handler = new Handler(thread.getLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mNSDManager != null)
                            mNSDManager.TryResolve();
                        thread.quit();
                    }
                }, 3000); // Try to resolve another server in 3000ms

            }
        }).start();
    }

    private void Threadloop() {
        // Decode is called again on the same socket whenever it returns with the socket and flags
        // still set. An IOException from it ends the loop.
        while (mLoopStatus) {
            if (mClientSocket == null)
                break;
            if (mQuitStatus)
                break;

            try {
                Decode(mClientSocket.getInputStream());
            } catch (IOException e) {
                break;
            }
        }
        try {
            // 쓰레드를 종료하는 것이므로 점유한 소켓 리소스를 해제시켜야 합니다.
            if (mClientSocket != null) {
                mClientSocket.close();
            }
        } catch (IOException e) {
        }
        // Resets the busy state, so IsConnected reports false, release's wait ends and
        // ConnectToServer accepts the next resolution.
        mClientSocket = null;
        mLoopStatus = false;
        mServiceName = "";
        if (mReceiveBuffer != null)
            mReceiveBuffer.clear();
        if( mReceiverCallback != null ) {
            mReceiverCallback.OnDisconnected();
        }
    }

    public boolean IsConnected() {
        if (mClientSocket == null)
            return false;
        return true;
    }

    /**
     * Each session gets new decoders and releases them at its end, so decoder state never carries
     * over from one connection to the next.
     */
    private void Decode(InputStream stream) throws IOException {
        int len;
        byte buf[] = new byte[1024];
        ByteBuffer paraBuffer;

        mVideoDecoder = new TL_INetCastVideoDecoder();
        mVideoDecoder.SetOutputSurface(mOutputSurface);
        mAudioDecoder = new TL_INetCastAudioDecoder();
        mAudioDecoder.SetOwner(this);

        // A fresh reassembly buffer for each session, so bytes left over from an earlier
        // connection are dropped.
        mReceiveBufferRaw = new byte[1024*128];
        mReceiveBuffer = ByteBuffer.wrap(mReceiveBufferRaw);
        mReceiveBuffer.clear();

        long lastReceiveTime = System.currentTimeMillis();

        while (mLoopStatus) {
            if (mQuitStatus)
                break;
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastReceiveTime;
            // Checks available() before reading, so read never blocks and the flags and the
            // silence timer are checked on every pass.
            if (stream.available() <= 0) {
                // 현재 수신 대상이 될만한 버퍼가 할당된 상태가 아닙니다.
                // 마지막으로 버퍼가 정상적으로 수신 된 이후로 5초 이상 버퍼가 할당되지
                // 않으면 침묵 상태로 간주하고 소켓 연결을 해제합니다.
                if (elapsedTime > 5000)
                {
                    try {
                        // 소켓 리소스를 해제합니다.
                        mClientSocket.close();
                    } catch (IOException e) {
                    }
                    // Nulling the socket here also makes Threadloop stop and report the
                    // disconnection.
                    mClientSocket = null;
                    break;
                }
                continue;
            }

            // Reads at most 1024 bytes, which are then appended to the reassembly buffer.
            len = stream.read(buf);
            if (len < 1) {
                break;
            }

            paraBuffer = ByteBuffer.wrap(buf, 0, len);
            Appendbuffer(paraBuffer);
            // The silence timer restarts only when bytes actually arrive.
            lastReceiveTime = currentTime;
        }
        mVideoDecoder.release();
        mVideoDecoder = null;
        mAudioDecoder.release();
        mAudioDecoder = null;
    }

    /**
     * Header layout as read here: bytes 0-3 are a type tag, bytes 4-7 the payload length in
     * little-endian order, bytes 8-15 a little-endian double timestamp, and byte 16 the stream
     * type. Complete packets are extracted in a loop, a malformed header discards every buffered
     * byte, and an incomplete packet waits for more data.
     */
    private ByteBuffer Appendbuffer(ByteBuffer buf) {
        ByteBuffer tempBuffer;
        byte[] tempBufferRaw;

        // A chunk that would overflow the buffer makes it discard the buffered data instead of
        // growing, which loses any partial packet.
        if ((mReceiveBuffer.position() + buf.limit()) > mReceiveBuffer.limit()) {
            mReceiveBuffer.clear();
        }
        mReceiveBuffer.put(buf);

        int packetLen;
        int metaDataLen;
        byte[] byteNAL;
        int recvLen = mReceiveBuffer.position();

        // The test is strictly greater, so a buffer holding exactly one header with a zero-length
        // payload still waits for more data.
        while (recvLen > TL_INetCastCommon.HeaderSize) {
            final int HEAD_LEN = TL_INetCastCommon.HeaderSize;
            // Reads through a duplicate rewound to zero, so mReceiveBuffer's position, which is
            // the count of buffered bytes, stays unchanged.
            tempBuffer = mReceiveBuffer.duplicate();
            tempBuffer.rewind();
            tempBufferRaw = new byte[HEAD_LEN];
            tempBuffer.get(tempBufferRaw, 0, HEAD_LEN);

            boolean isVideo = false;
            boolean isAudio = false;
            // Every packet must start with one of two four-byte tags, one for video and one for
            // audio. Anything else means the stream is out of step, so all buffered bytes are
            // dropped.
            if( (tempBufferRaw[0] == 0x61) && (tempBufferRaw[1] == 0x76) &&
                    (tempBufferRaw[2] == 0x63) && (tempBufferRaw[3] == 0x31))
                isVideo = true;

            if ((tempBufferRaw[0] == 0x61) && (tempBufferRaw[1] == 0x61) &&
                    (tempBufferRaw[2] == 0x63) && (tempBufferRaw[3] == 0x6c))
                isAudio = true;

            if (!isVideo && !isAudio) {
                mReceiveBuffer.clear();
                break;
            }

            // Little-endian length: for example, bytes 10 27 00 00 give 0x10 + 0x27*256 = 10000.
            packetLen = Byte.toUnsignedInt(tempBufferRaw[4]) +
                        (Byte.toUnsignedInt(tempBufferRaw[5]) << 8) +
                        (Byte.toUnsignedInt(tempBufferRaw[6]) << 16) +
                        (Byte.toUnsignedInt(tempBufferRaw[7]) << 24);

            // A top byte of 0x80 or more makes the sum negative. A length that cannot fit in the
            // buffer after the header is rejected as well.
            if (packetLen < 0 || packetLen > mReceiveBufferRaw.length - HEAD_LEN) {
                mReceiveBuffer.clear();
                break;
            }

            ByteBuffer tempBufferDuplicate = ByteBuffer.wrap(tempBufferRaw);
            tempBufferDuplicate.order(ByteOrder.LITTLE_ENDIAN);
            double timeStampIn = tempBufferDuplicate.getDouble(8);

            // A NaN timestamp is treated as corruption and clears the buffer.
            if (Double.isNaN(timeStampIn))
            {
                mReceiveBuffer.clear();
                break;
            }
            // Overwritten for every header parsed, so GetStreamType reports the value from the
            // last packet seen.
            mStreamType = tempBufferRaw[16];

            // For example, with 1500 bytes buffered and packetLen 1000, the packet is complete
            // when HEAD_LEN + 1000 is at most 1500, and 500 - HEAD_LEN bytes remain as leftover.
            if (recvLen >= (HEAD_LEN + packetLen)) {
                // 필요한 만큼 충분하게 데이터가 수신 되었습니다.
                byteNAL = new byte[packetLen];
                // tempBuffer is already past the header, so this copies exactly the payload.
                tempBuffer.get(byteNAL, 0, packetLen);

                if (isVideo) {
                    mVideoParser.AddStreamData(timeStampIn, byteNAL);
                    VideoDecodeProcedure();
                }
                if (isAudio) {
                    metaDataLen = 0;
                    AudioDecodeProcedure(timeStampIn, byteNAL.length - metaDataLen, byteNAL);
                }
                // The bytes after this packet are moved to the front of the raw array, and the
                // buffer is rewrapped with its position at their count, so the next header is
                // parsed from offset 0.
                int leftover = recvLen - (HEAD_LEN + packetLen);
                mReceiveBuffer.position(HEAD_LEN + packetLen);
                mReceiveBuffer.get(mReceiveBufferRaw, 0, leftover);
                mReceiveBuffer = ByteBuffer.wrap(mReceiveBufferRaw);
                mReceiveBuffer.position(leftover);
                recvLen = mReceiveBuffer.position();
            }
            else {
                // 충분한 데이터가 모자릅니다. 기다려야 합니다.
                break;
            }
        }
        return mReceiveBuffer;
    }

    private void VideoDecodeProcedure() {
        TL_INetCastPacket packet;

        // Takes at most one packet from the parser per call, and is called once after each video
        // payload is added.
        packet = mVideoParser.nextPacket();
        if(packet == null)
            return;
        // The NAL header is read at offset 4, after a four-byte prefix, so packets with no byte
        // there are skipped. Its low five bits give the H.264 NAL unit type.
        if (packet.mSize - 4 < 1)
            return;
        byte NALUtype = (byte) (packet.mBuffer[4] & 0x1F);

        switch (NALUtype) {
            case 5: // I Frame
                mVideoDecoder.SetSPSandPPS(mHeaderSPS, mHeaderPPS);
                if( mVideoDecoder.IsRunning() ) {
                    // 이미 조건이 충족 되었으므로 이후 과정을 진행합니다.
                    mVideoDecoder.handleInputVideo(packet.mBuffer);
                }
                else {
                    if ((mVideoDecoder.initH264Decoder()) != null) {
                        if( mReceiverCallback != null )
                            mReceiverCallback.OnChangedResolution();
                        // 여기서 코덱이 생성됐습니다. 코덱의 상태가 변경됐습니다.
                        mVideoDecoder.handleInputVideo(packet.mBuffer);
                    }

                    if( !mAudioDecoder.IsRunning() )
                        mAudioDecoder.Setup();
                }
                break;
            case 7: // SPS
                mHeaderSPS = packet.mBuffer;
                mVideoDecoder.Stop();
                mVideoDecoder.release();
                mVideoDecoder = new TL_INetCastVideoDecoder();
                mVideoDecoder.SetOutputSurface(mOutputSurface);
                break;
            case 8: // PPS
                mHeaderPPS = packet.mBuffer;
                break;
            // P frames and every other NAL type go straight to the codec.
            case 1: //P Frame
            default:
                // P Frame 인 경우에는 비디오 디코더에 즉시 전달합니다,
                mVideoDecoder.handleInputVideo(packet.mBuffer);
                break;
        }
        // Output is drained after every packet, including SPS and PPS packets.
        mVideoDecoder.handleOutputVideo();
    }

    /**
     * Reads the sampling index and channel bits from ADTS bytes 2 and 3. For example, byte 2 =
     * 0x4C gives index (0x4C >> 2) & 0x0F = 3, so 48000 Hz, and byte 3 = 0x80 gives channel 2.
     */
    private void AudioDecodeProcedure(double timeStamp, int packetLen, byte[] packet) {
        if( !mAudioDecoder.IsRunning() )
            return;
        if (packet == null || packet.length < 4)
            return;

        // Any index other than 3 or 4 keeps 44100.
        int freq = 44100;
        int srcIndex = (((int) packet[2]) >> 2) & 0x0F; // e.g.) 48000
        int channel = ((((int) packet[2]) << 2) & 0x04) |
                ((((int) packet[3]) >> 6) & 0x03); // e.g.) stereo

        if( srcIndex == 3 ) {
            freq = 48000;
        }
        else if (srcIndex == 4) {
            freq = 44100;
        }

        // The payload is pushed only when CheckParameter returns false, with the 7-byte header
        // stripped first.
        if( !mAudioDecoder.CheckParameter(freq, channel) ) {
            int headerSize = 7;
            // datalen = packetLen - 7(ADTS header)
            int datalen = packetLen - headerSize;
            if (datalen <= 0)
                return;

            byte[] data = new byte[datalen];
            System.arraycopy(packet, headerSize, data, 0, datalen);

            mAudioDecoder.PushNewInputData(timeStamp, datalen, data);
        }
    }


    /**
     * Passes decoded PCM, with its rate and channel count, on to the application callback.
     */
    public void OnNotify_DecodedAudio(int sampleRate, int channelCount, byte[] pcm) {
        if( mReceiverCallback != null )
            mReceiverCallback.OnReceived(sampleRate, channelCount, pcm);
    }

    public int GetStreamType() {
        return mStreamType;
    }
}
