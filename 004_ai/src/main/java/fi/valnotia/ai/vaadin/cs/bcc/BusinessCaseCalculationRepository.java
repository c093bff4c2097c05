/*
 * Spring Data repository for saved business case calculations. Its derived query returns
 * calculations whose creation time lies between both bounds, inclusive at each end, with the
 * highest id first.
 */
package fi.valnotia.ai.vaadin.cs.bcc;

import fi.valnotia.ai.vaadin.cs.entity.BusinessCaseCalculation;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface BusinessCaseCalculationRepository extends JpaRepository<BusinessCaseCalculation, Long> {

    List<BusinessCaseCalculation> findAllByCreationTimeGreaterThanEqualAndCreationTimeLessThanEqualOrderByIdDesc(LocalDateTime startTime, LocalDateTime endTime);
}
