package fi.valnotia.basics.spring.status.model;

import java.util.Map;

/**
 * Status of one component: its kind, name and named values (such as counters).
 */
public record ComponentStatus(String type, String name, Map<String, ?> values) {
}
