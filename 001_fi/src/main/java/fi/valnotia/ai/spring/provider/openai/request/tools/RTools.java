/*
 * Serializes the tools of a request as one flat JSON array through a custom serializer. Each user
 * FunctionSpec becomes an RFunction entry, and the built-in functions follow as raw JSON they
 * supply themselves.
 */
package fi.valnotia.ai.spring.provider.openai.request.tools;

import fi.valnotia.ai.spring.chat.function.BuiltInFunction;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.provider.openai.function.ResponsesApiBuiltInFunction;

import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.databind.ser.std.StdSerializer;

@JsonSerialize(using = RTools.RToolsSerializer.class)
public record RTools(List<FunctionSpec<?>> tools, List<BuiltInFunction> builtInFunctions) {

    public static RTools of(List<FunctionSpec<?>> tools, List<BuiltInFunction> builtInFunctions) {
        return new RTools(tools, builtInFunctions);
    }

    static class RToolsSerializer extends StdSerializer<RTools> {

        public RToolsSerializer() {
            super(RTools.class);
        }

        @Override
        public void serialize(RTools value, JsonGenerator jgen, SerializationContext provider) throws JacksonException {

            jgen.writeStartArray();

            // Custom functions are written first, so they always come before built-in ones in the
            // array.
            for (FunctionSpec<?> tool : value.tools) {
                jgen.writePOJO(RFunction.of(tool));
            }

            for (BuiltInFunction builtInFunction : value.builtInFunctions) {
                // Built-in functions that are not a ResponsesApiBuiltInFunction are skipped and
                // produce no entry.
                if (builtInFunction instanceof ResponsesApiBuiltInFunction builtInFunctionServerTool) {
                    // The string is inserted verbatim, so it must already be a complete JSON
                    // value.
                    jgen.writeRawValue(builtInFunctionServerTool.getResponsesApiJson());
                }
            }

            jgen.writeEndArray();
        }

    }

}
