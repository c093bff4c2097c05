/*
 * Parses short duration strings such as "90 m" or "500ms" into a Duration, using a regex to split
 * the number from a unit suffix and a map to turn that suffix into a ChronoUnit.
 */
package fi.valnotia.ai.spring.util;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationUtils {

    private DurationUtils() {
        // No constructing
    }

    /**
     * Anchored at both ends, so only one whole number followed by one unit is accepted: "1h30m" or
     * "-5s" fail to match.
     */
    private static final Pattern REGEX_DURATION_SIMPLE = Pattern.compile("^(\\d+)\\s*(d|h|m|s|ms)$");
    private static final Map<String, TemporalUnit> TEMPORAL_UNITS_BY_UNIT = Map.of(
            "d", ChronoUnit.DAYS,
            "h", ChronoUnit.HOURS,
            "m", ChronoUnit.MINUTES,
            "s", ChronoUnit.SECONDS,
            "ms" , ChronoUnit.MILLIS
    );

    public static Duration parseDurationWithUnit(String value) {
        // The input is trimmed first, so surrounding whitespace is allowed; a null value fails
        // here before any matching.
        Matcher matcher = REGEX_DURATION_SIMPLE.matcher(value.trim());

        if (!matcher.find()) {
            throw new IllegalArgumentException("Could not parse duration from '%s'".formatted(value));
        }

        // Example: "90 m" gives group 1 "90" and group 2 "m", so 90 minutes. Digits beyond the int
        // range make parseInt throw.
        return Duration.of(Integer.parseInt(matcher.group(1)), TEMPORAL_UNITS_BY_UNIT.get(matcher.group(2)));
    }
}
