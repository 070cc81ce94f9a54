/*
 * Connection and disconnection events delivered to a sending side.
 */
package sg.quavatra.tl_inetcastlibrary;

public interface ITL_INetCastSenderCallback {
  void OnConnected();
  void OnDisconnected();
}
