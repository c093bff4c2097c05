package fi.valnotia.utils.attribute;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Supplier;

import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.ContextUtils.Context;

/**
 * Attribute whose value is kept in the current {@link ContextUtils} context under its name, so
 * every thread running in the same context sees it. Without a current context nothing is kept:
 * set does nothing and get is empty.
 */
public class ContextAttribute<T> extends TypedAttribute<T> {

	public ContextAttribute(String name, Class<T> type) {
		super(name, type);
	}

	@Override
	public Optional<T> get() {
		Context context = ContextUtils.getContext();
		if (context == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(type().cast(context.get(name())));
	}

	@Override
	public void set(T value) {
		Context context = ContextUtils.getContext();
		if (context == null) {
			return;
		}
		context.register(this);
		if (value == null) {
			context.remove(name());
		} else {
			context.put(name(), value);
		}
	}

	public T getOrThrow() {
		return get().orElseThrow(() -> new NoSuchElementException("No value for %s in the current context".formatted(name())));
	}

	/**
	 * Returns the context's value, computing and storing it once per context. Without a context
	 * the supplier is called every time.
	 */
	public T computeIfAbsent(Supplier<T> supplier) {
		Context context = ContextUtils.getContext();
		if (context == null) {
			return supplier.get();
		}
		context.register(this);
		return context.computeIfAbsent(name(), type(), supplier);
	}
}
