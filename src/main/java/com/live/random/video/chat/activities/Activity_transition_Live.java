/*
 * Runs the waiting screen shown before a random live chat starts. On create it fetches server
 * settings into Config_Var, unless MyApplication already marks them loaded. It also fills a native
 * ad slot, preloads Facebook and Unity interstitials and asks for the camera. A 4.1-second
 * spinner, a 5-second countdown and a 1-second pause lead to newchatwindow, which shows one
 * interstitial. That ad's close callback calls startnewLiveChatActivity, which picks the call mode
 * and media number, makes sure the microphone and camera are granted, and then has connectToRoom
 * launch Activity_Chat_Live with WebRTC settings from preferences or intent extras.
 */
package com.live.random.video.chat.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.live.random.video.chat.MyApplication;
import com.live.random.video.chat.R;
import com.live.random.video.chat.utils.Config_Var;
import com.live.random.video.chat.utils.CustomProgress;
import com.live.random.video.chat.webrtccode.Activity_Chat_Live;
import com.squareup.picasso.Picasso;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_transition_Live extends Activity {
    /**
     * Default shared preferences, set in onCreate before connectToRoom and the sharedPrefGet
     * helpers read from them.
     */
    private SharedPreferences sharedPref;
    /**
     * The keypref fields hold preference key names resolved once from string resources in
     * onCreate, so connectToRoom can read the stored values directly.
     */
    private String keyprefResolution;
    private String keyprefFps;
    private String keyprefVideoBitrateType;
    private String keyprefVideoBitrateValue;
    private String keyprefAudioBitrateType;
    private String keyprefAudioBitrateValue;
    private String keyprefRoomServerUrl;

    /**
     * Static, so it is shared by every instance in the process. connectToRoom sets it from its
     * argument, onActivityResult reads it to decide whether to hand over to
     * Activity_transition_2022, and onCreate skips its direct connect while it is true.
     */
    private static boolean commandLineRun;

    TextView btncancel;
    ImageView backl;
    TextView timertxtv;
    CustomProgress customProgress1, customProgress;
    Boolean isdataloaded = false;
    /**
     * Created in loadfbinters, checked by newchatwindow, shown by fbfullad and destroyed in
     * onDestroy.
     */
    InterstitialAd inters_fb;
    /**
     * Written only by the Unity load callbacks, so it stays false while a load is still pending,
     * and newchatwindow then takes the StartApp path instead.
     */
    boolean isUnityadloaded = false;
    /**
     * True from the request with code 123 until its result arrives. While it is true, ad callbacks
     * neither start a chat nor finish this screen, so the permission answer can still be handled
     * here.
     */
    boolean ispermissionrequested = false;
    /**
     * Kept so onDestroy can cancel it. It is null until starttimer runs and again after onDestroy.
     */
    CountDownTimer countDownTimer;

    private StartAppAd startAppAd = new StartAppAd(this);

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Get setting keys.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        keyprefResolution = getString(R.string.pref_resolution_key);
        keyprefFps = getString(R.string.pref_fps_key);
        keyprefVideoBitrateType = getString(R.string.pref_maxvideobitrate_key);
        keyprefVideoBitrateValue = getString(R.string.pref_maxvideobitratevalue_key);
        keyprefAudioBitrateType = getString(R.string.pref_startaudiobitrate_key);
        keyprefAudioBitrateValue = getString(R.string.pref_startaudiobitratevalue_key);
        keyprefRoomServerUrl = getString(R.string.pref_room_server_url_key);

        // Must come before every findViewById below, which look up views in this layout.
        setContentView(R.layout.activity_transition);

        customProgress1 = CustomProgress.getInstance();
        customProgress = CustomProgress.getInstance();

        // Only starts the load; the ad view is filled in later from the load callback, so the
        // screen appears without waiting for it.
        showfbNative(this, findViewById(R.id.native_ad_container_fb));

        // Both interstitials load now, so they have the spinner and countdown, about ten seconds,
        // to finish before newchatwindow checks them.
        loadfbinters();
        loadunityinters();
        // Asks only for the camera, with request code 4. startnewLiveChatActivity checks both
        // permissions again before connecting.
        checkPermission();

        // The request runs only while the application-wide flag is false; its success handler sets
        // the flag.
        if (!MyApplication.getInstance().islivedataloaded) {
            api_call_alt();
        }

        btncancel = findViewById(R.id.btncancel);
        backl = findViewById(R.id.imageView3);
        timertxtv = findViewById(R.id.below);

        backl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Timeline: the spinner shows for 4100 ms, starttimer then counts 5000 ms, and
        // newchatwindow runs 1000 ms after that, about 10.1 s in total.
        if (!isFinishing()) {

            customProgress.showProgress(this, getString(R.string.findingusers), false);
            // A main-looper handler runs the callback on the UI thread, which hideProgress and the
            // CountDownTimer built in starttimer rely on.
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        public void run() {
                            try {
                                customProgress.hideProgress();
                            }catch (Exception e){
                                throw new RuntimeException(e);
                            }
                            // After back or cancel the screen is gone and no countdown starts.
                            if (!isFinishing()) starttimer();
                        }
                    }, 4100);
        }

        // Get Intent parameters.
        Intent intent = getIntent();
        // A VIEW intent connects at once as a command-line run, with no countdown or ad. The check
        // on the static flag keeps a run that is already in progress from starting a second
        // connect.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && !commandLineRun) {
            boolean loopback = intent.getBooleanExtra("org.appspot.apprtc.LOOPBACK", false);
            boolean useValuesFromIntent =
                    intent.getBooleanExtra("org.appspot.apprtc.USE_VALUES_FROM_INTENT", false);
            int runTimeMs = intent.getIntExtra("org.appspot.apprtc.RUNTIME", 0);
            // This label is the room name unless loopback is set, in which case connectToRoom
            // replaces it with a random number.
            String roomId = "connecting..";
            connectToRoom(roomId, true, loopback, useValuesFromIntent, runTimeMs);
        }
    }

    /**
     * Counts down 5 seconds in 1-second ticks, writes "00:00" when done, and calls newchatwindow
     * one second later. It is started from the main-looper callback in onCreate.
     */
    void starttimer() {

        countDownTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds, so a tick at 3999 ms left displays "3".
                timertxtv.setText(millisUntilFinished / 1000 + "");
            }

            public void onFinish() {
                timertxtv.setText("00:00");
                // The extra 1000 ms leaves "00:00" on screen for a second before the ad flow
                // starts.
                new Handler(Looper.getMainLooper())
                        .postDelayed(new Runnable() {
                            public void run() {
                                newchatwindow();
                            }
                        }, 1000);

            }

        }.start();
    }

    /**
     * Ads are tried in this order: a loaded, valid Facebook interstitial, then Unity if its load
     * callback reported success, else StartApp. Each path starts the chat and finishes when its ad
     * closes, or when the permissions then asked for are granted. Without a network only a dialog is
     * shown and no chat starts.
     */
    private void newchatwindow() {
        // When Config_Var.CheckNet returns false, no ad and no chat start.
        if(Config_Var.CheckNet(this)) {
            // A load that failed or is still running, or an ad the SDK reports as invalidated,
            // falls through to the Unity and StartApp checks.
            if (inters_fb != null && inters_fb.isAdLoaded() && !inters_fb.isAdInvalidated()) {
                fbfullad();
            } else {
                if (isUnityadloaded) {
                    unityInterShow();
                } else {
                    startAppintershow();
                }
            }
        }else {
            nointerneterror();
        }
    }

    /**
     * Offers the system wireless settings or nothing. Neither button calls newchatwindow again, so
     * after returning the user stays on this screen with the countdown already over.
     */
    protected void nointerneterror(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You need a network connection to use this application. Please turn on mobile network or Wi-Fi in Settings.")
                .setTitle("Unable to connect")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(i);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });
        builder.create().show();
    }

    /**
     * Fetches the chat server settings once and stores them in Config_Var statics. Any failure
     * shows a dialog that sends the user to Activity_Room.
     */
    public void api_call_alt() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The endpoint comes from a string resource.
        String url = getString(R.string.holaurl);

        // Each call builds a new Volley queue bound to this activity.
        RequestQueue queue = Volley.newRequestQueue(this);
        // One listener handles network failures and, through the success handler, replies that
        // lack a field. Both cases show the same dialog. The isFinishing check avoids opening a
        // dialog on a screen that is closing.
        Response.ErrorListener errorListener = error -> {
            if (!isFinishing()){
                new AlertDialog.Builder(Activity_transition_Live.this)
                        .setMessage("Error in fetching users from server. Please try other rooms")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                // Clicking OK replaces this screen with the room list.
                                startActivity(new Intent(Activity_transition_Live.this, Activity_Room.class));
                                finish();
                            }
                        })
                        .show();
            }
            error.printStackTrace();

        };
        // The constructor that takes only a URL and two listeners sends a GET with no body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Fields are read in order, and each one is stored at once. If a later field
                    // is missing, the earlier Config_Var values are already overwritten before the
                    // error dialog appears.
                    Config_Var.user = response.getString("user");
                    Config_Var.pass = response.getString("pass");
                    Config_Var.wsUrl = response.getString("wsRoom");
                    Config_Var.turn = response.getString("turn");
                    // percent and limit are read later in startnewLiveChatActivity.
                    Config_Var.percent = response.getInt("percent");
                    Config_Var.video_call = response.getBoolean("video_call");
                    Config_Var.limit = response.getInt("limit");
                    // Marks the data loaded, once every field is read, so later instances of this
                    // screen skip the request.
                    MyApplication.getInstance().islivedataloaded = true;
                } catch (JSONException e) {
                    // A reply missing a field is a failed fetch.
                    errorListener.onErrorResponse(new ParseError(e));
                }
            }

        }, errorListener);
        // Each attempt may take up to 30 s, and Volley's default retry count and backoff
        // multiplier apply.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Clearing the queue's cache keeps an earlier stored reply from standing in for a fresh
        // fetch.
        queue.getCache().clear();
        queue.add(jsonObjectRequest);
    }

    /**
     * Chooses the call mode and a media number from the fetched limits, then joins the room or
     * first asks for the microphone and camera. Every ad path calls it when its ad closes or
     * fails.
     */
    private void startnewLiveChatActivity() {
        // A second ad callback, or one while the permissions are asked for, starts no second chat.
        if (isFinishing() || ispermissionrequested) return;
        Config_Var.initiatorcheck = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Collects every number from 1 to Config_Var.limit whose preference, keyed by the number
        // as text, is not true. For example, with limit 3 and key "2" set true, the list is [1,
        // 3]. A limit of 0 or less leaves it empty.
        ArrayList numbers = new ArrayList();
        numbers.clear();
        for(int j=1;j<=Config_Var.limit;j++){
            if(!prefs.getBoolean(""+j,false)){
                numbers.add(j);
            }
        }

        // Config_Var.percent must be positive, since nextInt throws otherwise. With percent 4,
        // nextInt returns 0 to 3, so video_call is false one time in four and true otherwise.
        Config_Var.video_call = new Random().nextInt(Config_Var.percent) != 0;

        // A shuffled list makes element 0 a random unused number. When every number is used,
        // video_call is forced true and media_number keeps its old value.
        if(numbers.size() > 0){
            Collections.shuffle(numbers);
            Config_Var.media_number = numbers.get(0)+"";
        }else{
            Config_Var.video_call = true;
        }

        // Either permission missing leads to a request for both, in the order that
        // onRequestPermissionsResult checks by index.
        boolean permissionDenied = false;
        int record= ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if(record!= PackageManager.PERMISSION_GRANTED) permissionDenied= true;
        int camera=ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if(camera!= PackageManager.PERMISSION_GRANTED) permissionDenied = true;
        if (permissionDenied){
            // Request code 123 is matched in onRequestPermissionsResult, which connects only if
            // both permissions are granted; this screen stays until then. When both are already
            // granted, the room is joined directly.
            ispermissionrequested = true;
            ActivityCompat.requestPermissions(this,new String[]{
                            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                    123);
        } else {
            // Joins as an ordinary run, so commandLineRun becomes false and onActivityResult will
            // not redirect.
            connectToRoom("Connecting..", false, false, false, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && commandLineRun) {
            // Return the same resultCode.
            setResult(resultCode);
            commandLineRun = false;

            Intent i = new Intent(Activity_transition_Live.this, Activity_transition_2022.class);
            startActivity(i);
            finish();
        }
    }

    // Get a value from the shared preference or from the intent, if it does not
    // exist the default is used.
    private String sharedPrefGetString(int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        // On the intent path the preferences are ignored completely, and a missing extra yields
        // the resource default.
        String defaultValue = getString(defaultId);
        if (useFromIntent) {
            String value = getIntent().getStringExtra(intentName);
            if (value != null) return value;

            return defaultValue;
        } else {
            String attributeName = getString(attributeId);
            return sharedPref.getString(attributeName, defaultValue);
        }
    }

    // Get a value from the shared preference or from the intent, if it does not
    // exist the default is used.
    private boolean sharedPrefGetBoolean(int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        // Boolean.valueOf gives true only for "true" in any letter case, so any other default text
        // means false.
        boolean defaultValue = Boolean.valueOf(getString(defaultId));
        if (useFromIntent) {
            return getIntent().getBooleanExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(attributeId);
            return sharedPref.getBoolean(attributeName, defaultValue);
        }
    }

    // Get a value from the shared preference or from the intent, if it does not exist the default is
    // used.
    private int sharedPrefGetInteger(int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        String defaultString = getString(defaultId);
        // The default resource must be integer text. It is parsed before either branch, so a bad
        // default throws NumberFormatException even on the intent path.
        int defaultValue = Integer.parseInt(defaultString);
        if (useFromIntent) {
            return getIntent().getIntExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(attributeId);
            // The value is stored as text, and text that does not parse falls back to the default
            // rather than failing.
            String value = sharedPref.getString(attributeName, defaultString);
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    // Connect to the room.
    private void connectToRoom(String roomName, boolean commandLineRun, boolean loopback, boolean useValuesFromIntent, int runTimeMs) {
        // The static flag is written first, so onActivityResult sees the mode of the latest
        // connect.
        Activity_transition_Live.commandLineRun = commandLineRun;
        // A loopback run gets a random room number from 0 to 99999999 in place of the given name.
        if (loopback) roomName = Integer.toString((new Random()).nextInt(100000000));
        // The room server URL becomes the intent's data URI, not an extra.
        Uri roomUri = Uri.parse(sharedPref.getString(keyprefRoomServerUrl,
                        getString(R.string.pref_room_server_url_default)));
        boolean videoCallEnabled = sharedPrefGetBoolean(R.string.pref_videocall_key,
                "org.appspot.apprtc.VIDEO_CALL", R.string.pref_videocall_default, useValuesFromIntent);
        boolean screencaptureEnabled = sharedPrefGetBoolean(R.string.pref_screencapture_key,
                "org.appspot.apprtc.SCREENCAPTURE", R.string.pref_screencapture_default, useValuesFromIntent);

        boolean camera2Enabled = sharedPrefGetBoolean(R.string.pref_camera2_key, "org.appspot.apprtc.CAMERA2",
                R.string.pref_camera2_default, useValuesFromIntent);

        String videoCodec = sharedPrefGetString(R.string.pref_videocodec_key,
                "org.appspot.apprtc.VIDEOCODEC", R.string.pref_videocodec_default, useValuesFromIntent);

        String audioCodec = sharedPrefGetString(R.string.pref_audiocodec_key, "org.appspot.apprtc.AUDIOCODEC",
                R.string.pref_audiocodec_default, useValuesFromIntent);

        boolean hwCodec = sharedPrefGetBoolean(R.string.pref_hwcodec_key,
                "org.appspot.apprtc.HWCODEC", R.string.pref_hwcodec_default, useValuesFromIntent);

        boolean captureToTexture = sharedPrefGetBoolean(R.string.pref_capturetotexture_key,
                "org.appspot.apprtc.CAPTURETOTEXTURE", R.string.pref_capturetotexture_default, useValuesFromIntent);

        boolean flexfecEnabled = sharedPrefGetBoolean(R.string.pref_flexfec_key, "org.appspot.apprtc.FLEXFEC", R.string.pref_flexfec_default, useValuesFromIntent);
        boolean noAudioProcessing = sharedPrefGetBoolean(R.string.pref_noaudioprocessing_key,
                "org.appspot.apprtc.NOAUDIOPROCESSING", R.string.pref_noaudioprocessing_default, useValuesFromIntent);
        boolean aecDump = sharedPrefGetBoolean(R.string.pref_aecdump_key,
                "org.appspot.apprtc.AECDUMP", R.string.pref_aecdump_default, useValuesFromIntent);
        boolean useOpenSLES = sharedPrefGetBoolean(R.string.pref_opensles_key,
                "org.appspot.apprtc.OPENSLES", R.string.pref_opensles_default, useValuesFromIntent);
        boolean disableBuiltInAEC = sharedPrefGetBoolean(R.string.pref_disable_built_in_aec_key,
                "org.appspot.apprtc.DISABLE_BUILT_IN_AEC", R.string.pref_disable_built_in_aec_default, useValuesFromIntent);
        boolean disableBuiltInAGC = sharedPrefGetBoolean(R.string.pref_disable_built_in_agc_key,
                "org.appspot.apprtc.DISABLE_BUILT_IN_AGC", R.string.pref_disable_built_in_agc_default, useValuesFromIntent);
        boolean disableBuiltInNS = sharedPrefGetBoolean(R.string.pref_disable_built_in_ns_key,
                "org.appspot.apprtc.DISABLE_BUILT_IN_NS", R.string.pref_disable_built_in_ns_default, useValuesFromIntent);
        boolean disableWebRtcAGCAndHPF = sharedPrefGetBoolean(R.string.pref_disable_webrtc_agc_and_hpf_key, "org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", R.string.pref_disable_webrtc_agc_default, useValuesFromIntent);

        int videoWidth = 0;
        int videoHeight = 0;
        if (useValuesFromIntent){
            videoWidth = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0);
            videoHeight = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0);
        }
        // The resolution preference is used only when both sizes are still 0, so a single non-zero
        // extra is kept as given.
        if (videoWidth == 0 && videoHeight ==0) {
            String resolution =
                    sharedPref.getString(keyprefResolution, getString(R.string.pref_resolution_default));
            // Splits on runs of spaces and the letter x. For example, "1280 x 720" gives ["1280",
            // "720"]. Any other number of parts leaves both sizes at 0.
            String[] dimensions = resolution.split("[ x]+");
            if (dimensions.length == 2) {
                try {
                    videoWidth = Integer.parseInt(dimensions[0]);
                    videoHeight = Integer.parseInt(dimensions[1]);
                } catch (NumberFormatException e) {
                    videoWidth = 0;
                    videoHeight = 0;
                    Log.e("ConnectActivity", "Wrong video resolution setting: " + resolution);
                }
            }
        }

        // Check capture fps.
        int cameraFps = 0;
        if (useValuesFromIntent) cameraFps = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_FPS", 0);
        if (cameraFps == 0) {
            String fps =
                    sharedPref.getString(keyprefFps, getString(R.string.pref_fps_default));
            // The first token is taken as the rate. For example, "30 fps" splits on the space into
            // ["30", "fps"], giving 30.
            String[] fpsValues = fps.split("[ x]+");
            if (fpsValues.length == 2) {
                try {
                    cameraFps = Integer.parseInt(fpsValues[0]);
                } catch (NumberFormatException e) {
                    Log.e("ConnectActivity", "Wrong camera fps setting: " + fps);
                }
            }
        }

        boolean captureSlider = sharedPrefGetBoolean(R.string.pref_capturequalityslider_key ,"org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER" ,
                R.string.pref_capturequalityslider_default , useValuesFromIntent) ;
        int videoStartBitrate=0;
        if (useValuesFromIntent) videoStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_BITRATE", 0);
        // A start bitrate is read only when the chosen bitrate type differs from the default type;
        // otherwise it stays 0. The stored value must be integer text, because this parse is not
        // wrapped in a catch.
        if (videoStartBitrate == 0) {
            String bitrateTypeDefault = getString( R.string.pref_maxvideobitrate_default);
            String bitrateType = sharedPref.getString(keyprefVideoBitrateType, bitrateTypeDefault);
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = sharedPref.getString(keyprefVideoBitrateValue, getString(R.string.pref_maxvideobitratevalue_default));
                videoStartBitrate = Integer.parseInt(bitrateValue);
            }

        }

        int audioStartBitrate = 0;
        if (useValuesFromIntent) audioStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", 0);
        // Follows the same rule as the video bitrate: 0 unless a non-default type is chosen, and
        // then the stored value must parse as an integer.
        if (audioStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_startaudiobitrate_default);
            String bitrateType = sharedPref.getString(keyprefAudioBitrateType, bitrateTypeDefault);
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = sharedPref.getString(keyprefAudioBitrateValue, getString(R.string.pref_startaudiobitratevalue_default));
                audioStartBitrate = Integer.parseInt(bitrateValue);
            }
        }

        boolean displayHud = sharedPrefGetBoolean(R.string.pref_displayhud_key, "org.appspot.apprtc.DISPLAY_HUD", R.string.pref_displayhud_default, useValuesFromIntent);

        boolean tracing = sharedPrefGetBoolean(R.string.pref_tracing_key, "org.appspot.apprtc.TRACING", R.string.pref_tracing_default, useValuesFromIntent);

        // Get datachannel options
        boolean dataChannelEnabled = sharedPrefGetBoolean(R.string.pref_enable_datachannel_key,
                "org.appspot.apprtc.DATA_CHANNEL_ENABLED", R.string.pref_enable_datachannel_default, useValuesFromIntent);
        boolean ordered = sharedPrefGetBoolean(R.string.pref_ordered_key,
                "org.appspot.apprtc.ORDERED", R.string.pref_ordered_default, useValuesFromIntent);
        boolean negotiated = sharedPrefGetBoolean(R.string.pref_negotiated_key,
                "org.appspot.apprtc.NEGOTIATED", R.string.pref_negotiated_default, useValuesFromIntent);
        // Retransmit limits and the channel id are read even when the data channel is off, but
        // they are only forwarded when it is on.
        int maxRetrMs = sharedPrefGetInteger(R.string.pref_max_retransmit_time_ms_key,
                "org.appspot.apprtc.MAX_RETRANSMITS_MS", R.string.pref_max_retransmit_time_ms_default, useValuesFromIntent);
        int maxRetr = sharedPrefGetInteger(R.string.pref_max_retransmits_key,
                "org.appspot.apprtc.MAX_RETRANSMITS", R.string.pref_max_retransmits_default, useValuesFromIntent);
        int id = sharedPrefGetInteger(R.string.pref_data_id_key,
                "org.appspot.apprtc.ID", R.string.pref_data_id_default, useValuesFromIntent);
        String protocol = sharedPrefGetString(R.string.pref_data_protocol_key,
                "org.appspot.apprtc.PROTOCOL", R.string.pref_data_protocol_default, useValuesFromIntent);

        // Start the chat activity.
        Intent intent = new Intent(this, Activity_Chat_Live.class);
        intent.setData(roomUri);
        intent.putExtra("org.appspot.apprtc.ROOMID", roomName);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", loopback);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", videoCallEnabled);
        intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", screencaptureEnabled);

        intent.putExtra("org.appspot.apprtc.CAMERA2", camera2Enabled);
        intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", videoWidth);
        intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", videoHeight);
        intent.putExtra("org.appspot.apprtc.VIDEO_FPS", cameraFps);
        // Uses the same extra name that was read for captureSlider above, so the value passes
        // through under one key.
        intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", captureSlider);
        intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", videoStartBitrate);
        intent.putExtra("org.appspot.apprtc.VIDEOCODEC", videoCodec);

        intent.putExtra("org.appspot.apprtc.HWCODEC", hwCodec);
        intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", captureToTexture);
        intent.putExtra("org.appspot.apprtc.FLEXFEC", flexfecEnabled);
        intent.putExtra("org.appspot.apprtc.NOAUDIOPROCESSING", noAudioProcessing);
        intent.putExtra("org.appspot.apprtc.AECDUMP", aecDump);
        intent.putExtra("org.appspot.apprtc.OPENSLES", useOpenSLES);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", disableBuiltInAEC);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", disableBuiltInAGC);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", disableBuiltInNS);
        intent.putExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", disableWebRtcAGCAndHPF);
        intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", audioStartBitrate);
        intent.putExtra("org.appspot.apprtc.AUDIOCODEC", audioCodec);
        intent.putExtra("org.appspot.apprtc.DISPLAY_HUD", displayHud);
        intent.putExtra("org.appspot.apprtc.TRACING", tracing);
        intent.putExtra("org.appspot.apprtc.CMDLINE", commandLineRun);
        intent.putExtra("org.appspot.apprtc.RUNTIME", runTimeMs);

        intent.putExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", dataChannelEnabled);
        // The channel sub-options are added only when the data channel is enabled, so the receiver
        // sees none of them otherwise.
        if (dataChannelEnabled) {
            intent.putExtra("org.appspot.apprtc.ORDERED", ordered);
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", maxRetrMs);
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS", maxRetr);
            intent.putExtra("org.appspot.apprtc.PROTOCOL", protocol);
            intent.putExtra("org.appspot.apprtc.NEGOTIATED", negotiated);
            intent.putExtra("org.appspot.apprtc.ID", id);
        }

        // The file and output-size extras exist only on the intent path, and each one is forwarded
        // only if the launching intent carries it.
        if (useValuesFromIntent) {
            if (getIntent().hasExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA")) {
                String videoFileAsCamera =
                        getIntent().getStringExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA");
                intent.putExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA", videoFileAsCamera);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE")) {
                String saveRemoteVideoToFile =
                        getIntent().getStringExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE");
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE", saveRemoteVideoToFile);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH")) {
                int videoOutWidth =
                        getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", 0);
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", videoOutWidth);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT")) {
                int videoOutHeight =
                        getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", 0);
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", videoOutHeight);
            }
        }
        // Request code 1 is the one onActivityResult matches.
        startActivityForResult(intent, 1);
    }

    /**
     * Creates the Facebook interstitial and starts its load. Its dismissal is the point where the
     * chat starts on this path.
     */
    void loadfbinters(){
        inters_fb = new InterstitialAd(this, getString(R.string.inters_fb));
        InterstitialAdListener listener_fb = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // The chat starts first. The screen stays open while a permission request is
                // pending, so its result can still connect from here.
                startnewLiveChatActivity();
                if (!ispermissionrequested) finish();
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };
        inters_fb.loadAd(
                inters_fb.buildLoadAdConfig()
                        .withAdListener(listener_fb)
                        .build());
    }

    /**
     * Starts the Unity interstitial load. The result only sets isUnityadloaded, which
     * newchatwindow reads later.
     */
    void loadunityinters(){
        UnityAds.load(getString(R.string.interstitialAdUnitId), new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                isUnityadloaded = true;
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                isUnityadloaded = false;
            }
        });
    }

    void startAppintershow(){
        // Whichever of hidden, clicked and not-displayed comes first starts the chat and finishes,
        // so the user moves on even when no StartApp ad appears.
        startAppAd.showAd(new AdDisplayListener() {
            @Override
            public void adHidden(com.startapp.sdk.adsbase.Ad ad) {
                startnewLiveChatActivity();
                if (!ispermissionrequested) finish();
            }
            @Override
            public void adDisplayed(com.startapp.sdk.adsbase.Ad ad) {
                // called when an ad has been displayed
            }
            @Override
            public void adClicked(com.startapp.sdk.adsbase.Ad ad) {
                startnewLiveChatActivity();
                if (!ispermissionrequested) finish();
                // called when Ad is clicked
            }
            @Override
            public void adNotDisplayed(com.startapp.sdk.adsbase.Ad ad) {
                startnewLiveChatActivity();
                if (!ispermissionrequested) finish();
            }
        });
    }

    /**
     * Loads a Facebook native ad into the given container, and falls back to a StartApp native ad
     * in a second container if the load fails.
     */
    public void showfbNative(Context context, NativeAdLayout nativeAdLayout) {
        NativeAd nativeAd = new NativeAd(this, getString(R.string.fb_native));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // The fallback goes into native_ad_container, a separate view from the Facebook
                // container.
                showStartAppNative(Activity_transition_Live.this, findViewById(R.id.native_ad_container));
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Inflate Native Ad into Container
                nativeAd.unregisterView();

                // The unregisterView call above clears any earlier binding before new views are
                // bound to the ad.
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflate the Ad view.
                LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.ad_unit_fb_native, nativeAdLayout, false);
                nativeAdLayout.addView(adView);

                // Add the AdChoices icon
                LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
                // The AdChoices view replaces whatever the container held, at index 0.
                AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, nativeAdLayout);
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adOptionsView, 0);

                // Create native UI using the ad metadata.
                MediaView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
                TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
                Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

                // Set the Text.
                nativeAdTitle.setText(nativeAd.getAdvertiserName());
                nativeAdBody.setText(nativeAd.getAdBodyText());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                // INVISIBLE keeps the button's space in the layout even when the ad has no call to
                // action.
                nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

                // Register the Title and CTA button to listen for clicks.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                nativeAd.registerViewForInteraction(
                        adView,
                        nativeAdMedia,
                        nativeAdIcon,
                        clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        };

        nativeAd.loadAd(
                nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());
    }

    /**
     * Requests one StartApp native ad and binds its text, rating and images into ad_unit_startapp
     * inside the given container.
     */
    private void showStartAppNative(Context context, LinearLayout nativeAdLayout) {
        StartAppNativeAd nativeAd = new StartAppNativeAd(this);

        // Bitmaps are not downloaded by the SDK, because Picasso loads the icon and image URLs
        // below.
        nativeAd.loadAd(new NativeAdPreferences()
                .setAdsNumber(1)
                .setAutoBitmapDownload(false)
                .setPrimaryImageSize(0)
                .setPrimaryImageSize(2), new AdEventListener() {

            @Override
            public void onReceiveAd(com.startapp.sdk.adsbase.Ad ad) {
                // With attachToRoot true, inflate returns the container itself, not the new view.
                // The lookups below therefore search the whole container.
                LinearLayout adUnit = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ad_unit_startapp , nativeAdLayout, true);
                ImageView adIcon = adUnit.findViewById(R.id.ad_app_icon);
                TextView adHeadline = adUnit.findViewById(R.id.ad_headline);
                TextView adBody = adUnit.findViewById(R.id.ad_body);
                Button installBtn = adUnit.findViewById(R.id.ad_call_to_action);
                RatingBar adStars = adUnit.findViewById(R.id.ad_stars);
                ImageView adImage = adUnit.findViewById(R.id.ad_media);

                // Index 0 is the single ad asked for with setAdsNumber(1).
                NativeAdDetails nativeAdDetails = nativeAd.getNativeAds().get(0);
                if (nativeAdDetails != null) {
                    Picasso.get().load(nativeAdDetails.getImageUrl()).into(adIcon);
                    adHeadline.setText(nativeAdDetails.getTitle());
                    adBody.setText(nativeAdDetails.getDescription());
                    adStars.setRating(nativeAdDetails.getRating());
                    Picasso.get().load(nativeAdDetails.getSecondaryImageUrl()).into(adImage);
                    // App ads get an "Install" label, and every other ad gets "Open".
                    if(nativeAdDetails.isApp()){
                        installBtn.setText("Install");
                    } else {
                        installBtn.setText("Open");
                    }
                    nativeAdDetails.registerViewForInteraction(installBtn);
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.sdk.adsbase.Ad ad) {

            }
        });
    }

    /**
     * Requests the camera with code 4 if it is not granted, and returns whether it was already
     * granted. Code 4 has no branch in onRequestPermissionsResult.
     */
    private boolean checkPermission(){
        int campermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        List<String> requestableList = new ArrayList();
        if (campermission != PackageManager.PERMISSION_GRANTED) {
            requestableList.add(Manifest.permission.CAMERA);
        }

        if (requestableList.isEmpty()) return true;
        ActivityCompat.requestPermissions(this,
                requestableList.toArray(new String[requestableList.size()]), 4);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 123, sent from startnewLiveChatActivity, is handled. Clearing the flag lets
        // later ad callbacks act again.
        if (requestCode == 123) {
            ispermissionrequested = false;

            // The indices follow the request order: [0] is RECORD_AUDIO and [1] is CAMERA. Both
            // must be granted.
            if (grantResults.length > 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] ==  PackageManager.PERMISSION_GRANTED) {

                // The room is joined here as an ordinary run, because the ad callback that led to
                // the request returned before connecting.
                connectToRoom("connecting..", false, false, false, 0);
                finish();

            } else {

                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(Activity_transition_Live.this);
                // set title
                alertDialogBuilder.setTitle("Permission required");
                // set dialog message
                alertDialogBuilder.setMessage("Please put the Microphone or Camera permission")
                        .setCancelable(false)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void startIntentIfNotNull(Context context, @Nullable Intent intent) {
                                if (intent != null) {
                                    context.startActivity(intent);
                                }
                            }
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens this app's details page in system settings, where the
                                // permissions can be granted by hand.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));
                                startIntentIfNotNull(Activity_transition_Live.this ,intent);
                            }
                        })
                        .setNegativeButton("Not Now",new DialogInterface.OnClickListener() {
                            // Closes the dialog only. No chat starts, and the screen stays until
                            // the user goes back.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isdataloaded = false;
        startActivity(new Intent(Activity_transition_Live.this, Activity_Room.class));
        finish();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(inters_fb!=null) {
            inters_fb.destroy();
        }

        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Shows a "loading ads" spinner for 2550 ms and then the Facebook interstitial. The chat
     * continues from its dismissal callback in loadfbinters.
     */
    private void fbfullad(){
        if(!isFinishing()) {
            customProgress1.showProgress(this, getString(R.string.loadingads), false);
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        public void run() {
                            try {
                                customProgress1.hideProgress();
                            }catch (Exception e){
                                throw new RuntimeException(e);
                            }
                            inters_fb.show();
                        }
                    }, 2550);
        }
    }

    /**
     * Same timing as fbfullad, but shows the Unity ad, whose outcome reaches showListener.
     */
    private void unityInterShow(){
        if(!isFinishing()) {
            customProgress1.showProgress(this, getString(R.string.loadingads), false);
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        public void run() {
                            try {
                                customProgress1.hideProgress();
                            }catch (Exception e){
                                throw new RuntimeException(e);
                            }
                            UnityAds.show(Activity_transition_Live.this, getString(R.string.interstitialAdUnitId), new UnityAdsShowOptions(), showListener);
                        }
                    }, 2550);
        }
    }

    /**
     * Handles the result of UnityAds.show: a failed show falls back to StartApp, and a completed
     * show starts the chat.
     */
    private IUnityAdsShowListener showListener = new IUnityAdsShowListener() {

        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            // Hands over to StartApp, whose callbacks then start the chat.
            startAppintershow();
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {

        }

        @Override
        public void onUnityAdsShowClick(String placementId) {

        }

        // Implement IUnityAdsShowListener methods.
        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            // The completion state is ignored, so a skipped ad also starts the chat.
            startnewLiveChatActivity();
            if (!ispermissionrequested) finish();
        }
    };
}
