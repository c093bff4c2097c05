/*
 * Stores one key/value pair of a tool's settings in tool_parameter, pointing back to its
 * ToolConfiguration. The key is fixed at construction, while the value, the id and the owner link
 * can be changed.
 */
package fi.valnotia.ai.vaadin.cs.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * One key/value setting of a tool, owned by its ToolConfiguration.
 */
@Entity
@Table(name = "tool_parameter")
public class ToolParameter {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Loaded lazily, so reading a parameter does not fetch its whole configuration.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tool_configuration_id")
    private ToolConfiguration toolConfiguration;

    /**
     * The key has no setter; renaming a setting means creating a new parameter.
     */
    @Column(name = "key")
    private String key;

    /**
     * A text column, so long values fit without a length limit.
     */
    @Column(name = "value", columnDefinition = "text")
    private String value;

    /**
     * For JPA loading; every field stays null.
     */
    public ToolParameter() {
    }

    public ToolParameter(ToolConfiguration toolConfiguration, String key, String value) {
        this.toolConfiguration = toolConfiguration;
        this.key = key;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    /**
     * Unlike the other entities here, the generated id can also be set from outside.
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Lets the owning configuration attach a parameter after construction.
     */
    public void setToolConfiguration(ToolConfiguration toolConfiguration) {
        this.toolConfiguration = toolConfiguration;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "ToolParameter [id=" + id + ", key=" + key + ", value=" + value + "]";
    }
}
