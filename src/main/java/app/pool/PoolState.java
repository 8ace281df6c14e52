/*
 * Accepts the released flag from its pool and discards it, so setReleased has no effect.
 */
package app.pool;

/**
 * What a pooled object hands its pool; FactoryPools tells it on acquire and release whether it is
 * released. Nothing reads that back, so it keeps nothing.
 */
public class PoolState {

    public void setReleased(boolean released) {
    }
}
