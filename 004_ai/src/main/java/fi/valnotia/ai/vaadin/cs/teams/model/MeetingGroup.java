package fi.valnotia.ai.vaadin.cs.teams.model;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;

/**
 * Domain model that groups a meeting (recurring or regular) with its transcripts.
 */
public class MeetingGroup {
    private final Meeting meeting;
    private final List<TranscriptInfo> transcripts;

    public MeetingGroup(Meeting meeting, List<TranscriptInfo> transcripts) {
        this.meeting = meeting;
        // A null list becomes empty, so later stream and isEmpty calls never meet null. A non-null
        // list is kept as passed, without a copy.
        this.transcripts = transcripts != null ? transcripts : List.of();
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public List<TranscriptInfo> getTranscripts() {
        return transcripts;
    }

    /**
     * Convenience method to get the meeting ID
     */
    public String getMeetingId() {
        return meeting.id();
    }

    /**
     * Convenience method to get the subject
     */
    public String getSubject() {
        // Only a null subject gets the fallback label; an empty subject is returned as is.
        return meeting.subject() != null ? meeting.subject() : "Unknown Meeting";
    }

    /**
     * Convenience method to check if this is a recurring meeting series
     */
    public boolean isRecurringSeries() {
        return meeting.isRecurring();
    }

    /**
     * Convenience method to check if any transcripts exist for this meeting
     */
    public boolean hasTranscripts() {
        return !transcripts.isEmpty();
    }

    /**
     * Gets the first occurrence start time of the meeting
     * @return first occurrence start time
     */
    public OffsetDateTime getFirstOccurrenceStart() {
        return meeting.firstOccurrenceStart();
    }

    /**
     * Gets the last occurrence end time of the meeting
     * @return last occurrence end time
     */
    public OffsetDateTime getLastOccurrenceEnd() {
        return meeting.lastOccurrenceEnd();
    }

    /**
     * Gets the number of occurrences in this meeting series
     * @return number of occurrences
     */
    public int getOccurrenceCount() {
        return meeting.occurrenceCount();
    }

    /**
     * Gets the most recent transcript for this meeting
     * @return the transcript with the latest creation time, or null if no transcripts
     */
    public TranscriptInfo getLatestTranscript() {
        // Transcripts with no creation time are skipped. If none has one, the first in list order
        // is returned, and null only when the list is empty.
        return transcripts.stream()
            .filter(t -> t.createdDateTime() != null)
            .max(Comparator.comparing(TranscriptInfo::createdDateTime))
            .orElse(transcripts.isEmpty() ? null : transcripts.get(0));
    }

    /**
     * Gets the earliest transcript for this meeting
     * @return the transcript with the earliest creation time, or null if no transcripts
     */
    public TranscriptInfo getEarliestTranscript() {
        // Same fallback as getLatestTranscript: the first transcript when no creation times exist,
        // null when the list is empty.
        return transcripts.stream()
            .filter(t -> t.createdDateTime() != null)
            .min(Comparator.comparing(TranscriptInfo::createdDateTime))
            .orElse(transcripts.isEmpty() ? null : transcripts.get(0));
    }
}
