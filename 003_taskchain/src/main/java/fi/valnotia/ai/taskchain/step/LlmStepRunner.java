/*
 * Sends a prompt template to a chat API or a completion API and returns the responses as a list of
 * strings. Without a loop variable, one request is sent. With one, the list held in that variable
 * is iterated, and one request is sent per element, with the element bound under the loop
 * variable's name among the template parameters. Chunks of each response are streamed to the step
 * state, and each successful request is followed by a stream-completed signal. A failed request,
 * or one with no content, aborts the step with TaskChainException.
 */
package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.ChatPromptTemplateParser;
import fi.valnotia.ai.spring.completion.CompletionApi;
import fi.valnotia.ai.spring.completion.CompletionResponse;
import fi.valnotia.ai.spring.completion.prompt.CompletionPromptTemplateParser;
import fi.valnotia.ai.taskchain.TaskChainException;
import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;
import fi.valnotia.ai.taskchain.model.value.ListValue;
import fi.valnotia.ai.taskchain.model.value.StringValue;
import fi.valnotia.utils.OptionalUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LlmStepRunner implements StepRunner {
    private enum Api {
        CHAT,
        COMPLETION
    }

    private static final String PARAM_API = "api";
    private static final String PARAM_TEMPLATE = "template";
    private static final String PARAM_LOOP_VARIABLE = "loop_variable";
    private final ChatApi chatApi;
    private final CompletionApi completionApi;

    @Autowired
    public LlmStepRunner(ChatApi chatApi, CompletionApi completionApi) {
        this.chatApi = chatApi;
        this.completionApi = completionApi;
    }

    @Override
    public Value run(StepState state) {
        // The api name is upper-cased, so "chat" and "Chat" both select CHAT. An unknown name
        // makes valueOf throw IllegalArgumentException.
        Api api = state.acceptParameter(PARAM_API)
                .map(a -> Api.valueOf(a.asString().toUpperCase()))
                .orElse(Api.CHAT);
        Value template = state.expectParameter(PARAM_TEMPLATE);
        Optional<String> loopVariable = state.acceptParameter(PARAM_LOOP_VARIABLE).map(Value::asString);
        // The chain state has filled the template's ${...} with the whole list; with a loop
        // variable the template is taken as written, so the parameters below fill in each item.
        if (loopVariable.isPresent()) {
            // orElseThrow requires the template in the step definition to be a string whenever a
            // loop variable is used.
            template = new StringValue(state.getStep().getString(PARAM_TEMPLATE).orElseThrow());
        }

        List<Value> list = switch (api) {
            case CHAT -> handleChat(state, template, loopVariable, state.getVariables());
            case COMPLETION -> handleCompletion(state, template, loopVariable, state.getVariables());
        };

        return new ListValue(list);
    }

    private List<Value> handleCompletion(
            StepState state,
            Value template,
            Optional<String> loopVariable,
            Map<String, Value> variables) {
        // The map starts as a copy of every variable, and the loop variable's entry is overwritten
        // on each pass. Completion templates receive the Value objects themselves, while chat
        // templates receive strings.
        Map<String, Object> parameters = new LinkedHashMap<>(variables);
        List<Value> loopValues = getLoopValues(loopVariable, variables);
        List<Value> results = new ArrayList<>(loopValues.size());

        for (Value loopValue : loopValues) {
            loopVariable.ifPresent(v -> parameters.put(v, loopValue));

            CompletionResponse response = completionApi.send(CompletionPromptTemplateParser.parse(template.asString(), parameters));

            // Chunks of the response are forwarded to the step's stream through this subscriber.
            response.addSubscriber(chunk -> state.stream(chunk));

            if (!response.isSuccess()) {
                throw new TaskChainException("LLM request failed");
            }

            // The completion signal is sent once per request, so a loop over three elements
            // signals three times.
            state.streamCompleted();

            results.add(new StringValue(response
                    .getCompletionContent()
                    .orElseThrow(() -> new TaskChainException("LLM request got no response"))));
        }

        return results;
    }

    private List<Value> handleChat(
            StepState state,
            Value template,
            Optional<String> loopVariable,
            Map<String, Value> variables) {
        Map<String, Value> parameters = new LinkedHashMap<>(variables);
        List<Value> loopValues = getLoopValues(loopVariable, variables);
        List<Value> results = new ArrayList<>(loopValues.size());

        for (Value loopValue : loopValues) {
            loopVariable.ifPresent(v -> parameters.put(v, loopValue));

            ChatResponse response;
            try {
                // Each parameter is converted with asString before the chat template is parsed
                // from the template's reader; the last argument is an empty list.
                response = chatApi.send(ChatPromptTemplateParser.parse(template.asReader(), parameters
                        .entrySet().stream()
                        .collect(Collectors.toMap(
                                Map.Entry::getKey,
                                e -> e
                                        .getValue()
                                        .asString()
                        )), List.of()));
            } catch (IOException e) {
                throw new TaskChainException("Failed reading the prompt template", e);
            }

            response.addSubscriber(chunk -> state.stream(chunk));

            if (!response.isSuccess()) {
                throw new TaskChainException("LLM request failed");
            }

            state.streamCompleted();

            // Text content is used when present and the function call's argument data otherwise;
            // if neither exists, the step fails.
            results.add(new StringValue(OptionalUtils.getFirst(response
                    .getTextContent(), response
                    .getFunctionCall()
                    .map(FunctionCall::getArgumentData))
                    .orElseThrow(() -> new TaskChainException("LLM request got no response"))));
        }

        return results;
    }

    /**
     * Without a loop variable, this returns a single placeholder element so the callers' loops run
     * exactly once; ifPresent never binds it. If the named variable is missing, the step fails,
     * and if its value is not a list, asList decides what happens.
     */
    private static List<Value> getLoopValues(Optional<String> loopVariable, Map<String, Value> variables) {
        if (loopVariable.isEmpty()) {
            return List.of(ListValue.EMPTY);
        } else {
            return loopVariable
                    .map(variables::get)
                    .map(Value::asList)
                    .orElseThrow(() -> new TaskChainException("Missing value for %s %s".formatted(PARAM_LOOP_VARIABLE, loopVariable)));
        }
    }
}
