/*
 * Spring Data repository for image styles. Its derived query lists every style whose user identity
 * equals the given one, or an empty list when none match.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.vaadin.cs.entity.ImageStyle;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface ImageStyleRepository extends JpaRepository<ImageStyle, Long> {

    List<ImageStyle> findByUserIdentity(UserIdentity userIdentity);
}
