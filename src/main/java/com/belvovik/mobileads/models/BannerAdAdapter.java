/*
 * Drives a banner through load, refresh and teardown. loadAd fetches through AbstractAd, stores
 * the BannerData it gets back, and forwards the result or an error to the listener. A refresh
 * interval sent by the server goes to setAutoRefresh, which replaces or stops the RefreshTimer.
 * Each timer tick calls onRefresh, which calls loadAd again. The fields paused, autoRefreshEnabled
 * and refreshTimer together decide whether a timer runs. They are saved to and restored from a
 * Parcel in a fixed order.
 */
package com.belvovik.mobileads.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.belvovik.mobileads.AbstractAd;
import com.belvovik.mobileads.AdLoadCallback;
import com.belvovik.mobileads.AdType;
import com.belvovik.mobileads.RefreshTimer;

/**
 * Banner that loads through AbstractAd and reloads itself from a RefreshTimer. The timer is
 * started only while paused is false and auto refresh is enabled.
 */
public final class BannerAdAdapter extends AbstractAd implements Parcelable, RefreshTimer.Callback {

    public static final String TAG = BannerAdAdapter.class.getSimpleName();

    /**
     * -1 means no interval has been applied yet. setAutoRefresh compares against this value, so
     * calling it again with the same interval changes nothing.
     */
    private int refreshSeconds = -1;

    public BannerData bannerData;
    /**
     * Starts as true, so no timer runs until resume is called.
     */
    public boolean paused = true;

    private boolean autoRefreshEnabled = true;

    public RefreshTimer refreshTimer;
    public BannerAdAdapter.Listener listener;

    public BannerAdAdapter(String adZoneId) {
        super(adZoneId);
    }

    /**
     * CREATOR has already read the zone id. The rest follows writeToParcel's order. setAutoRefresh
     * runs before autoRefreshEnabled and paused are restored, so it sees their defaults; the timer
     * is started further down if needed.
     */
    protected BannerAdAdapter(String zoneId, Parcel in) {
        this(zoneId);
        setAutoRefresh(in.readInt());
        autoRefreshEnabled = in.readByte() != 0;
        bannerData = in.readParcelable(BannerData.class.getClassLoader());
        paused = in.readByte() != 0;
        // refreshTimer is still null here when the restored interval was -1, which returns early,
        // or 0, which creates no timer.
        if (!paused && autoRefreshEnabled && refreshTimer != null) {
            refreshTimer.start();
        }
    }

    /**
     * Only the first call after being paused has any effect.
     */
    public void resume() {
        if (paused) {
            paused = false;
            if (refreshTimer != null) {
                refreshTimer.start();
            }
        }
    }

    /**
     * The server's refreshInterval is applied only when it is 0 or more, so 0 from the server
     * turns auto refresh off. bannerData is replaced even when its content is null or empty, and
     * in that case the listener gets NO_AD instead of onLoaded.
     */
    public void loadAd() {
        fetchAd(new AdLoadCallback() {
            @Override
            public <T extends AdType> void onLoaded(T ad) {
                // Compares the runtime type with BannerData.class. Any other ad type is reported
                // as INVALID_ZONE, and bannerData and the refresh settings are left as they were.
                if (ad.getType() != BannerData.class) {
                    Log.e("[Belvovik_SDK]", "The loaded ad is of wrong type");
                    if (listener != null)
                        listener.onError(BelvovikError.INVALID_ZONE);
                    return;
                }
                bannerData = (BannerData) ad;
                if (bannerData.refreshInterval >= 0) {
                    setAutoRefresh(bannerData.refreshInterval);
                }

                if (bannerData.content == null || bannerData.content.isEmpty()) {
                    if (listener != null)
                        listener.onError(BelvovikError.NO_AD);
                } else {
                    if (listener != null)
                        listener.onLoaded(bannerData);
                }
            }

            @Override
            public void onFailed(BelvovikError error) {
                // When no interval has ever created a timer, a failure still sets one up at 60 *
                // 1000 = 60000 ms, so a later tick can retry. An existing timer is left as it is.
                if (refreshTimer == null) {
                    refreshTimer = new RefreshTimer(BannerAdAdapter.this, 60 * 1000);
                    if (autoRefreshEnabled && !paused) {
                        refreshTimer.start();
                    }
                }
                if (listener != null)
                    listener.onError(error);
            }
        });
    }

    @Override
    public void destroy() {
        // Clearing the listener and dropping the timer means a load that finishes later has nobody
        // to report to, and no further tick starts another load.
        super.destroy();
        listener = null;
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
    }

    @Override
    public void onRefresh() {
        // Each tick reloads. The response can then change the interval and replace this timer
        // through setAutoRefresh.
        loadAd();
    }

    /**
     * 0 disables auto refresh and stops the timer. Any other new value replaces the timer and
     * enables auto refresh again. For example, 30 gives 30 * 1000 = 30000 ms.
     */
    void setAutoRefresh(int seconds) {
        if (this.refreshSeconds == seconds) {
            return;
        } else if (seconds == 0) {
            this.refreshSeconds = seconds;
            if (autoRefreshEnabled) {
                autoRefreshEnabled = false;
                if (refreshTimer != null) {
                    refreshTimer.stop();
                }
            }
        } else {
            this.refreshSeconds = seconds;
            autoRefreshEnabled = true;
            if (refreshTimer != null) {
                refreshTimer.stop();
            }
            refreshTimer = new RefreshTimer(this, seconds * 1000);
            if (autoRefreshEnabled && !paused) {
                refreshTimer.start();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The zone id goes first because CREATOR reads it before calling the Parcel constructor,
        // which then reads the remaining values in this order.
        dest.writeString(getAdZoneId());
        dest.writeInt(refreshSeconds);
        dest.writeByte((byte) (autoRefreshEnabled ? 1 : 0));
        dest.writeParcelable(bannerData, flags);
        dest.writeByte((byte) (paused ? 1 : 0));
    }

    public interface Listener {
        void onLoaded(BannerData data);

        void onError(BelvovikError error);
    }

    public static final Creator<BannerAdAdapter> CREATOR = new Creator<BannerAdAdapter>() {
        @Override
        public BannerAdAdapter createFromParcel(Parcel in) {
            // The zone id must be read before the rest, because the constructor's this(zoneId)
            // call needs it.
            String adZoneId = in.readString();
            return new BannerAdAdapter(adZoneId, in);
        }

        @Override
        public BannerAdAdapter[] newArray(int size) {
            return new BannerAdAdapter[size];
        }
    };
}
