/*
 * Subclasses supply hasNext and computeElement; next checks hasNext first and throws
 * NoSuchElementException when the sequence is exhausted.
 */
package app.iter;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class SimpleIterator<T> implements Iterator<T> {

    public abstract T computeElement();

    @Override
    public final T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T nextValue = computeElement();
        return nextValue;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove not supported");
    }
}
