package fi.valnotia.ai.vaadin.cs.form.model;

import java.util.List;

/**
 * A form read from /forms/&lt;name&gt;.yaml: its components become fields, and promptTemplate is a
 * chat prompt template filled with the field values by component id.
 */
public record Form(String name, List<FormComponent> components, String promptTemplate) {

    /**
     * The name as a title: underscores and dashes become spaces and the first letter is upper
     * case, so "meeting_summary" becomes "Meeting summary".
     */
    public String getTitleName() {
        if (name == null || name.isBlank()) {
            return "";
        }
        String title = name.replace('_', ' ').replace('-', ' ').trim();
        return Character.toUpperCase(title.charAt(0)) + title.substring(1);
    }
}
