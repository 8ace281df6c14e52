/*
 * Ordered list of resource encoders keyed by resource class. register appends an entry. getEncoder
 * scans in registration order and returns the first encoder whose class is the requested class or
 * a supertype of it, or null if none matches. Both methods synchronize on the registry.
 */
package app.codec.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import load.ResourceEncoder;

public class ResourceEncoderRegistry {
    private final List<ResourceEncoderRegistry.ResourceEncoderEntry<?>> encoders = new ArrayList();

    public ResourceEncoderRegistry() {
    }

    public synchronized <Z> void register(@NonNull Class<Z> resourceClass, @NonNull ResourceEncoder<Z> encoder) {
        this.encoders.add(new ResourceEncoderRegistry.ResourceEncoderEntry(resourceClass, encoder));
    }

    @Nullable
    public synchronized <Z> ResourceEncoder<Z> getEncoder(@NonNull Class<Z> resourceClass) {
        // The size is read once; register synchronizes on the same instance, so the list cannot
        // change during the scan.
        int size = this.encoders.size();

        for(int i = 0; i < size; ++i) {
            ResourceEncoderRegistry.ResourceEncoderEntry<?> entry = (ResourceEncoderRegistry.ResourceEncoderEntry)this.encoders.get(i);
            if (entry.handles(resourceClass)) {
                return (ResourceEncoder<Z>) entry.encoder;
            }
        }

        return null;
    }

    private static final class ResourceEncoderEntry<T> {
        private final Class<T> resourceClass;
        final ResourceEncoder<T> encoder;

        ResourceEncoderEntry(@NonNull Class<T> resourceClass, @NonNull ResourceEncoder<T> encoder) {
            this.resourceClass = resourceClass;
            this.encoder = encoder;
        }

        /**
         * E.g. an entry for CharSequence handles a request for String, but an entry for String
         * does not handle CharSequence.
         */
        boolean handles(@NonNull Class<?> resourceClass) {
            return this.resourceClass.isAssignableFrom(resourceClass);
        }
    }
}
