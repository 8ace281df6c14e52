/*
 * Yields the source's elements in comparator order. The full list is held in memory until
 * iteration ends. Collections.sort is stable, so elements that compare equal keep their source
 * order.
 */
package app.collect;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import com.annimon.stream.internal.Operators;

import app.iter.LookaheadIterator;

public class SortedIterator<T> extends LookaheadIterator<T> {

  private final Iterator<? extends T> source;

  private final Comparator<? super T> comparator;

  private Iterator<T> sortedIterator;

  public SortedIterator(Iterator<? extends T> source, Comparator<? super T> comparator) {
    this.source = source;
    this.comparator = comparator;
  }

  // The whole source is drained and sorted on the first call.
  @Override
  protected void computeNext() {
    // prepared is inherited from LookaheadIterator. The list is built only while it is false;
    // later calls just step through the sorted list.
    if (!prepared) {
      List<T> list = Operators.toList(source);
      Collections.sort(list, comparator);
      sortedIterator = list.iterator();
    }
    // Fills the inherited lookahead slots: the next sorted element, or hasNextValue false once the
    // list is exhausted.
    hasNextValue = sortedIterator.hasNext();
    if (hasNextValue) {
      nextValue = sortedIterator.next();
    }
  }

}
