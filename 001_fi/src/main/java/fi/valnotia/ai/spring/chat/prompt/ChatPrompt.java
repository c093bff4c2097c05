/*
 * Record that bundles everything a chat request needs: the model, timeout, parameters, messages,
 * callable and built-in functions, an optional required function, response format, stop list,
 * logit bias, and skill prompts keyed by function name. Instances come from Builder, started
 * either from a bare model or from an existing prompt through builderWithModel, which replays
 * every setting into a fresh builder. withModel and withMessages derive variants that way.
 * Template factories delegate to ChatPromptTemplateParser, and tokenCount delegates to TokenUtils.
 */
package fi.valnotia.ai.spring.chat.prompt;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.function.BuiltInFunction;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.json.JsonSpec;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.prompt.Prompt;
import fi.valnotia.ai.spring.skill.Skill;
import fi.valnotia.ai.spring.skill.SkillPrompt;
import fi.valnotia.ai.spring.util.TokenUtils;

import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record ChatPrompt(
        Model<ChatApi> model,
        Optional<Duration> timeout,
        Map<String, Object> parameters,
        List<Message> messages,
        List<FunctionSpec<?>> functions,
        List<BuiltInFunction> builtInFunctions,
        Optional<FunctionSpec<?>> requiredFunction,
        Optional<JsonSpec<?>> responseFormat,
        List<String> stopList,
        Map<Integer, Integer> logitBias,
        Map<String, SkillPrompt> skills
)
        implements Prompt {

    /**
     * Starts a builder with only the model set and every other setting empty.
     */
    public static Builder builder(Model<ChatApi> model) {
        return new Builder(model);
    }

    /**
     * Returns a builder pre-filled with all of this prompt's settings, so callers can tweak a
     * copy.
     */
    public Builder builder() {
        return builderWithModel(model);
    }

    /**
     * Returns a new prompt with another model, retaining all other settings.
     */
    public ChatPrompt withModel(Model<ChatApi> model) {
        return builderWithModel(model).build();
    }

    /**
     * Returns a new prompt with another set of messages, retaining all other settings.
     */
    public ChatPrompt withMessages(List<Message> messages) {
        Builder builder = builder();
        // The builder already holds this prompt's messages, so it must be cleared first, or the
        // new messages would be appended after the old ones.
        builder.messages.clear();
        builder.addAll(messages);
        return builder.build();
    }

    public static ChatPrompt fromTemplate(String resource, Map<String, Object> variables) {
        // No history and Optional.empty() for the model, leaving the model choice to
        // ChatPromptTemplateParser.
        return fromTemplate(resource, variables, List.of(), Optional.empty());
    }

    public static ChatPrompt fromTemplate(String resource, Map<String, Object> variables, List<Message> history) {
        return fromTemplate(resource, variables, history, Optional.empty());
    }

    public static ChatPrompt fromTemplate(String resource, Map<String, Object> variables, List<Message> history, Optional<Model<ChatApi>> model) {
        return ChatPromptTemplateParser.parse(resource, variables, history, model);
    }

    public static ChatPrompt fromTemplate(Reader reader, Map<String, Object> variables, List<Message> history) {
        return fromTemplate(reader, variables, history, Optional.empty());
    }

    public static ChatPrompt fromTemplate(Reader reader, Map<String, Object> variables, List<Message> history, Optional<Model<ChatApi>> model) {
        return ChatPromptTemplateParser.parse(reader, variables, history, model);
    }


    public int tokenCount() {
        return TokenUtils.calculateTokens(this);
    }

    public SkillPrompt getSkillPrompt(Skill<?, ?> skill) {
        // Looks the skill up by its function spec's name, the same key that
        // Builder.add(SkillPrompt) stores it under.
        return getSkillPrompt(skill.getFunctionSpec().getFunctionName());
    }

    public SkillPrompt getSkillPrompt(String functionName) {
        // Returns null when no skill prompt is registered under that name.
        return skills.get(functionName);
    }

    public static class Builder {

        private final Model<ChatApi> model;
        /**
         * The setters wrap their argument with ofNullable, so passing null clears the value.
         */
        private Optional<Duration> timeout = Optional.empty();
        /**
         * LinkedHashMap keeps the parameters in insertion order.
         */
        private final Map<String, Object> parameters = new LinkedHashMap<>();
        private final List<Message> messages = new ArrayList<>();
        private final List<FunctionSpec<?>> functions = new ArrayList<>();
        private final List<BuiltInFunction> builtInFunctions = new ArrayList<>();
        private final List<String> stopList = new ArrayList<>();
        private final Map<Integer, Integer> logitBias = new LinkedHashMap<>();
        private Optional<FunctionSpec<?>> requiredFunction = Optional.empty();
        private Optional<JsonSpec<?>> responseFormat = Optional.empty();
        private final Map<String, SkillPrompt> skills = new LinkedHashMap<>();

        private Builder(Model<ChatApi> model) {
            this.model = model;
        }

        public Builder setTimeout(Duration timeout) {
            this.timeout = Optional.ofNullable(timeout);
            return this;
        }

        /**
         * Sets defaults, i.e. the provided parameters are used only for keys that don't have a value yet.
         */
        public Builder setDefaultParameters(Map<String, Object> defaultParameters) {
            // Existing keys win. With parameters {temperature: 0.2} and defaults {temperature:
            // 0.7, top_p: 1}, temperature stays 0.2 and top_p is added. Map.putIfAbsent treats a
            // key mapped to null as absent, so such a key takes the default.
            defaultParameters.forEach(parameters::putIfAbsent);
            return this;
        }

        public Builder add(Message message) {
            messages.add(message);
            return this;
        }

        public Builder addAll(List<Message> messages) {
            this.messages.addAll(messages);
            return this;
        }

        public Builder add(SkillPrompt skillPrompt) {
            Objects.requireNonNull(skillPrompt);
            FunctionSpec<?> functionSpec = skillPrompt.functionSpec();
            // A second skill with the same function name replaces the first entry here, while its
            // spec is still appended to functions again.
            skills.put(functionSpec.getFunctionName(), skillPrompt);
            // The skill's spec also becomes a callable function, and it is required when the skill
            // is mandatory.
            return add(functionSpec, skillPrompt.mandatory());
        }

        public Builder add(FunctionSpec<?> function, boolean required) {
            Objects.requireNonNull(function);
            functions.add(function);
            // Only one function can be required. The latest required add wins, and the earlier one
            // stays in functions as optional. Passing false never clears an existing requirement.
            if (required)
                this.requiredFunction = Optional.of(function);
            return this;
        }

        public Builder add(FunctionSpec<?> function) {
            return add(function, false);
        }

        public Builder add(BuiltInFunction function) {
            Objects.requireNonNull(function);
            this.builtInFunctions.add(function);
            return this;
        }

        public Builder setResponseFormat(JsonSpec<?> format) {
            this.responseFormat = Optional.ofNullable(format);
            return this;
        }

        public Builder addStopList(List<String> stopList) {
            this.stopList.addAll(stopList);
            return this;
        }

        public Builder addLogitBias(Map<Integer, Integer> logitBias) {
            // For a token id that is already present, the later bias overwrites the earlier one.
            this.logitBias.putAll(logitBias);
            return this;
        }

        public Builder setParameter(String key, Object value) {
            this.parameters.put(key, value);
            return this;
        }

        public ChatPrompt build() {
            // Parameters are copied into a new map, while the other collections are passed to the
            // record directly.
            return new ChatPrompt(model, timeout, new LinkedHashMap<>(parameters), messages, functions, builtInFunctions, requiredFunction, responseFormat, stopList, logitBias, skills);
        }

    }

    private Builder builderWithModel(Model<ChatApi> model) {
        Builder result = builder(model);
        // The timeout and response format Optionals are assigned directly rather than through the
        // setters, so they are reused as they are.
        result.timeout = timeout;
        result.addAll(messages);
        for (Map.Entry<String, Object> entry : parameters.entrySet())
            result.setParameter(entry.getKey(), entry.getValue());
        for (FunctionSpec<?> function : functions)
            result.add(function, requiredFunction.filter(function::equals).isPresent());
        for (BuiltInFunction builtIn : builtInFunctions)
            result.add(builtIn);
        result.responseFormat = responseFormat;
        result.addStopList(stopList);
        result.addLogitBias(logitBias);
        // Skills are copied straight into the map rather than through add(SkillPrompt). Their
        // specs are already in functions from the loop above, and going through add would append
        // them a second time.
        result.skills.putAll(skills);
        return result;
    }

}
