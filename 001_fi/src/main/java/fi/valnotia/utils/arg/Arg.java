package fi.valnotia.utils.arg;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named, typed argument of a triggered job. Values come in as strings (from a form) and are
 * parsed into the argument's type.
 */
public abstract class Arg<T> {

	private final String name;
	private final Class<T> type;
	private final boolean required;
	private final T defaultValue;

	protected Arg(String name, Class<T> type, boolean required, T defaultValue) {
		this.name = name;
		this.type = type;
		this.required = required;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public Class<T> getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

	/**
	 * This argument's value in the parsed arguments, or its default (null if none) when absent.
	 */
	public T get(Map<String, Object> args) {
		Object value = args == null ? null : args.get(name);
		return value == null ? defaultValue : type.cast(value);
	}

	/**
	 * Parses a non-blank, trimmed string into this argument's type.
	 */
	protected abstract T parse(String value);

	/**
	 * Parses the string values of the given arguments. Blank or missing values are left out; a
	 * blank or missing required argument throws IllegalArgumentException, as does a value that
	 * does not parse.
	 */
	public static Map<String, Object> parseStringValues(List<Arg<?>> args, Map<String, String> values) {
		Map<String, Object> result = new LinkedHashMap<>();
		for (Arg<?> arg : args) {
			String value = values.get(arg.getName());
			if (value == null || value.isBlank()) {
				if (arg.isRequired()) {
					throw new IllegalArgumentException("Missing required argument %s".formatted(arg.getName()));
				}
				continue;
			}
			result.put(arg.getName(), arg.parse(value.trim()));
		}
		return result;
	}
}
