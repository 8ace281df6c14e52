/*
 * Loader whose fetched data is the model object itself. It accepts every model, keys the load on
 * the model through ObjectKey, and supplies a fetcher that passes the model straight to the
 * callback. getInstance on the loader and on its Factory each return one shared instance for any
 * type parameter through an unchecked cast, which works because neither holds per-type state.
 */
package app.loader;

import app.loader.DrawerLayoutParams.LoadData;
import key.ObjectKey;
import options.LoadOptions;

/**
 * Loader that hands the model itself back as the loaded data.
 */
public class IdentityLoader<Model> implements DrawerLayoutParams<Model, Model> {
    private static final IdentityLoader<?> INSTANCE = new IdentityLoader<>();

    @Deprecated
    public IdentityLoader() {
    }

    @SuppressWarnings("unchecked")
    public static <T> IdentityLoader<T> getInstance() {
        return (IdentityLoader<T>) INSTANCE;
    }

    @Override
    public LoadData<Model> buildLoadData(Model model, int width, int height, LoadOptions options) {
        // Only the model goes into the key, so width, height and options play no part in it.
        return new LoadData<>(new ObjectKey(model), new IdentityFetcher<>(model));
    }

    @Override
    public boolean handles(Model model) {
        return true;
    }

    public static class Factory<Model> implements ViewType<Model, Model> {
        private static final Factory<?> INSTANCE = new Factory<>();

        @Deprecated
        public Factory() {
        }

        @SuppressWarnings("unchecked")
        public static <T> Factory<T> getInstance() {
            return (Factory<T>) INSTANCE;
        }

        @Override
        public DrawerLayoutParams<Model, Model> build(DeviceListFragment multiFactory) {
            return IdentityLoader.getInstance();
        }
    }

    private static class IdentityFetcher<Model> implements com.bumptech.glide.load.data.DataFetcher<Model> {
        private final Model model;

        IdentityFetcher(Model model) {
            this.model = model;
        }

        @Override
        public Class<Model> getDataClass() {
            // Reports the model's runtime class, so the model must be non-null.
            return (Class<Model>) model.getClass();
        }

        @Override
        public com.bumptech.glide.load.DataSource getDataSource() {
            return com.bumptech.glide.load.DataSource.LOCAL;
        }

        @Override
        public void loadData(com.bumptech.glide.Priority priority,
                             com.bumptech.glide.load.data.DataFetcher.DataCallback<? super Model> callback) {
            // Delivers synchronously on the calling thread, which leaves nothing for cleanup or
            // cancel to undo.
            callback.onDataReady(model);
        }

        @Override
        public void cleanup() {
            // Do nothing.
        }

        @Override
        public void cancel() {
            // Do nothing.
        }
    }
}
