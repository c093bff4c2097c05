/*
 * Wraps one immutable int as a chain Value whose text is its decimal form, so -7 gives "-7".
 */
package fi.valnotia.ai.taskchain.model.value;

import fi.valnotia.ai.taskchain.model.Value;

public class IntValue extends Value {

	private final int value;

	public IntValue(int value) {
		this.value = value;
	}

	@Override
	public String asString() {
		return String.valueOf(value);
	}
}
