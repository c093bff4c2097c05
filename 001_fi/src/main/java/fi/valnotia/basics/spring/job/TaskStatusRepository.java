/*
 * Spring Data repository of task status rows; its derived query returns the newest row with a
 * given description.
 */
package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.job.entity.TaskStatus;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TaskStatusRepository extends JpaRepository<TaskStatus, Long> {

    Optional<TaskStatus> findFirstByDescriptionOrderByIdDesc(String description);
}
