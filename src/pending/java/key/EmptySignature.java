package key;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

/**
 * Single shared key with no equals override, so equality is identity on INSTANCE.
 */
public final class EmptySignature implements Key {

    private static final EmptySignature INSTANCE = new EmptySignature();

    private EmptySignature() {

    }


    public static EmptySignature getInstance() {
        return INSTANCE;
    }

    /**
     * Adds no bytes, so the digest is left unchanged.
     */
    @Override
    public void updateDigest(MessageDigest messageDigest) {

    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
