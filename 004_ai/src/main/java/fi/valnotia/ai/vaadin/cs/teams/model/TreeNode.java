package fi.valnotia.ai.vaadin.cs.teams.model;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Hierarchical model for TreeGrid that can represent both group
 * and leaf nodes.
 */
public class TreeNode {
    // Common fields
    private final boolean isGroup;

    // Group node fields
    private final MeetingGroup meetingGroup; // Only for group nodes
    private final List<TreeNode> children;    // Only for group nodes

    // Meeting node fields
    private final Meeting meeting;                  // Only for leaf nodes
    private final TranscriptInfo transcript; // Only for leaf nodes (can be null if no transcript yet)
    private final TranscriptStatus status;   // Only for leaf nodes

    // Custom transcript name support
    private String customDisplayName;

    /**
     * Constructor for group nodes
     */
    public TreeNode(MeetingGroup meetingGroup, List<TreeNode> children) {
        this.isGroup = true;
        this.meetingGroup = meetingGroup;
        this.meeting = null;
        this.transcript = null;
        // Groups get this fixed status whatever the status of their children.
        this.status = TranscriptStatus.AVAILABLE; // Default for groups
        // The copy is immutable, so later changes to the caller's list don't reach the tree. A
        // null list becomes empty, and a null element makes List.copyOf throw.
        this.children = children != null ? List.copyOf(children) : List.of();
    }

    /**
     * Constructor for meeting nodes (transcript rows).
     * Transcript is optional (null when no transcript yet).
     */
    public TreeNode(Meeting meeting, TranscriptInfo transcript, TranscriptStatus status) {
        this.isGroup = false;
        this.meetingGroup = null;
        this.meeting = meeting;
        this.transcript = transcript;
        this.status = status;
        // Leaves always hold an empty list, so getChildren and hasChildren never see null.
        this.children = List.of(); // Leaf nodes cannot have children
    }

    // Common methods
    public boolean isGroup() {
        return isGroup;
    }

    public boolean isMeeting() {
        return !isGroup;
    }

    // Group node accessors
    public MeetingGroup getMeetingGroup() {
        return meetingGroup;
    }

    // Meeting node accessors
    public Meeting getMeeting() {
        return meeting;
    }

    public TranscriptInfo getTranscript() {
        return transcript;
    }

    public TranscriptStatus getStatus() {
        return status;
    }

    // Hierarchy support
    public List<TreeNode> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    // Custom transcript name support
    public String getDisplaySubject() {
        if (isGroup) {
            return meetingGroup != null ? meetingGroup.getSubject() : "Unknown Meeting Group";
        }

        // Use custom display name if set
        if (customDisplayName != null) {
            return customDisplayName;
        }

        return meeting != null ? meeting.subject() : "Unknown Meeting";
    }

    // Convenience methods for TreeGrid column access
    public OffsetDateTime getStartTime() {
        // For a leaf this is the transcript's creation time, not the meeting start. It is null
        // when a leaf has no transcript, and always null for groups.
        return transcript != null ? transcript.createdDateTime() : null;
    }

    public OffsetDateTime getEndTime() {
        if (isGroup) {
            return null; // Groups don't have end time
        }
        return meeting != null ? meeting.endTime() : null;
    }

    public String getMeetingId() {
        if (isGroup) {
            return meetingGroup != null ? meetingGroup.getMeetingId() : null;
        }
        return meeting != null ? meeting.id() : null;
    }

    public boolean hasTranscripts() {
        if (isGroup) {
            return meetingGroup != null && meetingGroup.hasTranscripts();
        }
        return transcript != null;
    }

    public boolean isRecurring() {
        if (isGroup) {
            return meetingGroup != null && meetingGroup.isRecurringSeries();
        }
        return meeting != null && meeting.isRecurring();
    }

    // Tree navigation and search support
    public int getTranscriptCount() {
        if (isGroup) {
            // Counts every transcript in the group, including those with no creation time.
            return meetingGroup != null ? meetingGroup.getTranscripts().size() : 0;
        }
        return transcript != null ? 1 : 0;
    }

    public int getMeetingCount() {
        if (isGroup) {
            // A group counts as one meeting, even for a recurring series with many occurrences.
            return meetingGroup != null ? 1 : 0;
        }
        return 1; // Each leaf node represents one meeting
    }

    // Utility methods
    @Override
    public String toString() {
        if (isGroup) {
            return String.format("TreeNode{group=%s, children=%d}",
                getDisplaySubject(), children.size());
        } else {
            return String.format("TreeNode{meeting=%s, hasTranscript=%b}",
                getDisplaySubject(), hasTranscripts());
        }
    }

    /**
     * Status, children and customDisplayName are ignored. Two leaves with the same meeting and
     * transcript are equal whatever their status. Groups compare only their MeetingGroup, which
     * defines no equals of its own, so two groups match only when they hold the same MeetingGroup
     * instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        TreeNode other = (TreeNode) obj;

        if (this.isGroup != other.isGroup) return false;

        if (isGroup) {
            return meetingGroup != null ? meetingGroup.equals(other.meetingGroup) : other.meetingGroup == null;
        } else {
            boolean meetingEquals = meeting != null ? meeting.equals(other.meeting) : other.meeting == null;
            boolean transcriptEquals = transcript != null ? transcript.equals(other.transcript) : other.transcript == null;
            return meetingEquals && transcriptEquals;
        }
    }

    /**
     * Uses the same fields as equals, so equal nodes hash alike.
     */
    @Override
    public int hashCode() {
        if (isGroup) {
            return meetingGroup != null ? meetingGroup.hashCode() : 0;
        } else {
            int meetingHash = meeting != null ? meeting.hashCode() : 0;
            int transcriptHash = transcript != null ? transcript.hashCode() : 0;
            // With a meeting hash of 10 and a transcript hash of 3, the result is 10 * 31 + 3 =
            // 313.
            return meetingHash * 31 + transcriptHash;
        }
    }
}
