/*
 * Wraps another value getter/setter so every access goes through one read-write lock. Several
 * getValue calls may run at once, but a setValue call excludes all other reads and writes on the
 * same wrapper. The static factory builds the wrapped delegate from a supplier and a consumer.
 */
package fi.valnotia.ai.vaadin.cs;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class ConcurrentValueGetterSetter<V> implements HasValueGetterSetter<V> {

    /**
     * Each wrapper has its own lock, so two wrappers around the same delegate do not exclude each
     * other.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final HasValueGetterSetter<V> valueGetterSetter;

    public ConcurrentValueGetterSetter(HasValueGetterSetter<V> valueGetterSetter) {
        this.valueGetterSetter = valueGetterSetter;
    }

    @Override
    public final V getValue() {
        lock.readLock().lock();
        try {
            return valueGetterSetter.getValue();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public final void setValue(V value) {
        lock.writeLock().lock();
        try {
            valueGetterSetter.setValue(value);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The given supplier and consumer are called while this wrapper's lock is held, the read lock
     * for get and the write lock for set.
     */
    public static <TVal> ConcurrentValueGetterSetter<TVal> of(Supplier<TVal> getValue, Consumer<TVal> setValue) {
        return new ConcurrentValueGetterSetter<TVal>(new HasValueGetterSetter<TVal>() {
            @Override
            public TVal getValue() {
                return getValue.get();
            }

            @Override
            public void setValue(TVal value) {
                setValue.accept(value);
            }
        }
        );
    }
}
