/*
 * Serves AdMob rewarded-video mediation with a Belvovik rewarded video. initialize checks for an
 * Activity context and a non-empty zone in serverParameters. It then initializes the SDK, creates
 * the video with an inner forwarder as its listener and keeps the Activity weakly; only after that
 * is the adapter marked initialized. loadAd and showVideo act on that video and Activity, and
 * isInitialized turns false once the Activity is gone. The forwarder passes the adapter itself to
 * every AdMob callback and turns each granted reward into a RewardItem. onDestroy clears the flag
 * and releases the video.
 */
package com.belvovik.mobileads.admobadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.belvovik.mobileads.ads.BelvovikRewardedVideo;
import com.belvovik.mobileads.listeners.BelvovikRewardedListener;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.BelvovikReward;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import java.lang.ref.WeakReference;

/**
 * Passes AdMob rewarded-video mediation calls to an BelvovikRewardedVideo; initialize must succeed
 * before loadAd or showVideo.
 */
public class BelvovikAdmobRewardedVideo implements MediationRewardedVideoAdAdapter {
    private static final String TAG = BelvovikAdmobRewardedVideo.class.getSimpleName();

    /**
     * Kept so that loadAd can report a collected Activity through the same error mapping the video
     * uses.
     */
    private EventForwarder eventForwarder;
    private BelvovikRewardedVideo rewardedVideo;
    /**
     * The Activity is held weakly; loadAd and showVideo both stop when it has been collected.
     */
    private WeakReference<Activity> contextRef;
    /**
     * Set only after a successful initialize and cleared by onDestroy.
     */
    private boolean mIsInitialized = false;

    @Override
    public void initialize(Context context, MediationAdRequest mediationAdRequest, String userId, MediationRewardedVideoAdListener mediationRewardedVideoAdListener, Bundle serverParameters, Bundle mediationExtras) {
        // A non-Activity context fails initialization with an invalid-request code, since showing
        // the video needs an Activity.
        if(!(context instanceof Activity)){
            Log.e("[Belvovik_SDK]", "Activity context is required to initialize");
            mediationRewardedVideoAdListener.onInitializationFailed(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            String zoneId = serverParameters.getString("parameter");

            // A null or empty zone id fails initialization, and the adapter stays uninitialized.
            if(TextUtils.isEmpty(zoneId)){
                mediationRewardedVideoAdListener.onInitializationFailed(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
            } else {
                // The video, its listener and the Activity are put in place, and the flag is set,
                // before AdMob hears of success and may call loadAd.
                BelvovikAdmobAdapter.init(context);
                eventForwarder = new EventForwarder(mediationRewardedVideoAdListener);
                rewardedVideo = new BelvovikRewardedVideo(zoneId);
                rewardedVideo.setAdListener(eventForwarder);
                contextRef = new WeakReference<Activity>((Activity) context);
                mIsInitialized = true;
                mediationRewardedVideoAdListener.onInitializationSucceeded(this);
            }
        }

    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest, Bundle serverParameters, Bundle mediationExtras) {
        // Example: if the Activity has been collected, REQUEST_FAILED goes through the forwarder
        // and AdMob receives ERROR_CODE_INVALID_REQUEST without any load being attempted.
        Activity activity = contextRef.get();
        if (activity == null) {
            eventForwarder.onAdFailedToLoad(BelvovikError.REQUEST_FAILED);
        } else {
            rewardedVideo.loadAd();
        }
    }

    @Override
    public void showVideo() {
        Activity activity = contextRef.get();
        // When no ad is ready or the Activity is gone, the call does nothing and AdMob is not
        // told.
        if (activity != null && rewardedVideo.isAdReady()) {
            rewardedVideo.show(activity);
        }
    }

    @Override
    public boolean isInitialized() {
        // Both parts must hold: an initialize that succeeded and has not been undone by onDestroy,
        // and an Activity that is still reachable.
        return mIsInitialized && contextRef.get() != null;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared first, so isInitialized reports false from here on.
        mIsInitialized = false;
        if (eventForwarder != null) {
            eventForwarder = null;
        }

        if (rewardedVideo != null) {
            // The video is destroyed before its reference is dropped.
            rewardedVideo.destroy();
            rewardedVideo = null;
        }

        if (contextRef != null) {
            contextRef = null;
        }
    }

    @Override
    public void onPause() {
        // Do nothing
    }

    @Override
    public void onResume() {
        // Do nothing
    }


    /**
     * Copies the Belvovik reward's name and amount into AdMob's RewardItem when the reward is
     * granted.
     */
    static class AdMobReward implements RewardItem {

        /**
         * Both values are copied in the constructor, so reassigning the Belvovik reward's fields
         * later does not change this item.
         */
        private String mRewardType;
        private int mRewardAmount;

        public AdMobReward(BelvovikReward reward) {
            mRewardType = reward.name;
            mRewardAmount = reward.amount;
        }

        @Override
        public String getType() {
            return mRewardType;
        }

        @Override
        public int getAmount() {
            return mRewardAmount;
        }
    }

    //--------------------------------------------------------------------------------
    // BelvovikRewardedListener
    //--------------------------------------------------------------------------------
    final class EventForwarder implements BelvovikRewardedListener {
        /**
         * EventForwarder is an inner class, so BelvovikAdmobRewardedVideo.this names the owning
         * adapter, which every AdMob callback below receives as its adapter argument.
         */
        private MediationRewardedVideoAdListener listener;

        public EventForwarder(MediationRewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onAdLoaded(BelvovikReward reward) {
            // AdMob learns of a reward only when onAdReward fires, not at load.
            listener.onAdLoaded(BelvovikAdmobRewardedVideo.this);
        }

        @Override
        public final void onAdFailedToLoad(BelvovikError error) {
            Log.d("[Belvovik_SDK]", error.getErrorMessage());
            // Every reason yields a code, and reasons not listed, such as NOT_READY or
            // ALREADY_DISPLAYED, fall back to internal error. Example: INVALID_ZONE maps to
            // ERROR_CODE_INVALID_REQUEST.
            int errorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
            switch (error) {
                case NO_AD:
                    errorCode = AdRequest.ERROR_CODE_NO_FILL;
                    break;
                case NO_NETWORK:
                case NETWORK_FAILURE:
                    errorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
                    break;
                case REQUEST_FAILED:
                case INVALID_ZONE:
                    errorCode = AdRequest.ERROR_CODE_INVALID_REQUEST;
                    break;
            }
            listener.onAdFailedToLoad(BelvovikAdmobRewardedVideo.this, errorCode);
        }

        @Override
        public final void onAdOpened() {
            // Opening the ad is reported both as opened and as video started, in that order.
            listener.onAdOpened(BelvovikAdmobRewardedVideo.this);
            listener.onVideoStarted(BelvovikAdmobRewardedVideo.this);
        }

        @Override
        public final void onAdReward(BelvovikReward reward) {
            // Each grant creates a new RewardItem that carries the reward's name as its type,
            // along with its amount.
            listener.onRewarded(BelvovikAdmobRewardedVideo.this, new AdMobReward(reward));
        }

        @Override
        public final void onAdClosed() {
            listener.onAdClosed(BelvovikAdmobRewardedVideo.this);
        }

        @Override
        public final void onAdLeftApplication() {
            // Leaving the application is reported as a click and then as leaving.
            listener.onAdClicked(BelvovikAdmobRewardedVideo.this);
            listener.onAdLeftApplication(BelvovikAdmobRewardedVideo.this);
        }
    }

}
