/*
 * Wraps the one function a request must call, and uses its own serializer to write it as a small
 * object naming that function instead of the wrapped FunctionSpec.
 */
package fi.valnotia.ai.spring.provider.openai.request.tools;

import com.fasterxml.jackson.annotation.JsonInclude;

import fi.valnotia.ai.spring.chat.function.FunctionSpec;

import java.util.Optional;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.databind.ser.std.StdSerializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(using = RToolChoice.RToolsSerializer.class)
public record RToolChoice(FunctionSpec<?> requiredFunction) {

    /**
     * An empty Optional yields null instead of an instance, so no forced-function choice is built.
     */
    public static RToolChoice of(Optional<FunctionSpec<?>> requiredFunction) {
        return requiredFunction.map(RToolChoice::new).orElse(null);
    }

    static class RToolsSerializer extends StdSerializer<RToolChoice> {

        public RToolsSerializer() {
            super(RToolChoice.class);
        }

        @Override
        public void serialize(RToolChoice value, JsonGenerator jgen, SerializationContext provider) throws JacksonException {

            // Only type and name are written; a spec named "lookup" becomes
            // {"type":"function","name":"lookup"}.
            jgen.writeStartObject();
            jgen.writePOJOProperty("type", "function");
            jgen.writePOJOProperty("name", value.requiredFunction.getFunctionName());

            jgen.writeEndObject();
        }
    }

}
