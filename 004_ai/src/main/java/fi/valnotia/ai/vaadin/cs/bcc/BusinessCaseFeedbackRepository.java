/*
 * Spring Data repository for business case feedback. Its derived query returns feedback created
 * between both bounds, inclusive, that has no linked calculation, with the highest id first.
 */
package fi.valnotia.ai.vaadin.cs.bcc;

import fi.valnotia.ai.vaadin.cs.entity.BusinessCaseFeedback;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface BusinessCaseFeedbackRepository extends JpaRepository<BusinessCaseFeedback, Long> {

    List<BusinessCaseFeedback> findAllByCreationTimeGreaterThanEqualAndCreationTimeLessThanEqualAndBusinessCaseCalculationIsNullOrderByIdDesc(LocalDateTime startTime, LocalDateTime endTime);
}
