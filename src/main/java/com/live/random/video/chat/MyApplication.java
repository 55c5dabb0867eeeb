/*
 * Starts two ad SDKs when the process starts and loads the "firstRun" flag from private
 * preferences. It also fetches a JSON configuration and copies its fields into static Config_Var
 * fields. The fetch runs from onCreate on its own Volley queue, and islivedataloaded turns true
 * only after all seven fields parse, so other code can poll it to know whether Config_Var has been
 * filled. isfbloaded follows the Audience Network result through onInitialized. A second queue,
 * created lazily, serves requests passed to addToRequestQueue, each tagged with TAG.
 */
package com.live.random.video.chat;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.AudienceNetworkAds;
import com.live.random.video.chat.utils.Config_Var;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends MultiDexApplication implements IUnityAdsInitializationListener, AudienceNetworkAds.InitListener {
    public static final String TAG = "MyApplication";

    SharedPreferences mPrefs;
    /**
     * Set true only inside onResponse after every key has parsed; it stays false on a network
     * error or a missing key, and nothing here resets it.
     */
    public boolean islivedataloaded = false;
    public static String username;
    private static MyApplication mInstance;

    private RequestQueue mRequestQueue;

    int randomnumber;
    public boolean testMode = false;
    public boolean isfbloaded = false;
    /**
     * Read once in onCreate; setRunned writes preferences but does not update this field, so it
     * keeps the launch-time value until the next process start.
     */
    public boolean isfirstrunn;

    public static int licecount;
    public static int errorcount;


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the SDKs start so getInstance already returns this object to code
        // running during their callbacks.
        mInstance = this;
        licecount=0;
        Context context = getApplicationContext();
        AudienceNetworkAds.buildInitSettings(getApplicationContext())
                .withInitListener(this)
                .initialize();
        UnityAds.initialize(getApplicationContext(), getString(R.string.unityGameID), testMode, this);
        // mPrefs must be assigned before getFirstRun, which dereferences it.
        mPrefs = context.getSharedPreferences(getPackageName(), MODE_PRIVATE);
        isfirstrunn = getFirstRun();

        api_call();
    }

    public void retryfb(){
        AudienceNetworkAds.buildInitSettings(getApplicationContext())
                .withInitListener(this)
                .initialize();
        UnityAds.initialize(getApplicationContext(), getString(R.string.unityGameID), testMode, this);
    }

    public void api_call() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = getString(R.string.holaurl);

        // A new queue is built on each call instead of the shared one from getRequestQueue.
        RequestQueue mqueue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Config_Var.user = response.getString("user");
                    Config_Var.pass = response.getString("pass");
                    Config_Var.wsUrl = response.getString("wsRoom");
                    Config_Var.turn = response.getString("turn");
                    // getInt and getBoolean throw JSONException if a key is missing or has the
                    // wrong type; fields assigned before the failing key keep their new values,
                    // later ones keep their old ones, and islivedataloaded stays false.
                    Config_Var.percent = response.getInt("percent");
                    Config_Var.video_call = response.getBoolean("video_call");
                    Config_Var.limit = response.getInt("limit");
                    islivedataloaded = true;



                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, error -> error.printStackTrace());
        // Each attempt waits up to 30,000 ms, using Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The cache is cleared before queuing so a stored copy of an earlier response is not
        // reused.
        mqueue.getCache().clear();
        mqueue.add(jsonObjectRequest);
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Built on first use from the application context; later calls share this one queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // The common tag lets every request added here be cancelled together with cancelAll(TAG)
        // on this queue.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public boolean getFirstRun() {
        // Defaults to true when the key has never been written, as on the first launch after
        // install or after app data is cleared.
        return mPrefs.getBoolean("firstRun", true);
    }

    public void setRunned() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("firstRun", false);
        // commit writes synchronously and blocks the calling thread until the preferences file is
        // saved.
        editor.commit();
    }


    @Override
    public void onInitializationComplete() {

    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {

    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        // isfbloaded is only ever set to true here, so a failed result leaves it unchanged and
        // retryfb can try again.
        if (result.isSuccess()) {

            isfbloaded = true;
        }

    }


}
