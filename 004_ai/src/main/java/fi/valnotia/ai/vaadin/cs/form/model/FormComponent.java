package fi.valnotia.ai.vaadin.cs.form.model;

/**
 * One component of a form YAML. The id names the template variable that receives the field's
 * value; value is the shown text, the preset value or the list of select options. A component is
 * required unless optional is true.
 */
public record FormComponent(String id, String name, ComponentType type, Object value, Boolean optional) {

    public boolean isOptional() {
        return Boolean.TRUE.equals(optional);
    }
}
