/*
 * Cache of load paths keyed by data, resource and transcode class, with every map access guarded
 * by the map's lock. put stores a path and replaces null with a shared empty path. getLoadPath
 * therefore returns null for a combination that was never stored and the empty path for one known
 * to have no path, and isEmptyLoadPath tells the two apart. Lookups reuse one key object instead
 * of allocating a key on each call.
 */
package app.codec.registry;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import load.ResourceDecoder;
import transcode.UnitTranscoder;
import util.MultiClassKey;

public class LoadPathCache {

  private static final LoadPath<?, ?, ?> EMPTY_LOAD_PATH = new LoadPath<>(
      Object.class,
      Object.class,
      Object.class,
      Collections
          .singletonList(
              new DecodePath<>(
                  Object.class,
                  Object.class,
                  Object.class,
                  Collections.<ResourceDecoder<Object, Object>>emptyList(),
                  new UnitTranscoder<>(),
                  null)),
      null);

  private final androidx.collection.a_2<MultiClassKey, LoadPath<?, ?, ?>> cache = new androidx.collection.a_2<>();
  private final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();

  private MultiClassKey obtainKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
    // Taking the shared key leaves the slot null, so two concurrent lookups never change the same
    // key; a caller that finds the slot empty builds its own key.
    MultiClassKey key = reusableKey.getAndSet(null);
    if (key == null) {
      key = new MultiClassKey();
    }
    key.set(dataClass, resourceClass, transcodeClass);
    return key;
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> getLoadPath(
      Class<Data> dataClass,
      Class<TResource> resourceClass,
      Class<Transcode> transcodeClass) {
    final MultiClassKey key = obtainKey(dataClass, resourceClass, transcodeClass);
    final LoadPath<Data, TResource, Transcode> result;
    synchronized (cache) {
      result = (LoadPath<Data, TResource, Transcode>) cache.get(key);
    }
    // Puts whichever key was used back in the slot for the next lookup.
    reusableKey.set(key);
    return result;
  }

  public boolean isEmptyLoadPath(@Nullable LoadPath<?, ?, ?> path) {
    return EMPTY_LOAD_PATH.equals(path);
  }

  /**
   * Stores the load path for the given classes.
   * A {@code null} load path is stored as the empty load path.
   */
  public void put(
      Class<?> dataClass,
      Class<?> resourceClass,
      Class<?> transcodeClass,
      LoadPath<?, ?, ?> loadPath) {
    synchronized (cache) {
      // A fresh key goes into the map, since the reusable key is changed on every lookup.
      cache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass),
          loadPath == null ? EMPTY_LOAD_PATH : loadPath);
    }
  }
}
