/*
 * A required integer argument. Text that is not an integer throws NumberFormatException.
 */
package fi.valnotia.utils.arg;

public class IntArg extends Arg<Integer> {

	/**
	 * A required argument.
	 */
	public IntArg(String name) {
		super(name, Integer.class, true, null);
	}

	@Override
	protected Integer parse(String value) {
		return Integer.parseInt(value);
	}
}
