package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;

import java.time.OffsetDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Records runs of recurring (scheduled) jobs as TaskStatus rows. A job keeps one row, named by
 * its class's simple name, that shows its latest run; a job running every few seconds would
 * otherwise fill the table.
 */
@Service
public class JobStatusService {

    private static final Logger LOG = LoggerFactory.getLogger(JobStatusService.class);

    private final TaskStatusService taskStatusService;

    public JobStatusService(TaskStatusService taskStatusService) {
        this.taskStatusService = taskStatusService;
    }

    public Job start(Class<?> jobClass) {
        return new Job(jobClass.getSimpleName(), OffsetDateTime.now());
    }

    /**
     * One run of a job. Closing it stores the result set with {@link #setResultState}; a run
     * closed without one is stored as FAILED.
     */
    public class Job implements AutoCloseable {

        private final String name;
        private final OffsetDateTime startTime;
        private ResultState resultState;

        private Job(String name, OffsetDateTime startTime) {
            this.name = name;
            this.startTime = startTime;
        }

        public void setResultState(ResultState resultState) {
            this.resultState = resultState;
        }

        @Override
        public void close() {
            ResultState result = resultState != null ? resultState : new ResultState(TaskState.FAILED, "Ended without a result");
            try {
                taskStatusService.recordRun(name, startTime, result);
            } catch (RuntimeException e) {
                // A failing status write must not fail the job itself.
                LOG.warn("Failed storing status of job {}: {}", name, result, e);
            }
        }
    }
}
