/*
 * Spring Data repository deriving batch lookups from method names: by external batch id, by
 * handler, by status, or by handler and status together.
 */
package fi.valnotia.ai.spring.batch.persistence;

import fi.valnotia.ai.spring.batch.BatchStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BatchApiBatchRepository extends JpaRepository<BatchApiBatch, Long> {

	/**
	 * Returns null when no row matches.
	 */
	BatchApiBatch findByBatchId(String batchId);

	List<BatchApiBatch> findByHandler(String handler);

	List<BatchApiBatch> findByHandlerAndStatus(String handler, BatchStatus.Status status);
	
	List<BatchApiBatch> findByStatus(BatchStatus.Status status);
	
}
