/*
 * Turns a FunctionSpec into one function-tool entry. The spec writes its JSON schema into a
 * string, which is emitted unquoted as the parameters object beside a fixed type, the name, the
 * strict flag and the description.
 */
package fi.valnotia.ai.spring.provider.openai.request.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonRawValue;

import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.util.Json;

import java.io.StringWriter;

import tools.jackson.core.JsonGenerator;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record RFunction(String type, String name, @JsonRawValue String parameters, boolean strict,
                        String description) {

    public static RFunction of(FunctionSpec<?> functionSpec) {

        StringWriter functionParametersWriter = new StringWriter();
        // Closing the generator at the end of this block flushes it, so the writer holds the full
        // schema before toString runs.
        try (JsonGenerator generator = Json.JSON_MAPPER.createGenerator(functionParametersWriter)) {
            functionSpec.generateJsonSchema(generator);
        }

        return new RFunction("function",
            functionSpec.getFunctionName(),
            functionParametersWriter.toString(),
            functionSpec.isStrictValidityRequired(),
            functionSpec.getDescription().orElse(null));
    }

}
