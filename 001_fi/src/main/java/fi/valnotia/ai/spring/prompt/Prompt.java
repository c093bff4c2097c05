/*
 * Describes a request's inputs as a parameter map plus an optional model and timeout, and offers
 * typed readers over that map. Each reader looks the key up once and converts by the value's
 * runtime type, returning empty when the key is absent or the type is not handled; string values
 * are parsed, so malformed text throws instead of yielding empty.
 */
package fi.valnotia.ai.spring.prompt;

import fi.valnotia.ai.spring.model.Model;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

public interface Prompt {

	public default Model<?> model() {
		// Null by default; getProvider guards against that, and other callers must too.
		return null;
	}

	/**
	 * @return the desired timeout for the request
	 */
	default Optional<Duration> timeout() {
		return Optional.empty();
	}

	/**
	 * @return template parameters
	 */
	public abstract Map<String, Object> parameters();

	/**
	 * @return a parameter of the template context
	 */
	public default Object getParameter(final String key) {
		return parameters().get(key);
	}

	public default Optional<String> getProvider() {
		// Empty when no model is set or the model has no provider.
		return Optional.ofNullable(model()).flatMap(Model::provider);
	}

	/**
	 * @return a (unparsed string) parameter or none
	 */

	public default Optional<String> getStringProperty(final String name) {
		return Optional.ofNullable(parameters().get(name)).map(Object::toString);
	}

	public default Optional<Boolean> getBooleanProperty(String name) {
		var value = parameters().get(name);
		if (value instanceof Boolean) {
			return Optional.of((Boolean) value);
		} else if (value instanceof String) {
			// Any other string maps to false, not empty: "yes" gives Optional.of(false).
			return Optional.of((String) value).map("true"::equalsIgnoreCase);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * @return a Integer template parameter or none
	 */
	public default Optional<Integer> getIntProperty(String name) {
		var value = parameters().get(name);
		if (value instanceof Integer) {
			return Optional.of((Integer) value);
		} else if (value instanceof Long) {
			// Narrowing keeps only the low 32 bits, so longs outside the int range wrap rather
			// than fail.
			return Optional.of((int) (long) (Long) value);
		} else if (value instanceof Float) {
			return Optional.of(Math.round(((Float) value)));
		} else if (value instanceof Double) {
			// Math.round rounds halves up: 2.5 gives 3, -2.5 gives -2.
			return Optional.of((int) Math.round((Double) value));
		} else if (value instanceof String) {
			// parseInt accepts only whole numbers, so "3.0" throws NumberFormatException.
			return Optional.of(Integer.parseInt((String) value));
		} else {
			return Optional.empty();
		}
	}

	public default Optional<Long> getLongProperty(final String name) {
		final Object value = parameters().get(name);
		if (value instanceof Integer) {
			return Optional.of((long) (int) (Integer) value);
		} else if (value instanceof Long) {
			return Optional.of((Long) value);
		} else if (value instanceof Float) {
			return Optional.of((long) Math.round(((Float) value)));
		} else if (value instanceof Double) {
			return Optional.of(Math.round((Double) value));
		} else if (value instanceof String) {
			return Optional.of(Long.parseLong((String) value));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * @return a Double template parameter or none
	 */

	public default Optional<Double> getDoubleProperty(String name) {
		final Object value = parameters().get(name);
		if (value instanceof Integer) {
			return Optional.of((double) (int) (Integer) value);
		} else if (value instanceof Long) {
			// Longs beyond 2^53 may lose precision in the conversion to double.
			return Optional.of((double) (Long) value);
		} else if (value instanceof Float) {
			return Optional.of((double) (float) (Float) value);
		} else if (value instanceof Double) {
			return Optional.of((Double) value);
		} else if (value instanceof String) {
			return Optional.of(Double.parseDouble((String) value));
		} else {
			return Optional.empty();
		}
	}

}
