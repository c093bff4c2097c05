/*
 * Reads the request and token rate-limit headers of an HTTP response into optional counts and
 * reset times. Each reset header is a relative duration, which becomes an absolute time by adding
 * it to one shared timestamp.
 */
package fi.valnotia.ai.spring.provider.openai.response;

import fi.valnotia.ai.spring.util.RateLimitHeaders;

import java.net.http.HttpHeaders;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record ORateLimitHeaders(Optional<Integer> requestsLimit,
                                Optional<Integer> requestsRemaining,
                                Optional<OffsetDateTime> requestsReset,
                                Optional<Integer> tokensLimit,
                                Optional<Integer> tokensRemaining,
                                Optional<OffsetDateTime> tokensReset) implements RateLimitHeaders {

    /**
     * The minute group and the seconds group are both optional; group 3 holds the digits after the
     * decimal point of the seconds.
     */
    private final static Pattern OAIDURATION_PATTERN = Pattern.compile("(?:(\\d+)m)?(?:(\\d+)(?:\\.(\\d+))?s)?");

    public static ORateLimitHeaders fromHttpHeaders(HttpHeaders httpHeaders) {

        try {
            // Taken once, so both reset times are measured from the same instant.
            var now = OffsetDateTime.now();
            return new ORateLimitHeaders(

                httpHeaders.firstValue("x-ratelimit-limit-requests").map(Integer::parseInt),
                httpHeaders.firstValue("x-ratelimit-remaining-requests").map(Integer::parseInt),
                httpHeaders.firstValue("x-ratelimit-reset-requests").map(it -> parseOAIDuration(it, now)),

                httpHeaders.firstValue("x-ratelimit-limit-tokens").map(Integer::parseInt),
                httpHeaders.firstValue("x-ratelimit-remaining-tokens").map(Integer::parseInt),
                httpHeaders.firstValue("x-ratelimit-reset-tokens").map(it -> parseOAIDuration(it, now)));
        } catch (Exception e) {
            // A malformed value, such as a count that is not an integer, discards all headers
            // rather than yielding a partial result.
            return null;
        }
    }

    private static OffsetDateTime parseOAIDuration(String duration, OffsetDateTime now) {

        // Durations are given as optional minutes and seconds, e.g. "1m2.5s"
        Matcher matcher = OAIDURATION_PATTERN.matcher(duration);

        if (!matcher.matches()) {
            // Returning null from inside Optional.map leaves that reset field empty.
            return null;
        }

        String minutesPart = matcher.group(1);
        String secondsPart = matcher.group(2);
        String secondsDecimalPart = matcher.group(3);

        long minutes = minutesPart != null ? Long.parseLong(minutesPart) : 0;
        long seconds = secondsPart != null ? Long.parseLong(secondsPart) : 0;
        // The fraction is scaled to nanoseconds by its digit count: "30.25s" gives 25 × 10^7 =
        // 250,000,000 ns, so the reset is now plus 30.25 seconds.
        long nanoSeconds = secondsDecimalPart != null
            ? Long.parseLong(secondsDecimalPart) * (long) Math.pow(10, 9 - secondsDecimalPart.length())
            : 0;

        return now
            .plus(Duration.ofMinutes(minutes)
                .plusSeconds(seconds)
                .plusNanos(nanoSeconds));
    }

}
