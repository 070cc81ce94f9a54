/*
 * Publishes a TCP server through network service discovery and, on a background thread, serves one
 * accepted client at a time with a loop driven by three hooks that subclasses override. Encode
 * installs the client's stream as mOutputStream and repeats OnDrainLoop until it returns false or
 * the flags stop the loop. AppendAudioPacket adds an ADTS header to each audio packet and queues
 * it under mPacketBufferSync. AppendVideoPacket then writes the queued audio and its video packet
 * together, so audio goes out only with video. A failed write clears mOutputStream, which makes
 * both append methods return early and the base OnDrainLoop end the session.
 */
package sg.quavatra.tl_inetcastlibrary;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import sg.quavatra.tl_inetcastlibrary.encode.TL_INetCastAudioEncoder;

public class TL_INetCastSenderWithoutEncode {
    protected int mWidth;
    protected int mHeight;
    protected OutputStream mOutputStream;
    protected ArrayList<TL_INetCastPacket> mPacketBuffer = new ArrayList<>();
    protected Object mPacketBufferSync = new Object();
    protected boolean mLoopStatus;
    protected boolean mQuitStatus;
    protected ServerSocket mServerSocket;
    protected TL_INetCastNSDManager mNSDManager;
    protected ITL_INetCastSenderCallback mCallback;

    public TL_INetCastSenderWithoutEncode(){
    }

    public void release() {
        if (mNSDManager != null) {
            mNSDManager.UnregisterService();
            mNSDManager = null;
        }
        mQuitStatus = true;
        mLoopStatus = false;
        mPacketBufferSync = null;
        mPacketBuffer = null;
    }

    public void start() {
    }

    public void stop() {
    }

    public void SetCallback(ITL_INetCastSenderCallback callback) {
        mCallback = callback;
    }

    public void Setup(Context context, String serviceName, int width, int height) {
        mNSDManager = new TL_INetCastNSDManager(context);
        mNSDManager.SetServiceName(serviceName);

        mWidth = width;
        mHeight = height;
        try {
            // Port 0 asks the system for any free port, which Threadloop then advertises.
            mServerSocket = new ServerSocket(0);
        } catch (IOException e) {
        }

        mLoopStatus = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Threadloop();
            }
        }).start();
    }

    protected void Threadloop() {
        OutputStream stream;

        int localPort = mServerSocket.getLocalPort();
        mNSDManager.registerService(localPort);

        try {
            mServerSocket.bind(new InetSocketAddress("localhost", localPort));
        } catch (IOException e) {
        }

        // accept blocks until a client connects. Encode serves each client to completion before
        // the next accept, and the callback reports a disconnect after every session or failed
        // accept.
        while ((mLoopStatus) && (!mQuitStatus)) {
            try {
                stream = mServerSocket.accept().getOutputStream();
                Encode(stream);
            } catch (IOException e) {
            }
            if (mCallback != null)
                mCallback.OnDisconnected();
        }
    }

    protected void OnEnterLoop() {

    }

    protected void OnExitLoop() {

    }

    /**
     * The base session stays alive while a stream is set; clearing it after a write error ends the
     * session.
     */
    protected boolean OnDrainLoop() {
        if (mOutputStream != null)
            return true;
        return false;
    }

    protected void Encode(OutputStream outputStream) {
        OnEnterLoop();
        if (mCallback != null)
            mCallback.OnConnected();

        // The append methods return early until this line, so nothing is written before
        // OnEnterLoop and the connect callback have run.
        mOutputStream = outputStream;
        while (mLoopStatus && (!mQuitStatus)) {
            if (!OnDrainLoop())
                break;
        }
        OnExitLoop();
        // Cleared after OnExitLoop, so later appends are dropped until the next client connects.
        mOutputStream = null;
    }

    /**
     * Fills a 7-byte ADTS header whose 13-bit length field spans bytes 3 to 5. For example,
     * packetLen 500 becomes 498 (0x1F2), which gives byte 3 low bits 0, byte 4 = 0x3E and byte 5 =
     * 0x5F.
     */
    private void writeAdtsHeader(byte[] header, int srcIndex, int channel, int packetLen) {
        byte chanCfg = (byte)channel;

        packetLen -= 2;

        // fill in ADTS data
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF0;
        header[1] |= 0;
        header[1] |= 1;

        header[2] = (byte) 0x40; // AAC LC
        // The sampling index goes in bits 5-2 of byte 2 and the top channel bit in bit 0. The low
        // two channel bits go in the top of byte 3.
        header[2] |= (byte) ((byte) (srcIndex & 0x0F) << 2);
        header[2] |= (byte) (chanCfg & 0x04) >> 2;

        header[3] = (byte) 0;
        header[3] |= (byte)((chanCfg & 0x03) << 6);
        header[3] |= 0;
        header[3] |= 0;
        header[3] |= (byte) ((packetLen & 0x00001800) >> 11);

        header[4] = (byte) ((packetLen & 0x000007F8) >> 3);

        header[5] = (byte) 0;
        header[5] |= (byte) ((byte) (packetLen & 0x00000007) << 5);
        header[5] |= 0x1F;

        header[6] = (byte) 0xFC;
        header[6] |= 0;
    }

    public void AppendAudioPacket(int trackType, ByteBuffer packet, int srcIndex, int channel) {
        byte[] header;
        TL_INetCastPacket tempPacket;
        ByteBuffer paraOut;

        if (mOutputStream == null) {
            return;
        }

        // Track 0 is dropped entirely while the recording gain is zero or less.
        if((TL_INetCastAudioEncoder.gAudioRecordGain <= 0.0) && (trackType == 0)) {
            // Mute Control
            return;
        }
        header = new byte[7];
        writeAdtsHeader(header, srcIndex, channel, packet.limit());
        paraOut = ByteBuffer.allocate(packet.limit() + header.length);
        paraOut.put(header);
        paraOut.put(packet);
        // Header followed by payload, rewound to position 0 before it is handed to the packet.
        paraOut.rewind();

        tempPacket = new TL_INetCastPacket();
        tempPacket.setAudioData(trackType,paraOut);
        // Shares this lock with AppendVideoPacket, which empties the queue; queued audio waits
        // here until the next video frame is sent.
        synchronized (mPacketBufferSync) {
            mPacketBuffer.add(tempPacket);
        }
        return;
    }

    public boolean AppendVideoPacket(int tracktype, ByteBuffer payload) {
        int bufferLen;
        TL_INetCastPacket videoPacket;
        ArrayList<TL_INetCastPacket> srcPacketBuffer = new ArrayList<>();

        if (mOutputStream == null) {
            return false;
        }

        // Takes the queued audio under the lock and writes outside it, so audio producers are not
        // held up by the network write.
        synchronized (mPacketBufferSync) {
            srcPacketBuffer.addAll(mPacketBuffer);
            mPacketBuffer.clear();
        }

        videoPacket = new TL_INetCastPacket();
        videoPacket.setVideoData(tracktype,payload);

        srcPacketBuffer.add(videoPacket);

        bufferLen = 0;
        // Queued audio packets come first and the video packet last, each contributing mSize
        // bytes, in one buffer for a single write.
        for (int i = 0; i < srcPacketBuffer.size(); i++) {
            bufferLen += srcPacketBuffer.get(i).mSize;
        }
        byte[] buffer = new byte[bufferLen];
        int offset = 0;
        for (int i = 0; i < srcPacketBuffer.size(); i++) {
            TL_INetCastPacket packet = srcPacketBuffer.get(i);
            System.arraycopy(packet.mBuffer, 0, buffer, offset, packet.mSize);
            offset += packet.mSize;
        }
        try {
            mOutputStream.write(buffer);
        } catch (IOException e) {
            // Clearing the stream ends the base session and makes later appends return early.
            mOutputStream = null;
            return false;
        }
        return true;
    }

}
