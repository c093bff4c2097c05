package fi.valnotia.utils.parse;

import java.util.Optional;
import java.util.function.Function;

public final class ParseUtils {

	private ParseUtils() {
	}

	/**
	 * The parser's result, or empty when the input is null or the parser throws.
	 */
	public static <T> Optional<T> tryParse(String value, Function<String, T> parser) {
		if (value == null) {
			return Optional.empty();
		}
		try {
			return Optional.ofNullable(parser.apply(value));
		} catch (RuntimeException e) {
			return Optional.empty();
		}
	}

	public static Optional<Integer> tryParseInt(String value) {
		return tryParse(value, Integer::parseInt);
	}
}
