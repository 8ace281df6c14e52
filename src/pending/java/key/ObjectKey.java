package key;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

public final class ObjectKey implements Key {
    private final Object object;

    public ObjectKey( Object object) {
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDigest( MessageDigest messageDigest) {
        // The digest uses toString, while equals uses object.equals. Two unequal objects with the
        // same string give the same digest.
        messageDigest.update(object.toString().getBytes(Key.CHARSET));
    }

    /**
     * Both equals and hashCode come from the wrapped object, so that object needs a consistent
     * pair.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }


    @Override
    public int hashCode() {
        return object.hashCode();
    }


    @Override
    public String toString() {
        return "ObjectKey{" + "object="+object+'}';
    }
}
