/*
 * Minimal read and write accessor for a single value of type T.
 */
package fi.valnotia.ai.vaadin.cs;

public interface HasValueGetterSetter<T> {

    T getValue();

    void setValue(T value);
}
