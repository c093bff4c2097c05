/*
 * Binds a Java class to a JSON Schema and to parsing. toJsonSchema walks the class by reflection,
 * recursing through writeTypeSpec into records, arrays, List, Set, Map and scalar types, and turns
 * Jakarta validation and local annotations on record components into schema keywords. parse reads
 * JSON with the shared mapper, runs Bean Validation, logs any violations and throws only when the
 * root class carries @Valid or @Strict. Component annotations are looked up on the accessor method
 * and then on the component itself. Specs compare equal by class identity.
 */
package fi.valnotia.ai.spring.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.json.annotation.Description;
import fi.valnotia.ai.spring.json.annotation.Example;
import fi.valnotia.ai.spring.json.annotation.Format;
import fi.valnotia.ai.spring.json.annotation.Strict;
import fi.valnotia.ai.spring.json.annotation.Title;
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

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;

/**
 * Generates JSON Schemas from Java classes and parses and validates JSON against them
 * 
 * @param <T> The root type of the spec
 */
public class JsonSpec<T> {
	private static final Logger LOG = LoggerFactory.getLogger(JsonSpec.class);
	/**
	 * Built once when the class loads and shared by all specs; a validator is fetched from it on
	 * each parse.
	 */
	private static final ValidatorFactory VALIDATOR_FACTORY = Validation.buildDefaultValidatorFactory();

	/**
	 * Root type; anything other than a record, enum, array or supported scalar makes schema
	 * generation throw IllegalArgumentException.
	 */
	protected final Class<T> spec;

	public JsonSpec(Class<T> spec) {
		this.spec = spec;
	}

	/**
	 * Parse a JSON object into the root type of the spec
	 * 
	 * @param json String containing JSON
	 * @return The {@code json} unmarshalled into spec type
	 * 
	 * @throws JsonSpecException if JSON is not valid, or does not conform to a spec requiring validity
	 */
	public T parse(String json) {
		// Only Jackson failures are wrapped here; the JsonSpecException from the validity check
		// passes through this catch unchanged.
		try {
			T result = Json.JSON_MAPPER.readValue(
					json,
					spec);

			// Validation always runs, so violations are logged even when nothing requires
			// validity.
			Set<ConstraintViolation<T>> violations = VALIDATOR_FACTORY.getValidator().validate(result);

			if (!violations.isEmpty()) {
				// With two violations the message is "Invalid Foo response:" followed by one
				// tab-indented "- path: message" line per violation.
				String errors = "Invalid %s response:\n\t- %s".formatted(
						spec.getSimpleName(),
						violations.stream()
								.map(v -> String.format("%s: %s", v.getPropertyPath(), v.getMessage()))
								.collect(Collectors.joining("\n\t- ")));

				LOG.warn(errors);

				// Without @Valid or @Strict on the root class, the invalid object is still
				// returned.
				if (isValidityRequired()) {
					throw new JsonSpecException(errors);
				}
			}

			return result;
		} catch (JacksonException e) {
			throw new JsonSpecException(e, "Failed parsing response");
		}
	}

	/**
	 * Generates a JSON Schema based on the reflective properties of the spec class and its fields
	 * 
	 * @return JSON Schema as a string
	 */
	public String toJsonSchema() {
		StringWriter writer = new StringWriter();
		// Closing the generator flushes its output into the writer before toString reads it.
		try (JsonGenerator json = Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().createGenerator(writer)) {
			generateJsonSchema(json);
		}
		return writer.toString();
	}

	/**
	 * Writes one complete schema object into a caller's generator, so it can be embedded in a
	 * larger document; IOException is rethrown unchecked.
	 */
	public void generateJsonSchema(JsonGenerator json) {
		try {
			json.writeStartObject();

			writeTypeSpec(json, spec);

			json.writeEndObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Every writeField overload skips null or empty values, so an absent annotation value leaves
	 * its keyword out.
	 */
	private static void writeField(JsonGenerator json, String name, Boolean value) {
		if (value == null) {
			return;
		}

		json.writeBooleanProperty(name, value);
	}

	private static void writeField(JsonGenerator json, String name, Long value) {
		if (value == null) {
			return;
		}

		json.writeNumberProperty(name, value.longValue());
	}

	/**
	 * Widened to Long so Integer and Long values share one number writer.
	 */
	private static void writeField(JsonGenerator json, String name, Integer value) {
		if (value == null) {
			return;
		}

		writeField(json, name, Long.valueOf(value));
	}

	private static void writeField(JsonGenerator json, String name, Optional<String> value) {
		value.ifPresent(v -> writeField(json, name, v));
	}

	private static void writeField(JsonGenerator json, String name, String value) {
		if (value == null) {
			return;
		}

		json.writeStringProperty(name, value);
	}

	/**
	 * Recursion entry point: plain classes and parameterized types such as List<String> take
	 * separate paths, and any other Type, such as a type variable, wildcard or generic array, is
	 * rejected.
	 */
	private static void writeTypeSpec(JsonGenerator json, Type type) throws IOException {
		if (type instanceof Class c) {
			writeClassTypeSpec(json, c);
		} else if (type instanceof ParameterizedType t) {
			writeParameterizedTypeSpec(json, t);
		} else {
			throw new IllegalArgumentException("Unsupported type: " + type);
		}
	}

	/**
	 * Arrays, enums and records are checked before scalars. A raw List, Set or Map with no type
	 * arguments arrives here as a Class and is rejected, as are short, byte, char and Optional.
	 */
	private static void writeClassTypeSpec(JsonGenerator json, Class<?> type) throws IOException {
		if (type.isArray()) {
			writeArrayTypeSpec(json, type);
		} else if (type.isEnum()) {
			writeEnumTypeSpec(json, type);
		} else if (type.isRecord()) {
			writeRecordTypeSpec(json, type);
		} else if (boolean.class.isAssignableFrom(type) || Boolean.class.isAssignableFrom(type)) {
			writeField(json, "type", "boolean");
		} else if (int.class.isAssignableFrom(type) || Integer.class.isAssignableFrom(type)
				|| long.class.isAssignableFrom(type) || Long.class.isAssignableFrom(type)) {
			writeField(json, "type", "integer");
		} else if (float.class.isAssignableFrom(type) || Float.class.isAssignableFrom(type)
				|| double.class.isAssignableFrom(type) || Double.class.isAssignableFrom(type)
				|| BigDecimal.class.isAssignableFrom(type)) {
			writeField(json, "type", "number");
		} else if (String.class.isAssignableFrom(type)) {
			writeField(json, "type", "string");
		} else if (ZonedDateTime.class.isAssignableFrom(type) || OffsetDateTime.class.isAssignableFrom(type)) {
			writeStringTypeSpec(json, "date-time");
		} else if (LocalDate.class.isAssignableFrom(type)) {
			writeStringTypeSpec(json, "date");
		} else if (LocalTime.class.isAssignableFrom(type)) {
			writeStringTypeSpec(json, "time");
		} else if (Duration.class.isAssignableFrom(type)) {
			writeStringTypeSpec(json, "duration");
		} else if (URI.class.isAssignableFrom(type)) {
			writeStringTypeSpec(json, "uri");
		} else if (UUID.class.isAssignableFrom(type)) {
			writeStringTypeSpec(json, "uuid");
		} else {
			throw new IllegalArgumentException("Unsupported type: " + type.getName());
		}
	}

	private static void writeParameterizedTypeSpec(JsonGenerator json, ParameterizedType type) throws IOException {
		// Only List, Set and Map subtypes are accepted. For example, Set<String> yields type
		// array, items {type: string} and uniqueItems true.
		if (type.getRawType() instanceof Class c) {
			if (List.class.isAssignableFrom(c)) {
				writeArrayTypeSpec(json, type, false);
			} else if (Set.class.isAssignableFrom(c)) {
				writeArrayTypeSpec(json, type, true);
			} else if (Map.class.isAssignableFrom(c)) {
				writeMapTypeSpec(json, type);
			} else {
				throw new IllegalArgumentException("Unsupported type: " + c.getName());
			}
		} else {
			throw new IllegalArgumentException("Unsupported type: " + type);
		}
	}

	private static void writeMapTypeSpec(JsonGenerator json, ParameterizedType type) throws IOException {
		// The key is compared by identity with String.class, so a wildcard or non-String key is
		// rejected. Map<String, Integer> yields type object with additionalProperties {type:
		// integer}.
		if (type.getActualTypeArguments()[0] != String.class) {
			throw new IllegalArgumentException("Maps must have String keys, not " + type.getActualTypeArguments()[0]);
		}

		writeField(json, "type", "object");
		json.writeObjectPropertyStart("additionalProperties");
		writeTypeSpec(json, type.getActualTypeArguments()[1]);
		json.writeEndObject();
	}

	private static void writeArrayTypeSpec(JsonGenerator json, ParameterizedType type, boolean uniqueItems)
			throws IOException {
		writeField(json, "type", "array");
		json.writeObjectPropertyStart("items");
		writeTypeSpec(json, type.getActualTypeArguments()[0]);
		json.writeEndObject();

		if (uniqueItems) {
			writeField(json, "uniqueItems", true);
		}
	}

	/**
	 * Java arrays recurse on their component type, so int[] gives items {type: integer}, without
	 * uniqueItems.
	 */
	private static void writeArrayTypeSpec(JsonGenerator json, Class<?> type) throws IOException {
		writeField(json, "type", "array");
		json.writeObjectPropertyStart("items");
		writeTypeSpec(json, type.componentType());
		json.writeEndObject();
	}

	private static void writeEnumTypeSpec(JsonGenerator json, Class<?> type) throws IOException {
		writeField(json, "type", "string");
		json.writeArrayPropertyStart("enum");
		// Each public field's name, or its @JsonProperty value, becomes an allowed string; an
		// enum's constants are public fields.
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
		json.writeObjectPropertyStart("properties");
		for (RecordComponent component : type.getRecordComponents()) {
			json.writeObjectPropertyStart(getName(component, component.getName()));

			writeTypeSpec(json, component.getGenericType());

			// @Min and @Max carry long values, while @DecimalMin and @DecimalMax carry strings
			// parsed into BigDecimal, so a non-numeric string throws NumberFormatException.
			getAnnotation(component, Format.class).map(Format::value).ifPresent(v -> writeField(json, "format", v));
			getAnnotation(component, Min.class).map(Min::value).ifPresent(v -> writeField(json, "minimum", v));
			getAnnotation(component, DecimalMin.class).map(DecimalMin::value)
					.ifPresent(v -> json.writeNumberProperty("minimum", new BigDecimal(v)));
			getAnnotation(component, Max.class).map(Max::value).ifPresent(v -> writeField(json, "maximum", v));
			getAnnotation(component, DecimalMax.class).map(DecimalMax::value)
					.ifPresent(v -> json.writeNumberProperty("maximum", new BigDecimal(v)));

			writeSizeRestrictions(json, component);
			writePatternRestriction(json, component);

			writeField(json, "description", getAnnotation(component, Description.class).map(Description::value));
			writeExamples(json, component);

			json.writeEndObject();
		}
		json.writeEndObject();

		// required is written after properties is closed, as a sibling keyword of the object
		// schema.
		writeRequired(json, type);

		writeField(json, "additionalProperties", false);
	}

	private static void writeRequired(JsonGenerator json, Class<?> type) throws IOException {
		// Names use the same @JsonProperty lookup as properties, so the required list matches the
		// property keys.
		List<String> required = Arrays.stream(type.getRecordComponents())
				.filter(JsonSpec::isRequired)
				.map(component -> getName(component, component.getName()))
				.toList();

		if (!required.isEmpty()) {
			json.writeArrayPropertyStart("required");

			for (String r : required) {
				json.writeString(r);
			}

			json.writeEndArray();
		}
	}

	private static void writeExamples(JsonGenerator json, RecordComponent component) throws IOException {
		List<Example> examples = getAnnotations(component, Example.class);
		if (!examples.isEmpty()) {
			json.writeArrayPropertyStart("examples");

			for (Example example : examples) {
				json.writeString(example.value());
			}

			json.writeEndArray();
		}
	}

	/**
	 * The keyword suffix follows the declared raw type: arrays, List and Set give minItems and
	 * maxItems, String gives minLength and maxLength, and any other type gives minProperties and
	 * maxProperties.
	 */
	private static void writeSizeRestrictions(JsonGenerator json, RecordComponent component) {
		Class<?> type = component.getType();

		String suffix;
		if (type.isArray() || List.class.isAssignableFrom(type) || Set.class.isAssignableFrom(type)) {
			suffix = "Items";
		} else if (String.class.isAssignableFrom(type)) {
			suffix = "Length";
		} else {
			suffix = "Properties";
		}

		// Several @Size annotations combine into the tightest bounds: the largest positive min and
		// the smallest max below Integer.MAX_VALUE, with the defaults dropped. For example,
		// @Size(min=2, max=10) plus @Size(min=5) on a String gives minLength 5 and maxLength 10.
		Optional<Integer> minSize = getAnnotations(component, Size.class).stream()
				.map(Size::min)
				.filter(Objects::nonNull)
				.filter(v -> v > 0)
				.max(Integer::compareTo);

		// @NotEmpty implies a minimum of 1 only when no @Size gave a positive min.
		if (minSize.isEmpty() && getAnnotation(component, NotEmpty.class).isPresent()) {
			minSize = Optional.of(1);
		}

		Optional<Integer> maxSize = getAnnotations(component, Size.class).stream()
				.map(Size::max)
				.filter(Objects::nonNull)
				.filter(v -> v < Integer.MAX_VALUE)
				.min(Integer::compareTo);

		writeField(json, "min" + suffix, minSize.orElse(null));
		writeField(json, "max" + suffix, maxSize.orElse(null));
	}

	private static void writePatternRestriction(JsonGenerator json, RecordComponent component) {
		// Duplicate regexps are dropped. A single pattern is written directly, and several go into
		// allOf, so the value must match each one.
		List<String> patterns = getAnnotations(component, Pattern.class)
				.stream()
				.map(Pattern::regexp)
				.filter(Objects::nonNull)
				.distinct()
				.toList();

		if (patterns.size() == 1) {
			writeField(json, "pattern", patterns.get(0));
		} else if (patterns.size() > 1) {
			json.writeArrayPropertyStart("allOf");
			for (String p : patterns) {
				json.writeStartObject();
				writeField(json, "pattern", p);
				json.writeEndObject();
			}
			json.writeEndArray();
		}
	}

	/**
	 * Read from the root class alone; the generated schema itself gets no top-level title or
	 * description.
	 */
	public Optional<String> getDescription() {
		return Optional.ofNullable(spec.getAnnotation(Description.class)).map(Description::value);
	}

	public Optional<String> getTitle() {
		return Optional.ofNullable(spec.getAnnotation(Title.class)).map(Title::value);
	}

	/**
	 * Is the response required to be valid?
	 * 
	 * @return Whether the response should be rejected if it doesn't conform to the spec
	 */
	public boolean isValidityRequired() {
		// parse consults only this check, so @Strict makes parse behave as @Valid does; strictness
		// is reported separately through isStrictValidityRequired.
		return getAnnotation(spec, Valid.class).isPresent() || isStrictValidityRequired();
	}

	/**
	 * Is the response required to be strictly valid?
	 * 
	 * @return Whether the response should be rejected if it doesn't conform to the spec
	 */
	public boolean isStrictValidityRequired() {
		return getAnnotation(spec, Strict.class).isPresent();
	}

	@Override
	public String toString() {
		// Regenerates the whole schema on each call.
		return toJsonSchema();
	}

	private static <T extends Annotation> List<T> getAnnotations(AnnotatedElement annotated, Class<T> annotation) {
		return Arrays.asList(annotated.getAnnotationsByType(annotation));
	}

	/**
	 * Accessor annotations come first, then component ones, so an annotation present in both
	 * places appears twice.
	 */
	private static <T extends Annotation> List<T> getAnnotations(RecordComponent component, Class<T> annotation) {
		List<T> results = new ArrayList<>();

		results.addAll(getAnnotations(component.getAccessor(), annotation));
		results.addAll(getAnnotations((AnnotatedElement) component, annotation));

		return results;
	}

	private static <T extends Annotation> Optional<T> getAnnotation(AnnotatedElement annotated, Class<T> annotation) {
		return Optional.ofNullable(annotated.getAnnotation(annotation));
	}

	/**
	 * The accessor's annotation wins; the component is checked only when the accessor has none.
	 */
	private static <T extends Annotation> Optional<T> getAnnotation(RecordComponent component, Class<T> annotation) {
		return getAnnotation(component.getAccessor(), annotation)
				.or(() -> getAnnotation((AnnotatedElement) component, annotation));
	}

	private static String getName(AnnotatedElement annotated, String defaultName) {
		return getAnnotation(annotated, JsonProperty.class)
				.map(JsonProperty::value)
				.orElse(defaultName);
	}

	private static String getName(RecordComponent component, String defaultName) {
		return getAnnotation(component, JsonProperty.class)
				.map(JsonProperty::value)
				.filter(v -> !v.isEmpty())
				.orElse(defaultName);
	}

	/**
	 * Primitives count as required because they cannot be null.
	 */
	private static boolean isRequired(RecordComponent component) {
		return component.getType().isPrimitive() ||
				getAnnotation(component, NotNull.class).isPresent() ||
				getAnnotation(component, NotEmpty.class).isPresent();
	}

	public static <T> JsonSpec<T> of(Class<T> spec) {
		return new JsonSpec<>(spec);
	}

	@Override
	public int hashCode() {
		// Hashes the class name, which stays consistent with equals comparing classes by identity.
		return spec.getName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// JsonSpec for the same type.
		if (getClass() != obj.getClass())
			return false;
		JsonSpec<?> other = (JsonSpec<?>) obj;
		return spec == other.spec;
	}
}
