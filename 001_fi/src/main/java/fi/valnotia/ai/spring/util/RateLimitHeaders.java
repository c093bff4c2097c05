/*
 * Defines read-only access to rate limit values (remaining, limit and reset time, each for tokens
 * and requests), all optional, because any of them may be missing.
 */
package fi.valnotia.ai.spring.util;

import java.time.OffsetDateTime;
import java.util.Optional;

/**
 * Container for different rate limit headers
 */
public interface RateLimitHeaders {

    /**
     * Shared instance whose values are all empty, for use when a response carries no rate limit
     * data.
     */
    RateLimitHeaders EMPTY = new EmptyRateLimitHeaders();

    Optional<Integer> tokensRemaining();

    Optional<Integer> requestsRemaining();

    Optional<Integer> tokensLimit();

    Optional<Integer> requestsLimit();

    Optional<OffsetDateTime> tokensReset();

    Optional<OffsetDateTime> requestsReset();

}
