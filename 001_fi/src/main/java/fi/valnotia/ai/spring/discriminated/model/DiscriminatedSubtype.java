/*
 * Pairs a subtype's wire type ID and OpenAPI schema name with its Java class.
 */
package fi.valnotia.ai.spring.discriminated.model;

public record DiscriminatedSubtype(String typeId, String schemaName, Class<?> payloadClass) {
}
