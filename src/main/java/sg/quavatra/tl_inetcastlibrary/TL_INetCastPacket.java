/*
 * Builds a framed media packet: a 32-byte header followed by the payload copied from a ByteBuffer.
 * Video and audio framing differ only in the four-byte tag. The parser also fills these public
 * fields directly with raw stream bytes.
 */
package sg.quavatra.tl_inetcastlibrary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TL_INetCastPacket {
  public double mTimeStamp;
  public int mSize;
  public byte[] mBuffer;

  public TL_INetCastPacket() {
  }

  /**
   * The tag fills bytes 0-3 and the payload length sits little-endian in bytes 4-7. Bytes 8-15
   * hold epoch seconds as a little-endian double, byte 16 holds the low byte of flags, and bytes
   * 17-31 stay zero. A 1000-byte payload gives length bytes E8 03 00 00 and mSize 1032. An empty
   * buffer leaves the packet unchanged.
   */
  public void setVideoData(int flags, ByteBuffer buffer) {
    int size = buffer.limit();

    if (size <= 0)
      return;

    byte[] data = new byte[TL_INetCastCommon.HeaderSize+size];

    data[0] = 97; //'a';
    data[1] = 118; //'v';
    data[2] = 99; //'c';
    data[3] = 49; //'1';

    data[4] = (byte)((size)&0xff);
    data[5] = (byte)((size>>8)&0xff);
    data[6] = (byte)((size>>16)&0xff);
    data[7] = (byte)((size>>24)&0xff);

    byte[] timeStamp = toByteArray(getEpochSeconds());

    for(int i=0;i<timeStamp.length;i++) {
      data[8+i] = timeStamp[i];
    }

    data[16] = (byte)flags;

    buffer.get(data, TL_INetCastCommon.HeaderSize, size);
    mBuffer = data;
    mSize = data.length;
  }

  public void setAudioData(int flags, ByteBuffer buffer) {
    int size = buffer.limit();

    if (size <= 0)
      return;

    byte[] data = new byte[TL_INetCastCommon.HeaderSize+size];

    data[0] = 97; //'a';
    data[1] = 97; //'a';
    data[2] = 99; //'c';
    data[3] = 108; //'l';

    data[4] = (byte)((size)&0xff);
    data[5] = (byte)((size>>8)&0xff);
    data[6] = (byte)((size>>16)&0xff);
    data[7] = (byte)((size>>24)&0xff);

    byte[] timeStamp = toByteArray(getEpochSeconds());

    for(int i=0;i<timeStamp.length;i++) {
      data[8+i] = timeStamp[i];
    }

    data[16] = (byte)flags;

    buffer.get(data, TL_INetCastCommon.HeaderSize, size);
    mBuffer = data;
    mSize = data.length;
  }

  private byte[] toByteArray(double value) {
    byte[] bytes = new byte[8];
    ByteBuffer buffer = ByteBuffer.wrap(bytes);

    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putDouble(value);

    return bytes;
  }

  private double getEpochSeconds() {
    return System.currentTimeMillis() / 1000.0;
  }
}
