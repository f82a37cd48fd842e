/*
 * Shows one banner ad inside a frame view of fixed height. loadAd builds a BannerAdAdapter lazily,
 * for the zone or, in test mode, a fixed zone. The adapter's load result creates the content view
 * once and loads its content; when that content finishes, the view reports loaded, then attaches
 * the content and reports opened. Link taps go to the in-app browser, keyed by this view's
 * instanceId, or to an external app, and each is reported as leaving the application. A paused
 * flag gates the adapter's refresh, saved state carries the adapter and instanceId across view
 * recreation, and after destroy no further load is accepted.
 */
package com.belvovik.mobileads.ads;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.BelvovikBaseView;
import com.belvovik.mobileads.BelvovikBrowser;
import com.belvovik.mobileads.BannerContentView;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.listeners.BelvovikListener;
import com.belvovik.mobileads.models.BelvovikError;
import com.belvovik.mobileads.models.BannerAdAdapter;
import com.belvovik.mobileads.models.BannerData;

/**
 * Banner view that loads through a BannerAdAdapter, renders in a BannerContentView and reports
 * events to one BelvovikListener.
 */
public final class BelvovikBannerView extends BelvovikBaseView {
    /**
     * Created on the first successful load and reused for later loads; a restore builds a new one.
     */
    private BannerContentView contentView;
    /**
     * Null until loadAd succeeds in building it, and reset by setAdZoneId and destroy, so the next
     * loadAd builds a fresh one.
     */
    private BannerAdAdapter adapter;
    private BelvovikListener adListener;
    /**
     * Once destroy sets it, it is never cleared, so this instance cannot load again.
     */
    private boolean destroyed = false;
    /**
     * The view starts paused; adapter.resume() is only called while this is false.
     */
    private boolean paused = true;

    /**
     * Registered with BelvovikBrowser under instanceId just before the in-app browser opens, so
     * browser close and leave events reach this view's listener.
     */
    private BelvovikBrowser.BrowserListener browserListener = new BelvovikBrowser.BrowserListener() {
        @Override
        public final void onClosed() {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }

        @Override
        public final boolean onLeaveApplication() {
            if (adListener != null) {
                adListener.onAdLeftApplication();
            }
            return true;
        }
    };
    /**
     * Key for this view's browser listener; onRestoreInstanceState replaces it with the saved
     * value, so a recreated view keeps the same key.
     */
    private int instanceId = hashCode();

    public BelvovikBannerView(Context context) {
        this(context, null);
    }

    public BelvovikBannerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelvovikBannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The content is added only while it has no parent, so onAdOpened fires once per attach even
     * when later content loads call show again; contentView must already exist.
     */
    @Override
    protected final void show() {
        if (contentView.getParent() == null) {
            addView(contentView);
            if (adListener != null) {
                adListener.onAdOpened();
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec and height is fixed to the banner_height dimension.
        // Example: a spec of size 1080 gives 1080 by banner_height pixels, and the superclass then
        // measures with that height as EXACTLY.
        int height = getResources().getDimensionPixelSize(R.dimen.banner_height);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected final void pause() {
        // Repeated calls are no-ops; the first one cancels the adapter's refresh timer if the
        // adapter was not paused.
        if (!paused) {
            paused = true;
            if (adapter != null) {
                if (!adapter.paused) {
                    adapter.paused = true;
                    if (adapter.refreshTimer != null) {
                        adapter.refreshTimer.cancel();
                    }
                }
            }
        }
    }

    @Override
    protected final void resume() {
        // Acts only on a change from paused to running, so the adapter is resumed once per change;
        // a view with no adapter yet resumes it later, in loadAd.
        if (paused) {
            paused = false;
            if (adapter != null) {
                adapter.resume();
            }
        }
    }

    @Override
    public final void setAdZoneId(String adZoneId) {
        super.setAdZoneId(adZoneId);
        // The adapter was built for the old zone, so it is dropped and the next loadAd creates one
        // for the new zone.
        adapter = null;
    }

    public final void loadAd() {
        // A destroyed view logs and returns without notifying the listener.
        if (destroyed) {
            Log.e("[Belvovik_SDK]", "This banner instance already has bean destroyed.");
            return;
        }
        if (adapter == null) {
            try {
                // Example: in test mode a fixed zone is used whatever adZoneId holds. Outside test
                // mode, an empty adZoneId throws, is caught below and is reported as INVALID_ZONE,
                // leaving adapter null so that a later call tries again.
                if (Belvovik.isTestMode() || !TextUtils.isEmpty(adZoneId)) {
                    BannerAdAdapter adapter = new BannerAdAdapter(Belvovik.isTestMode() ? "1461185" : adZoneId);
                    // The listener is attached before the adapter is stored, so it is in place
                    // before adapter.loadAd below runs.
                    adapter.listener = createAdapterListener();
                    this.adapter = adapter;
                } else {
                    throw new BelvovikError.BelvovikErrorException();
                }
            } catch (BelvovikError.BelvovikErrorException e) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(BelvovikError.INVALID_ZONE);
                }
                return;
            }
            // The view starts paused, so a fresh adapter is resumed here only if resume() has
            // already run.
            if (!paused) {
                adapter.resume();
            }
        }
        // An existing adapter is reused, so repeated calls load again for the same zone.
        adapter.loadAd();
    }
    @NonNull
    private BannerAdAdapter.Listener createAdapterListener() {

        return new BannerAdAdapter.Listener() {
            @Override
            public final void onLoaded(BannerData data) {
                // The content view is created only once and is then refilled with each new
                // banner's content.
                if (contentView == null) {
                    contentView = createContentView();
                }
                contentView.loadContent(data.content);
            }

            @Override
            public final void onError(BelvovikError error) {
                // Adapter errors pass straight to the listener, which may be absent.
                if (adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
            }
        };
    }

    @NonNull
    private BannerContentView createContentView() {
        BannerContentView view = new BannerContentView(
                getContext(),
                new BannerContentView.BannerContentListener() {
                    @Override
                    public final String handleUrl(@NonNull String url) {
                        // URLs the in-app browser can open go there, with this view's listener
                        // registered first; other URLs go to an external app if possible, and any
                        // remaining URL is ignored. Both handled cases report leaving the
                        // application, and null is returned in every case.
                        if (BelvovikBrowser.canOpen(url)) {
                            BelvovikBrowser.setListener(browserListener, instanceId);
                            BelvovikBrowser.open(getContext(), url, instanceId);
                            if (adListener != null) {
                                adListener.onAdLeftApplication();
                            }
                        } else if (BelvovikBrowser.canOpenExternally(url)) {
                            BelvovikBrowser.openExternal(getContext(), url);
                            if (adListener != null) {
                                adListener.onAdLeftApplication();
                            }
                        }
                        return null;
                    }

                    @Override
                    public final void onContentLoaded() {
                        // Loaded is reported before show, so the listener sees loaded and then
                        // opened on first display.
                        if (adListener != null) {
                            adListener.onAdLoaded();
                        }
                        show();
                    }
                });
        // The content fills the frame, whose height onMeasure fixes.
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return view;
    }

    public final boolean isAdReady() {
        // Ready means that an adapter exists, that it holds banner data and that a content view
        // has been created.
        return adapter != null && adapter.bannerData != null && contentView != null;
    }

    @Override
    public final void destroy() {
        super.destroy();
        // The browser listener is removed by instanceId so that the browser stops calling back
        // into this view.
        BelvovikBrowser.removeListener(instanceId);
        if (adapter != null) {
            adapter.destroy();
            adapter = null;
        }
        destroyed = true;
    }

    @Override
    public final boolean isDestroyed() {
        return destroyed;
    }

    public final void setAdListener(BelvovikListener listener) {
        adListener = listener;
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        // Saves the adapter and instanceId alongside the superclass state.
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, this);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // The state must be the SavedState written by onSaveInstanceState; any other Parcelable
        // makes this cast throw.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        instanceId = savedState.instanceId;
        adapter = savedState.adapter;
        // A view saved before any adapter was kept restores no ad; the next loadAd builds one.
        if (adapter == null) {
            return;
        }
        // The adapter's listener is replaced with one bound to this view, since the restored
        // adapter may carry one for the old view or none.
        adapter.listener = createAdapterListener();
        // Uses this view's own paused flag, not the saved one; a newly built view is still paused
        // here.
        if (!paused) {
            adapter.resume();
        }
        // A new content view is always built here, replacing any existing one.
        contentView = createContentView();
        // If banner data survived, it is shown at once, which adds the content and fires
        // onAdOpened when a listener is set.
        if (adapter.bannerData != null) {
            contentView.loadContent(adapter.bannerData.content);
            show();
            requestLayout();
        }
    }

    /**
     * Written as superclass state, then instanceId, adapter and a paused byte; the Parcel
     * constructor must read them back in that exact order.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private BannerAdAdapter adapter;
        private int instanceId;
        private boolean paused = false;
        private boolean restored = false;

        private SavedState(Parcel source) {
            super(source);
            instanceId = source.readInt();
            adapter = source.readParcelable(BannerAdAdapter.class.getClassLoader());
            // restored marks an instance read from a Parcel, as opposed to one built from a live
            // view.
            restored = true;
            paused = source.readByte() != 0;
        }

        private SavedState(Parcelable state, BelvovikBannerView view) {
            super(state);
            instanceId = view.instanceId;
            adapter = view.adapter;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(instanceId);
            out.writeParcelable(adapter, flags);
            paused = true;
            out.writeByte(paused ? (byte) 1 : (byte) 0);
        }
    }
}
