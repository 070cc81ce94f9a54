package sg.quavatra.tl_inetcastlibrary;

/**
 * Events a receiver gets: connection changes, resolution changes and received data with its size.
 */
public interface ITL_INetCastReceiverCallback {
  void OnChangedResolution();
  void OnReceived(int width, int height, byte[] data);
  void OnConnected();
  void OnDisconnected();
}
