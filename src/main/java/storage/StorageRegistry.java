/*
 * Creates each preference store lazily on first request and then returns the same instance. The
 * stores are built from the context given to setContext, through injection or StorageInitializer,
 * so it must be set first. With a null context, the store constructors fail on
 * getSharedPreferences.
 */
package storage;

import android.content.Context;

import app.di2.Injector;

import javax.inject.Inject;

public class StorageRegistry {

    private Context context;
    private RtmpHostStore rtmpStorage;
    public EffectSelectorStorage effectStorage;
    private FacebookFragmentStorage facebookStorage;
    private YoutubeFragmentStorage youtubeStorage;

    public StorageRegistry() {
        Injector.inject(this);
    }

    public RtmpHostStore getRtmpStorage() {
        if (rtmpStorage == null) {
            rtmpStorage = new RtmpHostStore(context);
        }
        return rtmpStorage;
    }

    public EffectSelectorStorage getEffectStorage() {
        if (effectStorage == null) {
            effectStorage = new EffectSelectorStorage(context);
        }
        return effectStorage;
    }

    public FacebookFragmentStorage getFacebookStorage() {
        if (facebookStorage == null) {
            facebookStorage = new FacebookFragmentStorage(context);
        }
        return facebookStorage;
    }

    public YoutubeFragmentStorage getYoutubeStorage() {
        if (youtubeStorage == null) {
            youtubeStorage = new YoutubeFragmentStorage(context);
        }
        return youtubeStorage;
    }

    @Inject
    void setContext(final Context context) {
        this.context = context;
    }
}
