/*
 * Lazily wraps another iterator and yields only the elements the predicate accepts, looking one
 * matching element ahead. hasNext runs the search and caches its outcome in peeked, nextFound and
 * nextValue. next hands out that cached element and clears peeked, so the following hasNext
 * searches again.
 */
package app.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

import functional.Predicate;

public class FilterIterator<T> implements Iterator<T> {

  private final Iterator<? extends T> source;

  private final Predicate<? super T> predicate;

  /**
   * True while nextFound and nextValue describe an element that was searched for but not yet
   * returned by next.
   */
  private boolean peeked;

  private boolean nextFound;

  private T nextValue;

  public FilterIterator(Iterator<? extends T> source, Predicate<? super T> predicate) {
    this.source = source;
    this.predicate = predicate;
  }

  // Advances the source to the next element accepted by the predicate.
  private void findNext() {
    for (;;) {
      if (!source.hasNext()) {
        nextFound = false;
        break;
      }
      nextValue = source.next();
      // Rejected elements are skipped. A source with no matching elements leaves nextFound false.
      if (predicate.test(nextValue)) {
        nextFound = true;
        break;
      }
    }
  }

  @Override
  public boolean hasNext() {
    if (!peeked) {
      findNext();
      peeked = true;
    }
    return nextFound;
  }

  @Override
  public T next() {
    if (!peeked) {
      // hasNext already sets nextFound and peeked; this assignment stores the same value again.
      nextFound = hasNext();
    }
    if (!nextFound) {
      throw new NoSuchElementException();
    }
    peeked = false;
    return nextValue;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("remove not supported");
  }

}
