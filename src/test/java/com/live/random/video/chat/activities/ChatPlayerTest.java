/*
 * Drives Activity_ChatPlayer_2022 under Robolectric, with recorded partners served by AppServer at
 * the base URL R.string.vid_url. Before each test the camera permission is granted and two
 * cameras, 0 and 1, are registered so the screen can open one. The helpers open the player on a
 * URL or a media number, or wait until the name line reads connected to. The tests cover the
 * speaker, microphone and camera buttons, the release of the player on close, the retry dialog for
 * a stalled stream, and the move to the next partner after a report, a disconnect or a failed
 * playback.
 */
package com.live.random.video.chat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.live.random.video.chat.R;
import com.live.random.video.chat.TestSupport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ChatPlayerTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppServer.start();
    }

    @Before
    public void cameras() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Two cameras give the swap test something to switch to; the test expects 0 first, then 1.
        for (String id : new String[]{"0", "1"}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(cameras).addCamera(id, characteristics);
        }
    }

    private static ActivityController<Activity_ChatPlayer_2022> open(String url) {
        // The player reads its media URL from the Random extra, the same extra showRecordedPartner
        // sets.
        return Robolectric.buildActivity(Activity_ChatPlayer_2022.class, new Intent().putExtra("Random", url)).setup();
    }

    private static Activity_ChatPlayer_2022 play(String media) {
        return open(RuntimeEnvironment.getApplication().getString(R.string.vid_url) + media).get();
    }

    private static Activity_ChatPlayer_2022 connected() {
        Activity_ChatPlayer_2022 player = play("1");
        TextView name = player.findViewById(R.id.textName);
        // Playback starts asynchronously, so the name line is polled until it reads connected to,
        // rather than checked once.
        TestSupport.waitFor("the recorded partner", () -> name.getText().toString().startsWith("connected to "));
        return player;
    }

    private static int icon(Activity_ChatPlayer_2022 player, int id) {
        // Reads which drawable resource the button's current image was created from, so icon swaps
        // can be compared by resource id.
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theRecordedPartnerPlaysAndTheSpeakerMutesIt() {
        Activity_ChatPlayer_2022 player = connected();
        StyledPlayerView video = player.findViewById(R.id.video_view);
        // The starting volume is saved so the second tap can be checked to restore it exactly, not
        // some fixed value.
        float volume = video.getPlayer().getVolume();

        player.findViewById(R.id.speakerbtn).performClick();
        assertEquals(0f, video.getPlayer().getVolume(), 0f);
        assertEquals(R.drawable.ic_speakeroff, icon(player, R.id.speakerbtn));
        player.findViewById(R.id.speakerbtn).performClick();
        assertEquals(volume, video.getPlayer().getVolume(), 0f);
        assertEquals(R.drawable.ic_speakeron, icon(player, R.id.speakerbtn));
    }

    @Test
    public void aClosedScreenReleasesItsPlayer() {
        String media = RuntimeEnvironment.getApplication().getString(R.string.vid_url) + "1";
        // Back before the partner connects: no player is made once the screen has gone.
        ActivityController<Activity_ChatPlayer_2022> early = open(media);
        early.get().onBackPressed();
        early.pause().stop().destroy();
        // Six simulated seconds let any step still pending run before the view's player is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertNull(((StyledPlayerView) early.get().findViewById(R.id.video_view)).getPlayer());

        // Back once connected: the player, and with it its playback thread, is released.
        ActivityController<Activity_ChatPlayer_2022> screen = open(media);
        StyledPlayerView video = screen.get().findViewById(R.id.video_view);
        TestSupport.waitFor("the player", () -> video.getPlayer() != null);
        // The playback thread is captured before closing. The thread ending shows that the player
        // was released, which the view's reference alone would not show.
        Thread playback = ((ExoPlayer) video.getPlayer()).getPlaybackLooper().getThread();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        TestSupport.waitFor("the released player", () -> !playback.isAlive());
    }

    @Test
    public void aStalledStreamOffersARetry() throws Exception {
        // The player is pointed at a bound server socket that never accepts or replies, so the
        // stream stalls. Port 0 lets the system pick a free port, and try-with-resources closes
        // the socket after the test.
        try (ServerSocket silent = new ServerSocket(0)) {
            Activity_ChatPlayer_2022 player = open("http://localhost:" + silent.getLocalPort() + "/1").get();
            TestSupport.waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Error connecting to user. Try again?",
                    ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
            // Confirming the retry leads to the finding-users screen.
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Activity_transition_Live.class.getName(), TestSupport.nextStarted(player));
        }
    }

    @Test
    public void muteAndCameraButtonsSwap() {
        Activity_ChatPlayer_2022 player = play("1");
        // Each button is tapped twice to check both the off state and the return to the on state.
        player.findViewById(R.id.mutebtn).performClick();
        assertEquals(R.drawable.ic_micoff, icon(player, R.id.mutebtn));
        player.findViewById(R.id.mutebtn).performClick();
        assertEquals(R.drawable.ic_mic, icon(player, R.id.mutebtn));

        // Turning the camera off hides the preview and swaps camonbtn for the unvisible button.
        // Tapping that button reverses all three.
        player.findViewById(R.id.camonbtn).performClick();
        assertEquals(View.GONE, player.localview.getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.camonbtn).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.unvisible).getVisibility());
        player.findViewById(R.id.unvisible).performClick();
        assertEquals(View.VISIBLE, player.localview.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.camonbtn).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.unvisible).getVisibility());
    }

    @Test
    public void theCameraOpensAndSwaps() throws Exception {
        Activity_ChatPlayer_2022 player = play("1");
        // Running the looper lets the camera open before its state is read.
        shadowOf(Looper.getMainLooper()).idle();
        // onCameraReady starts the preview, which waits for the view's surface.
        assertNotNull(player.localview.getSurfaceTextureListener());

        player.findViewById(R.id.camswapbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isfrontcamon);
        // cam and its selectedCamera are private, so reflection reads which camera is open: 1
        // after one swap, 0 again after a second.
        Field cam = Activity_ChatPlayer_2022.class.getDeclaredField("cam");
        cam.setAccessible(true);
        Field selected = cam.getType().getDeclaredField("selectedCamera");
        selected.setAccessible(true);
        assertEquals("1", selected.get(cam.get(player)));
        player.findViewById(R.id.camswapbtn).performClick();
        assertEquals("0", selected.get(cam.get(player)));
    }

    @Test
    public void reportingMovesToTheNextPartner() {
        Activity_ChatPlayer_2022 player = connected();
        player.findViewById(R.id.block).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Feedback Submitted", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity_transition_Live.class.getName(), TestSupport.nextStarted(player));
        assertTrue(player.isFinishing());
    }

    @Test
    public void disconnectMovesToTheNextPartner() {
        Activity_ChatPlayer_2022 player = connected();
        player.findViewById(R.id.disconectbtn).performClick();
        // Disconnect starts the next screen at once, so no looper run is needed before checking.
        assertEquals(Activity_transition_Live.class.getName(), TestSupport.nextStarted(player));
        assertTrue(player.isFinishing());
    }

    @Test
    public void mediaThatFailsToPlayMovesToTheNextPartner() {
        // Media 99 is expected to fail to play, so the screen finishes by itself; waitFor polls
        // until it does.
        Activity_ChatPlayer_2022 player = play("99");
        TestSupport.waitFor("the next partner", player::isFinishing);
        assertEquals(Activity_transition_Live.class.getName(), TestSupport.nextStarted(player));
    }
}
