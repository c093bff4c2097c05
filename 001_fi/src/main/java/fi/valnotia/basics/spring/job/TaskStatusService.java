package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.job.entity.TaskStatus;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;

import java.time.OffsetDateTime;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Keeps TaskStatus rows. Every write commits in its own transaction, so a reader (the admin UI
 * polling a task) sees progress while the task's own transaction is still open, and a rolled back
 * task still leaves its status.
 */
@Service
public class TaskStatusService {

    private static final Logger LOG = LoggerFactory.getLogger(TaskStatusService.class);

    /**
     * The task whose run the current thread is executing.
     */
    private static final ThreadLocal<Long> CURRENT_TASK_ID = new ThreadLocal<>();

    private final TaskStatusRepository taskStatusRepository;
    private final TransactionTemplate transactionTemplate;

    public TaskStatusService(TaskStatusRepository taskStatusRepository, PlatformTransactionManager transactionManager) {
        this.taskStatusRepository = taskStatusRepository;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /**
     * Stores a new RUNNING task and returns its id.
     */
    public long start(String description) {
        return transactionTemplate.execute(_ ->
                taskStatusRepository.save(new TaskStatus(description, TaskState.RUNNING, OffsetDateTime.now())).getId());
    }

    /**
     * Stores the final state and message of the task.
     */
    public void finish(long taskId, ResultState result) {
        transactionTemplate.executeWithoutResult(_ -> taskStatusRepository.findById(taskId).ifPresent(task -> {
            task.setState(result.getState());
            task.setMessage(result.getMessage());
            task.setEndTime(OffsetDateTime.now());
        }));
    }

    /**
     * Runs the given work as the current task of this thread, so {@link #updateMessage} reaches it.
     */
    public <T> T runAsCurrent(long taskId, Supplier<T> work) {
        Long previous = CURRENT_TASK_ID.get();
        CURRENT_TASK_ID.set(taskId);
        try {
            return work.get();
        } finally {
            if (previous == null) {
                CURRENT_TASK_ID.remove();
            } else {
                CURRENT_TASK_ID.set(previous);
            }
        }
    }

    /**
     * Sets the progress message of the task the current thread runs. Outside a task run only
     * logs the message.
     */
    public void updateMessage(String format, Object... args) {
        String message = args == null || args.length == 0 ? format : format.formatted(args);
        Long taskId = CURRENT_TASK_ID.get();
        if (taskId == null) {
            LOG.debug("No running task for progress message: {}", message);
            return;
        }
        transactionTemplate.executeWithoutResult(_ -> taskStatusRepository.findById(taskId)
                .ifPresent(task -> task.setMessage(message)));
    }

    /**
     * Stores the latest run of a recurring job in the job's single row, created on its first run.
     */
    public void recordRun(String description, OffsetDateTime startTime, ResultState result) {
        transactionTemplate.executeWithoutResult(_ -> {
            TaskStatus task = taskStatusRepository.findFirstByDescriptionOrderByIdDesc(description)
                    .orElseGet(() -> new TaskStatus(description, result.getState(), startTime));
            task.setState(result.getState());
            task.setMessage(result.getMessage());
            task.setStartTime(startTime);
            task.setEndTime(OffsetDateTime.now());
            taskStatusRepository.save(task);
        });
    }
}
