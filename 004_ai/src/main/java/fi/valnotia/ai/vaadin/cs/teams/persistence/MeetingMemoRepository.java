package fi.valnotia.ai.vaadin.cs.teams.persistence;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;

import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for MeetingMemo entities providing data access operations.
 */
public interface MeetingMemoRepository extends JpaRepository<MeetingMemo, Long> {

    /**
     * Find a meeting memo by transcript ID and user identity
     */
    Optional<MeetingMemo> findByTranscriptIdAndUserIdentity(String transcriptId, UserIdentity userIdentity);

    /**
     * Find which transcript IDs from the given set already have memos for the user
     */
    @Query("SELECT m.transcriptId FROM MeetingMemo m WHERE m.transcriptId IN :transcriptIds AND m.userIdentity = :userIdentity")
    Set<String> findExistingTranscriptIds(Set<String> transcriptIds, UserIdentity userIdentity);
}
