/*
 * Checks startup against the local AppServer. It tests that MyApplication loads the server
 * settings into Config_Var, that setRunned clears the first-run flag, and that a room tap on the
 * launcher opens the finding-users screen. The server is started once for the whole class, so the
 * settings request has a server to reach.
 */
package com.live.random.video.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.live.random.video.chat.activities.Activity_Room;
import com.live.random.video.chat.activities.Activity_transition_Live;
import com.live.random.video.chat.utils.Config_Var;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AppServer;

/** The app starts as its host starts it: the server stand-in, then MyApplication and the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppServer.start();
    }

    @Test
    public void startFetchesTheServerSettings() {
        MyApplication app = MyApplication.getInstance();
        // The settings arrive asynchronously. waitFor runs the main looper until islivedataloaded
        // turns true, and fails after 15 seconds.
        TestSupport.waitFor("the settings", () -> app.islivedataloaded);
        assertEquals("guest", Config_Var.user);
        assertEquals("guest", Config_Var.pass);
        assertEquals("ws://localhost:8090/", Config_Var.wsUrl);
        assertEquals("turn:localhost:3478", Config_Var.turn);
        assertEquals(4, Config_Var.percent);
        assertTrue(Config_Var.video_call);
        // The limit must equal the number of recorded partners the server offers.
        assertEquals(AppServer.MEDIA_COUNT, Config_Var.limit);
    }

    @Test
    public void firstRunFlagIsClearedBySetRunned() {
        MyApplication app = MyApplication.getInstance();
        // This relies on each Robolectric test starting with fresh preferences, so the first run
        // is still true here.
        assertTrue(app.getFirstRun());
        app.setRunned();
        assertFalse(app.getFirstRun());
    }

    @Test
    public void tappingARoomOpensTheFindingUsersScreen() {
        Activity_Room rooms = Robolectric.buildActivity(Activity_Room.class).setup().get();
        // Every room has the same listener, so one room is enough to check the whole launcher.
        rooms.findViewById(R.id.room3).performClick();
        Intent next = shadowOf(rooms).getNextStartedActivity();
        assertEquals(Activity_transition_Live.class.getName(), next.getComponent().getClassName());
    }
}
