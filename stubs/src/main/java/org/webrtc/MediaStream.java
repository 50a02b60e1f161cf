/*
 * Stand-in for the WebRTC engine (Google's org.webrtc Android API): plain Java, only the members
 * the SDK calls. See PeerConnection for what it does.
 */
package org.webrtc;

/** A named stream; the stand-in carries no tracks, a stream counts as audio and video. */
public class MediaStream {
    private final String label;

    public MediaStream(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void dispose() {
    }
}
