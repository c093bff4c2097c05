/*
 * A Property of String type; from returns the given text unchanged.
 */
package fi.valnotia.ai.spring.property;

public class StringProperty extends Property<String> {

    public StringProperty(String name) {
        super(name, String.class);
    }

    @Override
    public String from(String value) {
        return value;
    }
}
