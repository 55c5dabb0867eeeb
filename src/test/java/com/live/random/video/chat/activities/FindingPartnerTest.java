/*
 * Tests Activity_transition_Live, the screen that counts down while a partner is found, against
 * AppServer, with the settings loaded before each test. Most tests run just over ten seconds of
 * looper time through findPartner, then check which activity was started for a result and with
 * which extras. Others cover a missing network, settings errors, permission results, cancel, the
 * ad delivery flags, the choice between a recorded partner and a video call, and a command-line
 * VIEW intent. The After method turns ad delivery off again because the flags are static and would
 * otherwise carry into later tests.
 */
package com.live.random.video.chat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.live.random.video.chat.MyApplication;
import com.live.random.video.chat.R;
import com.live.random.video.chat.TestSupport;
import com.live.random.video.chat.utils.Config_Var;
import com.live.random.video.chat.webrtccode.Activity_Chat_Live;
import com.squareup.picasso.PicassoProvider;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class FindingPartnerTest {
    /**
     * The Robolectric application, fetched again before each test.
     */
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        AppServer.start();
    }

    @Before
    public void settingsLoaded() {
        app = RuntimeEnvironment.getApplication();
        // Waiting here means no test starts while the settings are still loading. The error tests
        // then clear islivedataloaded themselves.
        TestSupport.waitFor("the settings", () -> MyApplication.getInstance().islivedataloaded);
    }

    @After
    public void noAds() {
        UnityAds.deliverAds = false;
        Ad.deliverAds = false;
    }

    private void grantCall() {
        // These are both permissions a call needs. Tests that grant only the camera exercise the
        // runtime permission request instead.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private Activity_transition_Live findPartner() {
        Activity_transition_Live activity = Robolectric.buildActivity(Activity_transition_Live.class).setup().get();
        // Just over ten simulated seconds run past the countdown, which the first test shows ends
        // at 00:00. By the time this returns, the next screen has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10200));
        return activity;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void afterTheCountdownTheChatStartsWithThePreferences() {
        grantCall();
        // The preferences are stored in their display form and parsed into the extras checked
        // below: 1280 x 720 and 30 fps become 1280, 720 and 30.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_resolution_key), "1280 x 720")
                .putString(app.getString(R.string.pref_fps_key), "30 fps").commit();
        Activity_transition_Live activity = findPartner();

        assertEquals("00:00", ((TextView) activity.findViewById(R.id.below)).getText().toString());
        ShadowActivity.IntentForResult chat = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Activity_Chat_Live.class.getName(), chat.intent.getComponent().getClassName());
        // Request code 1 is the chat. In the permission tests, a started request with code 123 is
        // the runtime permission request.
        assertEquals(1, chat.requestCode);
        assertEquals(1280, chat.intent.getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0));
        assertEquals(720, chat.intent.getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0));
        assertEquals(30, chat.intent.getIntExtra("org.appspot.apprtc.VIDEO_FPS", 0));
        assertFalse(chat.intent.getBooleanExtra("org.appspot.apprtc.CMDLINE", true));
        // With the data channel preference at its default, the ORDERED extra is added. The next
        // test shows it is left out when the preference is off.
        assertTrue(chat.intent.hasExtra("org.appspot.apprtc.ORDERED"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dataChannelExtrasOnlyWhenEnabled() {
        grantCall();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_enable_datachannel_key), false).commit();
        Intent chat = shadowOf(findPartner()).getNextStartedActivityForResult().intent;
        // With the data channel off, its detail extras ORDERED and ID are left out entirely rather
        // than set to defaults.
        assertFalse(chat.getBooleanExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", true));
        assertFalse(chat.hasExtra("org.appspot.apprtc.ORDERED"));
        assertFalse(chat.hasExtra("org.appspot.apprtc.ID"));
    }

    @Test
    public void withoutNetworkOnlyADialogShows() {
        grantCall();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Config_Var.CheckNet return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity_transition_Live activity = findPartner();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialogMessage().startsWith("You need a network connection"));
        // Neither a chat nor a permission request starts, and the screen stays open behind the
        // dialog.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSettingsErrorShowsADialogWhoseOkOpensTheRooms() throws Exception {
        grantCall();
        // With the flag cleared and the server down, the screen cannot get the settings and has to
        // show the error.
        MyApplication.getInstance().islivedataloaded = false;
        AppServer.stop();
        try {
            Activity_transition_Live activity = Robolectric.buildActivity(Activity_transition_Live.class).setup().get();
            TestSupport.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Error in fetching users from server. Please try other rooms", dialogMessage());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Activity_Room.class.getName(), TestSupport.nextStarted(activity));
            assertTrue(activity.isFinishing());
        } finally {
            // The server is restarted in finally so that later tests in the class still reach it,
            // even if an assertion failed.
            AppServer.start();
        }
    }

    @Test
    public void aSettingsReplyMissingAFieldIsAnErrorToo() {
        grantCall();
        MyApplication application = MyApplication.getInstance();
        // The reply sets only user. That value is still stored, as the wait below shows, but
        // islivedataloaded stays false.
        AppServer.settings = "{\"user\":\"partial\"}";
        try {
            application.islivedataloaded = false;
            application.api_call();
            // Waiting for user to read partial shows the reply was processed, so the false that
            // follows is not just a request still pending.
            TestSupport.waitFor("the reply", () -> "partial".equals(Config_Var.user));
            assertFalse(application.islivedataloaded);

            Robolectric.buildActivity(Activity_transition_Live.class).setup();
            TestSupport.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Error in fetching users from server. Please try other rooms", dialogMessage());
            assertFalse(application.islivedataloaded);
        } finally {
            // Restoring the full reply keeps later tests' settings fetches complete.
            AppServer.settings = AppServer.SETTINGS;
        }
    }

    @Test
    public void grantingThePermissionsAskedAfterTheAdStartsTheChat() {
        // Only the camera is granted, so after the countdown the screen asks for the microphone.
        // Robolectric records this as a request with code 123.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity_transition_Live activity = findPartner();
        assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(activity.isFinishing());
        // Granting both permissions in the result starts the chat and finishes the screen.
        activity.onRequestPermissionsResult(123,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity_Chat_Live.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsShowPermissionRequired() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity_transition_Live activity = findPartner();
        assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onRequestPermissionsResult(123,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission required",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelOpensTheRoomsAndNoChatFollows() {
        grantCall();
        Activity_transition_Live activity = Robolectric.buildActivity(Activity_transition_Live.class).setup().get();
        activity.findViewById(R.id.btncancel).performClick();
        assertEquals(Activity_Room.class.getName(), TestSupport.nextStarted(activity));
        assertTrue(activity.isFinishing());
        // Twelve simulated seconds cover the whole countdown. Nothing may start afterwards, so
        // cancel has to prevent the pending chat start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12000));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDeliveredAdLeadsToTheChatWhenItCloses() {
        grantCall();
        // With a Unity ad delivered, the chat does not start at the end of the countdown. It
        // starts only after a further 2600 ms of looper time, once the ad has closed.
        UnityAds.deliverAds = true;
        Activity_transition_Live activity = findPartner();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(Activity_Chat_Live.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void startAppAdsShowAndTheClosedInterstitialLeadsToTheChat() {
        grantCall();
        Ad.deliverAds = true;
        // Android creates the manifest's providers before the app; Robolectric leaves that to the test.
        Robolectric.buildContentProvider(PicassoProvider.class).create();
        Activity_transition_Live activity = Robolectric.buildActivity(Activity_transition_Live.class).setup().get();
        // The native ad is filled in asynchronously, so the test polls for its headline view.
        TestSupport.waitFor("the native ad", () -> activity.findViewById(R.id.ad_headline) != null);
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Open", ((TextView) activity.findViewById(R.id.ad_call_to_action)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10200));
        assertEquals(Activity_Chat_Live.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aClickedAndThenClosedStartAppAdStartsOneChat() throws Exception {
        grantCall();
        Activity_transition_Live activity = Robolectric.buildActivity(Activity_transition_Live.class).setup().get();
        // The private startAppAd field is replaced with an ad whose showAd reports a click and
        // then a close at once.
        Field startAppAd = Activity_transition_Live.class.getDeclaredField("startAppAd");
        startAppAd.setAccessible(true);
        startAppAd.set(activity, new StartAppAd(activity) {
            @Override
            public void showAd(AdDisplayListener listener) {
                listener.adClicked(this);
                listener.adHidden(this);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10200));
        assertEquals(Activity_Chat_Live.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A second check finds no further request: the click followed by the close starts exactly
        // one chat.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theMediaChoiceSkipsSeenNumbersAndFallsBackToAVideoCall() throws Exception {
        grantCall();
        Activity_transition_Live activity = Robolectric.buildActivity(Activity_transition_Live.class).setup().get();
        Method start = Activity_transition_Live.class.getDeclaredMethod("startnewLiveChatActivity");
        start.setAccessible(true);
        // Numbers 1 and 2 are marked seen, using the same preference showRecordedPartner writes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("1", true).putBoolean("2", true).commit();
        // With 1 and 2 seen, limit 3 and percent 1, the choice is 3 and the chat is set to play
        // the recorded partner.
        Config_Var.limit = 3;
        Config_Var.percent = 1;

        start.invoke(activity);
        assertEquals("3", Config_Var.media_number);
        assertFalse(Config_Var.video_call);

        // Once 3 is seen too, the choice falls back to a video call. A limit of 0 gives the same
        // fallback below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("3", true).commit();
        start.invoke(activity);
        assertTrue(Config_Var.video_call);

        Config_Var.limit = 0;
        start.invoke(activity);
        assertTrue(Config_Var.video_call);
    }

    @Test
    public void aViewIntentConnectsAtOnceAndPassesTheResultOn() {
        // A VIEW intent with USE_VALUES_FROM_INTENT takes its call settings from these extras. It
        // starts the chat during setup, with no looper run and no countdown.
        Intent view = new Intent(Intent.ACTION_VIEW)
                .putExtra("org.appspot.apprtc.USE_VALUES_FROM_INTENT", true)
                .putExtra("org.appspot.apprtc.LOOPBACK", true)
                .putExtra("org.appspot.apprtc.VIDEO_WIDTH", 640)
                .putExtra("org.appspot.apprtc.VIDEO_HEIGHT", 480)
                .putExtra("org.appspot.apprtc.VIDEO_CALL", false)
                .putExtra("org.appspot.apprtc.RUNTIME", 5000);
        Activity_transition_Live activity =
                Robolectric.buildActivity(Activity_transition_Live.class, view).setup().get();

        ShadowActivity.IntentForResult chat = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chat.requestCode);
        // The generated room id is made of digits only.
        assertTrue(chat.intent.getStringExtra("org.appspot.apprtc.ROOMID").matches("\\d+"));
        assertEquals(640, chat.intent.getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0));
        assertEquals(480, chat.intent.getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0));
        assertFalse(chat.intent.getBooleanExtra("org.appspot.apprtc.VIDEO_CALL", true));
        assertTrue(chat.intent.getBooleanExtra("org.appspot.apprtc.CMDLINE", false));
        assertEquals(5000, chat.intent.getIntExtra("org.appspot.apprtc.RUNTIME", 0));

        // Returning RESULT_OK from the chat makes this screen pass the same result to its own
        // caller, open Activity_transition_2022 and finish.
        shadowOf(activity).receiveResult(chat.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Activity_transition_2022.class.getName(), TestSupport.nextStarted(activity));
        assertTrue(activity.isFinishing());
    }
}
