/*
 * Byte length of the header that precedes each packet payload.
 */
package sg.quavatra.tl_inetcastlibrary;

public class TL_INetCastCommon {
  public static final int HeaderSize = 32;
}
