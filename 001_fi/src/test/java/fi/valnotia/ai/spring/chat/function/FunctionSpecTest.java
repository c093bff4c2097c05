/*
 * Unit tests that turn annotated records into FunctionSpec instances and check what comes out.
 * They convert a spec to an RFunction and compare its name, description, strict flag and JSON
 * schema with the expected tool. They also feed a hand-built FunctionCall back through toResult,
 * to check that arguments parse into the record and that a call to another function is refused.
 * Schemas are compared as parsed JSON trees, so key order and whitespace do not matter.
 */
package fi.valnotia.ai.spring.chat.function;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.annotation.JsonProperty;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.function.annotation.FunctionName;
import fi.valnotia.ai.spring.json.JsonSpecException;
import fi.valnotia.ai.spring.json.annotation.Description;
import fi.valnotia.ai.spring.provider.openai.request.tools.RFunction;
import fi.valnotia.ai.spring.util.Json;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

class FunctionSpecTest {

    @FunctionName("get_weather")
    @Description("Weather forecast of a city")
    record Weather(@Description("Name of the city") @NotNull String city, int days) {
    }

    record Unnamed(String value) {
    }

    record Tagged(@JsonProperty("tag_names") @NotNull Set<String> tagNames) {
    }

    /**
     * An anonymous FunctionCall with a fixed tool call id; only the name and argument JSON change
     * between calls.
     */
    private static FunctionCall call(String name, String arguments) {
        return new FunctionCall() {
            @Override
            public String getFunctionName() {
                return name;
            }

            @Override
            public String getArgumentData() {
                return arguments;
            }

            @Override
            public String getToolCallId() {
                return "call-1";
            }
        };
    }

    @Test
    void describedRecordBecomesTheToolTheProvidersSend() {
        RFunction tool = RFunction.of(FunctionSpec.of(Weather.class));

        assertThat(tool.name()).isEqualTo("get_weather");
        assertThat(tool.description()).isEqualTo("Weather forecast of a city");
        // Nothing in these records makes the tool strict.
        assertThat(tool.strict()).isFalse();
        assertThat(Json.JSON_MAPPER.readTree(tool.parameters())).isEqualTo(Json.JSON_MAPPER.readTree("""
                {"type": "object",
                 "properties": {
                   "city": {"type": "string", "description": "Name of the city"},
                   "days": {"type": "integer"}},
                 "required": ["city", "days"],
                 "additionalProperties": false}"""));
        assertThat(FunctionSpec.of(Unnamed.class).getFunctionName()).isEqualTo("Unnamed");
    }

    @Test
    void renamedSetComponentIsOneUniqueArrayUnderItsJsonName() {
        assertThat(Json.JSON_MAPPER.readTree(RFunction.of(FunctionSpec.of(Tagged.class)).parameters()))
                .isEqualTo(Json.JSON_MAPPER.readTree("""
                {"type": "object",
                 "properties": {
                   "tag_names": {"type": "array", "items": {"type": "string"}, "uniqueItems": true}},
                 "required": ["tag_names"],
                 "additionalProperties": false}"""));
    }

    @Test
    void callArgumentsAreParsedAndAnotherFunctionIsRefused() {
        FunctionSpec<Weather> spec = FunctionSpec.of(Weather.class);

        assertThat(call("get_weather", "{\"city\": \"Oulu\", \"days\": 3}").toResult(spec))
                .isEqualTo(new Weather("Oulu", 3));
        // A call whose name differs from the spec's is rejected with JsonSpecException, and the
        // message names the expected function, get_weather.
        assertThatThrownBy(() -> call("get_time", "{\"city\": \"Oulu\"}").toResult(spec))
                .isInstanceOf(JsonSpecException.class)
                .hasMessageContaining("get_weather");
    }
}
