/*
 * Holds one parsed template section: its type, its key/value properties and its body text;
 * expectProperty turns an absent or null-valued property into a PromptTemplateException naming the
 * section type.
 */
package fi.valnotia.ai.spring.prompt.template.model;

import fi.valnotia.ai.spring.prompt.template.PromptTemplateException;

import java.util.Map;
import java.util.Optional;

public record Section(String type, Map<String, String> properties, String content) {

    public Optional<String> getProperty(String key) {
        return Optional.ofNullable(properties.get(key));
    }

    public String expectProperty(String key) {
        return getProperty(key)
                .orElseThrow(() -> new PromptTemplateException(type, "missing required property %s", key));
    }
}
