/*
 * Stand-in for the RTMP client library's connection callback (net.ossrs.rtmp, served by no
 * registry): the six events SrsFlvMuxer reports to its user.
 */
package net.ossrs.rtmp;

public interface ConnectCheckerRtmp {
    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();

    void onNewBitrateRtmp(long bitrate);
}
