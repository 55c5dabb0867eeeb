/*
 * Runs one chat screen. When Config_Var.video_call is false it marks the recorded partner as seen
 * and hands it to the player screen. Otherwise it builds a WebRTC peer connection with the one ICE
 * server from Config_Var, adds the microphone and, optionally, the front camera, and opens a
 * WebSocket to Config_Var.wsUrl. Signalling messages, SDP callbacks and ICE callbacks arrive off
 * the main thread and are posted to the main-thread handler, where the closed flag drops anything
 * that comes after shutdown. Whichever way the call ends, hangUp goes through disconnect once,
 * then either reports RESULT_OK to a command-line caller or restarts the partner search.
 */
package com.live.random.video.chat.webrtccode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.live.random.video.chat.R;
import com.live.random.video.chat.activities.Activity_ChatPlayer_2022;
import com.live.random.video.chat.activities.Activity_transition_Live;
import com.live.random.video.chat.utils.Config_Var;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * One chat. With Config_Var.video_call false it hands the recorded partner Config_Var.media_number to
 * Activity_ChatPlayer_2022. Otherwise it joins the signalling server at Config_Var.wsUrl, which pairs it with
 * another waiting user and says which of the two sends the offer, and runs a WebRTC call with that user.
 */
public class Activity_Chat_Live extends Activity {
    private static final String TAG = "Activity_Chat_Live";
    /**
     * Both local tracks are added under this one stream id, so the partner receives them as a
     * single stream.
     */
    private static final List<String> STREAM_IDS = Collections.singletonList("ARDAMS");

    /**
     * Every callback posts its work through this main-looper handler. disconnect clears its queue,
     * which also cancels the command-line hang-up timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True when the chat was started by a command-line run. hangUp then returns RESULT_OK to the
     * caller instead of opening Activity_transition_Live.
     */
    private boolean commandLineRun;
    /**
     * Set once, by disconnect. Posted work and late signalling check it, so nothing touches the
     * disposed connection or the released renderers.
     */
    private boolean closed;

    private TextView status;
    private SurfaceViewRenderer fullscreenRenderer;
    private SurfaceViewRenderer pipRenderer;
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private CameraVideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private WebSocketClient socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recorded partner needs no WebRTC setup, so none of the fields below are set on this
        // path. The later disconnect from onDestroy skips them because they stay null.
        if (!Config_Var.video_call) {
            showRecordedPartner();
            return;
        }
        Intent intent = getIntent();
        commandLineRun = intent.getBooleanExtra("org.appspot.apprtc.CMDLINE", false);
        // Zero, the default, means no time limit. Only a positive value together with a
        // command-line run schedules the automatic hang-up below.
        int runTimeMs = intent.getIntExtra("org.appspot.apprtc.RUNTIME", 0);

        setContentView(R.layout.activity_chat_live);
        status = findViewById(R.id.textName);
        // The status line names the room from the ROOMID extra and is hidden once ICE reports
        // CONNECTED.
        status.setText(getString(R.string.connecting_to, intent.getStringExtra("org.appspot.apprtc.ROOMID")));
        findViewById(R.id.disconectbtn).setOnClickListener(v -> hangUp());
        fullscreenRenderer = findViewById(R.id.fullscreen_video_view);
        pipRenderer = findViewById(R.id.pip_video_view);

        // The EGL context is created first because both renderers and the encoder and decoder
        // factories are built on it.
        eglBase = EglBase.create();
        fullscreenRenderer.init(eglBase.getEglBaseContext(), null);
        pipRenderer.init(eglBase.getEglBaseContext(), null);
        // PeerConnectionFactory.initialize has to run before the builder below creates the
        // factory.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                .createInitializationOptions());
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
        // Only one ICE server is used: the TURN address from Config_Var with its user name and
        // password. This relies on Config_Var having been filled before this screen opens.
        List<PeerConnection.IceServer> iceServers = Collections.singletonList(
                PeerConnection.IceServer.builder(Config_Var.turn)
                        .setUsername(Config_Var.user)
                        .setPassword(Config_Var.pass)
                        .createIceServer());
        // peerObserver is a field initialised when the object is constructed, so it already exists
        // here even though it is declared further down.
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), peerObserver);
        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        peerConnection.addTrack(factory.createAudioTrack("ARDAMSa0", audioSource), STREAM_IDS);
        // Video is on unless the VIDEO_CALL extra is false. An audio-only call hides the local
        // preview instead of starting the camera.
        if (intent.getBooleanExtra("org.appspot.apprtc.VIDEO_CALL", true)) {
            startCamera(intent);
        } else {
            pipRenderer.setVisibility(View.GONE);
        }

        // Signalling starts only after the tracks are added, so an offer created on the paired
        // message already includes them.
        connectSignalling();
        if (commandLineRun && runTimeMs > 0) {
            // Example: RUNTIME 5000 on a command-line run hangs up after five seconds. A hang-up
            // before then cancels this post through removeCallbacksAndMessages.
            handler.postDelayed(this::hangUp, runTimeMs);
        }
    }

    /** Marks the recorded partner as seen, so startnewLiveChatActivity skips it next time, and plays it. */
    private void showRecordedPartner() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(Config_Var.media_number, true).apply();
        Intent player = new Intent(this, Activity_ChatPlayer_2022.class);
        // The URL is R.string.vid_url with the number appended; for number 3 it is that base
        // followed by 3.
        player.putExtra("Random", getString(R.string.vid_url) + Config_Var.media_number);
        startActivity(player);
        // Finishing here leaves the player in place of this screen.
        finish();
    }

    private void startCamera(Intent intent) {
        Camera2Enumerator enumerator = new Camera2Enumerator(this);
        String[] cameras = enumerator.getDeviceNames();
        // With no camera at all the call goes on with audio only. No capturer is made, and
        // disconnect skips the camera cleanup.
        if (cameras.length == 0) {
            return;
        }
        // The first listed camera is the fallback. The loop replaces it with the first
        // front-facing one, so with cameras 0 (back) and 1 (front) it uses 1.
        String camera = cameras[0];
        for (String name : cameras) {
            if (enumerator.isFrontFacing(name)) {
                camera = name;
                break;
            }
        }
        videoCapturer = enumerator.createCapturer(camera, null);
        // The capturer delivers its frames through this helper's CaptureThread. disconnect
        // disposes of the capturer and the helper together.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
        VideoSource videoSource = factory.createVideoSource(videoCapturer.isScreencast());
        videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());
        int width = intent.getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0);
        int height = intent.getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0);
        int fps = intent.getIntExtra("org.appspot.apprtc.VIDEO_FPS", 0);
        // Non-positive extras fall back to 1280 x 720 at 30 fps. For example, width 640 with
        // height 0 captures at 640 x 720.
        videoCapturer.startCapture(width > 0 ? width : 1280, height > 0 ? height : 720, fps > 0 ? fps : 30);
        VideoTrack localVideo = factory.createVideoTrack("ARDAMSv0", videoSource);
        // The local picture goes to the small pip view; the partner's picture goes to the
        // full-screen view in onAddTrack.
        localVideo.addSink(pipRenderer);
        peerConnection.addTrack(localVideo, STREAM_IDS);
    }

    private void connectSignalling() {
        // The WebSocket library calls these methods on its own thread. Messages and closes are
        // posted to the main thread, where onSignal and hangUp run.
        socket = new WebSocketClient(URI.create(Config_Var.wsUrl)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                handler.post(() -> onSignal(message));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // A close from either side, including the one that disconnect itself causes, leads
                // here. After disconnect, the posted hangUp finds closed set and does nothing.
                handler.post(() -> hangUp());
            }

            @Override
            public void onError(Exception ex) {
                // Errors are only logged here; ending the call is left to onClose.
                Log.e(TAG, "Signalling error", ex);
            }
        };
        socket.connect();
    }

    private void onSignal(String message) {
        // Messages posted after disconnect still run; this check keeps them away from the disposed
        // connection.
        if (closed) {
            return;
        }
        // Unknown types match no case and are ignored. A message that is not JSON, or lacks a
        // field, is logged and dropped.
        try {
            JSONObject json = new JSONObject(message);
            switch (json.getString("type")) {
                // The server sends paired to both users. Only the side told initiator true creates
                // the offer; the other side waits for it.
                case "paired":
                    Config_Var.initiatorcheck = json.getBoolean("initiator");
                    if (Config_Var.initiatorcheck) {
                        peerConnection.createOffer(new LocalDescription(), new MediaConstraints());
                    }
                    break;
                case "offer":
                    // The partner's offer is set as the remote description before createAnswer,
                    // because an answer is made against a remote offer.
                    peerConnection.setRemoteDescription(new LocalDescription(),
                            new SessionDescription(SessionDescription.Type.OFFER, json.getString("sdp")));
                    peerConnection.createAnswer(new LocalDescription(), new MediaConstraints());
                    break;
                case "answer":
                    peerConnection.setRemoteDescription(new LocalDescription(),
                            new SessionDescription(SessionDescription.Type.ANSWER, json.getString("sdp")));
                    break;
                case "candidate":
                    // The field names match those written in onIceCandidate: id is the sdpMid,
                    // label the m-line index.
                    peerConnection.addIceCandidate(new IceCandidate(json.getString("id"), json.getInt("label"),
                            json.getString("candidate")));
                    break;
                case "bye":
                    hangUp();
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad signalling message: " + message, e);
        }
    }

    private void send(JSONObject json) {
        // Nothing is sent or queued while the socket is not open.
        if (socket != null && socket.isOpen()) {
            socket.send(json.toString());
        }
    }

    /** Sets each description it creates as the local one and sends it to the partner. */
    private class LocalDescription implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // This is called off the main thread. The work is posted so it runs in order with
            // onSignal and after the closed check.
            handler.post(() -> {
                if (closed) {
                    return;
                }
                // The same observer is reused for setLocalDescription, whose success callback does
                // nothing.
                peerConnection.setLocalDescription(this, sdp);
                try {
                    // The description type becomes the message type, so an offer goes out as offer
                    // and an answer as answer, matching the cases onSignal handles.
                    send(new JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "Creating a description failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "Setting a description failed: " + error);
        }
    }

    /**
     * Connection events arrive on WebRTC's own thread. Each event that touches views or the socket
     * is posted to the main thread.
     */
    private final PeerConnection.Observer peerObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            handler.post(() -> {
                try {
                    // These field names must match the candidate case in onSignal, which rebuilds
                    // the IceCandidate from id, label and candidate.
                    send(new JSONObject().put("type", "candidate").put("label", candidate.sdpMLineIndex)
                            .put("id", candidate.sdpMid).put("candidate", candidate.sdp));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            MediaStreamTrack track = receiver.track();
            // Only a video track needs a sink; other tracks are left as they are.
            if (track instanceof VideoTrack) {
                handler.post(() -> {
                    // This check keeps a late track from being attached to a renderer that has
                    // already been released.
                    if (!closed) {
                        ((VideoTrack) track).addSink(fullscreenRenderer);
                    }
                });
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // Other states change nothing here. The call ends through a bye message, the socket
            // closing, the timer or the disconnect button.
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                handler.post(() -> status.setVisibility(View.GONE));
            }
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(org.webrtc.DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    };

    /** Ends the call and moves on: to the next partner, or back to the caller of a command-line run. */
    private void hangUp() {
        // disconnect returns false if the call is already closed. A second hang-up, from a bye, a
        // socket close or the timer, therefore does not start another screen.
        if (!disconnect()) {
            return;
        }
        if (commandLineRun) {
            setResult(RESULT_OK);
        } else {
            // Outside a command-line run, the search for the next partner starts at once.
            startActivity(new Intent(this, Activity_transition_Live.class));
        }
        finish();
    }

    /**
     * Releases everything once. closed guards against repeat calls, and the handler queue is
     * emptied so no posted work or timer runs later. Each resource is null-checked because the
     * recorded-partner path and a phone without a camera leave some of them unset.
     */
    private boolean disconnect() {
        if (closed) {
            return false;
        }
        closed = true;
        handler.removeCallbacksAndMessages(null);
        if (socket != null) {
            socket.close();
        }
        if (peerConnection != null) {
            // The connection is disposed before the capturer and before the factory that made it.
            peerConnection.dispose();
        }
        if (videoCapturer != null) {
            try {
                // stopCapture waits for the camera to stop. An interrupt is restored on the thread
                // rather than lost.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            videoCapturer.dispose();
            surfaceTextureHelper.dispose();
        }
        // eglBase is set only on the video-call path, where the renderers and factory were also
        // set, so one check covers all four.
        if (eglBase != null) {
            fullscreenRenderer.release();
            pipRenderer.release();
            factory.dispose();
            // The EGL context goes last, after the renderers and the factory built on it.
            eglBase.release();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // This covers leaving the screen without hangUp, for example with back. After hangUp it
        // does nothing, because closed is already set.
        disconnect();
        super.onDestroy();
    }
}
