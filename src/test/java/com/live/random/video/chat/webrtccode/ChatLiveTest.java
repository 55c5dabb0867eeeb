/*
 * Robolectric tests drive Activity_Chat_Live against the signalling server that AppServer starts
 * once per class, with a Partner websocket client playing the other user. Before each test the
 * app's live settings must be loaded and a camera "0" is registered. paired() connects the partner
 * before the activity is built and returns once the partner is told it is initiator, so the
 * partner makes the offer and the app answers. Messages the partner receives queue up, and await()
 * drains them in arrival order. Tests read private fields by reflection and check which activity
 * starts when the chat ends.
 */
package com.live.random.video.chat.webrtccode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.live.random.video.chat.MyApplication;
import com.live.random.video.chat.R;
import com.live.random.video.chat.TestSupport;
import com.live.random.video.chat.activities.Activity_ChatPlayer_2022;
import com.live.random.video.chat.activities.Activity_transition_Live;
import com.live.random.video.chat.utils.Config_Var;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.webrtc.Camera2Enumerator;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ChatLiveTest {
    /**
     * A minimal SDP offer with one audio and one video section; its msid lines name the partner's
     * tracks, so partner-video can later be found in the full-screen renderer.
     */
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:ARDAMS partner-audio\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:ARDAMS partner-video\r\n";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by paired(); JUnit makes a new instance per test, so it stays null in tests that
     * never pair.
     */
    private Partner partner;

    /** The other user on the signalling server. */
    static class Partner extends WebSocketClient {
        /**
         * Filled on the websocket's own thread by onMessage and drained on the test thread by
         * await, hence a thread-safe queue.
         */
        final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

        Partner() {
            super(URI.create(Config_Var.wsUrl));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            try {
                received.add(new JSONObject(message));
            } catch (Exception e) {
                // Non-JSON text is never queued; the parse error is rethrown unchecked because
                // onMessage cannot declare a checked exception.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /**
         * Takes messages off the queue until one of the given type appears and returns it; others
         * taken on the way are discarded. For example, a candidate arriving before the answer is
         * lost to await("answer"), so a later await("candidate") needs a second one.
         */
        JSONObject await(String type) {
            // A one-element array lets the lambda, which can only capture effectively final
            // locals, hand the match back.
            JSONObject[] found = new JSONObject[1];
            TestSupport.waitFor("a " + type + " message", () -> {
                JSONObject message = received.poll();
                // optString gives "" when type is missing, so such messages are skipped as
                // non-matching.
                if (message != null && message.optString("type").equals(type)) {
                    found[0] = message;
                }
                return found[0] != null;
            });
            return found[0];
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        AppServer.start();
    }

    @Before
    public void settingsAndCamera() {
        TestSupport.waitFor("the settings", () -> MyApplication.getInstance().islivedataloaded);
        // Config_Var is shared static state; resetting video_call here undoes the false set by the
        // recorded-partner test.
        Config_Var.video_call = true;
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Robolectric's CameraManager has no cameras by default, so camera 0 is added before the
        // activity looks for a capturer.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    @After
    public void closePartner() {
        if (partner != null) {
            partner.close();
        }
    }

    private Activity_Chat_Live paired(Intent intent) throws Exception {
        partner = new Partner();
        // connectBlocking returns false if the websocket handshake fails, which fails the test
        // here rather than at a later await.
        assertTrue(partner.connectBlocking());
        Activity_Chat_Live chat = Robolectric.buildActivity(Activity_Chat_Live.class, intent).setup().get();
        assertTrue(partner.await("paired").getBoolean("initiator"));
        return chat;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass would throw NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void aRecordedPartnerIsMarkedSeenAndPlayed() {
        // With video_call false the activity plays a recorded clip instead of pairing;
        // media_number "2" must be marked seen under preference key "2" and reach the player as
        // vid_url plus "2".
        Config_Var.video_call = false;
        Config_Var.media_number = "2";
        Activity_Chat_Live chat = Robolectric.buildActivity(Activity_Chat_Live.class).setup().get();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("2", false));
        Intent player = shadowOf(chat).getNextStartedActivity();
        assertEquals(Activity_ChatPlayer_2022.class.getName(), player.getComponent().getClassName());
        assertEquals(app.getString(R.string.vid_url) + "2", player.getStringExtra("Random"));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void aLiveCallWithAnotherUser() throws Exception {
        Intent intent = new Intent().putExtra("org.appspot.apprtc.ROOMID", "Connecting..")
                .putExtra("org.appspot.apprtc.VIDEO_WIDTH", 640).putExtra("org.appspot.apprtc.VIDEO_HEIGHT", 480)
                .putExtra("org.appspot.apprtc.VIDEO_FPS", 15);
        Activity_Chat_Live chat = paired(intent);
        // The first ICE server must be the TURN entry and user from Config_Var.
        PeerConnection connection = (PeerConnection) field(chat, "peerConnection");
        assertEquals(Config_Var.turn, connection.configuration.iceServers.get(0).uri);
        assertEquals(Config_Var.user, connection.configuration.iceServers.get(0).username);
        // The capturer must use the intent's 640x480 at 15 fps.
        Camera2Enumerator.Capturer camera = (Camera2Enumerator.Capturer) field(chat, "videoCapturer");
        assertEquals(640, camera.width);
        assertEquals(480, camera.height);
        assertEquals(15, camera.framerate);

        // The SDP goes inside a JSON string, so each CRLF is escaped to a literal \r\n before
        // sending.
        partner.send("{\"type\":\"offer\",\"sdp\":\"" + OFFER.replace("\r\n", "\\r\\n") + "\"}");
        String answer = partner.await("answer").getString("sdp");
        // The answer must carry the app's own audio and video tracks.
        assertTrue(answer.contains("ARDAMSa0"));
        assertTrue(answer.contains("ARDAMSv0"));
        assertFalse(Config_Var.initiatorcheck);
        assertTrue(partner.await("candidate").getString("candidate").startsWith("candidate:"));
        // label 0 and id "0" aim the candidate at the first media section, the audio line of
        // OFFER.
        partner.send("{\"type\":\"candidate\",\"label\":0,\"id\":\"0\",\"candidate\":\"candidate:2 1 udp 1 127.0.0.1 9 typ host\"}");
        // The candidate is applied asynchronously, so this polls instead of asserting at once.
        TestSupport.waitFor("the partner's candidate", () -> !connection.remoteCandidates.isEmpty());

        SurfaceViewRenderer full = chat.findViewById(R.id.fullscreen_video_view);
        SurfaceViewRenderer pip = chat.findViewById(R.id.pip_video_view);
        // The partner's video, with the track id from the offer, fills the screen; the local track
        // goes in the picture-in-picture view.
        assertEquals("partner-video", full.track.id());
        assertEquals("ARDAMSv0", pip.track.id());
        assertEquals(View.GONE, chat.findViewById(R.id.textName).getVisibility());

        // Dropping the partner's connection must finish the chat and start
        // Activity_transition_Live.
        partner.close();
        TestSupport.waitFor("the partner leaving", chat::isFinishing);
        assertEquals(Activity_transition_Live.class.getName(), TestSupport.nextStarted(chat));
    }

    @Test
    public void hangingUpTellsThePartnerAndMovesOn() throws Exception {
        Activity_Chat_Live chat = paired(new Intent());
        // Being paired as non-initiator already leaves initiatorcheck false, before any offer
        // arrives.
        assertFalse(Config_Var.initiatorcheck);
        chat.findViewById(R.id.disconectbtn).performClick();
        assertTrue(chat.isFinishing());
        assertEquals(Activity_transition_Live.class.getName(), TestSupport.nextStarted(chat));
        // Passes only once the server relays a bye to the partner.
        partner.await("bye");
    }

    @Test
    public void aCommandLineRunEndsAfterItsRuntimeWithAResult() throws Exception {
        // A command-line run lasting 3000 ms with video off, so no capturer and no
        // picture-in-picture view.
        Intent intent = new Intent().putExtra("org.appspot.apprtc.CMDLINE", true)
                .putExtra("org.appspot.apprtc.RUNTIME", 3000).putExtra("org.appspot.apprtc.VIDEO_CALL", false);
        Activity_Chat_Live chat = Robolectric.buildActivity(Activity_Chat_Live.class, intent).setup().get();
        assertNull(field(chat, "videoCapturer"));
        assertEquals(View.GONE, chat.findViewById(R.id.pip_video_view).getVisibility());
        // 2900 ms is 100 ms short of the 3000 ms runtime, so the timer has not fired; 200 ms more
        // (3100 in all) passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(chat.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(chat.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        // Unlike a live call, this run sets a result and opens no next screen.
        assertNull(shadowOf(chat).getNextStartedActivity());
    }
}
