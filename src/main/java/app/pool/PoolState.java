package app.pool;

/**
 * Tells whether a pooled object is currently released to its pool; FactoryPools sets the flag on
 * acquire and release.
 */
public class PoolState {

    private volatile boolean released;

    public void setReleased(boolean released) {
        this.released = released;
    }
}
