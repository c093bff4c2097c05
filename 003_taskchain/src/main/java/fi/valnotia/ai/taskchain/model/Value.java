/*
 * Base type for the data that passes between steps. Subclasses supply only the text, and every
 * other form is derived from it: numbers are parsed, streams and readers are encoded as UTF-8, and
 * a lone value acts as a one-item list.
 */
package fi.valnotia.ai.taskchain.model;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;

public abstract class Value {

	public abstract String asString();

	public int asInt() {
		// Parses the text, so "12" gives 12, while "12.0" or text with spaces throws
		// NumberFormatException.
		return Integer.valueOf(asString());
	}

	public double asDouble() {
		return Double.parseDouble(asString());
	}

	public boolean asBoolean() {
		// Only the exact text "true" counts as true; "TRUE" or "yes" give false.
		return "true".equals(asString());
	}

	public InputStream asInputStream() {
		return IOUtils.toInputStream(asString(), StandardCharsets.UTF_8);
	}

	public Reader asReader() {
		return new InputStreamReader(asInputStream(), StandardCharsets.UTF_8);
	}

	public List<Value> asList() {
		return List.of(this);
	}

	public Optional<Value> getName() {
		return Optional.empty();
	}

	@Override
	public String toString() {
		return "%s: %s".formatted(getClass().getSimpleName(), asString());
	}
}
