/*
 * Stand-in for the ad SDK's listener interface, which cannot be had here. It holds only the six
 * callbacks that CeneActivity overrides; the app keeps ads off (CeneActivity.USE_UNITY_ADS), so
 * nothing ever calls them.
 */
package com.unity3d.ads.android;

public interface IUnityAdsListener {
	void onHide();
	void onShow();
	void onVideoStarted();
	void onVideoCompleted(String rewardItemKey, boolean skipped);
	void onFetchCompleted();
	void onFetchFailed();
}
