package app.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SynchronizedPool;

/**
 * Provides factory methods for obtaining a variety of different pools, with a variety of
 * different behavior.
 */
public final class FactoryPools {

    /**
     * One shared instance serves every element type because it never touches its argument;
     * noOpResetter casts it.
     */
    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
            // Do nothing.
        }
    };


    public interface Factory<T> {

        /** Creates a new instance. */
        T create();
    }


    public interface Resetter<T> {

        /** Reset the given object. */
        void reset(T object);
    }

    /**
     * Allows objects to easily keep track of whether or not they are currently acquired from a
     * pool.
     */
    public interface Poolable {

        /**
         * Returns the {@link PoolState} containing whether or not this object
         *     has been acquired from a pool.
         */
        PoolState getPoolState();
    }


    /**
     * Poolable elements still get their released flag kept up by PoolWrapper; nothing else is
     * reset.
     */
    private static <T extends Poolable> Pool<T> wrapPool(
            Pool<T> pool, Factory<T> factory) {
        return wrapPoolWithReset(pool, factory, FactoryPools.<T>noOpResetter());
    }

    private static <T> Pool<T> wrapPoolWithReset(
            Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new PoolWrapper<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> noOpResetter() {
        return (Resetter<T>) NO_OP_RESETTER;
    }

    /**
     * Returns a {@link ObjectPool} that uses the given {@link Factory} to create
     * new objects as necessary.
     *
     * @param poolSize The total size of the pool.
     */
    public static <T extends Poolable> Pool<T> createPool(int poolSize, Factory<T> factory) {
        return wrapPool(new SynchronizedPool<T>(poolSize), factory);
    }

    /**
     * Returns a {@link ObjectPool} for ArrayLists with a size of 20.
     */
    public static <T> Pool<List<T>> createDefaultListPool() {
        return createListPool(20);
    }

    /**
     * Returns a {@link ObjectPool} for ArrayLists that clears each list when it is released.
     */
    public static <T> Pool<List<T>> createListPool(int initialSize) {
        // Each list is cleared on release, so callers that stop using a list after releasing it
        // get it back empty.
        return wrapPoolWithReset(new SynchronizedPool<List<T>>(initialSize),
                new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return new ArrayList<T>();
                    }
                }, new Resetter<List<T>>() {
                    @Override
                    public void reset(List<T> object) {
                        object.clear();
                    }
                });
    }

    /**
     * Adds creation on an empty pool, a reset on release and the Poolable released flag around a
     * plain ObjectPool.
     */
    private static final class PoolWrapper<T> implements Pool<T> {
        private final Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        PoolWrapper(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(T element) {
            // The flag is set and the resetter runs before the element reaches the pool, even if
            // the pool then refuses it; the return value reports that.
            if (element instanceof Poolable) {
                ((Poolable) element).getPoolState().setReleased(true);
            }
            resetter.reset(element);
            return pool.release(element);
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            // A null from the underlying pool means it has nothing to hand out, so a fresh object
            // is created; acquire returns null only if the factory does.
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            if (result instanceof Poolable) {
                ((Poolable) result).getPoolState().setReleased(false);
            }
            return result;
        }
    }
}
