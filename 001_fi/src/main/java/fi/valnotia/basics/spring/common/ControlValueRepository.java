/*
 * Keeps named settings as text and reads them back as typed optionals. Each getter loads the row
 * by name, trims the text and parses it, and a missing row or text that does not parse reads as
 * empty.
 */
package fi.valnotia.basics.spring.common;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Persistent key/value settings. A stored value that does not parse as the asked type reads as
 * absent.
 */
public interface ControlValueRepository extends JpaRepository<ControlValue, String> {

    default Optional<Boolean> getBoolean(String name) {
        // Only "true" or "false", in any case, count. Text such as "yes" or "1" reads as empty
        // rather than false, which Boolean.parseBoolean alone would give.
        return findById(name).map(ControlValue::getValue).map(String::trim)
                .filter(v -> v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")).map(Boolean::parseBoolean);
    }

    default Optional<Integer> getInteger(String name) {
        return findById(name).map(ControlValue::getValue).map(String::trim).flatMap(v -> {
            try {
                return Optional.of(Integer.parseInt(v));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        });
    }

    default void setValue(String name, int value) {
        save(new ControlValue(name, String.valueOf(value)));
    }
}
