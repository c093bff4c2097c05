/*
 * Immutable description of one completion request: the model, an optional timeout, the prompt
 * text, extra parameters, stop strings and logit bias. Callers either fill a Builder step by step
 * and call build, or load a template resource through fromTemplate. That method hands parsing to
 * the template parser, which itself fills a Builder.
 */
package fi.valnotia.ai.spring.completion.prompt;

import fi.valnotia.ai.spring.completion.CompletionApi;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.prompt.Prompt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public record CompletionPrompt(Model<CompletionApi> model,
                               Optional<Duration> timeout,
                               String prompt,
                               Map<String, Object> parameters,
                               List<String> stopList,
                               Map<Integer, Integer> logitBias) implements Prompt {

    public static Builder builder(Model<CompletionApi> model) {
        return new Builder(model);
    }

    public static CompletionPrompt fromTemplate(String resource, Map<String, Object> variables) {
        return CompletionPromptTemplateParser.parse(resource, variables);
    }

    public static class Builder {
        private final Model<CompletionApi> model;
        private Optional<Duration> timeout = Optional.empty();
        private final Map<String, Object> parameters = new LinkedHashMap<>();
        private String prompt;
        private final List<String> stopList = new ArrayList<>();
        private final Map<Integer, Integer> logitBias = new LinkedHashMap<>();

        private Builder(Model<CompletionApi> model) {
            this.model = model;
        }

        public Builder setTimeout(Duration timeout) {
            // A null timeout resets any earlier timeout to empty instead of failing.
            this.timeout = Optional.ofNullable(timeout);
            return this;
        }

        public Builder prompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder addStopList(List<String> stopList) {
            // Adds to the strings from earlier calls, so a string passed twice is kept twice.
            this.stopList.addAll(stopList);
            return this;
        }

        public Builder addLogitBias(Map<Integer, Integer> logitBias) {
            // A token id already present takes the newly given bias value.
            this.logitBias.putAll(logitBias);
            return this;
        }

        public Builder setParameter(String key, Object value) {
            // A repeated key overwrites the earlier value but keeps its first insertion position.
            this.parameters.put(key, value);
            return this;
        }

        public CompletionPrompt build() {
            // Parameters are copied into a fresh map on each build, so later setParameter calls
            // don't change this prompt; the prompt text stays null if it was never set.
            return new CompletionPrompt(model, timeout, prompt, new LinkedHashMap<>(parameters), stopList, logitBias);
        }
    }
}
