/*
 * Plays a video stream taken from the "Random" intent extra in an ExoPlayer view while the device
 * camera shows in a small preview. onCreate wires the buttons and opens the camera through
 * setLocalview. After a random delay under 5 seconds it hides the progress dialog and calls
 * startvidplayeralt. A second timer at 6 seconds offers a retry dialog unless isplaying or blockon
 * is set. Stream end, player error, disconnect, both report-dialog buttons, back and a missing URL
 * all go through startnewsession, which opens Activity_transition_Live and finishes this screen;
 * onDestroy closes the camera and releases the player.
 */
package com.live.random.video.chat.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.live.random.video.chat.R;
import com.live.random.video.chat.utils.CustomProgress;

import java.util.Random;

import me.aflak.ezcam.EZCam;
import me.aflak.ezcam.EZCamCallback;

public class Activity_ChatPlayer_2022 extends Activity implements EZCamCallback {


    public TextureView localview;
    private TextView userName;
    private StyledPlayerView playerView;
    private ExoPlayer exoPlayer;
    CustomProgress customProgress;
    /**
     * Set true when the player reaches STATE_READY and false on end or error; the 6-second check
     * reads it to decide whether to show the retry dialog.
     */
    private boolean isplaying = false;
    String vidurl;

    private String randomText;

    public String[] strAr1;

    public Random random1;
    public int random_number;
    Boolean ismute = false;
    /**
     * Only ever set to false in this class, so the 6-second check effectively depends on isplaying
     * alone.
     */
    boolean blockon;

    /**
     * nextInt(10000) + 1 gives 1 to 10000; for example, a draw of 0 yields 1 and a draw of 9999
     * yields 10000. The earlier assignment of 1 is always overwritten.
     */
    public void randomNumber() {
        random_number = 1;
        random_number = new Random().nextInt(10000) + 1;

    }





    private EZCam cam;
    private Context context;
    ImageView unmute, unvisible, speaker, visible, disconect, block, swapcamera;
    /**
     * true means camera list index 0 is selected and false means index 1; swapcamera flips it each
     * time.
     */
    boolean isfrontcamon = true;
    /**
     * true while the player volume is forced to 0; the level to restore is kept in volume.
     */
    Boolean isspeakeron = false;

    @Override
    public void onCameraReady() {

        // Runs once EZCam reports the device open; the aberration mode is set before startPreview
        // so the preview uses it.
        cam.setCaptureSetting(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
        cam.startPreview();
    }

    @Override
    public void onCameraDisconnected() {
    }

    @Override
    public void onPicture(Image image) {
    }

    @Override
    public void onError(String msg) {
    }


    @Override
    protected void onDestroy() {

        // exoPlayer is null here if playback never started or was already released in
        // onPlayerError.
        if (cam != null) {
            cam.close();
        }
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chatplayer);

        customProgress = CustomProgress.getInstance();
        // Stays up until the delayed start below hides it.
        customProgress.showProgress(this, getString(R.string.plzwait), false);

        strAr1 = new String[]{"Guest","user"};
        random1 = new Random();
        // Picks one of the two prefixes with equal chance; with random_number it forms the label
        // shown on STATE_READY, for example "Guest42".
        randomText = strAr1[random1.nextInt(strAr1.length)];
        randomNumber();

        blockon = false;
        context = this;
        // May be null, in which case startvidplayeralt goes straight to startnewsession.
        vidurl = getIntent().getStringExtra("Random");

        userName = findViewById(R.id.textName);

        localview = findViewById(R.id.localview);

        playerView = findViewById(R.id.video_view);
        unmute = findViewById(R.id.mutebtn);
        block = findViewById(R.id.block);
        visible = findViewById(R.id.camonbtn);
        unvisible = findViewById(R.id.unvisible);
        disconect = findViewById(R.id.disconectbtn);
        speaker = findViewById(R.id.speakerbtn);
        swapcamera = findViewById(R.id.camswapbtn);

        // The preview size is set before setLocalview opens the camera into localview.
        setpreviewlayoutparams();
        setLocalview();

        swapcamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                swapcamera();
            }
        });

        visible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the preview closes the camera; showing it again calls setLocalview, which
                // builds a new EZCam and opens list index 0.
                cam.close();
                localview.setVisibility(View.GONE);
                unvisible.setVisibility(View.VISIBLE);
                visible.setVisibility(View.GONE);
            }
        });
        unvisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                localview.setVisibility(View.VISIBLE);
                setLocalview();
                visible.setVisibility(View.VISIBLE);
                unvisible.setVisibility(View.GONE);
            }
        });

        unmute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips ismute and swaps the icon between mic and mic-off.
                if (ismute) {
                    ismute = false;
                    unmute.setImageResource(R.drawable.ic_mic);
                } else {
                    ismute = true;
                    unmute.setImageResource(R.drawable.ic_micoff);
                }
            }
        });

        block.setOnClickListener(new View.OnClickListener() {
            // Choosing item i sets from to i + 1, so from ranges from 1 to 5; if no item is
            // chosen, from keeps its previous value, which is 0 at first.
            final CharSequence[] reportReasons = {"Nude", "Inappropriate behavior", "Block user", "Pornography", "Other"};

            @Override
            public void onClick(View view) {
                // Playback stops as soon as the dialog opens, and both buttons then lead to a new
                // session.
                if (exoPlayer != null) {
                    exoPlayer.stop();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(Activity_ChatPlayer_2022.this);
                builder.setIcon(R.drawable.ic_report);
                builder.setTitle("Report this user?");
                builder.setSingleChoiceItems(reportReasons, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                from = 1;
                                break;
                            case 1:
                                from = 2;
                                break;
                            case 2:
                                from = 3;
                                break;
                            case 3:
                                from = 4;
                                break;
                            case 4:
                                from = 5;
                                break;
                        }
                    }
                });
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(getApplicationContext(), "Feedback Submitted", Toast.LENGTH_LONG).show();
                        if (exoPlayer != null) {
                            exoPlayer.stop();
                        }
                        startnewsession();

                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        if (exoPlayer != null) {
                            exoPlayer.stop();
                        }
                        startnewsession();
                    }
                });
                final AlertDialog dialog = builder.create();
                // Touches outside the dialog do not dismiss it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();


            }
        });
        disconect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (exoPlayer != null) {
                    exoPlayer.stop();
                    exoPlayer.release();

                }
                startnewsession();

            }
        });
        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning the speaker off saves the current level in volume and sets 0; turning it
                // back on restores that level, for example 1.0 saved, then 0, then 1.0 again. Both
                // branches dereference exoPlayer, which exists only after startvidplayeralt has
                // run.
                if (isspeakeron) {
                    isspeakeron = false;
                    exoPlayer.setVolume(volume);
                    speaker.setImageResource(R.drawable.ic_speakeron);
                } else {
                    volume = exoPlayer.getVolume(); //get original
                    isspeakeron = true;
                    exoPlayer.setVolume(0);
                    speaker.setImageResource(R.drawable.ic_speakeroff);
                }
            }
        });

        // Playback starts after a delay of 0 to 4999 ms.
        int random = new Random().nextInt(5000);
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(() -> {
            try {
                customProgress.hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The isFinishing check skips creating a player if the screen was left during the
            // delay.
            if (!isFinishing()) startvidplayeralt();
        }, random);

        // Offer a retry if playback hasn't started after 6 seconds
        Handler handler1 = new Handler(Looper.getMainLooper());
        // Runs 6000 ms after onCreate regardless of the start delay, so when that delay is near 5
        // s the stream has about 1 s to reach STATE_READY before the dialog appears.
        handler1.postDelayed(() -> {

            if (!isFinishing()) {// This code will always run on the UI thread, therefore is safe to modify UI elements.
                if (!isplaying && !blockon) {
                    new AlertDialog.Builder(Activity_ChatPlayer_2022.this)
                            .setMessage("Error connecting to user. Try again?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    try {
                                        customProgress.hideProgress();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    startnewsession();
                                }
                            })
                            .show();
                }
            }
        }, 6000);


    }



    /**
     * Stops the preview, selects the other entry of getCamerasList (index 1 when isfrontcamon,
     * otherwise 0) and flips the flag. It then checks the CAMERA permission again and reopens into
     * localview, after which onCameraReady restarts the preview. Index 1 requires the list to hold
     * at least two cameras.
     */
    public void swapcamera() {
        if (isfrontcamon) {
            cam.stopPreview();
            String cam1 = cam.getCamerasList().get(1);
            cam.selectCamera(cam1);

            isfrontcamon = false;

            Dexter.withContext(this)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                            cam.open(CameraDevice.TEMPLATE_PREVIEW, localview);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {

                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();

        } else {
            cam.stopPreview();
            String cam1 = cam.getCamerasList().get(0);
            cam.selectCamera(cam1);
            isfrontcamon = true;
            Dexter.withContext(this)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                            cam.open(CameraDevice.TEMPLATE_PREVIEW, localview);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {

                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    private void setpreviewlayoutparams() {
        // Calculate ideal size of the preview
        ViewGroup.LayoutParams previewparam = localview.getLayoutParams();
        // The width is 30% of the screen and the height is 1.5 times that, with the halving done
        // in integer math first; for example, 1080 px gives width 324 and height (324 / 2) * 3 =
        // 486, and a width of 325 also gives 486.
        int reqWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.3);
        previewparam.width = reqWidth;
        previewparam.height = (reqWidth / 2) * 3;

        // Adjust the preview
        localview.setLayoutParams(previewparam);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen, but startnewsession still opens the transition
        // screen.
        super.onBackPressed();
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
        startnewsession();
    }

    /**
     * Report-reason code from 1 to 5, set by the report dialog.
     */
    public int from;
    public float volume;


    void startnewsession() {
        // finish() removes this screen so back from the transition screen does not return here.
        Intent intent = new Intent(this, Activity_transition_Live.class);
        startActivity(intent);
        finish();
    }

    private void startvidplayeralt() {

        playerView.requestFocus();
        // Uses context, which was assigned in onCreate before this delayed call.
        exoPlayer = new ExoPlayer.Builder(context).build();
        playerView.setPlayer(exoPlayer);


        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                Player.Listener.super.onIsLoadingChanged(isLoading);

            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);
                // STATE_ENDED moves to a new session; STATE_READY sets the name label and
                // isplaying, which suppresses the 6-second retry dialog.
                if (playbackState == Player.STATE_ENDED) {

                    isplaying = false;

                    exoPlayer.stop();
                    startnewsession();


                } else if (playbackState == Player.STATE_READY) {
                    userName.setText("connected to " + randomText + random_number);
                    isplaying = true;
                }

            }

            @Override
            public void onPlayerError(PlaybackException error) {

                // On error the player is released and nulled so onDestroy and the null-checking
                // handlers skip it.
                isplaying = false;

                if (exoPlayer != null) {
                    exoPlayer.stop();
                    exoPlayer.release();
                    exoPlayer = null;
                }
                startnewsession();

            }
        });
        if (vidurl != null) {
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(vidurl));
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            exoPlayer.play();
        } else {
            startnewsession();
        }


    }

    /**
     * Each call creates a new EZCam and registers this activity as its callback so onCameraReady
     * starts the preview. It then selects list index 0 and opens it once the CAMERA permission is
     * granted; if permission is denied, the preview stays empty.
     */
    void setLocalview() {
        cam = new EZCam(this);
        cam.setCameraCallback(this);
        String cam1 = cam.getCamerasList().get(0);
        cam.selectCamera(cam1);

        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                        cam.open(CameraDevice.TEMPLATE_PREVIEW, localview);

                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                        // continuePermissionRequest lets Dexter go on and show the system
                        // permission dialog instead of leaving the request pending.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();


    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


}
