/*
 * Repository for saving and loading full message log rows with their bodies.
 */
package fi.valnotia.basics.spring.log;

import fi.valnotia.basics.spring.log.entity.MessageLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MessageLogRepository extends JpaRepository<MessageLog, Long> {
}
