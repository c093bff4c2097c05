/*
 * Persistent setting row keyed by its name, so each name has at most one row, and its text value
 * may be null.
 */
package fi.valnotia.basics.spring.common;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A persistent named setting, stored as text.
 */
@Entity
@Table(name = "control_value")
public class ControlValue {

    @Id
    @Column(name = "name")
    private String name;

    @Column(name = "value")
    private String value;

    /**
     * The no-argument constructor lets JPA instantiate the rows it loads.
     */
    protected ControlValue() {
    }

    public ControlValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
