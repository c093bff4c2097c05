/*
 * Turns a JsonSpec into the structured-output format section of a request. The spec writes its own
 * schema through a Jackson generator into a string. That string is embedded as raw JSON rather
 * than re-quoted, and the type-info annotation wraps the record under a "format" key. Null fields,
 * such as a missing description, are omitted.
 */
package fi.valnotia.ai.spring.provider.openai.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import fi.valnotia.ai.spring.json.JsonSpec;
import fi.valnotia.ai.spring.util.Json;

import java.io.StringWriter;

import tools.jackson.core.JsonGenerator;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonTypeName("format")
public record RJsonSchema(
        String type,
        String name,
        @JsonRawValue
        String schema,
        String description,
        boolean strict
) {

    public static RJsonSchema of(JsonSpec<?> spec) {
        // A null spec gives null, so the request's text field is left out entirely.
        if (spec == null) return null;
        StringWriter schemaWriter = new StringWriter();
        // Try-with-resources closes the generator, which flushes its buffered output into the
        // writer before toString is read below.
        try (JsonGenerator json = Json.JSON_MAPPER.createGenerator(schemaWriter)) {
            spec.generateJsonSchema(json);
        }
        // The spec's simple class name becomes the schema name, and strict mirrors whether the
        // spec requires validity.
        return new RJsonSchema(
                "json_schema",
                spec.getClass().getSimpleName(),
                schemaWriter.toString(),
                spec.getDescription().orElse(null),
                spec.isValidityRequired()
        );
    }
}
