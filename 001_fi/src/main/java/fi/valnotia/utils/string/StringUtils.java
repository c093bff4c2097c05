package fi.valnotia.utils.string;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * True when the string is not null and holds at least one non-whitespace character.
	 */
	public static boolean hasText(String s) {
		return s != null && !s.isBlank();
	}

	/**
	 * True when the string is null or "" (whitespace counts as content).
	 */
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
