/*
 * Buffers one element ahead. Subclasses implement computeNext to set hasNextValue and nextValue.
 * hasNext computes the first element only once, and next returns the buffered value after
 * computing its successor.
 */
package app.iter;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class LookaheadIterator<T> implements Iterator<T> {

    protected boolean prepared;
    protected boolean hasNextValue;
    protected T nextValue;

    protected abstract void computeNext();

    @Override
    public boolean hasNext() {
        if (!prepared) {
            computeNext();
            prepared = true;
        }
        return hasNextValue;
    }

    @Override
    public T next() {
        if (!prepared) {
            hasNext();
        }
        if (!hasNextValue) {
            throw new NoSuchElementException();
        }

        T currentValue = this.nextValue;
        computeNext();
        if (!hasNextValue) {
            // Drops the reference to the last returned element once the sequence has ended.
            this.nextValue = null;
        }
        return currentValue;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove not supported");
    }
}
