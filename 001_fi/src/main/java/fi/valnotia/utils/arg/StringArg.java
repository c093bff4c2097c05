package fi.valnotia.utils.arg;

public class StringArg extends Arg<String> {

	/**
	 * A required argument.
	 */
	public StringArg(String name) {
		super(name, String.class, true, null);
	}

	/**
	 * An optional argument, defaultValue when not given.
	 */
	public StringArg(String name, String defaultValue) {
		super(name, String.class, false, defaultValue);
	}

	@Override
	protected String parse(String value) {
		return value;
	}
}
