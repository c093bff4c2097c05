/*
 * Stores one memo per meeting, transcript and user as a JPA entity, keeping the memo text
 * gzip-compressed in a byte column and decompressing it on each read. The full constructor passes
 * every value through its setter, so the blank checks on meeting ID, transcript ID and user
 * identity run at construction. It also stamps processedTime with the current clock. The
 * no-argument constructor skips all of these checks and leaves fields unset for JPA to fill when
 * loading rows.
 */
package fi.valnotia.ai.vaadin.cs.teams.persistence;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.vaadin.cs.teams.model.Meeting;
import fi.valnotia.utils.GzipUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;

/**
 * One memo per user and transcript, as the repository looks memos up.
 */
@Entity
@Table(name = "meeting_memo", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"meeting_id", "transcript_id", "user_identity_id"})
})
public class MeetingMemo {
    
    // Null until the entity is saved, because the database's identity column assigns the value on
    // insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    
    @Column(name = "meeting_id", nullable = false)
    private String meetingId;
    
    @Column(name = "transcript_id", nullable = false)
    private String transcriptId;
    
    // Holds compressed bytes, not text, so callers should go through getMemo and setMemo rather
    // than reading this column as a string.
    @Column(name = "memo", nullable = false)
    private byte[] memo;
    
    @Column(name = "summary", columnDefinition = "text")
    private String summary;
    
    @Column(name = "creation_time", nullable = false)
    private OffsetDateTime creationTime;
    
    @Column(name = "processed_time", nullable = false)
    private OffsetDateTime processedTime;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_identity_id")
    private UserIdentity userIdentity;
    
    public MeetingMemo() {}
    
    public MeetingMemo(UserIdentity userIdentity, String meetingId, String transcriptId, String memo,
                      String summary, OffsetDateTime creationTime) {
        setUserIdentity(userIdentity);
        setMeetingId(meetingId);
        setTranscriptId(transcriptId);
        setMemo(memo);
        setSummary(summary);
        setCreationTime(creationTime);
        // processedTime is not a constructor argument; it is read from the clock here so the
        // non-null column always gets a value on new memos.
        setProcessedTime(OffsetDateTime.now());
    }
    
    public Long getId() {
        return id;
    }
    
    public String getMeetingId() {
        return meetingId;
    }
    
    public void setMeetingId(String meetingId) {
        // Because of trim(), a whitespace-only ID such as "  " is rejected as empty, while a valid
        // ID is stored exactly as given, untrimmed.
        if (meetingId == null || meetingId.trim().isEmpty()) {
            throw new IllegalArgumentException("Meeting ID cannot be null or empty");
        }
        this.meetingId = meetingId;
    }
    
    public String getTranscriptId() {
        return transcriptId;
    }
    
    public void setTranscriptId(String transcriptId) {
        if (transcriptId == null || transcriptId.trim().isEmpty()) {
            throw new IllegalArgumentException("Transcript ID cannot be null or empty");
        }
        this.transcriptId = transcriptId;
    }
    
    public String getMemo() {
        if (memo == null) {
            return null;
        }
        // Decompresses on every call, so reading the memo repeatedly repeats the unzip work.
        return GzipUtils.unzip(memo, StandardCharsets.UTF_8);
    }
    
    public void setMemo(String memo) {
        // Uses UTF-8, the same charset getMemo decodes with, so text round-trips unchanged. A null
        // memo is stored as null rather than compressed.
        this.memo = memo != null ? GzipUtils.zip(memo, StandardCharsets.UTF_8) : null;
    }
    
    public String getSummary() {
        return summary;
    }
    
    public void setSummary(String summary) {
        this.summary = summary;
    }
    
    public OffsetDateTime getCreationTime() {
        return creationTime;
    }
    
    public void setCreationTime(OffsetDateTime creationTime) {
        this.creationTime = creationTime;
    }
    
    public OffsetDateTime getProcessedTime() {
        return processedTime;
    }
    
    public void setProcessedTime(OffsetDateTime processedTime) {
        this.processedTime = processedTime;
    }
    
    public UserIdentity getUserIdentity() {
        return userIdentity;
    }
    
    public void setUserIdentity(UserIdentity userIdentity) {
        if (userIdentity == null) {
            throw new IllegalArgumentException("User identity cannot be null");
        }
        this.userIdentity = userIdentity;
    }
    
    /**
     * Returns true if this memo belongs to the specified meeting
     */
    public boolean belongsToMeeting(Meeting meeting) {
        // meeting.id() is dereferenced directly, so a meeting whose id is null makes this throw
        // instead of returning false.
        return meeting != null && meeting.id().equals(this.meetingId);
    }
}
