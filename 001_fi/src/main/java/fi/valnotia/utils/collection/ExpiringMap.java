package fi.valnotia.utils.collection;

import java.time.Duration;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A thread-safe map whose entries expire a fixed time after they were put. With a maximum size,
 * putting more entries first drops the expired ones and then the oldest.
 */
public class ExpiringMap<K, V> {

	private record Entry<V>(V value, long expiresAt) {

		boolean isExpired(long now) {
			return now - expiresAt >= 0;
		}
	}

	private final ConcurrentHashMap<K, Entry<V>> entries = new ConcurrentHashMap<>();
	private final long ttlNanos;
	private final int maxSize;

	public ExpiringMap(Duration ttl) {
		this(ttl, Integer.MAX_VALUE);
	}

	public ExpiringMap(Duration ttl, int maxSize) {
		this.ttlNanos = ttl.toNanos();
		this.maxSize = maxSize;
	}

	/**
	 * The value, or null when there is none or it has expired.
	 */
	public V get(K key) {
		Entry<V> entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.isExpired(System.nanoTime())) {
			entries.remove(key, entry);
			return null;
		}
		return entry.value();
	}

	public void put(K key, V value) {
		entries.put(key, newEntry(value));
		enforceMaxSize();
	}

	public V remove(K key) {
		Entry<V> entry = entries.remove(key);
		return entry == null || entry.isExpired(System.nanoTime()) ? null : entry.value();
	}

	public void clear() {
		entries.clear();
	}

	/**
	 * Atomically returns the live value or computes, stores and returns a new one. The function
	 * must not use this map.
	 */
	public V computeIfAbsent(K key, Function<? super K, ? extends V> function) {
		Entry<V> entry = entries.compute(key, (k, existing) -> {
			if (existing != null && !existing.isExpired(System.nanoTime())) {
				return existing;
			}
			V value = function.apply(k);
			return value == null ? null : newEntry(value);
		});
		enforceMaxSize();
		return entry == null ? null : entry.value();
	}

	/**
	 * Returns the live value or loads and stores a new one. The loader runs outside any lock, so
	 * concurrent callers may each load; the last one stored wins. A null result is not stored.
	 */
	public V getOrLoad(K key, Supplier<? extends V> loader) {
		V value = get(key);
		if (value == null) {
			value = loader.get();
			if (value != null) {
				put(key, value);
			}
		}
		return value;
	}

	/**
	 * Drops expired entries.
	 */
	public void cleanup() {
		long now = System.nanoTime();
		entries.entrySet().removeIf(e -> e.getValue().isExpired(now));
	}

	private Entry<V> newEntry(V value) {
		return new Entry<>(value, System.nanoTime() + ttlNanos);
	}

	private void enforceMaxSize() {
		if (entries.size() <= maxSize) {
			return;
		}
		cleanup();
		while (entries.size() > maxSize) {
			entries.entrySet().stream()
					.min(Comparator.comparingLong((Map.Entry<K, Entry<V>> e) -> e.getValue().expiresAt()))
					.ifPresent(e -> entries.remove(e.getKey(), e.getValue()));
		}
	}
}
