/*
 * Callbacks through which audio-producing sources report their lifecycle to a listener such as the
 * mixer: existing or gone, chosen to be heard next or not, heard or not, paused or resumed, and
 * which source plays when no other does.
 */
package audiosource;

/**
 * Told by the sources with audio how they come and go, so the mixer knows which one to hear.
 */
public interface AudioSourceObserver {
    /** The source exists and produces frames (they are dropped while it is not heard). */
    void onSourceAdded(AudioSource2 audioSource);

    /** The source is gone; its player is stopped. */
    void onSourceReleased(AudioSource2 audioSource);

    /** The source is chosen to be heard next. */
    void onSourceSelected(AudioSource2 audioSource);

    /** The choice of the source to be heard next is withdrawn. */
    void onSourceCleared(AudioSource2 audioSource);

    /** The source becomes the one heard. */
    void onSourcePromoted(AudioSource2 audioSource);

    /** The source stops being the one heard. */
    void onSourceRemoved(AudioSource2 audioSource);

    /**
     * Paired with onSourceResumed; the interface fixes no order between these two and the other
     * callbacks.
     */
    void onSourcePaused(AudioSource2 audioSource);

    void onSourceResumed(AudioSource2 audioSource);

    /** The source heard when no other is, or null for none. */
    void onFallbackSource(AudioSource2 audioSource);
}
