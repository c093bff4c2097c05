package fi.valnotia.ai.vaadin.cs.form.model;

/**
 * The field kinds a form YAML can name in a component's type.
 */
public enum ComponentType {
    DISPLAY_TEXT,
    INPUT_TEXT,
    INPUT_TEXTAREA,
    INPUT_FLOAT,
    INPUT_INT,
    INPUT_SELECT
}
