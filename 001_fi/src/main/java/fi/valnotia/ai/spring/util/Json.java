/*
 * Builds the shared Jackson JSON setup, with a factory whose parser accepts comments and trailing
 * commas and a mapper that tolerates unknown subtypes and enum values and registers the
 * discriminated union module. It also has helpers that copy typed prompt properties into a
 * JsonGenerator, writing a property only when the prompt holds a value.
 */
package fi.valnotia.ai.spring.util;

import fi.valnotia.ai.spring.discriminated.serialization.DiscriminatedUnionRegistry;
import fi.valnotia.ai.spring.prompt.Prompt;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.core.json.JsonFactoryBuilder;
import tools.jackson.core.json.JsonReadFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.cfg.EnumFeature;
import tools.jackson.databind.json.JsonMapper;

public class Json {

    /**
     * This must stay above JSON_MAPPER. Static fields are initialised in source order, and the
     * mapper is built from this factory.
     */
    public static final JsonFactory JSON_FACTORY = setJsonFactoryDefaults(JsonFactory.builder()).build();
    public static final JsonMapper JSON_MAPPER = createJsonMapperWithDefaults();

    public static JsonMapper createJsonMapperWithDefaults() {
        return createJsonMapperWithDefaults(JSON_FACTORY);
    }

    public static JsonMapper createJsonMapperWithDefaults(JsonFactory factory) {
        // Disabling the time zone adjustment keeps the offsets of parsed dates as they were read.
        // Invalid subtypes and unknown enum constants become null instead of failing the whole
        // read.
        return JsonMapper.builder(factory)
                .disable(DateTimeFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
                .disable(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE)
                .enable(EnumFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
                // Do not enable sorting of properties
                .disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
                // Support serializing discriminated union objects
                .addModule(DiscriminatedUnionRegistry.instance().getJsonModule())
                .build();
    }

    public static JsonFactoryBuilder setJsonFactoryDefaults(JsonFactoryBuilder factoryBuilder) {
        return factoryBuilder
                .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
                .enable(JsonReadFeature.ALLOW_YAML_COMMENTS)
                .enable(JsonReadFeature.ALLOW_TRAILING_COMMA);
    }

    /**
     * Skips the property when it is absent. For example, a prompt without the named value adds
     * nothing to the output, not a JSON null. The other three writers follow the same rule for
     * their own types.
     */
    public static void writeDoubleProperty(JsonGenerator json, Prompt prompt, String name) throws JacksonException {
        Double value = prompt.getDoubleProperty(name).orElse(null);

        if (value != null) {
            json.writeNumberProperty(name, value.doubleValue());
        }
    }

    public static void writeIntegerProperty(JsonGenerator json, Prompt prompt, String name) throws JacksonException {
        Integer value = prompt.getIntProperty(name).orElse(null);

        if (value != null) {
            json.writeNumberProperty(name, value.intValue());
        }
    }

    public static void writeStringProperty(JsonGenerator json, Prompt prompt, String name) throws JacksonException {
        String value = prompt.getStringProperty(name).orElse(null);

        if (value != null) {
            json.writeStringProperty(name, value);
        }
    }

    public static void writeBooleanProperty(JsonGenerator json, Prompt prompt, String name) throws JacksonException {
        Boolean value = prompt.getBooleanProperty(name).orElse(null);

        if (value != null) {
            json.writeBooleanProperty(name, value);
        }
    }
}
