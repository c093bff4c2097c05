package fi.valnotia.ai.spring.util;

/**
 * A mutable holder, e.g. for a value set inside a lambda and read after it.
 */
public class Ref<T> {

    private T value;

    public Ref() {
    }

    public Ref(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Ref [value=" + value + "]";
    }
}
