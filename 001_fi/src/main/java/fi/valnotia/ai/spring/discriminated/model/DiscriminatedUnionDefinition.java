package fi.valnotia.ai.spring.discriminated.model;

import java.util.List;

/**
 * Metadata for a discriminated union.
 */
public record DiscriminatedUnionDefinition(
        Class<?> baseInterface,
        String discriminatorProperty,
        String schemaName,
        List<DiscriminatedSubtype> subtypes
) {
}
