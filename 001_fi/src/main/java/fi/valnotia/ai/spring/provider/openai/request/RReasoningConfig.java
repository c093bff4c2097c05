/*
 * Reads the reasoning settings from the prompt's string properties and maps them to the request's
 * reasoning object. The enum constants serialize as lowercase words. Effort decides whether the
 * object exists at all; summary is optional.
 */
package fi.valnotia.ai.spring.provider.openai.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;

import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record RReasoningConfig(
        Effort effort,
        SummaryConfig summary
) {

    public enum Effort {
        @JsonProperty("low") LOW,
        @JsonProperty("medium") MEDIUM,
        @JsonProperty("high") HIGH,
    }

    public enum SummaryConfig {
        @JsonProperty("auto") AUTO,
        @JsonProperty("concise") CONCISE,
        @JsonProperty("detailed") DETAILED;

        public static SummaryConfig fromString(String in) {
            try {
                // Upper-casing lets "concise" match CONCISE. Unknown text yields null instead of
                // failing, so the summary field is simply omitted.
                return valueOf(in.toUpperCase());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    public static RReasoningConfig of(ChatPrompt prompt) {
        Optional<String> effort = prompt.getStringProperty("reasoning_effort");
        // Without reasoning_effort no reasoning object is sent, even if reasoning_summary is set.
        if (effort.isEmpty()) return null;

        SummaryConfig summary = prompt.getStringProperty("reasoning_summary")
                .map(SummaryConfig::fromString)
                .orElse(null);

        // Unlike the summary, an effort string other than low, medium or high makes valueOf throw
        // IllegalArgumentException.
        return new RReasoningConfig(
                Effort.valueOf(effort.get().toUpperCase()),
                summary
        );
    }
}
