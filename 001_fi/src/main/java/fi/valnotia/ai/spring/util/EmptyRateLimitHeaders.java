/*
 * Gives a RateLimitHeaders whose every value is an empty Optional, for cases where no rate limit
 * information exists, so callers can still read each field without null checks.
 */
package fi.valnotia.ai.spring.util;

import java.time.OffsetDateTime;
import java.util.Optional;

/**
 * Has no state, so one instance can be shared, as RateLimitHeaders.EMPTY does.
 */
public class EmptyRateLimitHeaders implements RateLimitHeaders {

    @Override
    public Optional<Integer> tokensRemaining() {
        return Optional.empty();
    }

    @Override
    public Optional<Integer> requestsRemaining() {
        return Optional.empty();
    }

    @Override
    public Optional<Integer> tokensLimit() {
        return Optional.empty();
    }

    @Override
    public Optional<Integer> requestsLimit() {
        return Optional.empty();
    }

    @Override
    public Optional<OffsetDateTime> tokensReset() {
        return Optional.empty();
    }

    @Override
    public Optional<OffsetDateTime> requestsReset() {
        return Optional.empty();
    }
}
