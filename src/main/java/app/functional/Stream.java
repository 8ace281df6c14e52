/*
 * Chains iterator wrappers: filter, map and sorted each return a new Stream over a wrapper of the
 * current iterator, and toList or next pull elements through it. Every derived stream shares the
 * one source iterator, so a stream can be consumed only once. Reading from one stage also advances
 * the others.
 */
package app.functional;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.collect.FilterIterator;
import app.collect.MappingIterator;
import app.collect.SortedIterator;
import app.iter.LazyIterator;
import functional.Mapper;
import functional.Predicate;
import com.annimon.stream.internal.Params;

public class Stream<T> implements Closeable {
    public Stream<T> filter(Predicate<? super T> predicate) {
        return new Stream<>(parent, new FilterIterator<>(iterator, predicate));
    }

    /**
     * Optional.of throws on null, so a null element produced by the iterator ends in a
     * NullPointerException here.
     */
    public Optional<T> next() {
        return iterator.hasNext()
            ? Optional.of(iterator.next())
            : Optional.empty();
    }

    public <R> Stream<R> map(Mapper<? super T, ? extends R> mapper) {
        return new Stream<>(parent, new MappingIterator<>(iterator, mapper));
    }

    public Stream<T> sorted(Comparator<? super T> comparator) {
        return new Stream<>(parent, new SortedIterator<>(iterator, comparator));
    }

    /**
     * Drains the iterator, so a later next or toList finds nothing left.
     */
    public List<T> toList() {
        List<T> list = new ArrayList<>();
        while (iterator.hasNext()) list.add(iterator.next());
        return list;
    }

    /**
     * Holds no resources, so closing does nothing.
     */
    @Override
    public void close() {
    }

    private Params parent;
    private final Iterator<? extends T> iterator;

    // The params argument is accepted but not stored.
    Stream(Params parent, Iterator<? extends T> iterator) {
        this.iterator = iterator;
    }

    private Stream(Iterable<? extends T> iterable) {
        this(null, new LazyIterator<T>(iterable));
    }

    /**
     * Rejects a null iterable right away, before any wrapping.
     */
    public static <T> Stream<T> of(Iterable<? extends T> iterable) {
        return new Stream<>(ObjectUtils.requireNonNull(iterable));
    }
}
