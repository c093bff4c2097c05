package fi.valnotia.utils.attribute;

import java.util.Optional;

/**
 * A named, typed value slot. Subclasses decide where the value lives.
 */
public abstract class TypedAttribute<T> {

	/**
	 * Puts the value seen before {@link TypedAttribute#setForScope(Object)} back on close.
	 */
	@FunctionalInterface
	public interface ValueRestorer<T> extends AutoCloseable {
		@Override
		void close();
	}

	private final String name;
	private final Class<T> type;

	protected TypedAttribute(String name, Class<T> type) {
		this.name = name;
		this.type = type;
	}

	public String name() {
		return name;
	}

	public Class<T> type() {
		return type;
	}

	public abstract Optional<T> get();

	/**
	 * Sets the value; null removes it.
	 */
	public abstract void set(T value);

	/**
	 * Sets the value until the returned restorer is closed, which puts the previous value (or none)
	 * back. Goes through get and set, so overriding them is enough for subclasses.
	 */
	public ValueRestorer<T> setForScope(T value) {
		T previous = get().orElse(null);
		set(value);
		return () -> set(previous);
	}

	@Override
	public String toString() {
		return "%s[%s]".formatted(getClass().getSimpleName(), name);
	}
}
