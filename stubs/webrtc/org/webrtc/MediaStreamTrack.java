// Stand-in for the WebRTC engine (its native library cannot load on a JVM), on the test class path only, ahead
// of the real org.webrtc package that the app compiles against. See PeerConnection for what it does.
package org.webrtc;

public class MediaStreamTrack {
    private final String kind;
    private final String id;

    MediaStreamTrack(String kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }
}
