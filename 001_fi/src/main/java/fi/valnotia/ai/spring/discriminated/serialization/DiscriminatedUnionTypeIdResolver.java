/*
 * A Jackson type ID resolver that maps values of a discriminated union base type to wire IDs and
 * back, using the shared registry. Both directions look up the registry by the raw class of the
 * base type stored by init. Both throw IllegalStateException for a class or ID that the registry
 * does not list for that base.
 */
package fi.valnotia.ai.spring.discriminated.serialization;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import tools.jackson.databind.DatabindContext;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.jsontype.impl.TypeIdResolverBase;

public class DiscriminatedUnionTypeIdResolver extends TypeIdResolverBase {

    private static final long serialVersionUID = 1L;

    private JavaType baseType;

    @Override
    public void init(JavaType baseType) {
        this.baseType = baseType;
    }

    @Override
    public String idFromValue(DatabindContext context, Object value) {
        return idFromValueAndType(context, value, null);
    }

    @Override
    public String idFromValueAndType(DatabindContext context, Object value, Class<?> suggestedType) {
        // A null value with no suggested type yields no ID.
        if (suggestedType == null && value == null) {
            return null;
        }

        DiscriminatedUnionRegistry registry = DiscriminatedUnionRegistry.instance();
        Class<?> baseClass = baseType.getRawClass();
        // A suggested type takes precedence over the value's runtime class. The registry lookup is
        // exact, so a subclass of a registered subtype is not found and fails below.
        Class<?> actualType = suggestedType != null ? suggestedType : value.getClass();

        String typeId = registry.getTypeIdForSubtype(baseClass, actualType);
        if (typeId == null) {
            throw new IllegalStateException(
                    "Unknown discriminated subtype for %s: %s".formatted(baseClass.getName(), actualType.getName()));
        }
        return typeId;
    }

    @Override
    public JavaType typeFromId(DatabindContext context, String id) {
        DiscriminatedUnionRegistry registry = DiscriminatedUnionRegistry.instance();
        Class<?> baseClass = baseType.getRawClass();

        Class<?> subtype = registry.getSubtypeForTypeId(baseClass, id);
        if (subtype == null) {
            throw new IllegalStateException(
                    "Unknown type id '%s' for %s".formatted(id, baseClass.getName()));
        }

        // The context's type factory builds the JavaType for the subtype that was found.
        return context.getTypeFactory().constructType(subtype);
    }

    @Override
    public JsonTypeInfo.Id getMechanism() {
        // CUSTOM marks the IDs as coming from this resolver rather than from class-name or
        // type-name conventions.
        return JsonTypeInfo.Id.CUSTOM;
    }
}
