/*
 * Wraps one immutable boolean as a chain Value; asString gives "true" or "false" through
 * String.valueOf.
 */
package fi.valnotia.ai.taskchain.model.value;

import fi.valnotia.ai.taskchain.model.Value;

public class BooleanValue extends Value {

	private final boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	@Override
	public String asString() {
		return String.valueOf(value);
	}
}
