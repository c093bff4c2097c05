package fi.valnotia.utils;

public final class NullSafetyUtils {

	private NullSafetyUtils() {
	}

	/**
	 * The first non-null value, or null when all are null.
	 */
	@SafeVarargs
	public static <T> T denull(T... values) {
		for (T value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}
}
