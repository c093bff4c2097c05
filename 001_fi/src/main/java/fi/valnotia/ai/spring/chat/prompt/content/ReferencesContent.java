/*
 * Holds a read-only, ordered map of reference labels to addresses and renders it as one line per
 * entry.
 */
package fi.valnotia.ai.spring.chat.prompt.content;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Sources an answer refers to: label (e.g. "[1]") to URL.
 */
public class ReferencesContent implements MessageContent {

    private final Map<String, String> references;

    public ReferencesContent(Map<String, String> references) {
        // The map is copied into a LinkedHashMap, so later changes to the caller's map do not
        // show, and the caller's iteration order is kept for asText. A null map makes the copy
        // throw NullPointerException.
        this.references = Collections.unmodifiableMap(new LinkedHashMap<>(references));
    }

    public Map<String, String> getReferences() {
        return references;
    }

    /**
     * One line per reference, e.g. "[1] https://example.com".
     */
    @Override
    public String asText() {
        // An empty map gives the empty string, not null. A null address is printed as "null".
        return references.entrySet().stream()
                .map(e -> "%s %s".formatted(e.getKey(), e.getValue()))
                .collect(Collectors.joining("\n"));
    }

    @Override
    public String toString() {
        return "ReferencesContent [references=" + references + "]";
    }
}
