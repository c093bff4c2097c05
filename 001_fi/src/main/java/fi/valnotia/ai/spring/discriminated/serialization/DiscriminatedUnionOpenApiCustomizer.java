/*
 * Adds OpenAPI schemas for each scanned discriminated union to a springdoc document. customise
 * resolves each subtype class through the swagger model converters and merges the schemas that
 * class references. It then stores the subtype's own schema under its schema name, with a required
 * discriminator property limited to that subtype's type ID. Each union then gets a base object
 * schema with a oneOf of subtype references and a discriminator mapping from type ID to reference.
 * The base schemas are written last, so they replace any schema of the same name written earlier.
 */
package fi.valnotia.ai.spring.discriminated.serialization;

import fi.valnotia.ai.spring.discriminated.model.DiscriminatedSubtype;
import fi.valnotia.ai.spring.discriminated.model.DiscriminatedUnionDefinition;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.core.converter.ResolvedSchema;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Discriminator;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springdoc.core.customizers.OpenApiCustomizer;

public class DiscriminatedUnionOpenApiCustomizer implements OpenApiCustomizer {

    private final DiscriminatedUnionRegistry registry;

    public DiscriminatedUnionOpenApiCustomizer(DiscriminatedUnionRegistry registry) {
        this.registry = registry;
    }

    @SuppressWarnings("rawtypes")
    public void customise(OpenAPI openApi) {
        List<DiscriminatedUnionDefinition> unions = registry.getUnions();
        // With no unions the document is left untouched and is not even given a components
        // section.
        if (unions.isEmpty()) {
            return;
        }

        // Missing components or schema maps are created and attached first, so every later put
        // lands in the document itself.
        Components components = Objects.requireNonNullElseGet(openApi.getComponents(), Components::new);
        openApi.setComponents(components);
        Map<String, Schema> schemas = Objects.requireNonNullElseGet(components.getSchemas(), LinkedHashMap::new);
        components.setSchemas(schemas);

        // Union names are collected up front for two reasons: duplicates fail fast, because the
        // base schemas share one keyed map, and referenced schemas with these names are skipped
        // during merging.
        Set<String> unionSchemaNames = new LinkedHashSet<>();
        for (DiscriminatedUnionDefinition union : unions) {
            if (!unionSchemaNames.add(union.schemaName())) {
                throw new IllegalStateException("Duplicate discriminated union schema name: %s".formatted(union.schemaName()));
            }
        }

        // Base schemas are held aside and added after all subtypes, so they win over any subtype
        // or existing schema with the same name.
        Map<String, Schema> unionBaseSchemas = new LinkedHashMap<>();
        for (DiscriminatedUnionDefinition union : unions) {
            List<Schema> oneOf = new ArrayList<>();
            Map<String, String> mapping = new LinkedHashMap<>();
            // This set is scoped to one union, so the same subtype schema name appearing in two
            // different unions passes the check.
            Set<String> subtypeSchemaNames = new HashSet<>();

            for (DiscriminatedSubtype subtype : union.subtypes()) {
                Class<?> payloadClass = subtype.payloadClass();
                String schemaName = subtype.schemaName();
                ResolvedSchema resolved = ModelConverters.getInstance()
                        .resolveAsResolvedSchema(new AnnotatedType((Type) payloadClass).resolveAsRef(false));
                if (resolved != null) {
                    if (resolved.referencedSchemas != null) {
                        mergeReferencedSchemas(schemas, resolved.referencedSchemas, unionSchemaNames);
                    }

                    Schema<?> schema = resolved.schema;
                    if (schema != null) {
                        // The duplicate check runs only when a schema was resolved.
                        if (!subtypeSchemaNames.add(schemaName)) {
                            throw new IllegalStateException("Duplicate discriminated subtype schema name: %s".formatted(schemaName));
                        }

                        schema.setName(schemaName);
                        addSubtypeDiscriminator(schema, union.discriminatorProperty(), subtype.typeId());
                        schemas.put(schemaName, schema);
                    }
                }

                // The reference and the mapping entry are added even when nothing was resolved.
                // For example, type ID "function" with schema name FunctionDefinition maps
                // "function" to "#/components/schemas/FunctionDefinition".
                String schemaRef = "#/components/schemas/" + schemaName;
                oneOf.add(new Schema().$ref(schemaRef));
                mapping.put(subtype.typeId(), schemaRef);
            }

            Schema<Object> baseSchema = new Schema<>()
                    .type("object");
            // The base schema declares the discriminator as a plain string; each subtype schema
            // narrows it to its single enum value.
            baseSchema.addProperty(union.discriminatorProperty(), new StringSchema());
            baseSchema.setOneOf(oneOf);
            baseSchema.setDiscriminator(new Discriminator()
                    .propertyName(union.discriminatorProperty())
                    .mapping(mapping));
            unionBaseSchemas.put(union.schemaName(), baseSchema);
        }

        schemas.putAll(unionBaseSchemas);
    }

    private static void mergeReferencedSchemas(
            Map<String, Schema> target,
            Map<String, Schema> referenced,
            Set<String> unionSchemaNames
    ) {
        for (Map.Entry<String, Schema> entry : referenced.entrySet()) {
            if (unionSchemaNames.contains(entry.getKey())) {
                continue;
            }
            mergeReferencedSchema(target, entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void mergeReferencedSchema(Map<String, Schema> target, String schemaName, Schema incoming) {
        Schema existing = target.get(schemaName);
        if (existing == null) {
            target.put(schemaName, incoming);
            return;
        }
        if (schemaRichness(incoming) > schemaRichness(existing)) {
            target.put(schemaName, incoming);
        }
    }

    /**
     * Scores how detailed a schema is: 3 for non-empty oneOf, anyOf or allOf or for a
     * discriminator, 2 for non-empty properties, 1 for only a type or $ref, and 0 otherwise or for
     * null. For example, a bare $ref (score 1) gives way to a version with properties (score 2).
     */
    private static int schemaRichness(Schema schema) {
        if (schema == null) {
            return 0;
        }
        if (hasComposition(schema) || schema.getDiscriminator() != null) {
            return 3;
        }
        if (schema.getProperties() != null && !schema.getProperties().isEmpty()) {
            return 2;
        }
        if (schema.getType() != null || schema.get$ref() != null) {
            return 1;
        }
        return 0;
    }

    private static boolean hasComposition(Schema<?> schema) {
        return (schema.getOneOf() != null && !schema.getOneOf().isEmpty())
                || (schema.getAnyOf() != null && !schema.getAnyOf().isEmpty())
                || (schema.getAllOf() != null && !schema.getAllOf().isEmpty());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addSubtypeDiscriminator(Schema<?> schema, String discriminatorProperty, String typeId) {
        // Only a schema with no type, composition or $ref is marked as an object, so composed or
        // referencing schemas keep their shape while still gaining the property.
        if (schema.getType() == null
                && schema.getAllOf() == null
                && schema.getOneOf() == null
                && schema.getAnyOf() == null
                && schema.get$ref() == null) {
            schema.setType("object");
        }

        // The property becomes an enum holding just this subtype's type ID, replacing any property
        // of that name that the converter produced.
        StringSchema discriminatorSchema = new StringSchema();
        discriminatorSchema.setEnum(List.of(typeId));
        schema.addProperty(discriminatorProperty, discriminatorSchema);

        // The required list is checked first so the discriminator name is never added to it twice.
        List<String> required = schema.getRequired();
        if (required == null || !required.contains(discriminatorProperty)) {
            schema.addRequiredItem(discriminatorProperty);
        }
    }
}
