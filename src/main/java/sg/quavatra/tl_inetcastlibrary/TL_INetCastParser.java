/*
 * Splits a byte stream into units that each begin with the 00 00 00 01 start code. AddStreamData
 * appends a chunk to a fixed-capacity buffer, then parses until nothing more can be cut. Each
 * complete unit becomes a packet, queued in arrival order for peek and nextPacket. Open allocates
 * the buffer and must run before AddStreamData; release drops it.
 */
package sg.quavatra.tl_inetcastlibrary;

import android.util.Log;

import java.util.ArrayList;

public class TL_INetCastParser {
  private static final byte[] KStartCode = {0, 0, 0, 1};

  private int _bufferSize;
  private int _bufferCap;
  private byte[] _buffer;

  private ArrayList<TL_INetCastPacket> mPacketList = new ArrayList<TL_INetCastPacket>();

  public void release() {
    _bufferCap = 0;
    _buffer = null;
  }

  public void Open() {
    _bufferSize = 0;
    // Capacity is 1280*960*2 = 2,457,600 bytes. The buffer never grows, and each shift reallocates
    // it at this same size.
    _bufferCap = 1280*960*2;
    _buffer = new byte[_bufferCap];

    mPacketList.clear();
  }

  public void AddStreamData(double timeStamp, byte[] data) {
    int len = data.length;

    if (len <= 0)
      return;

    int emptySpace = _bufferCap - _bufferSize;

    if (_bufferSize < _bufferCap) {
      // When a chunk fills or exceeds the free space, only the part that fits is copied and the
      // rest of the chunk is lost.
      if (emptySpace <= len)
        len = emptySpace;

      System.arraycopy(data, 0, _buffer, _bufferSize, len);
      _bufferSize += len;
    }
    else
    {
      Log.e("TL_INetCastParser","Buffer over");
      // Parsing found no start code after the first bytes of the full buffer: what is buffered
      // is dropped with this chunk, so the following chunks are taken again.
      _bufferSize = 0;
    }

    ExecParse(timeStamp);
  }

  private void ExecParse(double timeStamp) {
    while(SearchPacket(timeStamp)) { }
  }

  private boolean SearchPacket(double timeStamp) {
    boolean isStartCode = true;

    for(int i=0;i<KStartCode.length;i++) {
      if (_buffer[i] != KStartCode[i]) {
        isStartCode = false;
        break;
      }
    }

    // Buffer does not begin with a start code: drop bytes up to the next one
    if (!isStartCode) {
      // A start code counts only if at least one byte follows it, because the check is i + 4 <
      // _bufferSize.
      for (int i = 1; i < _bufferSize; i++) {
        if (i + KStartCode.length < _bufferSize) {
          boolean startCode = true;

          for(int j=0; j < KStartCode.length; j++) {
            if (_buffer[i + j] != KStartCode[j]) {
              startCode = false;
              break;
            }
          }

          if (startCode) {
            byte[] newBuffer = new byte[_bufferCap];
            int remainDataLen = _bufferSize-i;

            System.arraycopy(_buffer, i, newBuffer, 0, remainDataLen);
            _buffer = newBuffer;
            _bufferSize -= i;
            return true;
          }
        }
      }

      return false;
    }

    if (_bufferSize < KStartCode.length)
      return false;

    for (int i = 1; i < _bufferSize; i++) {
      if (i + KStartCode.length < _bufferSize) {
        boolean startCode = true;

        for(int j=0; j < KStartCode.length; j++) {
          if (_buffer[i + j] != KStartCode[j]) {
            startCode = false;
            break;
          }
        }

        // A unit runs from the start code at 0 up to the next one. For 00 00 00 01 65 AA 00 00 00
        // 01 41 the match is at i=6, so a 6-byte packet is queued and 5 bytes stay buffered. The
        // last unit waits for a later start code.
        if (startCode) {
          int remainDataLen = _bufferSize-i;

          if (remainDataLen < 0)
            return false;

          TL_INetCastPacket inetPacket = new TL_INetCastPacket();
          // Every packet cut during one call gets that call's timeStamp, even if its bytes arrived
          // in earlier chunks.
          inetPacket.mTimeStamp = timeStamp;
          inetPacket.mSize = i;
          inetPacket.mBuffer = new byte[i];

          System.arraycopy(_buffer, 0, inetPacket.mBuffer, 0, i);
          mPacketList.add(inetPacket);

          byte[] newBuffer = new byte[_bufferCap];
          System.arraycopy(_buffer, i, newBuffer, 0, remainDataLen);
          _buffer = newBuffer;
          _bufferSize -= i;
          return true;
        }
      }
    }

    return false;
  }

  public TL_INetCastPacket peek() {
    return mPacketList.size() > 0 ? mPacketList.get(0) : null;
  }

  public TL_INetCastPacket nextPacket() {
    TL_INetCastPacket inetPacket = null;

    if (mPacketList.size() > 0) {
      inetPacket = mPacketList.get(0);
      mPacketList.remove(0);
    }

    return inetPacket;
  }
}
