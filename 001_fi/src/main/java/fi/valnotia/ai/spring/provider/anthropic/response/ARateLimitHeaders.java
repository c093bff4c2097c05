/*
 * Reads the six Anthropic rate-limit headers into Optionals, so a missing header becomes an empty
 * value while the others are still parsed.
 */
package fi.valnotia.ai.spring.provider.anthropic.response;

import fi.valnotia.ai.spring.util.RateLimitHeaders;

import java.net.http.HttpHeaders;
import java.time.OffsetDateTime;
import java.util.Optional;

/**
 * The anthropic-ratelimit-* response headers; the reset times are RFC 3339 timestamps.
 */
public record ARateLimitHeaders(Optional<Integer> requestsLimit,
                                Optional<Integer> requestsRemaining,
                                Optional<OffsetDateTime> requestsReset,
                                Optional<Integer> tokensLimit,
                                Optional<Integer> tokensRemaining,
                                Optional<OffsetDateTime> tokensReset) implements RateLimitHeaders {

    /**
     * Returns null, not an instance of empty Optionals, when any header that is present fails to
     * parse. For example, a requests-limit of "50" gives Optional.of(50), but "abc", or a count
     * above Integer.MAX_VALUE, makes parseInt throw and the whole result becomes null, so callers
     * must check for null.
     */
    public static ARateLimitHeaders fromHttpHeaders(HttpHeaders httpHeaders) {
        try {
            return new ARateLimitHeaders(
                    httpHeaders.firstValue("anthropic-ratelimit-requests-limit").map(Integer::parseInt),
                    httpHeaders.firstValue("anthropic-ratelimit-requests-remaining").map(Integer::parseInt),
                    httpHeaders.firstValue("anthropic-ratelimit-requests-reset").map(OffsetDateTime::parse),
                    httpHeaders.firstValue("anthropic-ratelimit-tokens-limit").map(Integer::parseInt),
                    httpHeaders.firstValue("anthropic-ratelimit-tokens-remaining").map(Integer::parseInt),
                    httpHeaders.firstValue("anthropic-ratelimit-tokens-reset").map(OffsetDateTime::parse));
        } catch (RuntimeException e) {
            // As with the OpenAI headers, one bad value discards them all.
            return null;
        }
    }
}
