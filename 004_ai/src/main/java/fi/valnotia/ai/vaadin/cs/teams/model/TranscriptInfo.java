package fi.valnotia.ai.vaadin.cs.teams.model;

import java.time.OffsetDateTime;

// Domain model for transcript information
public record TranscriptInfo(
    String transcriptId,
    String meetingId,
    OffsetDateTime createdDateTime
) {}
