/*
 * Registry of decoders grouped into named buckets, where the order of bucket names sets lookup
 * priority. add files each decoder with its data and resource classes under a bucket, and a bucket
 * name that is new goes to the end of the order. reorder moves chosen buckets to the front. Both
 * lookups walk the buckets in that order and the entries within each in insertion order, so
 * decoders from earlier buckets come first. add, both lookups and reorder synchronize on the
 * instance, which guards keys and entries together.
 */
package app.codec.registry;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import load.ResourceDecoder;

public class DecoderRegistry {
    /**
     * Bucket order used by both lookups.
     */
    private final List<String> keys = new ArrayList();
    private final Map<String, List<DecoderRegistry.DecoderEntry<?, ?>>> entries = new HashMap();

    public DecoderRegistry() {
    }

    /**
     * Adds the bucket name to the end of the order the first time it is seen and creates its empty
     * list, so any bucket that holds an entry has a position in the order.
     */
    private synchronized List<DecoderRegistry.DecoderEntry<?, ?>> getOrAddEntryList(@NonNull String bucket) {
        if (!this.keys.contains(bucket)) {
            this.keys.add(bucket);
        }

        List<DecoderRegistry.DecoderEntry<?, ?>> entries = this.entries.get(bucket);
        if (entries == null) {
            entries = new ArrayList();
            this.entries.put(bucket, entries);
        }

        return (List)entries;
    }

    public synchronized <T, R> void add(@NonNull String bucket, @NonNull ResourceDecoder<T, R> transcoder, @NonNull Class<T> dataClass, @NonNull Class<R> resourceClass) {
        this.getOrAddEntryList(bucket).add(new DecoderRegistry.DecoderEntry(dataClass, resourceClass, transcoder));
    }

    @NonNull
    public synchronized <T, R> List<ResourceDecoder<T, R>> getTranscoders(@NonNull Class<T> dataClass, @NonNull Class<R> resourceClass) {
        List<ResourceDecoder<T, R>> transcoders = new ArrayList();
        Iterator keyIterator = this.keys.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            List<?> decoderEntries = (List)this.entries.get(key);
            if (decoderEntries != null) {
                Iterator entryIterator = decoderEntries.iterator();

                while(entryIterator.hasNext()) {
                    DecoderRegistry.DecoderEntry<?, ?> entry = (DecoderRegistry.DecoderEntry)entryIterator.next();
                    if (entry.matches(dataClass, resourceClass)) {
                        transcoders.add((ResourceDecoder<T, R>) entry.transcoder);
                    }
                }
            }
        }

        return transcoders;
    }

    /**
     * Same walk as getTranscoders, but each matching resource class is kept once, in first-seen
     * order.
     */
    public synchronized <T, R> List<Class<R>> getTranscodedClasses(@NonNull Class<T> dataClass, @NonNull Class<R> resourceClass) {
        List<Class<R>> classes = new ArrayList();
        Iterator keyIterator = this.keys.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            List<?> decoderEntries = (List)this.entries.get(key);
            if (decoderEntries != null) {
                Iterator entryIterator = decoderEntries.iterator();

                while(entryIterator.hasNext()) {
                    DecoderRegistry.DecoderEntry<?, ?> entry = (DecoderRegistry.DecoderEntry)entryIterator.next();
                    if (entry.matches(dataClass, resourceClass) && !classes.contains(entry.resourceClass)) {
                        classes.add((Class<R>) entry.resourceClass);
                    }
                }
            }
        }

        return classes;
    }

    /**
     * Puts the given names first in the given order, then each earlier name missing from that list
     * in its old order; e.g. the old order [a, b, c] with reorder([c, x]) becomes [c, x, a, b]. A
     * name with no entries, such as x, is passed over by lookups because its list is null.
     */
    public synchronized void reorder(@NonNull List<String> keys) {
        List<String> previousKeys = new ArrayList(this.keys);
        this.keys.clear();
        Iterator keyIterator = keys.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            this.keys.add(key);
        }

        keyIterator = previousKeys.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            if (!keys.contains(key)) {
                this.keys.add(key);
            }
        }

    }

    private static class DecoderEntry<T, R> {
        private final Class<T> dataClass;
        final Class<R> resourceClass;
        final ResourceDecoder<T, R> transcoder;

        public DecoderEntry(@NonNull Class<T> dataClass, @NonNull Class<R> resourceClass, @NonNull ResourceDecoder<T, R> transcoder) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.transcoder = transcoder;
        }

        /**
         * Matches when the registered data class accepts the requested data class and the
         * registered resource class fits the requested resource class; e.g. an entry for Object
         * data and String resources matches a request for Integer and CharSequence, but not one
         * for String and Integer.
         */
        public boolean matches(@NonNull Class<?> dataClass, @NonNull Class<?> resourceClass) {
            return this.dataClass.isAssignableFrom(dataClass) && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }
}
