package app.media;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * A value that can be read at any time and observed for changes. Observers get the current value
 * first, then every later one.
 */
public class ObservableValue<T> {
    private final BehaviorSubject<T> subject;

    public ObservableValue(T initial) {
        subject = BehaviorSubject.createDefault(initial);
    }

    public T get() {
        return subject.getValue();
    }

    public T value() {
        return get();
    }

    public T getValue() {
        return get();
    }

    public void set(T value) {
        subject.onNext(value);
    }

    public void setValue(T value) {
        set(value);
    }

    public Observable<T> observe() {
        return subject.hide();
    }

    public Observable<T> asObservable() {
        return observe();
    }

    public Observable<T> asFlow() {
        return observe();
    }
}
