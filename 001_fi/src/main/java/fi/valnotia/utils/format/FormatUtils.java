package fi.valnotia.utils.format;

import java.util.IllegalFormatException;

public final class FormatUtils {

	private FormatUtils() {
	}

	/**
	 * String.format, except that without arguments the template is returned as it is (a '%' in
	 * it is then plain text), and a template the arguments do not fit is returned unformatted.
	 */
	public static String format(String template, Object... args) {
		if (template == null || args == null || args.length == 0) {
			return template;
		}
		try {
			return template.formatted(args);
		} catch (IllegalFormatException e) {
			return template;
		}
	}

	/**
	 * Caps the text at maxLength characters; a cut text ends with an ellipsis (…) within that
	 * length. Null stays null.
	 */
	public static String truncatePretty(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		if (maxLength <= 0) {
			return "";
		}
		return text.substring(0, maxLength - 1) + "…";
	}
}
