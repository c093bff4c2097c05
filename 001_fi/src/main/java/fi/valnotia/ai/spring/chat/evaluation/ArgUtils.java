/*
 * Turns optional date arguments into whole-day OffsetDateTime bounds, replacing tags with TagUtils
 * first and converting through DateUtils.toOffsetDateTimeFi. Null, blank or unparsable input
 * yields the given default and never throws.
 */
package fi.valnotia.ai.spring.chat.evaluation;

import fi.valnotia.utils.DateUtils;
import fi.valnotia.utils.TagUtils;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ArgUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ArgUtils.class);

    private ArgUtils() { }

    public static OffsetDateTime parseStartTime(String startTime, OffsetDateTime defaultValue) {
        try {
            if (startTime == null || startTime.isBlank())
                return defaultValue;

            // The text must be an ISO date (yyyy-MM-dd) after tag replacement; the start bound is
            // 00:00:00 of that day.
            return DateUtils.toOffsetDateTimeFi(
                LocalDate.parse(
                    TagUtils.replaceTags(startTime, TagUtils.TIMESTAMP)
                ).atStartOfDay());
        } catch (RuntimeException e) {
            // Any parse or conversion failure falls back to the default.
            LOG.warn("Failed to parse startTime '{}', defaulting to {}", startTime, defaultValue, e);

            return defaultValue;
        }
    }

    public static OffsetDateTime parseStartTime(String startTime) {
        // Without a default, missing or bad input gives null.
        return parseStartTime(startTime, null);
    }

    public static OffsetDateTime parseEndTime(String endTime, OffsetDateTime defaultValue) {
        try {
            if (endTime == null || endTime.isBlank())
                return defaultValue;

            // The end bound is 23:59:59 of the same day, so equal start and end arguments cover
            // that whole day; a time after 23:59:59 but within its last second falls past it.
            return DateUtils.toOffsetDateTimeFi(
                LocalDate.parse(
                    TagUtils.replaceTags(endTime, TagUtils.TIMESTAMP)
                ).atTime(23, 59, 59));
        } catch (RuntimeException e) {
            LOG.warn("Failed to parse endTime '{}', defaulting to {}", endTime, defaultValue, e);

            return defaultValue;
        }
    }

    public static OffsetDateTime parseEndTime(String endTime) {
        return parseEndTime(endTime, null);
    }

}
