package sg.quavatra.tl_inetcastlibrary;

/**
 * Events a receiver gets: connection changes, resolution changes and decoded audio with its
 * sample rate and channel count.
 */
public interface ITL_INetCastReceiverCallback {
  void OnChangedResolution();
  void OnReceived(int sampleRate, int channelCount, byte[] data);
  void OnConnected();
  void OnDisconnected();
}
