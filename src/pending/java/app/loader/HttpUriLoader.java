/*
 * Adapts http and https Uris to a loader keyed on GlideUrl. handles accepts only those two
 * schemes. buildLoadData turns the Uri into its string form, wraps it in a GlideUrl and passes
 * width, height and options unchanged to the wrapped loader. Factory builds one by asking the
 * given DeviceListFragment for the GlideUrl-to-InputStream loader.
 */
package app.loader;

import android.net.Uri;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.loader.DrawerLayoutParams.LoadData;
import options.LoadOptions;

public class HttpUriLoader<Data> implements DrawerLayoutParams<Uri, Data> {
    private static final Set<String> SCHEMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));

    private final DrawerLayoutParams<GlideUrl, Data> urlLoader;

    public HttpUriLoader(DrawerLayoutParams<GlideUrl, Data> urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public LoadData<Data> buildLoadData(
            Uri uri, int width, int height, LoadOptions options) {
        GlideUrl url = new GlideUrl(uri.toString());
        return urlLoader.buildLoadData(url, width, height, options);
    }

    @Override
    public boolean handles(Uri uri) {
        // The scheme match is exact and case-sensitive. A Uri with no scheme gives null, which the
        // set does not contain.
        return SCHEMES.contains(uri.getScheme());
    }

    /**
     * Factory for loading {@link InputStream}s from http/https
     * {@link android.net.Uri}s.
     */
    public static class Factory implements ViewType<Uri, InputStream> {
        @Override
        public DrawerLayoutParams<Uri, InputStream> build(DeviceListFragment multiFactory) {
            return new HttpUriLoader<>(multiFactory.getModelLoader(GlideUrl.class,
                    InputStream.class));
        }
    }
}
