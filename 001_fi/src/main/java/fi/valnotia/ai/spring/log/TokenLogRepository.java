/*
 * Spring Data JPA repository for TokenLog rows keyed by long id, adding a query that streams every
 * row.
 */
package fi.valnotia.ai.spring.log;

import fi.valnotia.ai.spring.log.entity.TokenLog;

import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface TokenLogRepository extends JpaRepository<TokenLog, Long> {

	/**
	 * The returned stream holds an open result, so consume and close it inside a transaction.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT t FROM TokenLog t")
	Stream<TokenLog> streamAll();
}
