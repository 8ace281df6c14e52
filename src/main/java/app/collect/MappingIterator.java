/*
 * Converts each element of a source iterator with the mapper, one source element per produced
 * element. It reports more elements exactly while the source does.
 */
package app.collect;

import java.util.Iterator;

import functional.Mapper;

import app.iter.SimpleIterator;

public class MappingIterator<T, R> extends SimpleIterator<R> {

  private final Iterator<? extends T> source;

  private final Mapper<? super T, ? extends R> mapper;

  public MappingIterator(Iterator<? extends T> source, Mapper<? super T, ? extends R> mapper) {
    this.source = source;
    this.mapper = mapper;
  }

  @Override
  public R computeElement() {
    // Each call advances the source by exactly one element.
    return mapper.apply(source.next());
  }

  @Override
  public boolean hasNext() {
    return source.hasNext();
  }

}
