package fi.valnotia.utils.collection;

import java.util.List;
import java.util.Optional;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * The first element; empty for a null or empty list (or a null first element).
	 */
	public static <T> Optional<T> first(List<T> list) {
		return list == null || list.isEmpty() ? Optional.empty() : Optional.ofNullable(list.get(0));
	}
}
