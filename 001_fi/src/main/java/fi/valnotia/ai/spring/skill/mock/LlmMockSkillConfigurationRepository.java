/*
 * Spring Data repository for mock skill configurations, keyed by Long and looked up by skill name.
 */
package fi.valnotia.ai.spring.skill.mock;

import fi.valnotia.ai.spring.skill.mock.entity.LlmMockSkillConfiguration;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface LlmMockSkillConfigurationRepository extends JpaRepository<LlmMockSkillConfiguration, Long> {
    /**
     * Spring Data derives this query from the method name and returns an empty Optional when no
     * row has that name.
     */
    Optional<LlmMockSkillConfiguration> findBySkillName(String skillName);
}
