/*
 * Wraps any `HasValueGetterSetter` so that reads take a shared read lock and writes take an
 * exclusive write lock. This lets many readers run together, while a writer waits for them and
 * blocks new ones. The factory `of` adapts a supplier and consumer pair into the wrapped object.
 */
package fi.valnotia.ai.vaadin.entity;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class ConcurrentValueGetterSetter<V> implements HasValueGetterSetter<V>
{
    /**
     * Each wrapper has its own lock. It orders only calls made through this wrapper, not direct
     * calls on the delegate.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final HasValueGetterSetter<V> valueGetterSetter;

    public ConcurrentValueGetterSetter(HasValueGetterSetter<V> valueGetterSetter)
    {
        this.valueGetterSetter = valueGetterSetter;
    }

    @Override
    public final V getValue()
    {
        lock.readLock().lock();

        try {
            return this.valueGetterSetter.getValue();

        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public final void setValue(V value)
    {
        lock.writeLock().lock();

        try {
            this.valueGetterSetter.setValue(value);

        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Adapts the supplier to `getValue` and the consumer to `setValue`. Both are then guarded by
     * the same lock.
     */
    public static <TVal> ConcurrentValueGetterSetter<TVal> of(Supplier<TVal> getValue, Consumer<TVal> setValue)
    {
        return new ConcurrentValueGetterSetter<TVal>(new HasValueGetterSetter<>()
        {
            @Override
            public TVal getValue()
            {
                return getValue.get();
            }

            @Override
            public void setValue(TVal value)
            {
                setValue.accept(value);
            }
        });
    }
}
