// Stand-in for the WebRTC engine (its native library cannot load on a JVM), on the test class path only, ahead
// of the real org.webrtc package that the app compiles against. See PeerConnection for what it does.
// A peer connection here makes its descriptions from the tracks added (an m= line with the track's kind and id
// each), gives one local candidate once a local description is set, and once both descriptions are set reports
// itself connected and hands over a track for each m= line of the partner's description.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    /**
     * Only CONNECTED exists in this stub, while WebRTC's enum also has NEW, CHECKING, COMPLETED,
     * FAILED, DISCONNECTED and CLOSED.
     */
    public enum IceConnectionState { CONNECTED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public final RTCConfiguration configuration;
    public final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final Observer observer;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private boolean connected;
    private boolean disposed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    /**
     * Returns null in this stub, where WebRTC returns an RtpSender.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        tracks.add(track);
        return null;
    }

    /**
     * Calls the observer at once on the caller's thread, whereas WebRTC calls it later from its
     * own thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null) {
            sdpObserver.onCreateFailure("No remote offer");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
        }
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStreamTrack track : tracks) {
            sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:ARDAMS ")
                    .append(track.id()).append("\r\n");
        }
        return sdp.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        if (disposed) {
            sdpObserver.onSetFailure("Closed");
            return;
        }
        local = description;
        sdpObserver.onSetSuccess();
        // Gives one fixed host candidate at once, unlike WebRTC, which gathers candidates
        // asynchronously.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        connectWhenReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        if (disposed) {
            sdpObserver.onSetFailure("Closed");
            return;
        }
        remote = description;
        sdpObserver.onSetSuccess();
        connectWhenReady();
    }

    private void connectWhenReady() {
        if (connected || local == null || remote == null) {
            return;
        }
        connected = true;
        // Connects once both descriptions are set, with no candidate check as in WebRTC.
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        String kind = null;
        for (String line : remote.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:") && kind != null) {
                String id = line.substring(line.lastIndexOf(' ') + 1);
                MediaStreamTrack track = kind.equals("video") ? new VideoTrack(id) : new AudioTrack(id);
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
            }
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        return true;
    }

    /**
     * Only sets a flag, unlike WebRTC, which frees the native connection.
     */
    public void dispose() {
        disposed = true;
    }
}
