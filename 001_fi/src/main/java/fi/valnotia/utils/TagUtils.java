package fi.valnotia.utils;

import java.time.LocalDate;
import java.util.function.Supplier;

/**
 * Replaces ${Name} placeholders (the syntax the task-chain values leave for unknown names) with
 * tag values.
 */
public final class TagUtils {

	/**
	 * A named placeholder; the value is read each time tags are replaced.
	 */
	public record Tag(String name, Supplier<String> value) {

		public String placeholder() {
			return "${%s}".formatted(name);
		}
	}

	/**
	 * ${Timestamp}: today's date in Helsinki as an ISO date (yyyy-MM-dd).
	 */
	public static final Tag TIMESTAMP = new Tag("Timestamp", () -> LocalDate.now(DateUtils.ZONE_HELSINKI).toString());

	private TagUtils() {
	}

	public static Tag tag(String name, String value) {
		return new Tag(name, () -> value);
	}

	/**
	 * Replaces every placeholder of the given tags; other text, other placeholders among it, stays
	 * as it is. Null stays null.
	 */
	public static String replaceTags(String text, Tag... tags) {
		if (text == null) {
			return null;
		}
		String result = text;
		for (Tag tag : tags) {
			if (result.contains(tag.placeholder())) {
				result = result.replace(tag.placeholder(), String.valueOf(tag.value().get()));
			}
		}
		return result;
	}
}
