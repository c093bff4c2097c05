/*
 * Immutable description of a completion request: model, free-form parameters, messages, offered
 * functions, an optional required function, stop strings and logit bias. Prompts come from the
 * Builder, from PromptTemplateParser through fromTemplate, or from copying an existing prompt into
 * a new Builder with builderWithModel, which both builder() and withModel use. The typed getters
 * read the parameters map and convert whichever numeric or string value is stored under a key.
 */
package fi.valnotia.ai.spring.completion.prompt;

import fi.valnotia.ai.spring.completion.function.FunctionSpec;
import fi.valnotia.ai.spring.util.TokenUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public record Prompt(
        Model model,
        Map<String, Object> parameters,
        List<Message> messages,
        List<FunctionSpec<?>> functions,
        Optional<FunctionSpec<?>> requiredFunction,
        List<String> stopList,
        Map<Integer, Integer> logitBias) {

    /**
     * Replaces every null component with a default (GPT_3_5_TURBO, empty map, list or Optional),
     * so the accessors never return null.
     */
    public Prompt(
            Model model,
            Map<String, Object> parameters,
            List<Message> messages,
            List<FunctionSpec<?>> functions,
            Optional<FunctionSpec<?>> requiredFunction,
            List<String> stopList,
            Map<Integer, Integer> logitBias) {
        this.model = model == null ? Model.GPT_3_5_TURBO : model;
        this.parameters = parameters == null ? Map.of() : parameters;
        this.messages = messages == null ? List.of() : messages;
        this.functions = functions == null ? List.of() : functions;
        this.requiredFunction = requiredFunction == null ? Optional.empty() : requiredFunction;
        this.stopList = stopList == null ? List.of() : stopList;
        this.logitBias = logitBias == null ? Map.of() : logitBias;
    }

    public static Builder builder(Model model) {
        return new Builder(model);
    }

    /**
     * Returns a builder prefilled with this prompt's model and contents, so further additions
     * extend a copy rather than this record.
     */
    public Builder builder() {
        return builderWithModel(this.model);
    }

    /**
     * Copies everything except the model, and keeps the required-function mark on the matching
     * function.
     */
    public Prompt withModel(Model model) {
        return builderWithModel(model).build();
    }

    public static Prompt fromTemplate(String resource, Map<String, Object> variables, List<Message> history) {
        return PromptTemplateParser.parse(resource, variables, history);
    }

    /**
     * Token count is computed from the whole prompt by TokenUtils each time it is called.
     */
    public int tokenCount() {
        return TokenUtils.calculateTokens(this);
    }

    public Object getParameter(String key) {
        return this.parameters.get(key);
    }

    /**
     * Any stored value is turned into text with toString, so an Integer 5 gives "5"; a missing key
     * gives empty.
     */
    public Optional<String> getStringProperty(String name) {
        return Optional.ofNullable(this.parameters.get(name)).map(Object::toString);
    }

    /**
     * Long is cast, keeping only its low 32 bits; Float and Double are rounded half up, so 2.5
     * gives 3 and -2.5 gives -2; a String is parsed and throws NumberFormatException if it is not
     * an integer; other types give empty.
     */
    public Optional<Integer> getIntProperty(String name) {
        var value = this.parameters.get(name);

        if (value instanceof Integer) {
            return Optional.of((Integer) value);
        } else if (value instanceof Long) {
            return Optional.of((int) ((Long) value).longValue());
        } else if (value instanceof Float) {
            return Optional.of(Math.round(((Float) value).floatValue()));
        } else if (value instanceof Double) {
            return Optional.of((int) Math.round(((Double) value).doubleValue()));
        } else if (value instanceof String) {
            return Optional.of(Integer.parseInt((String) value));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Same conversions as getIntProperty but to long, so Float and Double values are rounded
     * rather than truncated and a Long is returned unchanged.
     */
    public Optional<Long> getLongProperty(String name) {
        var value = this.parameters.get(name);

        if (value instanceof Integer) {
            return Optional.of(((Integer) value).longValue());
        } else if (value instanceof Long) {
            return Optional.of((Long) value);
        } else if (value instanceof Float) {
            return Optional.of((long) Math.round(((Float) value).floatValue()));
        } else if (value instanceof Double) {
            return Optional.of(Math.round(((Double) value).doubleValue()));
        } else if (value instanceof String) {
            return Optional.of(Long.parseLong((String) value));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Integer, Long and Float are widened to double, while a String goes through
     * Double.parseDouble and throws on bad text.
     */
    public Optional<Double> getDoubleProperty(String name) {
        var value = this.parameters.get(name);

        if (value instanceof Integer) {
            return Optional.of(((Integer) value).doubleValue());
        } else if (value instanceof Long) {
            return Optional.of((double) (Long) value);
        } else if (value instanceof Float) {
            return Optional.of((double) (Float) value);
        } else if (value instanceof Double) {
            return Optional.of((Double) value);
        } else if (value instanceof String) {
            return Optional.of(Double.parseDouble((String) value));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Mutable collector whose build passes its own collections straight to the record, so anything
     * added after build also shows up in prompts already built.
     */
    public static class Builder {

        private final Model model;

        private final Map<String, Object> parameters = new LinkedHashMap<>();

        private final List<Message> messages = new ArrayList<>();

        private final List<FunctionSpec<?>> functions = new ArrayList<>();

        private final List<String> stopList = new ArrayList<>();

        private final Map<Integer, Integer> logitBias = new LinkedHashMap<>();

        /**
         * Only one function can be required; a later add with required set replaces the earlier
         * choice.
         */
        private FunctionSpec<?> requiredFunction;

        private Builder(Model model) {
            this.model = model;
        }

        public Builder add(Message message) {
            this.messages.add(message);
            return this;
        }

        public Builder add(List<Message> messages) {
            this.messages.addAll(messages);
            return this;
        }

        /**
         * The function is always added to the offered list, and is also marked required when the
         * flag is set.
         */
        public Builder add(FunctionSpec<?> function, boolean required) {
            this.functions.add(function);

            if (required) {
                this.requiredFunction = function;
            }

            return this;
        }

        public Builder add(FunctionSpec<?> function) {
            return add(function, false);
        }

        public Builder addStopList(List<String> stopList) {
            this.stopList.addAll(stopList);
            return this;
        }

        /**
         * putAll means a later bias for the same token id overrides an earlier one.
         */
        public Builder addLogitBias(Map<Integer, Integer> logitBias) {
            this.logitBias.putAll(logitBias);
            return this;
        }

        /**
         * Insertion order is kept by the LinkedHashMap; setting an existing key replaces its
         * value.
         */
        public Builder setParameter(String key, Object value) {
            this.parameters.put(key, value);
            return this;
        }

        public Prompt build() {
            return new Prompt(
                    this.model,
                    this.parameters,
                    this.messages,
                    this.functions,
                    Optional.ofNullable(this.requiredFunction),
                    this.stopList,
                    this.logitBias);
        }
    }

    /**
     * Rebuilds a builder from this prompt: messages, parameters, functions, stop list and logit
     * bias are copied in order. A function is re-marked required only when it equals the stored
     * required function.
     */
    private Builder builderWithModel(Model model) {
        var result = builder(model);
        result.add(this.messages);

        for (var entry : this.parameters.entrySet()) {
            result.setParameter(entry.getKey(), entry.getValue());
        }

        for (var function : this.functions) {
            result.add(function, this.requiredFunction.filter(function::equals).isPresent());
        }

        result.addStopList(this.stopList);
        result.addLogitBias(this.logitBias);

        return result;
    }
}
