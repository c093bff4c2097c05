/*
 * Spring Data JPA repository for regression test cases, with two JPQL queries keyed by test class.
 */
package fi.valnotia.ai.spring.chat.regression.persistence;

import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestCase;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RegressionTestCaseRepository extends JpaRepository<RegressionTestCase, Long> {

    /**
     * COALESCE turns the null MAX of a class with no rows into 0, so the int return never has to
     * unbox a null.
     */
    @Query("SELECT COALESCE(MAX(t.version), 0) FROM RegressionTestCase t WHERE t.testClass = :testClass")
    int findMaxVersionByTestClass(String testClass);

    @Query("""
            SELECT t FROM RegressionTestCase t
            WHERE t.testClass = :testClass
            ORDER BY t.category, t.title
            """)
    List<RegressionTestCase> findByTestClass(String testClass);
}
