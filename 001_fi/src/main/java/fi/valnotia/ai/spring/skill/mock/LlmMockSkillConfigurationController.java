/*
 * Serves the /llm-mock-skill-configuration path for stored mock skill configurations by handing
 * the injected JPA repository to the CrudController base.
 */
package fi.valnotia.ai.spring.skill.mock;

import fi.valnotia.ai.spring.skill.mock.entity.LlmMockSkillConfiguration;
import fi.valnotia.basics.spring.http.crud.CrudController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/llm-mock-skill-configuration")
public class LlmMockSkillConfigurationController extends CrudController<LlmMockSkillConfiguration> {

    /**
     * Spring injects by the generic type, which the configuration repository interface in this
     * package satisfies.
     */
    @Autowired
    public LlmMockSkillConfigurationController(JpaRepository<LlmMockSkillConfiguration, Long> jpaRepository) {
        super(jpaRepository);
    }
}
