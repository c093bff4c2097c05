/*
 * Repository of the body-less message log view; the specification executor lets callers filter
 * listings by dynamic criteria.
 */
package fi.valnotia.basics.spring.log;

import fi.valnotia.basics.spring.log.entity.MessageLogLite;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MessageLogLiteRepository extends JpaRepository<MessageLogLite, Long>, JpaSpecificationExecutor<MessageLogLite> {
}
