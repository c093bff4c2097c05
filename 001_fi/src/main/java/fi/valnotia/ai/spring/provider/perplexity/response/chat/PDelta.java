/*
 * The text added by one streamed event; content may be null.
 */
package fi.valnotia.ai.spring.provider.perplexity.response.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PDelta(
        String role,
        String content) {
}
