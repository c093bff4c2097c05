/*
 * Attaches a name to another value. All conversions are passed to the wrapped value, and only
 * getName differs from it. The name is stored as a StringValue, so a null name is rejected when
 * the object is built.
 */
package fi.valnotia.ai.taskchain.model.value;

import fi.valnotia.ai.taskchain.model.Value;

import java.io.InputStream;
import java.io.Reader;
import java.util.List;
import java.util.Optional;

public class NamedValue extends Value {

	private final Optional<Value> name;

	private final Value value;

	public NamedValue(String name, Value value) {
		this.name = Optional.of(new StringValue(name));
		this.value = value;
	}

	@Override
	public String asString() {
		return value.asString();
	}

	@Override
	public boolean asBoolean() {
		return value.asBoolean();
	}

	@Override
	public double asDouble() {
		return value.asDouble();
	}

	@Override
	public InputStream asInputStream() {
		return value.asInputStream();
	}

	@Override
	public int asInt() {
		return value.asInt();
	}

	/**
	 * Passing asList to the wrapped value means the list elements carry no name themselves.
	 */
	@Override
	public List<Value> asList() {
		return value.asList();
	}

	@Override
	public Reader asReader() {
		return value.asReader();
	}

	@Override
	public Optional<Value> getName() {
		return name;
	}
}
