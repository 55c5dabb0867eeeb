// Stand-in for the StartApp SDK (an ad service that no registry serves): only the members the app calls.
// It answers "no ad" unless a test sets deliverAds, which then delivers a plain ad that closes at once.
package com.startapp.sdk.adsbase;

public class Ad {
    /** Set only by a test: the stand-in then delivers a plain ad. */
    public static boolean deliverAds = false;
}
