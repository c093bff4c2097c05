package fi.valnotia.ai.vaadin.cs.teams.model;

import java.time.OffsetDateTime;

// Domain model for meetings
public record Meeting(
    String id,
    String subject,
    OffsetDateTime startTime,
    OffsetDateTime endTime,
    String joinUrl,
    boolean isRecurring,
    OffsetDateTime firstOccurrenceStart,
    OffsetDateTime lastOccurrenceEnd,
    int occurrenceCount
) {
    // Uses the meeting's own times as the occurrence range and a single occurrence
    public Meeting(String id, String subject, OffsetDateTime startTime, OffsetDateTime endTime,
                   String joinUrl, boolean isRecurring) {
        // The occurrence range is the meeting's own start and end, and the count is 1 even when
        // isRecurring is true.
        this(id, subject, startTime, endTime, joinUrl, isRecurring,
             startTime, endTime, 1);
    }
}
