package fi.valnotia.basics.spring.log;

import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.ContextUtils.Context;
import fi.valnotia.utils.attribute.ContextAttribute;
import fi.valnotia.utils.attribute.TypedAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A context value that is stored, under the attribute's name, as metadata of every message log
 * written in the context.
 */
public class LogMetadataAttribute extends ContextAttribute<String> {

    public LogMetadataAttribute(String name) {
        super(name, String.class);
    }

    /**
     * The values of the log metadata attributes set in the current context, by name.
     */
    public static Map<String, String> listActiveValues() {
        Map<String, String> values = new LinkedHashMap<>();
        Context context = ContextUtils.getContext();
        if (context == null) {
            return values;
        }
        for (TypedAttribute<?> attribute : context.getAttributes()) {
            if (attribute instanceof LogMetadataAttribute metadata) {
                metadata.get().ifPresent(value -> values.put(metadata.name(), value));
            }
        }
        return values;
    }
}
