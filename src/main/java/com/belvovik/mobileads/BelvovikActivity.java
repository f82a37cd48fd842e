/*
 * Shows one full-screen ad passed in the launching Intent: an HTML page rendered in a
 * BannerContentView, or a VAST video played from files cached under the zone tag. Listeners and
 * the ad id live in static fields that initialize() sets and that onDestroy() and releaseForAd()
 * clear, so every instance reports to whichever listeners were set last. Video setup checks each
 * cache entry in turn (timestamp, age, source link, directory, files), and any failure becomes
 * REQUEST_FAILED followed by finish(). Every close path runs through onBackPressed(), which is
 * gated by isCloseAllowed(); for a reward-eligible video, the first close swaps in a post-roll
 * reward message and the second one finishes. onDestroy() deletes the zone's cached files and
 * releases the video view.
 */
package com.belvovik.mobileads;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvovik.mobileads.ads.BelvovikRewardedVideo;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.listeners.OnRewardedListener;
import com.belvovik.mobileads.models.AdReward;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.HtmlPageData;
import com.belvovik.mobileads.models.VastTagData;
import com.belvovik.mobileads.ui.CustomVideoView;
import com.belvovik.mobileads.ui.VideoAdView;
import com.belvovik.mobileads.ui.SkipCountdownListener;
import com.belvovik.mobileads.ui.VideoViewCallbacks;

import java.io.File;
import java.io.IOException;

/**
 * 广告activity
 */
public final class BelvovikActivity extends AppCompatActivity implements View.OnClickListener {
    static final String TAG = BelvovikActivity.class.getSimpleName();

    /**
     * Read from the Intent; it prefixes the SharedPreferences keys ("vd", "tm") and the cache file
     * names ("vst", "vd"), and is passed to clearCache() in onDestroy().
     */
    private String zoneTag;
    /**
     * Makes the post-roll reward message show at most once, so the next allowed close finishes the
     * activity instead.
     */
    private boolean postRollShown = false;
    /**
     * Stays -1 until the window first gains focus; while it is not positive, isCloseAllowed()
     * refuses every close.
     */
    private long startTime = -1; //开始的时间

    /**
     * Static, so they outlive any single instance: initialize() overwrites them, and onDestroy()
     * or a matching releaseForAd() nulls them, after which callbacks stop until initialize() runs
     * again.
     */
    static BelvovikListener adListener;
    static OnRewardedListener rewardedListener;
    /**
     * Passed to BelvovikBrowser and compared by releaseForAd(), which resets it to 0.
     */
    static int adId;

    AdType adType;

    View closeButton;
    /**
     * The ad view placed in the container; its runtime type decides the close check in
     * isCloseAllowed() and the teardown in onDestroy().
     */
    View currentView;

    /**
     * True from onCreate() until onDestroy(), and read through isActive().
     */
    private static boolean active = false;

    public static boolean isActive() {
        return active;
    }

    /**
     * A second show request that reaches this running instance reports ALREADY_DISPLAYED and also
     * finishes the ad that is currently on screen.
     */
    @Override
    protected final void onNewIntent(Intent intent) {
        // 错误处理
        if (adListener != null)
            adListener.onAdFailedToLoad(BelvovikError.ALREADY_DISPLAYED);
        finish();
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        active = true;
        // 设置全屏无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Below API 16 the window flag hides the status bar; from 16 on, the system UI visibility
        // flag does it and the platform action bar is hidden as well.
        if (Build.VERSION.SDK_INT < 16)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                            , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ActionBar actionBar = getActionBar();
            if (actionBar != null)
                actionBar.hide();
        }
        setContentView(R.layout.interstitial);
        closeButton = findViewById(R.id.closeButton);
        // Clicks reach onClick(), which forwards them to onBackPressed(), so the button obeys the
        // same close rules as the back key.
        closeButton.setOnClickListener(this);

        zoneTag = getIntent().getStringExtra("com.belvovik.mobileads.AbstractAd.AD_ZONE_TAG");
        // The extra key is the simple name of AdType; if the value is neither HtmlPageData nor
        // VastTagData, no ad view is added and currentView stays null.
        adType = getIntent().getParcelableExtra(AdType.class.getSimpleName());

        if (adType instanceof HtmlPageData) {
            // 网页广告处理
            BannerContentView bannerView = new BannerContentView(BelvovikActivity.this
                    , new BannerContentView.BannerContentListener() {
                        // Links go to the in-app browser when canOpen() accepts them and to an
                        // external app otherwise; both cases report onAdLeftApplication, and null
                        // is returned every time.
                        @Override
                        public String handleUrl(String url) {
                            if (BelvovikBrowser.canOpen(url)) {
                                BelvovikBrowser.setListener(null, adId);
                                BelvovikBrowser.open(BelvovikActivity.this, url, adId);
                                if (adListener != null)
                                    adListener.onAdLeftApplication();
                            } else if (BelvovikBrowser.canOpenExternally(url)) {
                                BelvovikBrowser.openExternal(BelvovikActivity.this, url);
                                if (adListener != null)
                                    adListener.onAdLeftApplication();
                            }
                            return null;
                        }

                        @Override
                        public void onContentLoaded() {
                            // The close button appears 1500 ms after the content loads, while
                            // onAdOpened fires at once.
                            closeButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    closeButton.setVisibility(View.VISIBLE);
                                }
                            }, 1500);

                            if (adListener != null)
                                adListener.onAdOpened();
                        }
                    });
            bannerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.MATCH_PARENT));
            // The view is attached to the container before the HTML is loaded into it.
            addAdView(bannerView);
            currentView = bannerView;
            bannerView.loadContent(((HtmlPageData) adType).html);
        } else if (adType instanceof VastTagData) {
            // 视屏广告
            try {
                VideoAdView videoAdView = new VideoAdView(this);
                // 从缓存读取视频
                SharedPreferences preferences = videoAdView.getContext().getApplicationContext()
                        .getSharedPreferences(VideoAdView.TAG, 0);
                String videoSourceUrl = preferences.getString(zoneTag + "vd", null);
                long cacheTime = preferences.getLong(zoneTag + "tm", -1L);
                // A missing timestamp makes the whole entry unusable, so its files are deleted
                // before failing.
                if (cacheTime == -1L) {
                    VideoAdView.clearCache(zoneTag, videoAdView.getContext());
                    throw new IOException("Cached video file timestamp was not found. Deleting files.");
                }
                // 缓存有效期一小时
                if (System.currentTimeMillis() > cacheTime + 3600000L) {
                    VideoAdView.clearCache(zoneTag, videoAdView.getContext());
                    throw new IOException("Cached video is out of date. Deleting files.");
                }
                // An empty source link fails without clearing the cache, unlike the two timestamp
                // checks above.
                if (TextUtils.isEmpty(videoSourceUrl))
                    throw new IOException("Cached video source link not found");
                videoAdView.assetUri = videoSourceUrl;
                File cacheDir = FileUtils.getCacheDir(videoAdView.getContext());
                if (!cacheDir.exists())
                    throw new IOException("Cached directory not found");
                // The vst file only has to exist; its content is not read, because the tag comes
                // from the Intent.
                File vastFile = new File(cacheDir, zoneTag + "vst");
                if (!vastFile.exists())
                    throw new IOException("Cached video for zone " + zoneTag + " not found");
                // The tag parsed at load comes with the intent: parsing the cached one again here
                // would fetch its wrapped tags on the main thread.
                videoAdView.vastTag = (VastTagData) adType;
                // Playback uses the local vd file rather than the remote source link.
                File videoFile = new File(cacheDir, zoneTag + "vd");
                if (!videoFile.exists())
                    throw new IOException("Cached video for zone " + zoneTag + " not found");
                videoAdView.videoView.setVideoURI(Uri.fromFile(videoFile));
                // Controls, skip countdown and view callbacks are wired before the playback
                // listener is set and playback starts.
                videoAdView.setIsControlsVisible(true);
                videoAdView.videoView.setProgressTracker(new SkipCountdownListener(videoAdView));
                videoAdView.videoView.setListener(new VideoViewCallbacks(videoAdView));
                videoAdView.setListener(new VideoAdView.PlaybackListener() {
                    @Override
                    public void onPrepared() {
                        if (adListener != null)
                            adListener.onAdOpened();
                    }

                    @Override
                    public void onCompleted() {
                        // Completion shows the close button and grants the reward only when the
                        // tag carries one and a rewarded listener is set.
                        closeButton.setVisibility(View.VISIBLE);
                        if (adType instanceof VastTagData && ((VastTagData) adType).reward != null
                                && rewardedListener != null)
                            rewardedListener.onAdReward(((VastTagData) adType).reward.toBelvovikReward());
                    }

                    @Override
                    public void onStarted() {
                        // Playback start hides the close button again, including any that the
                        // pre-roll flow has already shown.
                        closeButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onClickThrough() {
                        if (adListener != null)
                            adListener.onAdLeftApplication();
                    }

                    @Override
                    public void onBrowserClosed() {
                        // Returning from the click-through browser tries to close, which still
                        // passes through isCloseAllowed().
                        onBackPressed();
                    }
                });
                addAdView(videoAdView);
                currentView = videoAdView;
                // The pre-roll message appears only for a rewarded-video launch whose tag has a
                // reward with preRollMessageOn; otherwise playback starts at once.
                if (getIntent().hasExtra(BelvovikRewardedVideo.class.getSimpleName())
                        && videoAdView.vastTag.hasReward()
                        && videoAdView.vastTag.reward.preRollMessageOn) {
                    AdReward reward = videoAdView.getReward();
                    final View preMessageView = getLayoutInflater().inflate(R.layout.video_pre_message, null, false);
                    Button start = preMessageView.findViewById(R.id.videoStartButton);
                    TextView rewardLabel = preMessageView.findViewById(R.id.videoRewardLabel);
                    ImageView rewardImage = preMessageView.findViewById(R.id.videoRewardImage);

                    // With no currency name a default string is used; an amount of 0 becomes ""
                    // and 5 becomes "5", both filled into the message format.
                    String rewardName = TextUtils.isEmpty(reward.virtualCurrency)
                            ? getString(R.string.video_reward_default_type) : reward.virtualCurrency;
                    String rewardAmount = reward.rewardPerView == 0
                            ? "" : String.valueOf(reward.rewardPerView);

                    rewardLabel.setTypeface(Fonts.getLabelTypeface(this));
                    rewardLabel.setText(String.format(getString(R.string.video_pre_reward_message)
                            , rewardAmount, rewardName));
                    start.setTypeface(Fonts.getButtonTypeface(this));
                    start.setText(getString(R.string.video_reward_start_button));
                    start.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Start restores the hidden container, removes the message overlay and
                            // then resumes playback.
                            findViewById(R.id.container).setVisibility(View.VISIBLE);
                            if (preMessageView.getParent() != null)
                                ((ViewGroup) preMessageView.getParent()).removeView(preMessageView);

                            if (currentView instanceof VideoAdView) ((VideoAdView) currentView).resumePlayback();
                        }
                    });
                    // With no image link, the layout's own image is left as it is, whereas the
                    // post-roll sets reward_default.
                    if (!TextUtils.isEmpty(reward.virtualCurrencyImage))
                        new ImageLoader.LoaderThread(reward.virtualCurrencyImage, rewardImage, null).start();

                    preMessageView.findViewById(R.id.closeButton).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Closing from the pre-roll also goes through onBackPressed(),
                                    // so it is subject to skipEnabled and the one-second rule.
                                    onBackPressed();
                                }
                            });

                    // The container is hidden while the message is laid over the whole content by
                    // addContentView().
                    findViewById(R.id.container).setVisibility(View.GONE);

                    addContentView(preMessageView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    videoAdView.resumePlayback();
                }
            } catch (IOException e) {
                // Any cache or parse failure is reported as REQUEST_FAILED, and the activity,
                // which has nothing to show, is finished.
                if (adListener != null)
                    adListener.onAdFailedToLoad(BelvovikError.REQUEST_FAILED);
                finish();
            }
        }
    }

    /**
     * 全局初始化方法
     */
    public static void initialize(BelvovikListener adListener, OnRewardedListener rewardedListener, int adId) {
        // Each call replaces the listeners and id used by every instance of this activity.
        BelvovikActivity.adListener = adListener;
        BelvovikActivity.adId = adId;
        BelvovikActivity.rewardedListener = rewardedListener;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first focus gain is recorded, so losing and regaining focus does not restart
        // the close delay.
        if (hasFocus && startTime <= 0)
            startTime = System.currentTimeMillis();
    }

    /**
     * 添加广告View
     */
    private void addAdView(View view) {
        FrameLayout contentContainer = findViewById(R.id.container);
        // Clearing first keeps exactly one ad view in the container, and the id is set after the
        // view is added.
        if (contentContainer.getChildCount() > 0)
            contentContainer.removeAllViews();

        contentContainer.addView(view);
        view.setId(R.id.interstitial_ad);
    }


    /**
     * 停止掉需要播放的视频
     */
    @Override
    protected final void onDestroy() {
        //删除掉缓存文件
        VideoAdView.clearCache(zoneTag, this);

        // The zone's cached files are deleted before anything else, so a later show of this zone
        // needs a fresh cache.
        super.onDestroy();
        // onAdClosed is reported before the view teardown and before the static listeners are
        // nulled.
        if (adListener != null)
            adListener.onAdClosed();
        active = false;
        if (currentView instanceof BannerContentView)
            ((BannerContentView) currentView).destroy();
        // The video is stopped and its player released, its controls are hidden and dropped, its
        // state is reset to 0, and its handler and listener references are cleared.
        if (currentView instanceof VideoAdView) {
            VideoAdView videoAdView = (VideoAdView) currentView;
            videoAdView.stopPlayback();
            if (videoAdView.videoView != null) {
                CustomVideoView videoView = videoAdView.videoView;
                videoView.release(false);
                if (videoView.controls != null) {
                    videoView.controls.hide();
                    videoView.controls = null;
                }
                videoView.currentState = 0;
            }
            videoAdView.handler = null;
            videoAdView.listener = null;
        }
        adListener = null;
        rewardedListener = null;
    }

    @Override
    public final void onBackPressed() {
        // When closing is not yet allowed the back press is ignored, and the activity stays open.
        if (isCloseAllowed())
            if (currentView instanceof VideoAdView
                    && ((VideoAdView) currentView).isRewardEligible() && !postRollShown) {
                // This runs on the first allowed close of a reward-eligible video: it builds the
                // post-roll reward message with the same name and amount rules as the pre-roll.
                AdReward reward = ((VideoAdView) currentView).getReward();
                final View postMessageView = getLayoutInflater().inflate(R.layout.video_post_message, null, false);
                TextView rewardLabel = postMessageView.findViewById(R.id.videoRewardLabel);
                ImageView rewardImage = postMessageView.findViewById(R.id.videoRewardImage);

                String rewardName = TextUtils.isEmpty(reward.virtualCurrency)
                        ? getString(R.string.video_reward_default_type) : reward.virtualCurrency;
                String rewardAmount = reward.rewardPerView == 0
                        ? "" : String.valueOf(reward.rewardPerView);

                rewardLabel.setTypeface(Fonts.getLabelTypeface(this));
                rewardLabel.setText(String.format(getString(R.string.video_post_reward_message)
                        , rewardAmount, rewardName));
                if (TextUtils.isEmpty(reward.virtualCurrencyImage))
                    rewardImage.setImageResource(R.drawable.reward_default);
                else
                    new ImageLoader.LoaderThread(reward.virtualCurrencyImage, rewardImage, null).start();

                // This close button also has R.id.closeButton, so onClick() forwards it to
                // onBackPressed(), which now finishes because postRollShown is true.
                postMessageView.findViewById(R.id.closeButton).setOnClickListener(this);

                // setContentView() replaces the entire layout, video container included, but
                // currentView still points to the video view, so onDestroy() still tears it down.
                setContentView(postMessageView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                postRollShown = true;
            } else {
                finish();
            }
    }

    /**
     * 是否允许关闭（显示超过一秒，视频需允许跳过）
     */
    private boolean isCloseAllowed() {
        // Closing requires 1000 ms since the first focus gain; for example, focus at 5000 allows a
        // close from 6000. A VAST ad also needs skipEnabled, and the cast assumes a VAST ad always
        // has a VideoAdView as currentView.
        return !(startTime <= 0 || currentView == null || adType == null)
                && startTime + 1000 <= System.currentTimeMillis()
                && (adType instanceof VastTagData ? ((VideoAdView) currentView).skipEnabled : true);
    }

    @Override
    public final void onClick(View view) {
        // Only the close button's id triggers a close, and every other view id is ignored.
        if (view.getId() == R.id.closeButton)
            onBackPressed();
    }

    /**
     * Releases only when the id matches: with 7 stored, releaseForAd(3) does nothing, while
     * releaseForAd(7) resets the id to 0 and drops both listeners.
     */
    public static void releaseForAd(int adId) {
        if (BelvovikActivity.adId == adId) {
            BelvovikActivity.adId = 0;
            adListener = null;
            rewardedListener = null;
        }
    }
}
