/*
 * A record describing a skill as offered to the model: its name, function spec, optional timeout,
 * mandatory flag and free-form parameters. The Builder takes the name and spec from a Skill when
 * it is created, and chained setters fill in the rest. build copies the parameter map, so later
 * setParameter calls on the same builder do not alter prompts already built.
 */
package fi.valnotia.ai.spring.skill;

import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.prompt.Prompt;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public record SkillPrompt(
        String skillName,
        FunctionSpec<?> functionSpec,
        Optional<Duration> timeout,
        boolean mandatory,
        Map<String, Object> parameters) implements Prompt {

    public static Builder builder(Skill<?, ?> skill) {
        return new Builder(skill);
    }

    public static class Builder {
        private final String skillName;
        private final FunctionSpec<?> functionSpec;
        private final Map<String,Object> parameters = new LinkedHashMap<>();
        private Optional<Duration> timeout = Optional.empty();
        private boolean mandatory = false;

        private Builder(Skill<?, ?> skill) {
            this.skillName = skill.getName();
            this.functionSpec = skill.getFunctionSpec();
        }

        public Builder setTimeout(Duration timeout) {
            // Passing null clears the timeout back to empty. SkillService then falls back to its
            // default timeout (30 seconds unless overridden).
            this.timeout = Optional.ofNullable(timeout);
            return this;
        }

        public Builder setMandatory(boolean value) {
            this.mandatory = value;
            return this;
        }

        public Builder setParameter(String key, Object value) {
            // Setting an existing key again replaces its value but keeps the key's original
            // position in the insertion order.
            parameters.put(key, value);
            return this;
        }

        public SkillPrompt build() {
            return new SkillPrompt(skillName, functionSpec, timeout, mandatory, new LinkedHashMap<>(parameters));
        }
    }
}
