package fi.valnotia.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import fi.valnotia.utils.attribute.TypedAttribute;

/**
 * A thread-bound context of one request or piece of work. It holds named values (the values of
 * {@link fi.valnotia.utils.attribute.ContextAttribute}s among them) and the attributes registered
 * with it. A captured context can be installed on other threads, which then share its values.
 */
public final class ContextUtils {

	private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

	private static final ContextCloser NO_OP = () -> {
	};

	private ContextUtils() {
	}

	/**
	 * Closes what {@link ContextUtils#ensureContext()} opened: puts the thread's previous context
	 * (or none) back.
	 */
	@FunctionalInterface
	public interface ContextCloser extends AutoCloseable {
		@Override
		void close();
	}

	public static final class Context {

		private final Map<String, Object> values = new LinkedHashMap<>();
		private final Map<String, TypedAttribute<?>> attributes = new LinkedHashMap<>();

		public synchronized Object get(String key) {
			return values.get(key);
		}

		public synchronized void put(String key, Object value) {
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
		}

		public synchronized void remove(String key) {
			values.remove(key);
		}

		/**
		 * Returns the value under the key, computing and storing it first if there is none. The
		 * supplier runs at most once per context and key (unless it returns null, which is not
		 * stored); it may itself use this context.
		 */
		public synchronized <T> T computeIfAbsent(String key, Class<T> type, Supplier<T> supplier) {
			Object value = values.get(key);
			if (value == null) {
				value = supplier.get();
				if (value != null) {
					values.put(key, value);
				}
			}
			return type.cast(value);
		}

		/**
		 * Ties an attribute to this context, so {@link #getAttributes()} lists it. The first
		 * attribute registered under a name stands for that name.
		 */
		public synchronized void register(TypedAttribute<?> attribute) {
			attributes.putIfAbsent(attribute.name(), attribute);
		}

		/**
		 * The attributes registered with this context, in registration order (a copy).
		 */
		public synchronized List<TypedAttribute<?>> getAttributes() {
			return new ArrayList<>(attributes.values());
		}

		/**
		 * A new context holding this one's values and attributes as they are now.
		 */
		synchronized Context copy() {
			Context copy = new Context();
			copy.values.putAll(values);
			copy.attributes.putAll(attributes);
			return copy;
		}
	}

	/**
	 * The current thread's context, or null when there is none.
	 */
	public static Context getContext() {
		return CURRENT.get();
	}

	/**
	 * Opens a new context if the thread has none; otherwise the current one stays and the closer
	 * does nothing, so nested calls share the outermost context.
	 */
	public static ContextCloser ensureContext() {
		if (CURRENT.get() != null) {
			return NO_OP;
		}
		return install(new Context());
	}

	/**
	 * Makes the given (typically captured) context the thread's current one until the closer is
	 * closed, which puts the previous context back. With null it acts as {@link #ensureContext()}.
	 */
	public static ContextCloser ensureContext(Context context) {
		if (context == null) {
			return ensureContext();
		}
		if (CURRENT.get() == context) {
			return NO_OP;
		}
		return install(context);
	}

	private static ContextCloser install(Context context) {
		Context previous = CURRENT.get();
		CURRENT.set(context);
		return () -> {
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		};
	}

	/**
	 * Wraps an executor so each task runs in a copy of the context that was current when it was
	 * submitted: the values set at submit time, whatever the submitting thread sets afterwards.
	 */
	public static Executor makeContextAware(Executor executor) {
		return task -> {
			Context current = getContext();
			Context context = current == null ? null : current.copy();
			executor.execute(() -> {
				try (ContextCloser c = ensureContext(context)) {
					task.run();
				}
			});
		};
	}

	/**
	 * Puts a value into the current context; without a context nothing is kept.
	 */
	public static void put(String key, Object value) {
		Context context = getContext();
		if (context != null) {
			context.put(key, value);
		}
	}

	/**
	 * The current context's value under the key, computed once per context. Without a context the
	 * supplier is called every time.
	 */
	public static <T> T computeIfAbsent(String key, Class<T> type, Supplier<T> supplier) {
		Context context = getContext();
		if (context == null) {
			return supplier.get();
		}
		return context.computeIfAbsent(key, type, supplier);
	}

	/**
	 * Ties an attribute to the current context (see {@link Context#getAttributes()}); without a
	 * context it does nothing.
	 */
	public static void register(TypedAttribute<?> attribute) {
		Context context = getContext();
		if (context != null) {
			context.register(attribute);
		}
	}
}
