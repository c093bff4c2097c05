/*
 * Pairs one section property key with its string value.
 */
package fi.valnotia.ai.spring.prompt.template.model;

public record SectionProperty(String key, String value) {

}
