package com.live.random.video.chat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The server settings, filled by MyApplication.api_call or Activity_transition_Live.api_call_alt, and the
 * choices made for the next chat.
 */
public class Config_Var {
    public static String user;
    public static String pass;
    public static String wsUrl;
    public static String turn;
    public static int percent;
    public static boolean video_call;
    public static int limit;

    /** Set by the signalling server when a partner is found: true for the side that sends the offer. */
    public static boolean initiatorcheck;
    /** The recorded partner picked by startnewLiveChatActivity. */
    public static String media_number;

    public static boolean CheckNet(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
