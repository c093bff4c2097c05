/*
 * Finds discriminated unions by scanning base packages for interfaces annotated with
 * DiscriminatedUnion, then scans the same packages again for each interface's concrete
 * implementors. The constructor does all of this scanning once and keeps the results read-only:
 * the union list, per-union lookups from type ID to class and back, and a Jackson module that
 * registers each subtype under its type ID. instance() lazily builds one shared registry from an
 * environment variable. The Spring configuration beans and the type ID resolver all read that
 * instance, so they see the same scan.
 */
package fi.valnotia.ai.spring.discriminated.serialization;

import fi.valnotia.ai.spring.discriminated.DiscriminatedUnion;
import fi.valnotia.ai.spring.discriminated.TypeId;
import fi.valnotia.ai.spring.discriminated.model.DiscriminatedSubtype;
import fi.valnotia.ai.spring.discriminated.model.DiscriminatedUnionDefinition;

import io.swagger.v3.oas.annotations.media.Schema;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

import tools.jackson.databind.jsontype.NamedType;
import tools.jackson.databind.module.SimpleModule;

/**
 * Scans the classpath for discriminated unions and their subtypes, providing
 * type-safe lookups for serialization and schema generation.
 * <p>
 * Scans the classpath for discriminated unions and their subtypes and exposes
 * lookups for Jackson and OpenAPI customizers.
 */
public class DiscriminatedUnionRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(DiscriminatedUnionRegistry.class);

    /**
     * Set by the first call to instance() and returned on every later call.
     */
    private static DiscriminatedUnionRegistry instance;

    private final List<DiscriminatedUnionDefinition> unions;
    /**
     * Keyed first by base interface, then by type ID; the inner maps keep the order in which
     * subtypes were scanned.
     */
    private final Map<Class<?>, Map<String, Class<?>>> subtypeByTypeId;
    private final Map<Class<?>, Map<Class<?>, String>> typeIdBySubtype;
    private final SimpleModule jsonModule;

    /**
     * Scanning happens eagerly here, so constructing a registry throws IllegalStateException if a
     * subtype has a duplicate type ID or declares the discriminator property itself.
     */
    public DiscriminatedUnionRegistry(List<String> basePackages) {
        List<DiscriminatedUnionDefinition> definitions = scanUnions(basePackages);
        unions = Collections.unmodifiableList(definitions);
        subtypeByTypeId = buildSubtypeByTypeId(definitions);
        typeIdBySubtype = buildTypeIdBySubtype(definitions);

        jsonModule = new SimpleModule("DiscriminatedUnion");
        // Subtypes of every union go into one module, so a class that implements two unions is
        // registered once for each of them.
        for (DiscriminatedUnionDefinition union : getUnions()) {
            for (DiscriminatedSubtype subtype : union.subtypes()) {
                jsonModule.registerSubtypes(new NamedType(subtype.payloadClass(), subtype.typeId()));
            }
        }
    }

    /**
     * Returns all discovered discriminated union definitions.
     */
    public List<DiscriminatedUnionDefinition> getUnions() {
        return unions;
    }

    /**
     * Resolves a subtype by base interface and type ID.
     */
    public Class<?> getSubtypeForTypeId(Class<?> baseInterface, String typeId) {
        // Returns null for an unknown interface or type ID; the resolver is what turns that null
        // into an error.
        Map<String, Class<?>> lookup = subtypeByTypeId.get(baseInterface);
        if (lookup == null) {
            return null;
        }
        return lookup.get(typeId);
    }

    /**
     * Resolves a type ID by base interface and subtype class.
     */
    public String getTypeIdForSubtype(Class<?> baseInterface, Class<?> subtype) {
        Map<Class<?>, String> lookup = typeIdBySubtype.get(baseInterface);
        if (lookup == null) {
            return null;
        }
        return lookup.get(subtype);
    }

    private static List<DiscriminatedUnionDefinition> scanUnions(List<String> basePackages) {
        // With no packages nothing is scanned and the registry is empty.
        if (basePackages.isEmpty()) {
            return List.of();
        }

        // Keyed by class name, so a union found through overlapping packages is kept only once, in
        // the order it was first found.
        Map<String, DiscriminatedUnionDefinition> byBaseInterface = new LinkedHashMap<>();

        // scanPackages discards the mapper's return value; results are collected only through the
        // captured map.
        scanPackages(basePackages, new AnnotationTypeFilter(DiscriminatedUnion.class), (className, clazz) -> {
            if (byBaseInterface.containsKey(className)) {
                return null;
            }

            DiscriminatedUnion annotation = clazz.getAnnotation(DiscriminatedUnion.class);
            // The annotation filter also matches annotated classes, but only interfaces become
            // unions.
            if (annotation != null && clazz.isInterface()) {
                // Each union triggers a full rescan of every base package for its implementors, so
                // implementors outside those packages are never registered.
                List<DiscriminatedSubtype> subtypes = scanSubtypes(clazz, basePackages, annotation.discriminatorProperty());
                String schemaName = resolveUnionSchemaName(clazz);
                DiscriminatedUnionDefinition definition = new DiscriminatedUnionDefinition(
                        clazz,
                        annotation.discriminatorProperty(),
                        schemaName,
                        subtypes
                );
                byBaseInterface.put(className, definition);
                return definition;
            }
            return null;
        });

        return new ArrayList<>(byBaseInterface.values());
    }

    private static List<DiscriminatedSubtype> scanSubtypes(Class<?> baseInterface, List<String> packages, String discriminatorProperty) {
        Map<String, DiscriminatedSubtype> byTypeId = new LinkedHashMap<>();

        scanPackages(packages, new AssignableTypeFilter(baseInterface), (className, clazz) -> {
            // AssignableTypeFilter also matches sub-interfaces and abstract classes; only concrete
            // classes become subtypes.
            if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
                return null;
            }

            validateNoDiscriminatorConflict(clazz, baseInterface, discriminatorProperty);
            String typeId = resolveTypeId(clazz);
            String schemaName = resolveSubtypeSchemaName(clazz);
            DiscriminatedSubtype subtype = new DiscriminatedSubtype(typeId, schemaName, clazz);
            // Type IDs must be unique within one union, but the same ID may appear in different
            // unions.
            // Overlapping base packages can report the same class twice; that is not a duplicate.
            DiscriminatedSubtype existing = byTypeId.putIfAbsent(typeId, subtype);
            if (existing != null && !existing.payloadClass().equals(clazz)) {
                throw new IllegalStateException("Duplicate typeId for %s: %s".formatted(baseInterface.getName(), typeId));
            }
            return subtype;
        });

        return new ArrayList<>(byTypeId.values());
    }

    /**
     * Runs one scanner over each package in turn and loads each match without initializing it; a
     * match whose class name is null, or whose class can't be found, is skipped.
     */
    private static <T> void scanPackages(
            List<String> packages,
            TypeFilter filter,
            BiFunction<String, Class<?>, T> mapper
    ) {
        ClassPathScanningCandidateComponentProvider scanner = createScanner(filter);
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        for (String basePackage : packages) {
            Set<BeanDefinition> components = scanner.findCandidateComponents(basePackage);
            for (BeanDefinition component : components) {
                String className = component.getBeanClassName();
                if (className == null) {
                    continue;
                }
                Class<?> clazz = loadClass(className, classLoader);
                if (clazz == null) {
                    continue;
                }
                mapper.apply(className, clazz);
            }
        }
    }

    private static ClassPathScanningCandidateComponentProvider createScanner(TypeFilter filter) {
        // Default filters are off, so only the given filter applies. Overriding
        // isCandidateComponent to accept any independent type lets interfaces and abstract classes
        // through; Spring's default check would drop them, and the union interfaces could not be
        // found. Non-static inner classes are still excluded.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isIndependent();
            }
        };
        scanner.addIncludeFilter(filter);
        scanner.setResourceLoader(new PathMatchingResourcePatternResolver());
        // Each scanner gets its own metadata cache, so cached class reads last only for one scan.
        scanner.setMetadataReaderFactory(new CachingMetadataReaderFactory());
        return scanner;
    }

    /**
     * Ensures subtypes do not declare the discriminator property, since Jackson owns it.
     */
    private static void validateNoDiscriminatorConflict(Class<?> clazz, Class<?> baseInterface, String discriminatorProperty) {
        // Records are checked only by component name, since each record accessor has the same name
        // as its component.
        if (clazz.isRecord()) {
            for (RecordComponent component : clazz.getRecordComponents()) {
                if (component.getName().equals(discriminatorProperty)) {
                    throw new IllegalStateException(
                            "Record %s declares a component '%s' that conflicts with the discriminator property of %s"
                                    .formatted(clazz.getName(), discriminatorProperty, baseInterface.getName()));
                }
            }
        } else {
            // Only members declared on the class itself are checked, not inherited ones, and
            // static members are allowed.
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getName().equals(discriminatorProperty)) {
                    throw new IllegalStateException(
                            "Class %s declares a field '%s' that conflicts with the discriminator property of %s"
                                    .formatted(clazz.getName(), discriminatorProperty, baseInterface.getName()));
                }
            }
            // For example, discriminator "type" gives getter name "getType", so a no-argument
            // instance method named type() or getType() is rejected.
            String getterName = "get" + Character.toUpperCase(discriminatorProperty.charAt(0))
                    + discriminatorProperty.substring(1);
            for (Method method : clazz.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == 0
                        && (method.getName().equals(discriminatorProperty) || method.getName().equals(getterName))) {
                    throw new IllegalStateException(
                            "Class %s declares a method '%s()' that conflicts with the discriminator property of %s"
                                    .formatted(clazz.getName(), method.getName(), baseInterface.getName()));
                }
            }
        }
    }

    private static String resolveTypeId(Class<?> payloadClass) {
        TypeId typeId = payloadClass.getAnnotation(TypeId.class);
        // A blank TypeId value falls back to the simple class name, just as a missing annotation
        // does.
        if (typeId != null && !typeId.value().isBlank()) {
            return typeId.value();
        }
        return payloadClass.getSimpleName();
    }

    /**
     * scanSubtypes already makes type IDs unique within a union, so the puts here never overwrite
     * an entry.
     */
    private static Map<Class<?>, Map<String, Class<?>>> buildSubtypeByTypeId(List<DiscriminatedUnionDefinition> definitions) {
        Map<Class<?>, Map<String, Class<?>>> map = new LinkedHashMap<>();
        for (DiscriminatedUnionDefinition definition : definitions) {
            Map<String, Class<?>> lookup = new LinkedHashMap<>();
            for (DiscriminatedSubtype subtype : definition.subtypes()) {
                lookup.put(subtype.typeId(), subtype.payloadClass());
            }
            map.put(definition.baseInterface(), lookup);
        }
        return map;
    }

    /**
     * Each class yields exactly one type ID, so this inverse map holds every subtype of each
     * union.
     */
    private static Map<Class<?>, Map<Class<?>, String>> buildTypeIdBySubtype(List<DiscriminatedUnionDefinition> definitions) {
        Map<Class<?>, Map<Class<?>, String>> map = new LinkedHashMap<>();
        for (DiscriminatedUnionDefinition definition : definitions) {
            Map<Class<?>, String> lookup = new LinkedHashMap<>();
            for (DiscriminatedSubtype subtype : definition.subtypes()) {
                lookup.put(subtype.payloadClass(), subtype.typeId());
            }
            map.put(definition.baseInterface(), lookup);
        }
        return map;
    }

    /**
     * Takes the swagger Schema annotation's name when it is non-blank, otherwise the simple class
     * name.
     */
    private static String resolveSubtypeSchemaName(Class<?> payloadClass) {
        Schema schema = payloadClass.getAnnotation(Schema.class);
        if (schema != null && schema.name() != null && !schema.name().isBlank()) {
            return schema.name();
        }
        return payloadClass.getSimpleName();
    }

    private static String resolveUnionSchemaName(Class<?> baseInterface) {
        Schema schema = baseInterface.getAnnotation(Schema.class);
        if (schema != null && schema.name() != null && !schema.name().isBlank()) {
            return schema.name();
        }
        return baseInterface.getSimpleName();
    }

    private static Class<?> loadClass(String className, ClassLoader classLoader) {
        try {
            // Passing false loads the class without running its static initializers.
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            // Only ClassNotFoundException is caught; that class is logged and skipped, and the
            // scan goes on.
            LOG.warn("Failed to load discriminated type: {}", className, e);
            return null;
        }
    }

    public SimpleModule getJsonModule() {
        return jsonModule;
    }

    /**
     * The first call reads the environment and scans; every later call returns that same registry,
     * so the package list is read only once.
     */
    public static DiscriminatedUnionRegistry instance() {
        if (instance == null) {
            // CHAT_EVENT_PAYLOAD_PACKAGES is a comma-separated list: " a.b, ,c " yields [a.b, c].
            // If it is unset or has no entries, "fi.valnotia" is scanned.
            List<String> packages = Optional.ofNullable(System.getenv("CHAT_EVENT_PAYLOAD_PACKAGES"))
                    .stream()
                    .map(s -> s.split(","))
                    .flatMap(Arrays::stream)
                    .map(String::strip)
                    .filter(Predicate.not(String::isEmpty))
                    .toList();
            instance = new DiscriminatedUnionRegistry((packages.isEmpty() ? List.of("fi.valnotia") : packages));
        }

        return instance;
    }
}
