/*
 * Spring Data JPA repository for regression test executions, whose queries load each execution
 * together with its test case through JOIN FETCH.
 */
package fi.valnotia.ai.spring.chat.regression.persistence;

import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestExecution;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RegressionTestExecutionRepository extends JpaRepository<RegressionTestExecution, Long> {

    /**
     * Takes the highest execution id per test case as its newest run, so one row per case comes
     * back; cases with no executions yield no row.
     */
    @Query("""
            SELECT e FROM RegressionTestExecution e
            JOIN FETCH e.testCase
            WHERE e.id IN (
            	SELECT MAX(e2.id) FROM RegressionTestExecution e2
            	WHERE e2.testCase.id IN :testCaseIds
            	GROUP BY e2.testCase.id
            )
            """)
    List<RegressionTestExecution> findLatestByTestCaseIds(List<Long> testCaseIds);

    /**
     * Newest first by id; the Pageable caps the rows, e.g. PageRequest.of(0, 5) gives a case's
     * five latest executions.
     */
    @Query("""
            SELECT e FROM RegressionTestExecution e
            JOIN FETCH e.testCase
            WHERE e.testCase.id = :testCaseId
            ORDER BY e.id DESC
            """)
    List<RegressionTestExecution> findRecentByTestCaseId(Long testCaseId, Pageable pageable);
}
