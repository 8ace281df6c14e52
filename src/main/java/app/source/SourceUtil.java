/*
 * Static helpers: identityHash delegates to hashCode, and isDisabled always returns false.
 */
package app.source;

public final class SourceUtil {

    public static int identityHash(Source source) {
        return source.hashCode();
    }

    public static boolean isDisabled(Source source) {
        return false;
    }
}
