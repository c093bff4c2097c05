/*
 * Wraps one immutable double as a chain Value; asString uses String.valueOf, so 2.0 prints as
 * "2.0" and 1e10 as "1.0E10".
 */
package fi.valnotia.ai.taskchain.model.value;

import fi.valnotia.ai.taskchain.model.Value;

public class DoubleValue extends Value {

	private final double value;

	public DoubleValue(double value) {
		this.value = value;
	}

	@Override
	public String asString() {
		return String.valueOf(value);
	}
}
