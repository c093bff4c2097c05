/*
 * Sends the same chat through GenericProvider for six models, each under a different configured
 * provider key, first blocking and then streamed. It checks the text and both token totals. A
 * second test offers a function spec to the models whose providers are not excluded and expects a
 * tool call back whose arguments map to the spec's type. The text assertion expects the answer to
 * contain the question itself.
 */
package fi.valnotia.ai.spring.provider;

import static org.assertj.core.api.Assertions.assertThat;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.log.entity.Direction;
import fi.valnotia.ai.spring.model.Model;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Chat through GenericProvider with every chat provider, blocking and streamed, and tool calls.
 */
class ProviderChatTest extends ProviderTestBase {

    /**
     * Argument type of the offered function. FunctionSpec.of derives the spec from it, and
     * toResult maps a call's argument data back into it.
     */
    public record Weather(String city) {
    }

    static Stream<Model<ChatApi>> chatModels() {
        return Stream.of(
                new Model<>("gpt-4o", "openai"),
                new Model<>("gpt-4.1", "responses"),
                new Model<>("claude-3-haiku", "anthropic"),
                new Model<>("amazon.titan-text-express-v1", "amazon"),
                new Model<>("google/gemini-2.0-flash-001", "vertex"),
                new Model<>("sonar", "perplexity"));
    }

    static Stream<Model<ChatApi>> toolModels() {
        // Excludes the provider keys "amazon" and "perplexity" from the tool test. String.matches
        // must match the whole key, so a key such as "amazon2" would stay in. orElseThrow cannot
        // fail here, since every chat model is built with a provider.
        return chatModels().filter(m -> !m.provider().orElseThrow().matches("amazon|perplexity"));
    }

    @ParameterizedTest
    @MethodSource("chatModels")
    void chatAnswersWithTextAndTokenUsage(Model<ChatApi> model) {
        // Both modes run in one invocation; the as("stream=%s") label tells which one failed.
        for (boolean stream : new boolean[] {false, true}) {
            ChatResponse response = provider.send(chat(model, "Name three colours", stream));

            assertThat(response.isSuccess()).as("stream=%s", stream).isTrue();
            assertThat(response.getTextContent()).as("stream=%s", stream).hasValueSatisfying(t -> assertThat(t).contains("Name three colours"));
            // Prompt and response totals are read separately, and each must be above zero in both
            // modes.
            assertThat(response.getTokenLogRequest().getTotal(null, Direction.PROMPT, null)).as("stream=%s", stream).isPositive();
            assertThat(response.getTokenLogRequest().getTotal(null, Direction.RESPONSE, null)).as("stream=%s", stream).isPositive();
        }
    }

    @ParameterizedTest
    @MethodSource("toolModels")
    void offeredToolComesBackAsFunctionCall(Model<ChatApi> model) {
        FunctionSpec<Weather> spec = FunctionSpec.of(Weather.class);

        ChatResponse response = provider.send(ChatPrompt.builder(model)
                .add(Message.user("What is the weather in Turku?"))
                .add(spec)
                .build());

        // getFirst throws on an empty list, so a reply without any function call fails here rather
        // than at a later assertion.
        FunctionCall call = response.getFunctionCalls().getFirst();
        assertThat(call.getFunctionName()).isEqualTo(spec.getFunctionName());
        // A non-blank city shows that the argument data was parsed into the Weather record.
        assertThat(call.toResult(spec).city()).isNotBlank();
    }
}
