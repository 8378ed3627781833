/*
 * Common contract for stream descriptions, each reporting whether it carries audio or video.
 */
package wtf.nanoka.airplay.lib;

public interface MediaStreamInfo {
    enum StreamType {
        AUDIO,
        VIDEO
    }

    StreamType getStreamType();
}
