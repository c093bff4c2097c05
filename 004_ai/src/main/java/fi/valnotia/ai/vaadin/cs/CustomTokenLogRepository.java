/*
 * Spring Data repository for token log requests, transactional by default.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.spring.log.entity.TokenLogRequest;

import java.time.OffsetDateTime;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface CustomTokenLogRepository extends JpaRepository<TokenLogRequest, Long> {

    /**
     * Between includes both ends. A returned Stream must be consumed within a transaction and then
     * closed.
     */
    Stream<TokenLogRequest> findByTimestampBetweenOrderByTimestampAsc(OffsetDateTime t1, OffsetDateTime t2);
}
