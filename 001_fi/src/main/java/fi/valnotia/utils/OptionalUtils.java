/*
 * Collects the present values of several Optionals.
 */
package fi.valnotia.utils;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

public final class OptionalUtils {

	private OptionalUtils() {
	}

	/**
	 * The present values, in argument order.
	 */
	@SafeVarargs
	public static <T> Stream<T> stream(Optional<? extends T>... optionals) {
		// Each Optional streams zero or one element, and streams are lazy, so getFirst stops at
		// the first present value.
		return Arrays.stream(optionals).flatMap(Optional::stream);
	}

	/**
	 * The first present value.
	 */
	@SafeVarargs
	public static <T> Optional<T> getFirst(Optional<? extends T>... optionals) {
		return OptionalUtils.<T>stream(optionals).findFirst();
	}
}
