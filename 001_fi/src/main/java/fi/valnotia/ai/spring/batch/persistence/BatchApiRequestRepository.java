/*
 * Looks up batch item rows by owning batch entity, by external batch id plus key, or streams all
 * rows of one batch.
 */
package fi.valnotia.ai.spring.batch.persistence;

import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface BatchApiRequestRepository extends JpaRepository<BatchApiRequest, Long> {

	BatchApiRequest findByBatchAndRequestKey(BatchApiBatch batch, String requestKey);

	/**
	 * JOIN FETCH loads the batch in the same query, so getBatch works without a further lazy load.
	 */
	@Query("SELECT r FROM BatchApiRequest r JOIN FETCH r.batch WHERE r.batch.batchId = :batchId AND r.requestKey = :requestKey")
	BatchApiRequest findByBatchIdAndRequestKey(String batchId, String requestKey);

	@Transactional(readOnly = true)
	Stream<BatchApiRequest> findByBatch(BatchApiBatch batch);

}
