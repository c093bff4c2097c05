/*
 * A Property of Integer type; from parses text with Integer.valueOf, which throws
 * NumberFormatException on non-numeric input.
 */
package fi.valnotia.ai.spring.property;

public class IntProperty extends Property<Integer> {

    public IntProperty(String name) {
        super(name, Integer.class);
    }

    @Override
    public Integer from(String value) {
        return Integer.valueOf(value);
    }
}
