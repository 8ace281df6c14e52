package facebook;

/**
 * Defines where posts are published
 */
public enum ShareTarget {
    /**
     * The ordinal is the stored "where to" index and the position in facebook_stream_targets, so
     * the order must not change.
     */
    ShareOnTimeline,
    ShareInGroup,
    ShareOnPage,
}
