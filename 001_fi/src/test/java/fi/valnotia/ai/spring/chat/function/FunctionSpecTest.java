package fi.valnotia.ai.spring.chat.function;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.function.annotation.FunctionName;
import fi.valnotia.ai.spring.json.JsonSpecException;
import fi.valnotia.ai.spring.json.annotation.Description;
import fi.valnotia.ai.spring.provider.openai.request.tools.RFunction;
import fi.valnotia.ai.spring.util.Json;

import jakarta.validation.constraints.NotNull;

import org.junit.jupiter.api.Test;

class FunctionSpecTest {

    @FunctionName("get_weather")
    @Description("Weather forecast of a city")
    record Weather(@Description("Name of the city") @NotNull String city, int days) {
    }

    record Unnamed(String value) {
    }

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
    void callArgumentsAreParsedAndAnotherFunctionIsRefused() {
        FunctionSpec<Weather> spec = FunctionSpec.of(Weather.class);

        assertThat(call("get_weather", "{\"city\": \"Oulu\", \"days\": 3}").toResult(spec))
                .isEqualTo(new Weather("Oulu", 3));
        assertThatThrownBy(() -> call("get_time", "{\"city\": \"Oulu\"}").toResult(spec))
                .isInstanceOf(JsonSpecException.class)
                .hasMessageContaining("get_weather");
    }
}
