/*
 * Reflects over a spec class to do two jobs: turn JSON function arguments into a validated
 * instance, and emit a JSON schema that describes that class. Parsing reads the JSON with the
 * shared Json mapper and then runs Bean Validation; violations are always logged but raise an
 * exception only when the class carries @Valid. Schema output starts at generateJsonSchema, which
 * writes the name, title, description and a parameters object. It then recurses through
 * writeTypeSpec, which dispatches plain and parameterized types to the array, enum, record, map
 * and scalar writers. Record components add constraint keywords taken from annotations found on
 * their accessor or on the component itself.
 */
package fi.valnotia.ai.spring.completion.function;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;

import fi.valnotia.ai.spring.completion.function.annotation.Description;
import fi.valnotia.ai.spring.completion.function.annotation.Example;
import fi.valnotia.ai.spring.completion.function.annotation.Format;
import fi.valnotia.ai.spring.completion.function.annotation.FunctionName;
import fi.valnotia.ai.spring.completion.function.annotation.Title;
import fi.valnotia.ai.spring.util.Json;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Valid;
import jakarta.validation.Validation;
import jakarta.validation.ValidatorFactory;
import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URI;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A function spec.
 * Is used to parse function call arguments and build a JSON schema for a function.
 * @param <T> The type of the spec.
 */
public class FunctionSpec<T> {
    private static final Logger LOG = LoggerFactory.getLogger(FunctionSpec.class);
    /**
     * Built once and shared by every instance; each parse obtains its validator from it.
     */
    private static final ValidatorFactory VALIDATOR_FACTORY = Validation.buildDefaultValidatorFactory();
    /**
     * Both parsing and schema generation read this class; nothing here checks its kind, so an
     * unsupported class fails only when a schema is written.
     */
    private final Class<T> spec;

    /**
     * Constructor.
     * @param spec The {@link Class} of the spec.
     */
    public FunctionSpec(Class<T> spec) {
        this.spec = spec;
    }

    /**
     * Parse a JSON string to an a result instance.
     * @param json The JSON string.
     * @return The parsed instance.
     */
    public T parse(String json) {
        try {
            // Malformed JSON or a type mismatch surfaces as JsonProcessingException, which is
            // caught below and wrapped.
            final T result = Json.OBJECT_MAPPER.readValue(json, spec);
            // Violations are collected rather than thrown one by one, so a single message can list
            // every failing property path.
            Set<ConstraintViolation<T>> violations = VALIDATOR_FACTORY.getValidator().validate(result);
            if (!violations.isEmpty()) {
                // With violations on age and name, the message is 'Invalid Foo response:' followed
                // by one line per violation, such as '\t- age: too small', joined by
                // newline-tab-dash separators.
                final String errors = "Invalid %s response:\n\t- %s"
                        .formatted(spec.getSimpleName(),
                                violations
                                        .stream()
                                        .map(v -> String.format("%s: %s", v.getPropertyPath(), v.getMessage()))
                                        .collect(Collectors.joining("\n\t- ")));
                LOG.warn(errors);
                // Only a @Valid annotation on the spec class itself makes violations fatal;
                // without it the invalid instance is returned as is.
                if (getAnnotation(spec, Valid.class).isPresent()) {
                    throw new FunctionResponseException(errors);
                }
            }
            // Reached both by valid results and by invalid ones whose spec lacks @Valid.
            return result;
        } catch (JsonProcessingException e) {
            // The original parse error is kept as the cause of the unchecked exception.
            throw new FunctionResponseException(e, "Failed parsing response");
        }
    }

    /**
     * Generate a JSON schema string for this function spec.
     * @return The JSON schema string
     */
    public String toJsonSchema() {
        StringWriter writer = new StringWriter();
        // The schema is written into an in-memory buffer; closing the generator in
        // try-with-resources flushes it before the buffer is read at the return.
        try (JsonGenerator json = Json.JSON_FACTORY.createGenerator(writer)) {
            generateJsonSchema(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }

    /**
     * Generate JSON schema for this function spec.
     * @param json The JSON generator.
     */
    public void generateJsonSchema(JsonGenerator json) {
        try {
            // Pretty printing makes the emitted schema indented and multi-line.
            json.useDefaultPrettyPrinter();
            json.writeStartObject();
            // Title and description are written only when their annotations are present; the name
            // always appears.
            writeField(json, "name", getFunctionName());
            writeField(json, "title", getAnnotation(spec, Title.class).map(Title::value));
            writeField(json, "description", getAnnotation(spec, Description.class).map(Description::value));
            // The spec's own type schema goes inside this object, so the two end calls below close
            // parameters and then the root object, in that order.
            json.writeObjectFieldStart("parameters");
            writeTypeSpec(json, spec);
            json.writeEndObject();
            json.writeEndObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A null value writes no field, which is how absent optional keywords drop out; IOException is
     * rethrown unchecked so these helpers can run inside lambdas such as Optional.ifPresent.
     */
    private static void writeField(JsonGenerator json, String name, Boolean value) {
        if (value == null) {
            return;
        }
        try {
            json.writeBooleanField(name, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeField(JsonGenerator json, String name, Long value) {
        if (value == null) {
            return;
        }
        try {
            json.writeNumberField(name, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeField(JsonGenerator json, String name, Integer value) {
        if (value == null) {
            return;
        }
        // Widened to long so integer sizes share the Long number-writing path.
        writeField(json, name, value.longValue());
    }

    /**
     * Receives DecimalMin and DecimalMax bounds after they are converted from strings, so decimal
     * precision reaches the output.
     */
    private static void writeField(JsonGenerator json, String name, BigDecimal value) {
        try {
            json.writeNumberField(name, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An empty Optional writes nothing; a present value goes through the String overload.
     */
    private static void writeField(JsonGenerator json, String name, Optional<String> value) {
        value.ifPresent(v -> writeField(json, name, v));
    }

    private static void writeField(JsonGenerator json, String name, String value) {
        if (value == null) {
            return;
        }
        try {
            json.writeStringField(name, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Plain classes and generic types such as List<String> take separate branches; wildcards, type
     * variables and generic array types reach the exception.
     */
    private static void writeTypeSpec(JsonGenerator json, Type type) throws IOException {
        if (type instanceof Class<?> c) {
            writeClassTypeSpec(json, c);
        } else if (type instanceof ParameterizedType t) {
            writeParameterizedTypeSpec(json, t);
        } else {
            throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    private static void writeClassTypeSpec(JsonGenerator json, Class<?> type) throws IOException {
        // Each branch writes keywords into the object the caller already opened and never opens or
        // closes that object itself.
        if (type.isArray()) {
            // Arrays
            writeArrayTypeSpec(json, type);
        } else if (type.isEnum()) {
            // Enums
            writeEnumTypeSpec(json, type);
        } else if (type.isRecord()) {
            // Records
            writeRecordTypeSpec(json, type);
        } else if (boolean.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type)) {
            // Booleans
            writeField(json, "type", "boolean");
        } else if (int.class.isAssignableFrom(type) || Integer.class.isAssignableFrom(type)
                || long.class.isAssignableFrom(type) || Long.class.isAssignableFrom(type)) {
            // Integers
            writeField(json, "type", "integer");
        } else if (float.class.isAssignableFrom(type) || Float.class.isAssignableFrom(type)
                || double.class.isAssignableFrom(type) || Double.class.isAssignableFrom(type)) {
            // Decimals
            writeField(json, "type", "number");
        }
        // Strings
        else if (String.class.isAssignableFrom(type)) {
            // Plain strings get no format; the java.time, URI and UUID types below map to a string
            // with a format keyword, e.g. LocalDate becomes type string, format date.
            writeField(json, "type", "string");
        } else if (ZonedDateTime.class.isAssignableFrom(type) || OffsetDateTime.class.isAssignableFrom(type)) {
            // Date-times
            writeStringTypeSpec(json, "date-time");
        } else if (LocalDate.class.isAssignableFrom(type)) {
            // Dates
            writeStringTypeSpec(json, "date");
        } else if (LocalTime.class.isAssignableFrom(type)) {
            // Local times
            writeStringTypeSpec(json, "time");
        } else if (Duration.class.isAssignableFrom(type)) {
            // Durations
            writeStringTypeSpec(json, "duration");
        } else if (URI.class.isAssignableFrom(type)) {
            // URIs
            writeStringTypeSpec(json, "uri");
        } else if (UUID.class.isAssignableFrom(type)) {
            // UUIDs
            writeStringTypeSpec(json, "uuid");
        } else {
            // Any class not matched above, including short, byte, char, BigDecimal and Object,
            // lands here and aborts the whole schema.
            throw new IllegalArgumentException("Unsupported type: " + type.getName());
        }
    }

    private static void writeParameterizedTypeSpec(JsonGenerator json, ParameterizedType type) throws IOException {
        // Only the raw type decides the shape; a raw type that is not a Class is rejected.
        if (type.getRawType() instanceof Class<?> c) {
            // Assignability lets subtypes such as ArrayList or HashSet through, while Queue or
            // plain Collection match no branch and are rejected.
            if (List.class.isAssignableFrom(c)) {
                // Lists
                writeArrayTypeSpec(json, type, false);
            } else if (Set.class.isAssignableFrom(c)) {
                // Sets
                writeArrayTypeSpec(json, type, true);
            } else if (Map.class.isAssignableFrom(c)) {
                // Maps
                writeMapTypeSpec(json, type);
            } else {
                throw new IllegalArgumentException("Unsupported type: " + c.getName());
            }
        } else {
            throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    private static void writeMapTypeSpec(JsonGenerator json, ParameterizedType type) throws IOException {
        // The key type must be exactly String.class, since JSON object keys are strings. Values
        // recurse, so Map<String, List<Integer>> yields additionalProperties of type array with
        // items of type integer.
        if (type.getActualTypeArguments()[0] != String.class) {
            throw new IllegalArgumentException("Maps must have String keys, not " + type.getActualTypeArguments()[0]);
        }
        writeField(json, "type", "object");
        json.writeObjectFieldStart("additionalProperties");
        writeTypeSpec(json, type.getActualTypeArguments()[1]);
        json.writeEndObject();
    }

    /**
     * Lists and Sets share this path, with the first type argument as the element type; only Sets
     * add uniqueItems.
     */
    private static void writeArrayTypeSpec(JsonGenerator json, ParameterizedType type, boolean uniqueItems) throws IOException {
        writeField(json, "type", "array");
        json.writeObjectFieldStart("items");
        writeTypeSpec(json, type.getActualTypeArguments()[0]);
        json.writeEndObject();
        if (uniqueItems) {
            writeField(json, "uniqueItems", true);
        }
    }

    /**
     * For Java arrays the element type comes from componentType, so int[][] nests two array
     * schemas around integer.
     */
    private static void writeArrayTypeSpec(JsonGenerator json, Class<?> type) throws IOException {
        writeField(json, "type", "array");
        json.writeObjectFieldStart("items");
        writeTypeSpec(json, type.componentType());
        json.writeEndObject();
    }

    private static void writeEnumTypeSpec(JsonGenerator json, Class<?> type) throws IOException {
        writeField(json, "type", "string");
        json.writeArrayFieldStart("enum");
        // Public fields of the enum type are listed, and these include its constants; each is
        // written under its @JsonProperty value when annotated, else under the field name.
        for (Field field : type.getFields()) {
            json.writeString(getName(field, field.getName()));
        }
        json.writeEndArray();
    }

    private static void writeStringTypeSpec(JsonGenerator json, String format) {
        writeField(json, "type", "string");
        writeField(json, "format", format);
    }

    private static void writeRecordTypeSpec(JsonGenerator json, Class<?> type) throws IOException {
        writeField(json, "type", "object");
        // Each component becomes one property object: type keywords first, then constraints from
        // Bean Validation annotations, then description and examples.
        json.writeObjectFieldStart("properties");
        for (RecordComponent component : type.getRecordComponents()) {
            // The property key uses a non-empty @JsonProperty value when present, so it matches
            // the name the mapper reads while parsing.
            json.writeObjectFieldStart(getName(component, component.getName()));
            writeTypeSpec(json, component.getGenericType());
            getAnnotation(component, Format.class).map(Format::value).ifPresent(v -> writeField(json, "format", v));
            getAnnotation(component, Min.class).map(Min::value).ifPresent(v -> writeField(json, "minimum", v));
            // The DecimalMin string, e.g. "0.5", is parsed into BigDecimal 0.5 and written as a
            // number; a non-numeric value throws NumberFormatException here.
            getAnnotation(component, DecimalMin.class).map(DecimalMin::value).map(BigDecimal::new).ifPresent(v -> writeField(json, "minimum", v));
            getAnnotation(component, Max.class).map(Max::value).ifPresent(v -> writeField(json, "maximum", v));
            getAnnotation(component, DecimalMax.class).map(DecimalMax::value).map(BigDecimal::new).ifPresent(v -> writeField(json, "maximum", v));
            writeSizeRestrictions(json, component);
            writePatternRestriction(json, component);
            writeField(json, "description", getAnnotation(component, Description.class).map(Description::value));
            writeExamples(json, component);
            json.writeEndObject();
        }
        json.writeEndObject();
        // After the properties close, required and additionalProperties false are added, so keys
        // not declared as components are outside the schema.
        writeRequired(json, type);
        writeField(json, "additionalProperties", false);
    }

    private static void writeRequired(JsonGenerator json, Class<?> type) throws IOException {
        // For record(int a, String b, @NotNull String c) the required list is [a, c]: the
        // primitive and the annotated component, in declaration order.
        final List<String> required = Arrays.stream(type.getRecordComponents())
                .filter(FunctionSpec::isRequired)
                .map(c -> getName(c, c.getName()))
                .toList();
        if (!required.isEmpty()) {
            json.writeArrayFieldStart("required");
            for (String r : required) {
                json.writeString(r);
            }
            json.writeEndArray();
        }
    }

    private static void writeExamples(JsonGenerator json, RecordComponent component) throws IOException {
        // Every @Example found on the accessor or on the component is listed, accessor ones first.
        final List<Example> examples = getAnnotations(component, Example.class);
        if (!examples.isEmpty()) {
            json.writeArrayFieldStart("examples");
            for (Example example : examples) {
                json.writeString(example.value());
            }
            json.writeEndArray();
        }
    }

    private static void writeSizeRestrictions(JsonGenerator json, RecordComponent component) {
        // The keyword family depends on the declared type: arrays and Lists use minItems and
        // maxItems, Strings use minLength and maxLength, and anything else uses minProperties and
        // maxProperties.
        Class<?> type = component.getType();
        String suffix;
        if (type.isArray() || List.class.isAssignableFrom(type)) {
            suffix = "Items";
        } else if (String.class.isAssignableFrom(type)) {
            suffix = "Length";
        } else {
            suffix = "Properties";
        }
        // Of all @Size minimums above zero the largest wins, and of all maximums below
        // Integer.MAX_VALUE the smallest wins, so default bounds emit nothing; @Size(min=2,
        // max=10) on a String yields minLength 2 and maxLength 10.
        Optional<Integer> minSize = getAnnotations(component, Size.class).stream()
                .map(Size::min)
                .filter(Objects::nonNull)
                .filter(v -> v > 0)
                .max(Integer::compareTo);
        // @NotEmpty supplies a minimum of 1 only when no @Size minimum above zero was found.
        if (minSize.isEmpty() && getAnnotation(component, NotEmpty.class).isPresent()) {
            minSize = Optional.of(1);
        }
        Optional<Integer> maxSize = getAnnotations(component, Size.class).stream()
                .map(Size::max)
                .filter(Objects::nonNull)
                .filter(v -> v < Integer.MAX_VALUE)
                .min(Integer::compareTo);
        // Empty Optionals become null, which the Integer overload skips.
        writeField(json, "min" + suffix, minSize.orElse(null));
        writeField(json, "max" + suffix, maxSize.orElse(null));
    }

    private static void writePatternRestriction(JsonGenerator json, RecordComponent component) throws IOException {
        // Duplicate regexps are collapsed first; a single pattern is written directly, while
        // several go under allOf as separate subschemas so a value must match each one.
        final List<String> patterns = getAnnotations(component, Pattern.class).stream()
                .map(Pattern::regexp)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        if (patterns.size() == 1) {
            writeField(json, "pattern", patterns.get(0));
        } else if (patterns.size() > 1) {
            json.writeArrayFieldStart("allOf");
            for (String p : patterns) {
                json.writeStartObject();
                writeField(json, "pattern", p);
                json.writeEndObject();
            }
            json.writeEndArray();
        }
    }

    public String getFunctionName() {
        return Optional.ofNullable((FunctionName) spec.getAnnotation(FunctionName.class))
                .map(FunctionName::value)
                .orElse(spec.getSimpleName());
    }

    /**
     * getAnnotationsByType also unwraps containers of repeatable annotations.
     */
    private static <T extends Annotation> List<T> getAnnotations(AnnotatedElement annotated, Class<T> annotation) {
        return Arrays.asList(annotated.getAnnotationsByType(annotation));
    }

    /**
     * Depending on its targets, an annotation on a record component can end up on the accessor
     * method, on the component or on both, so both are searched, with accessor results first.
     */
    private static <T extends Annotation> List<T> getAnnotations(RecordComponent component, Class<T> annotation) {
        final List<T> results = new ArrayList<>();
        results.addAll(getAnnotations(component.getAccessor(), annotation));
        results.addAll(getAnnotations((AnnotatedElement) component, annotation));
        return results;
    }

    private static <T extends Annotation> Optional<T> getAnnotation(AnnotatedElement annotated, Class<T> annotation) {
        return Optional.ofNullable(annotated.getAnnotation(annotation));
    }

    /**
     * For a single annotation the accessor wins, and the component is consulted only when the
     * accessor lacks it.
     */
    private static <T extends Annotation> Optional<T> getAnnotation(RecordComponent component, Class<T> annotation) {
        return getAnnotation(component.getAccessor(), annotation)
                .or(() -> getAnnotation((AnnotatedElement) component, annotation));
    }

    private static String getName(AnnotatedElement annotated, String defaultName) {
        return getAnnotation(annotated, JsonProperty.class).map(JsonProperty::value).orElse(defaultName);
    }

    private static String getName(RecordComponent component, String defaultName) {
        return getAnnotation(component, JsonProperty.class).map(JsonProperty::value)
                .filter(v -> !v.isEmpty()).orElse(defaultName);
    }

    private static boolean isRequired(RecordComponent component) {
        return component.getType().isPrimitive()
                || getAnnotation(component, NotNull.class).isPresent()
                || getAnnotation(component, NotEmpty.class).isPresent();
    }

    /**
     * Construct a spec for a record class.
     * @param spec The {@link Class} of the spec.
     * @return The {@link FunctionSpec}
     * @param <T> The spec class type.
     */
    public static <T>FunctionSpec<T> of(Class<T> spec) {
        // Same as the constructor; no check is made here that the class is a record.
        return new FunctionSpec<T>(spec);
    }

}
