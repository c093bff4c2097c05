/*
 * Wraps one function call from a Vertex AI response part so the chat layer can run it and return
 * the result.
 */
package fi.valnotia.ai.spring.provider.vertexai;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.provider.vertexai.response.VPart;
import fi.valnotia.ai.spring.util.Json;

class VertexAiFunctionCall implements FunctionCall {

    private final String name;
    private final String argumentData;

    public VertexAiFunctionCall(VPart.VFunctionCall toolCall) {
        this.name = toolCall.name();
        // Arguments are serialized to JSON once here; VertexAiRequestGenerator later writes this
        // string raw as the call's args, so it must stay valid JSON.
        this.argumentData = Json.JSON_MAPPER.writeValueAsString(toolCall.args());
    }

    @Override
    public String getFunctionName() {
        return name;
    }

    @Override
    public String getArgumentData() {
        return argumentData;
    }

    @Override
    public String getToolCallId() {
        return name; // The function name doubles as the call id
    }

}
