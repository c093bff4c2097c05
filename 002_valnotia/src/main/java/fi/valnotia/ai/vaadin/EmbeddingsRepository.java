/*
 * Repository for Embedding entities whose one custom JPQL query lists each distinct embedding type
 * once.
 */
package fi.valnotia.ai.vaadin;

import fi.valnotia.ai.spring.embedding.entity.Embedding;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface EmbeddingsRepository extends JpaRepository<Embedding, Long> {

	@Query("SELECT DISTINCT e.type FROM Embedding e")
	List<String> findDistinctTypes();

}
