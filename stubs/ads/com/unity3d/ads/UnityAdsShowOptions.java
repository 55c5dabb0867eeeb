// Stand-in for the Unity Ads SDK: see UnityAds.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
