package fi.valnotia.ai.spring.property;

/**
 * A named, typed value stored as text, e.g. in metadata key/value rows.
 */
public abstract class Property<T> {

    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String name() {
        return name;
    }

    /**
     * The stored text of a value; null stays null.
     */
    public String toString(T value) {
        return value == null ? null : value.toString();
    }

    /**
     * The value of a stored text.
     */
    public abstract T from(String value);

    @Override
    public String toString() {
        return name;
    }
}
