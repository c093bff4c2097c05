/*
 * Plain text value; null is rejected when the object is built.
 */
package fi.valnotia.ai.taskchain.model.value;

import fi.valnotia.ai.taskchain.model.Value;

import java.util.Objects;

public class StringValue extends Value {

	private final String value;

	public StringValue(String value) {
		this.value = Objects.requireNonNull(value);
	}

	@Override
	public String asString() {
		return value;
	}
}
