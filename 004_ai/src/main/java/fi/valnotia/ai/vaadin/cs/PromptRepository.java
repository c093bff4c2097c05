/*
 * Spring Data repository for prompts keyed by Long, with only the inherited methods.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.vaadin.cs.entity.Prompt;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface PromptRepository extends JpaRepository<Prompt, Long> {
}
