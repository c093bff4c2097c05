/*
 * Pairs a getter and setter for one value of type `T`.
 */
package fi.valnotia.ai.vaadin.entity;

public interface HasValueGetterSetter<T>
{
    T getValue();

    void setValue(T value);
}
