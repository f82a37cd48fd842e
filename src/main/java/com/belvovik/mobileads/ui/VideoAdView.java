/*
 * Shows a VAST video ad: it inflates the player layout, routes skip, redirect and mute taps
 * through one click listener, and fades controls in on touch and out after two seconds.
 * VideoViewCallbacks and SkipCountdownListener drive it through package fields such as
 * progressBar, skipButton, controlsVisible and impressionSent. Tracking URLs come from the end
 * card's events while it is visible, otherwise from the video's, after macro replacement. Static
 * helpers cache one media file and the VAST XML per zone tag for an hour. The paused and
 * resumeOnAttach flags pause and resume playback across visibility, focus and window changes.
 */
package com.belvovik.mobileads.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvovik.mobileads.BelvovikBrowser;
import com.belvovik.mobileads.AnimationHelper;
import com.belvovik.mobileads.BannerContentView;
import com.belvovik.mobileads.FileUtils;
import com.belvovik.mobileads.Fonts;
import com.belvovik.mobileads.ImageLoader;
import com.belvovik.mobileads.ImpressionTracker;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.TimeFormatter;
import com.belvovik.mobileads.models.AdReward;
import com.belvovik.mobileads.models.EndCardData;
import com.belvovik.mobileads.models.MediaSourceData;
import com.belvovik.mobileads.models.TrackingEvent;
import com.belvovik.mobileads.models.VastTagData;
import com.belvovik.mobileads.models.VideoData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

public class VideoAdView extends RelativeLayout {

    /**
     * Host callbacks; each call to them checks listener for null first, so the listener may stay
     * unset.
     */
    public interface PlaybackListener {
        void onPrepared();
        void onStarted();
        void onCompleted();
        void onClickThrough();
        void onBrowserClosed();
    }

    /**
     * Also names the private shared preferences file that holds each zone's cached URL and
     * timestamp.
     */
    public static final String TAG = VideoAdView.class.getSimpleName();

    View endCardView;
    public CustomVideoView videoView;
    public CircleProgress progressBar;
    private ImageView muteButton;
    Button redirectButton;
    TextView skipButton;
    AppCompatImageView playButton;

    public PlaybackListener listener;
    /**
     * Must be set before a redirect tap, onVideoStarted or any path through hasEndCardData, which
     * throw IllegalStateException while it is null.
     */
    public VastTagData vastTag;

    /**
     * Substituted for [ASSETURI] in tracking URLs while no end card is visible, and kept across
     * recreation by SavedState.
     */
    public String assetUri = null;
    public Handler handler;
    /**
     * Passed to BelvovikBrowser together with browserListener on redirect and static end-card
     * clicks.
     */
    int callbackId;
    /**
     * Random integer below 100,000,000, fixed for this view and restored from saved state,
     * substituted for [CACHEBUSTING] in every tracking and impression URL.
     */
    private String cacheBuster = String.valueOf((int) (Math.random() * 100000000d));

    // bytes per second measured during the last video download
    private static float loadingSpeed = -1;

    /**
     * Set true by VideoViewCallbacks 1.5 seconds after completion; skipping also needs end-card
     * data, as canSkip checks.
     */
    public boolean skipEnabled = false;
    /**
     * Holds the last requested control state; SkipCountdownListener fades in the skip button only
     * while this is true.
     */
    boolean controlsVisible = true;

    /**
     * Set when the view is hidden, loses focus or is detached while the video plays; the next
     * show, focus gain or attach then resumes playback and clears it.
     */
    private boolean resumeOnAttach = false;
    /**
     * Set at completion so a replay's start does not fire the impression URLs again.
     */
    boolean impressionSent = false;
    /**
     * Restored playback position in ms, applied by the next resumePlayback and then reset; -1
     * means none.
     */
    private int savedPosition = -1;
    /**
     * Starts true, so pausePlayback does nothing and tracks no PAUSE until resumePlayback has
     * cleared it.
     */
    private boolean paused = true;

    public VideoAdView(@NonNull Context context) {
        super(context);
        // The children must exist before bindViews, which finds them by id and attaches their
        // listeners.
        LayoutInflater.from(getContext()).inflate(R.layout.video_ad_view, this);
        bindViews();

        // Video view
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The params type assumes the video view's parent is a FrameLayout; the video fills it and
        // stays centered.
        videoParams.gravity = Gravity.CENTER;
        videoView.setLayoutParams(videoParams);

        // Skip button
        skipButton.setTypeface(Fonts.getLabelTypeface(getContext()));
    }

    /**
     * Shared by the skip, redirect and mute buttons and dispatched on the tapped view's id.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.skipButton) {
                // Skip only acts once canSkip holds. COMPLETE is tracked before showEndCard, so it
                // goes to the video's tracking events, not the end card's.
                if (canSkip()) {
                    videoView.pause();
                    videoView.seekTo(0);
                    if (listener != null) {
                        listener.onCompleted();
                    }
                    trackEvent(TrackingEvent.EventType.COMPLETE);
                    showEndCard(vastTag.endCard);
                }
            } else if (id == R.id.redirectButton) {
                if (vastTag == null) {
                    throw new IllegalStateException("VAST tag has not been set up");
                }

                // Without a non-empty clickThrough the tap does nothing.
                if (vastTag.videoData != null && vastTag.videoData.clickTracking != null
                        && !TextUtils.isEmpty(vastTag.videoData.clickTracking.clickThrough)) {

                    String url = vastTag.videoData.clickTracking.clickThrough;
                    // The in-app browser is tried first and external opening second; when neither
                    // can take the URL, nothing opens and onClickThrough is not reported.
                    if (BelvovikBrowser.canOpen(url)) {
                        if (VideoAdView.this.listener != null) {
                            VideoAdView.this.listener.onClickThrough();
                        }

                        BelvovikBrowser.setListener(VideoAdView.this.browserListener, callbackId);
                        BelvovikBrowser.open(VideoAdView.this.getContext(), url, callbackId);
                    } else if (BelvovikBrowser.canOpenExternally(url)) {
                        BelvovikBrowser.openExternal(VideoAdView.this.getContext(), url);
                        if (VideoAdView.this.listener != null) {
                            VideoAdView.this.listener.onClickThrough();
                        }
                    }
                }
            } else if (id == R.id.muteButton) {
                // The icon shows the action the next tap takes: after muting it switches to
                // ic_unmute.
                if (videoView.soundOn) {
                    videoView.mute();
                    muteButton.setImageResource(R.drawable.ic_unmute);
                    trackEvent(TrackingEvent.EventType.MUTE);
                } else {
                    videoView.unmute();
                    muteButton.setImageResource(R.drawable.ic_mute);
                    trackEvent(TrackingEvent.EventType.UNMUTE);
                }
            }
        }
    };

    /**
     * Throws IllegalStateException without a VAST tag, so canSkip and the end-card branch of
     * trackEvent share that precondition.
     */
    boolean hasEndCardData() {
        if (vastTag == null) {
            throw new IllegalStateException("VAST tag has not been set up");
        }

        return vastTag.endCard != null;
    }

    private boolean isEndCardVisible() {
        return endCardView != null && endCardView.getVisibility() == VISIBLE;
    }

    /**
     * Builds the end card once and caches it in endCardView; later calls only make it visible
     * again. A null endCard, or one with no usable source, shows nothing and leaves endCardView
     * null, so a later call tries to build it again.
     */
    void showEndCard(EndCardData endCard) {
        if (endCard == null) {
            return;
        }

        if (endCardView == null) {
            FrameLayout endCardContainer = null;
            if (endCard != null) {
                View view;

                // Source priority is the iframe resource, then the HTML resource, then a static
                // image resource. Anything else gives no end card.
                if (!TextUtils.isEmpty(endCard.iframeResource)) {
                    view = createHtmlView(endCard.iframeResource);
                } else if (!TextUtils.isEmpty(endCard.htmlResource)) {
                    view = createHtmlView(endCard.htmlResource);
                } else if (endCard.staticResource != null && endCard.staticResource.creativeType != null
                        && endCard.staticResource.creativeType.startsWith("image")) {
                        final EndCardData.StaticResource staticResource = endCard.staticResource;
                        final String clickThroughUrl = endCard.clickThroughUrl;

                        // The spinner is added to the layout before the image, so the image is
                        // drawn over it.
                        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        ProgressBar progress = new ProgressBar(getContext());
                        progress.setLayoutParams(params);

                        final ImageView imageView = new ImageView(getContext());
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        ImageLoader.LoaderThread loader = new ImageLoader.LoaderThread(staticResource.resourceUrl, imageView, new Runnable() {
                            @Override
                            public void run() {
                                // Clicks are wired only after the image has loaded, and only when
                                // clickThroughUrl is non-empty.
                                if (clickThroughUrl != null && clickThroughUrl.length() > 0) {
                                    imageView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String url = clickThroughUrl;
                                            if (BelvovikBrowser.canOpen(url)) {
                                                if (VideoAdView.this.listener != null) {
                                                    VideoAdView.this.listener.onClickThrough();
                                                }

                                                BelvovikBrowser.setListener(VideoAdView.this.browserListener, callbackId);
                                                BelvovikBrowser.open(VideoAdView.this.getContext(), url, callbackId);
                                            } else if (BelvovikBrowser.canOpenExternally(url)) {
                                                BelvovikBrowser.openExternal(VideoAdView.this.getContext(), url);
                                                if (VideoAdView.this.listener != null) {
                                                    VideoAdView.this.listener.onClickThrough();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });

                        // Loading starts before the surrounding layout is built and attached.
                        loader.start();
                        RelativeLayout layout = new RelativeLayout(getContext());
                        layout.setBackgroundColor(Color.BLACK);
                        // Clickable so taps on the end card are consumed instead of reaching the
                        // video overlay beneath it.
                        layout.setClickable(true);
                        layout.addView(progress);
                        layout.addView(imageView);
                        view = layout;
                } else {
                    view = null;
                }

                if (view != null) {
                    endCardContainer = new FrameLayout(getContext());
                    endCardContainer.addView(view);

                    // A refresh button in the top-left corner, padded by icon_spacing, lets the
                    // user replay the video.
                    int padding = getResources().getDimensionPixelOffset(R.dimen.icon_spacing);
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.addRule(ALIGN_PARENT_TOP);
                    params.addRule(ALIGN_PARENT_LEFT);

                    ImageView btn = new ImageView(getContext());
                    btn.setImageResource(R.drawable.ic_refresh);
                    btn.setLayoutParams(params);
                    btn.setPadding(padding, padding, padding, padding);
                    btn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // REWIND is tracked while the end card is still visible, so the end
                            // card's REWIND URLs fire; the card is hidden only after playback
                            // restarts.
                            trackEvent(TrackingEvent.EventType.REWIND);

                            videoView.play();
                            endCardView.setVisibility(GONE);
                        }
                    });

                    endCardContainer.addView(btn);
                }
            }

            // Null when no source matched, in which case nothing is added or shown.
            endCardView = endCardContainer;

            if (endCardView == null) {
                return;
            }
            endCardView.setVisibility(GONE);

            // Added last and filling the whole view, so the end card covers the video and its
            // controls.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            addView(endCardView, params);
        }

        endCardView.setVisibility(VISIBLE);
    }

    /**
     * Called from the constructor and again from onRestoreInstanceState.
     */
    private void bindViews() {
        progressBar = findViewById(R.id.progressBar);
        videoView = findViewById(R.id.videoView);
        redirectButton = findViewById(R.id.redirectButton);
        skipButton = findViewById(R.id.skipButton);
        muteButton = findViewById(R.id.muteButton);
        skipButton.setOnClickListener(clickListener);
        redirectButton.setOnClickListener(clickListener);
        muteButton.setOnClickListener(clickListener);

        // Touches on the overlay show the controls and restart the two-second hide timer, except
        // in player states -1, 0, 1 and 5. Returning false leaves the touch unconsumed for other
        // handlers.
        findViewById(R.id.overlay).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (videoView != null) {
                    int state = videoView.getCurrentState();
                    if (state != -1
                            && state != 0
                            && state != 5
                            && state != 1) {

                        // reset hide controls timer
                        setIsControlsVisible(true);
                        cancelHideControls();
                        postDelayed(hideControlsRunnable, 2000);
                    }
                }

                return false;
            }
        });
    }

    /**
     * The skip button only fades in when canSkip holds, while hiding fades out all three controls;
     * views already in the target state are left alone by fadeIn and fadeOut.
     */
    public void setIsControlsVisible(boolean visible) {
        controlsVisible = visible;
        if (visible) {
            if (canSkip()) {
                fadeIn(skipButton);
            }
            fadeIn(muteButton);
            fadeIn(progressBar);
        } else {
            fadeOut(muteButton);
            fadeOut(skipButton);
            fadeOut(progressBar);
        }
    }

    /**
     * True only after completion has enabled skipping and only when there is an end card to skip
     * to.
     */
    private boolean canSkip() {
        return hasEndCardData() && skipEnabled;
    }

    /**
     * Posted two seconds after a start or overlay touch; callers remove it first through
     * cancelHideControls so only one is pending.
     */
    final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (getContext() != null) {
                setIsControlsVisible(false);
            }
        }
    };

    final void cancelHideControls() {
        removeCallbacks(hideControlsRunnable);
    }

    /**
     * Fades a VISIBLE view to transparent over 1.5 s and sets it GONE when the animation ends. If
     * an alpha animation has already started on the view, the new one begins at that animation's
     * alpha at its start time instead of 1.
     */
    private void fadeOut(final View view) {
        if (view == null
                || view.getContext() == null
                || view.getVisibility() != VISIBLE) {

            return;
        }

        float startAlpha = 1;
        if (view.getAnimation() != null
                && view.getAnimation() instanceof AlphaAnimation
                && view.getAnimation().getStartTime() > 0) {

            Transformation transformation = new Transformation();
            AlphaAnimation alphaAnimation = (AlphaAnimation) view.getAnimation();
            alphaAnimation.getTransformation(alphaAnimation.getStartTime(), transformation);
            startAlpha = transformation.getAlpha();
        }

        AlphaAnimation fadeOut = new AlphaAnimation(startAlpha, 0f);
        fadeOut.setDuration(1500);
        fadeOut.setAnimationListener(new AnimationHelper.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(GONE);
            }
        });
        view.startAnimation(fadeOut);
    }

    /**
     * Makes the view VISIBLE at once and fades it to opaque over 0.5 s. A view still fading out
     * stays VISIBLE until that fade ends, so fadeIn returns early for it.
     */
    void fadeIn(final View view) {
        if (view == null
                || view.getContext() == null
                || view.getVisibility() == VISIBLE) {

            return;
        }

        float startAlpha = 0f;
        if (view.getAnimation() != null
                && view.getAnimation() instanceof AlphaAnimation
                && view.getAnimation().getStartTime() > 0) {

            Transformation transformation = new Transformation();
            AlphaAnimation alphaAnimation = (AlphaAnimation) view.getAnimation();
            alphaAnimation.getTransformation(alphaAnimation.getStartTime(), transformation);
            startAlpha = transformation.getAlpha();
        }

        AlphaAnimation fadeIn = new AlphaAnimation(startAlpha, 1f);
        fadeIn.setDuration(500);
        fadeIn.setAnimationListener(new AnimationHelper.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(VISIBLE);
            }
        });

        view.setVisibility(VISIBLE);
        view.startAnimation(fadeIn);
    }

    /**
     * Replaces any cached video and VAST XML for this zone. It picks one media source,
     * downloads it and measures the speed. IOExceptions propagate to the caller.
     */
    public static void cacheVideo(String zoneTag, VastTagData vastTagData, String vastString, Context context) throws IOException {
        // clear old cached files
        clearCache(zoneTag, context);

        // The old cache is already cleared at this point, so returning here leaves nothing cached
        // for this zone.
        if (vastTagData == null || vastTagData.videoData == null ||
                vastTagData.videoData.mediaSources == null || vastTagData.videoData.mediaSources.length == 0) {

            return;
        }

        VideoData videoData = vastTagData.videoData;
        int pos = 0;
        if (videoData != null) {
            MediaSourceData[] mediaSources = videoData.mediaSources;

            if (mediaSources != null && mediaSources.length != 0) {
                if (mediaSources.length == 1) {
                    // use the only available source
                    pos = 0;
                } else {
                    // Sorted in place by MediaSourceData's own ordering, so the caller's array is
                    // reordered and index 0 becomes the fallback choice.
                    Arrays.sort(mediaSources);

                    // loadingSpeed is static, so the speed from any earlier download, for any
                    // zone, drives this choice.
                    if (loadingSpeed <= 0) {
                        // no speed measured yet, use the first source
                        pos = 0;
                    } else {
                        // we have a previous speed - get a quality that will load in 10 seconds
                        pos = 0;
                        for (int i = 0; i < mediaSources.length; i++) {
                            final String url = mediaSources[i].url;

                            // Each candidate costs one extra request to read its Content-Length.
                            // A source whose answer gives no length is not chosen.
                            String length = ImpressionTracker.request(new URL(url)).getHeader("Content-Length");
                            double contentLength = length == null ? Double.MAX_VALUE : Double.parseDouble(length);
                            // The budget is ten seconds at the last measured speed: at 500,000 B/s
                            // a 4,000,000-byte source fits and replaces the current pick if its
                            // bitrate is higher, while a 6,000,000-byte one is passed over. Index
                            // 0 stays chosen when nothing fits.
                            if (contentLength < loadingSpeed * 10 && mediaSources[i].bitrate > mediaSources[pos].bitrate) {
                                // if video will load in 10 seconds and it has a higher bitrate, set it
                                pos = i;
                            }
                        }
                    }
                }
            }
        }

        MediaSourceData mediaSource = vastTagData.videoData.mediaSources[pos];
        final String url = mediaSource.url;

        // save the selected quality to shared prefs
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Two entries per zone: the chosen URL under zoneTag plus "vd" and the time under zoneTag
        // plus "tm". The time is written before the download starts, so the one-hour lifetime in
        // isCacheValid counts from here; commit writes synchronously.
        prefsEditor.putString(zoneTag + "vd", url);
        prefsEditor.putLong(zoneTag + "tm", System.currentTimeMillis());
        prefsEditor.commit();

        long time = System.currentTimeMillis();
        File videoFile = null;
        try {
            // The video file takes the same name, zoneTag plus "vd", as the URL key, inside the
            // FileUtils cache directory.
            videoFile = new File(FileUtils.getCacheDir(context), zoneTag + "vd");
            FileUtils.copy(new URL(url).openStream(), new FileOutputStream(videoFile));
        } finally {
            // finally runs even when the copy throws, so a partial file still sets the speed.
            // Example: 2,000,000 bytes in 4,000 ms gives 500,000 bytes per second; no file at all
            // resets the speed to -1.
            if (videoFile != null && videoFile.exists()) {
                time = System.currentTimeMillis() - time;
                loadingSpeed = videoFile.length() / (time / 1000f);
            } else {
                loadingSpeed = -1;
            }
        }

        // The VAST XML is stored as UTF-8 next to the video, under the same zone tag with the
        // suffix "vst".
        File vastFile = new File(FileUtils.getCacheDir(context), zoneTag + "vst");
        FileOutputStream out = new FileOutputStream(vastFile);
        FileUtils.copy(new ByteArrayInputStream(vastString.getBytes("UTF-8")), out);

    }

    /**
     * Valid for one hour (3,600,000 ms) after the stored time: stored at 10,000, it is valid up to
     * 3,610,000 and expired after that. A missing timestamp reads as -1 and counts as expired. An
     * expired entry is cleared before returning false.
     */
    public static boolean isCacheValid(@NonNull String zoneTag, @NonNull Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        long time = sharedPreferences.getLong(zoneTag + "tm", -1);
        if (System.currentTimeMillis() > time + 3600000L) {
            clearCache(zoneTag, context);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes both preference entries and both files for the zone; entries or files that are
     * already missing are skipped.
     */
    public static void clearCache(String zoneTag, Context context) {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.remove(zoneTag + "vd");
        editor.remove(zoneTag + "tm");
        editor.commit();
        File cacheFolder = FileUtils.getCacheDir(context);
        if (cacheFolder.exists()) {
            File vastFile = new File(cacheFolder, zoneTag + "vst");
            if (vastFile.exists()) {
                vastFile.delete();
            }
            File videoFile = new File(cacheFolder, zoneTag + "vd");
            if (videoFile.exists()) {
                videoFile.delete();
            }
        }
    }

    /**
     * Picks the big redirect button when the space above and below the video is at least two
     * big-button heights, else the medium one; for example, a 1,000 px view with a 600 px video
     * leaves 200 px per side, enough only if a big button is at most 100 px tall. Views taller
     * than wide center the button, others align it right.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (videoView == null || redirectButton == null) {
            return;
        }

        // The measured sizes read below come from the last measure pass.
        requestLayout();
        LayoutParams btnParams = (LayoutParams) redirectButton.getLayoutParams();
        int spaceTopBottom = (getMeasuredHeight() - videoView.getMeasuredHeight()) / 2;

        if (spaceTopBottom >= getResources().getDimensionPixelSize(R.dimen.button_big_height) * 2) {
            redirectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_big_text));
            btnParams.width = getResources().getDimensionPixelSize(R.dimen.button_big_width);
            btnParams.height = getResources().getDimensionPixelSize(R.dimen.button_big_height);
        } else {
            redirectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_medium_text));
            btnParams.width = getResources().getDimensionPixelSize(R.dimen.button_medium_width);
            btnParams.height = getResources().getDimensionPixelSize(R.dimen.button_medium_height);
        }

        if (getMeasuredHeight() > getMeasuredWidth()) {
            btnParams.addRule(CENTER_IN_PARENT, 1);
            btnParams.addRule(ALIGN_PARENT_RIGHT, 0);
        } else {
            btnParams.addRule(CENTER_IN_PARENT, 0);
            btnParams.addRule(ALIGN_PARENT_RIGHT, 1);
        }

        redirectButton.setTypeface(Fonts.getButtonTypeface(getContext()));

        // The posted relayout lets the new size, rules and typeface apply after the current size
        // change has been handled.
        post(new Runnable() {
            @Override
            public void run() {
                redirectButton.requestLayout();
            }
        });
    }

    /**
     * A string that is a valid URL is loaded as such; anything else is treated as HTML markup with
     * a placeholder base URL.
     */
    private View createHtmlView(String url) {
        final BannerContentView bannerContentView = new BannerContentView(getContext(), new BannerContentView.BannerContentListener() {
            @Override
            public void onContentLoaded() {
                // do nothing
            }

            @Override
            public String handleUrl(String url) {
                // The hosting context must be an Activity; the browser here is keyed by its
                // intent's view-hash extra, 0 when absent, rather than by callbackId.
                int viewHash = ((Activity)getContext()).getIntent().getIntExtra("com.belvovik.mobileads.view_hash_extra", 0);
                if (BelvovikBrowser.canOpen(url)) {
                    if (VideoAdView.this.listener != null) {
                        VideoAdView.this.listener.onClickThrough();
                    }

                    BelvovikBrowser.setListener(VideoAdView.this.browserListener, viewHash);
                    BelvovikBrowser.open(VideoAdView.this.getContext(), url, viewHash);
                } else if (BelvovikBrowser.canOpenExternally(url)) {
                    BelvovikBrowser.openExternal(VideoAdView.this.getContext(), url);
                    if (VideoAdView.this.listener != null) {
                        VideoAdView.this.listener.onClickThrough();
                    }
                }

                return null;
            }
        });

        if (URLUtil.isValidUrl(url)) {
            bannerContentView.loadUrl(url);
        } else {
            bannerContentView.loadDataWithBaseURL("blarg://ignored", url, "text/html", "utf-8", "");
        }
        return bannerContentView;
    }

    /**
     * Forwards a browser close to the host listener.
     */
    BelvovikBrowser.BrowserListener browserListener = new BelvovikBrowser.BrowserListener() {

        @Override
        public void onClosed() {
            if (VideoAdView.this.listener != null) {
                VideoAdView.this.listener.onBrowserClosed();
            }
        }

        // Always reports the leave as handled.
        @Override
        public boolean onLeaveApplication() {
            return true;
        }
    };

    private void setCallbackId(int id) {
        this.callbackId = id;
    }

    /**
     * Event code 0 is ignored. While the end card is visible its tracking events are used,
     * otherwise the video's; outside the end card, with no VAST tag or video data, nothing fires.
     */
    void trackEvent(int event) {
        if (event == 0) {
            return;
        }

        if (isEndCardVisible()) {
            if (hasEndCardData()) {
                fireEvents(event, vastTag.endCard.trackingEvents);
            }
        } else if (vastTag != null && vastTag.videoData != null) {
            fireEvents(event, vastTag.videoData.trackingEvents);
        }
    }

    /**
     * Fires every entry whose event name maps to the requested code, so duplicate entries fire
     * once each.
     */
    private void fireEvents(int event, TrackingEvent[] trackingEvents) {
        if (trackingEvents == null) {
            return;
        }

        for (TrackingEvent trackingEvent : trackingEvents) {
            if (TrackingEvent.EventType.fromName(trackingEvent.event) == event) {
                String url = replaceMacros(trackingEvent.url);
                ImpressionTracker.track(url);
            }
        }
    }

    /**
     * [CACHEBUSTING] is always replaced; on the end card [CONTENTPLAYHEAD] is emptied and
     * [ASSETURI] becomes the first non-empty of the iframe and HTML resources, else the static
     * resource URL.
     */
    String replaceMacros(String url) {
        url = url.replaceAll("\\[CACHEBUSTING\\]", cacheBuster);
        if (isEndCardVisible()) {
            url = url.replaceAll("\\[CONTENTPLAYHEAD\\]", "");
            String assetUri = vastTag.endCard.iframeResource;
            if (TextUtils.isEmpty(assetUri)) {
                assetUri = vastTag.endCard.htmlResource;
            }
            if (TextUtils.isEmpty(assetUri)) {
                assetUri = vastTag.endCard.staticResource.resourceUrl;
            }
            url = url.replaceAll("\\[ASSETURI\\]", assetUri);
        } else {
            String currentTime = "";
            if (videoView != null) {
                // Example: 3,723,456 ms splits into 1 hour, 2 minutes, 3 seconds and 456 ms, with
                // widths 0, 2, 2 and 3 passed to TimeFormatter.
                long position = videoView.getCurrentPosition();
                StringBuilder builder = new StringBuilder(20);
                String sign = "";
                // Negative positions are formatted by magnitude behind a minus sign.
                if (position < 0) {
                    sign = "-";
                    position = Math.abs(position);
                }
                // hours:minutes:seconds.millis
                TimeFormatter.appendField(builder, sign, 0, position / 3600000L);
                TimeFormatter.appendField(builder, ":", 2, position % 3600000L / 60000L);
                TimeFormatter.appendField(builder, ":", 2, position % 60000L / 1000L);
                TimeFormatter.appendField(builder, ".", 3, position % 1000L);
                currentTime = builder.toString();
            }

            url = url.replaceAll("\\[CONTENTPLAYHEAD\\]", currentTime);
            url = url.replaceAll("\\[ASSETURI\\]", assetUri);
        }

        return url;
    }

    /**
     * The saved position is applied once and cleared, so later resumes continue from wherever the
     * player is.
     */
    public final void resumePlayback() {
        if (savedPosition >= 0) {
            videoView.seekTo(savedPosition);
            savedPosition = -1;
        }
        videoView.play();
        paused = false;
    }

    /**
     * Stops the video for good; the hide-controls timer is dropped with it.
     */
    public final void stopPlayback() {
        cancelHideControls();
        videoView.stopPlayback();
        paused = true;
    }

    /**
     * Guarded by paused, so repeated calls pause the player and track PAUSE only once.
     */
    public final void pausePlayback() {
        if (!paused) {
            paused = true;
            videoView.pause();
            trackEvent(TrackingEvent.EventType.PAUSE);
        }
    }

    /**
     * Uses up the request to resume. RESUME is tracked only when playback was actually paused.
     */
    private void resumeIfPaused() {
        resumeOnAttach = false;
        if (paused) {
            paused = false;
            resumePlayback();
            trackEvent(TrackingEvent.EventType.RESUME);
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Requires vastTag to be set; getReward instead returns null when it is not.
     */
    public final boolean isRewardEligible() {
        return vastTag.hasReward() && vastTag.reward.postRollMessageOn;
    }

    public AdReward getReward() {
        return vastTag != null && vastTag.hasReward() ? vastTag.reward : null;
    }

    /**
     * Hiding remembers whether the video was playing and then pauses; showing resumes only if it
     * was. onWindowFocusChanged, onAttachedToWindow and onDetachedFromWindow follow the same rule.
     */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        if (visibility != VISIBLE) {
            if (videoView != null && videoView.isPlaying()) {
                resumeOnAttach = true;
            }
            pausePlayback();
        } else {
            if (resumeOnAttach) {
                resumeIfPaused();
            }
        }
    }

    @Override
    @CallSuper
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            if (resumeOnAttach) {
                resumeIfPaused();
            }
        } else {
            if (videoView != null && videoView.isPlaying()) {
                resumeOnAttach = true;
            }
            pausePlayback();
        }
    }

    @Override
    @CallSuper
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach) {
            resumeIfPaused();
        }
    }

    @Override
    @CallSuper
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (videoView != null && videoView.isPlaying()) {
            resumeOnAttach = true;
        }
        pausePlayback();
    }

    /**
     * Position, flags, tag, callback id, cache buster and end-card visibility go into SavedState;
     * child views are rebuilt rather than saved.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        return new SavedState(parcelable, this);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.resumeOnAttach = savedState.resumeOnAttach;
        this.vastTag = savedState.vastTag;
        this.assetUri = savedState.assetUri;
        this.callbackId = savedState.callbackId;
        this.cacheBuster = savedState.cacheBuster;

        // Views are rebound before the end card is rebuilt; the restored savedPosition takes
        // effect at the next resumePlayback.
        bindViews();

        this.savedPosition = savedState.savedPosition;

        // The end card view itself is not parcelled, so it is rebuilt from vastTag.
        if (savedState.endCardShown) {
            showEndCard(vastTag.endCard);
        }

        requestLayout();
    }

    /**
     * writeToParcel and the Parcel constructor must keep the same field order, or values are read
     * back into the wrong fields.
     */
    static class SavedState extends BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public final int savedPosition;
        public final boolean resumeOnAttach;
        public final String assetUri;
        public final VastTagData vastTag;
        public final int callbackId;
        public final String cacheBuster;
        public final boolean endCardShown;

        public SavedState(Parcel source) {
            super(source);

            this.resumeOnAttach = source.readByte() == 1;
            this.vastTag = source.readParcelable(VastTagData.class.getClassLoader());
            this.assetUri = source.readString();
            this.callbackId = source.readInt();
            this.cacheBuster = source.readString();
            this.savedPosition = source.readInt();
            this.endCardShown = source.readByte() == 1;
        }

        public SavedState(Parcelable parcelable, VideoAdView videoAdView) {
            super(parcelable);

            this.resumeOnAttach = videoAdView.resumeOnAttach;
            this.vastTag = videoAdView.vastTag;
            this.assetUri = videoAdView.assetUri;
            this.callbackId = videoAdView.callbackId;
            this.cacheBuster = videoAdView.cacheBuster;

            // Position in ms, or -1 when there is no video view.
            if (videoAdView.videoView != null) {
                this.savedPosition = videoAdView.videoView.getCurrentPosition();
            } else {
                this.savedPosition = -1;
            }

            this.endCardShown = videoAdView.endCardView != null && videoAdView.endCardView.getVisibility() == VISIBLE;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeByte((byte) (resumeOnAttach ? 1 : 0));
            out.writeParcelable(vastTag, flags);
            out.writeString(assetUri);
            out.writeInt(callbackId);
            out.writeString(cacheBuster);
            out.writeInt(savedPosition);
            out.writeByte((byte) (endCardShown ? 1 : 0));
        }
    }
}
