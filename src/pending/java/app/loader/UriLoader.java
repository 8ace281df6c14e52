/*
 * Loads local Uris with the file, android.resource and content schemes by pairing an ObjectKey on
 * the Uri with a fetcher from a UriDataFetcherFactory. Each nested factory implements both
 * ViewType and UriDataFetcherFactory for one data type. Its build wraps the factory itself in a
 * new UriLoader and ignores the DeviceListFragment argument. The three factories differ only in
 * the fetcher they construct on their ContentResolver: one for an InputStream, a
 * ParcelFileDescriptor or an AssetFileDescriptor.
 */
package app.loader;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.loader.DrawerLayoutParams.LoadData;
import key.ObjectKey;
import options.LoadOptions;

/**
 * Loads data for {@link android.net.Uri}s with the file, android.resource and content schemes.
 * @param <Data> The type of data that will be obtained for the given Uri.
 */
public class UriLoader<Data> implements DrawerLayoutParams<Uri, Data> {
    /**
     * Compared exactly against Uri.getScheme, so an upper-case scheme or a Uri without a scheme is
     * not handled.
     */
    private static final Set<String> SCHEMES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(ContentResolver.SCHEME_FILE, ContentResolver.SCHEME_ANDROID_RESOURCE,
                    ContentResolver.SCHEME_CONTENT)));

    private final UriDataFetcherFactory<Data> dataFetcherFactory;

    public UriLoader(UriDataFetcherFactory<Data> dataFetcherFactory) {
        this.dataFetcherFactory = dataFetcherFactory;
    }

    @Override
    public LoadData<Data> buildLoadData(Uri uri, int width, int height,
                                        LoadOptions options) {
        // width, height and options are not used. The Uri alone forms the key and is the only
        // input to buildFetcher.
        return new LoadData<>(new ObjectKey(uri), dataFetcherFactory.buildFetcher(uri));
    }

    @Override
    public boolean handles(Uri uri) {
        return SCHEMES.contains(uri.getScheme());
    }

    /**
     * Factory for loading {@link InputStream}s from Uris.
     */
    public static class StreamFactory implements ViewType<Uri, InputStream>,
            UriDataFetcherFactory<InputStream> {
        /**
         * Passed to every fetcher this factory builds.
         */
        private final ContentResolver contentResolver;

        public StreamFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public DrawerLayoutParams<Uri, InputStream> build(DeviceListFragment multiFactory) {
            return new UriLoader<>(this);
        }

        @Override
        public com.bumptech.glide.load.data.DataFetcher<InputStream> buildFetcher(Uri uri) {
            // A new fetcher is made for each call, so loads never share one.
            return new com.bumptech.glide.load.data.StreamLocalUriFetcher(contentResolver, uri);
        }
    }

    /**
     * Factory for loading {@link ParcelFileDescriptor}s from Uris.
     */
    public static class FileDescriptorFactory implements ViewType<Uri, ParcelFileDescriptor>,
            UriDataFetcherFactory<ParcelFileDescriptor> {
        private final ContentResolver contentResolver;

        public FileDescriptorFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public DrawerLayoutParams<Uri, ParcelFileDescriptor> build(
                DeviceListFragment multiFactory) {
            return new UriLoader<>(this);
        }

        @Override
        public com.bumptech.glide.load.data.DataFetcher<ParcelFileDescriptor> buildFetcher(Uri uri) {
            // Same resolver and Uri as the stream factory, but this fetcher yields a
            // ParcelFileDescriptor.
            return new com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher(contentResolver, uri);
        }
    }

    /**
     * Factory for loading {@link AssetFileDescriptor}s from Uris.
     */
    public static final class AssetFileDescriptorFactory
            implements ViewType<Uri, AssetFileDescriptor>,
            UriDataFetcherFactory<AssetFileDescriptor> {

        private final ContentResolver contentResolver;

        public AssetFileDescriptorFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public DrawerLayoutParams<Uri, AssetFileDescriptor> build(
                DeviceListFragment multiFactory) {
            // Like the other two factories, returns a loader that calls back into this object for
            // its fetchers.
            return new UriLoader<>(this);
        }

        @Override
        public com.bumptech.glide.load.data.DataFetcher<AssetFileDescriptor> buildFetcher(Uri uri) {
            return new com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher(contentResolver, uri);
        }
    }

    /**
     * Strategy that turns a Uri into a fetcher for one data type. UriLoader calls it once per
     * buildLoadData.
     */
    public interface UriDataFetcherFactory<Data> {
        com.bumptech.glide.load.data.DataFetcher<Data> buildFetcher(Uri uri);
    }
}
