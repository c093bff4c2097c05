/*
 * A complete role and text message within a choice.
 */
package fi.valnotia.ai.spring.provider.perplexity.response.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PMessage(
        String content,
        String role) {
}
