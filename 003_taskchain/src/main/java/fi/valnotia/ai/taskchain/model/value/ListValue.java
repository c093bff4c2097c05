/*
 * Holds an ordered list of Values; asString joins the items' own strings with newlines, and asList
 * hands back the held list.
 */
package fi.valnotia.ai.taskchain.model.value;

import fi.valnotia.ai.taskchain.model.Value;

import java.util.List;
import java.util.stream.Collectors;

public class ListValue extends Value {

	/**
	 * Shared empty instance whose asString is the empty string; List.of() cannot be modified
	 * through asList.
	 */
	public static final ListValue EMPTY = new ListValue(List.of());

	private final List<Value> values;

	public ListValue(List<Value> values) {
		// Keeps the caller's list reference without copying, so later changes to that list show
		// through asString and asList.
		this.values = values;
	}

	/**
	 * The items' strings, one per line.
	 */
	@Override
	public String asString() {
		return values.stream().map(Value::asString).collect(Collectors.joining("\n"));
	}

	@Override
	public List<Value> asList() {
		return values;
	}
}
