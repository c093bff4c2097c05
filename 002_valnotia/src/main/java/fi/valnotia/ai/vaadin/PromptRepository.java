/*
 * Plain JPA repository for Prompt entities with only the inherited CRUD methods.
 */
package fi.valnotia.ai.vaadin;

import fi.valnotia.ai.vaadin.entity.Prompt;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface PromptRepository extends JpaRepository<Prompt, Long> {

}
