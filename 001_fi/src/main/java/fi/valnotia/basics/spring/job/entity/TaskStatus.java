/*
 * JPA entity for one task run that TaskStatusService creates as RUNNING with a start time, then
 * updates with state, message and end time as the run progresses and ends. recordRun instead
 * reuses the newest row of a description, so a recurring job keeps a single row.
 */
package fi.valnotia.basics.spring.job.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The recorded state of one task run (a triggered task or a scheduled job).
 */
@Entity
@Table(name = "task_status")
public class TaskStatus {

    /**
     * Only RUNNING counts as unfinished, and NOTHING_TO_DO counts as a success just like DONE.
     */
    public enum TaskState {
        RUNNING,
        DONE,
        NOTHING_TO_DO,
        FAILED;

        public boolean isSuccess() {
            return this == DONE || this == NOTHING_TO_DO;
        }

        public boolean isFinished() {
            return this != RUNNING;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "description")
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    private TaskState state;

    /**
     * Mapped as a long character type rather than a default-length varchar.
     */
    @JdbcTypeCode(SqlTypes.LONG32VARCHAR)
    @Column(name = "message")
    private String message;

    @Column(name = "start_time")
    private OffsetDateTime startTime;

    @Column(name = "end_time")
    private OffsetDateTime endTime;

    /**
     * No-argument constructor for JPA to build instances when loading rows.
     */
    protected TaskStatus() {
    }

    /**
     * The id stays null until the row is saved; message and end time start null.
     */
    public TaskStatus(String description, TaskState state, OffsetDateTime startTime) {
        this.description = description;
        this.state = state;
        this.startTime = startTime;
    }

    public Long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public TaskState getState() {
        return state;
    }

    /**
     * Empty while no message has been set, e.g. for a run that has just started.
     */
    public Optional<String> getMessage() {
        return Optional.ofNullable(message);
    }

    public OffsetDateTime getStartTime() {
        return startTime;
    }

    public OffsetDateTime getEndTime() {
        return endTime;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStartTime(OffsetDateTime startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(OffsetDateTime endTime) {
        this.endTime = endTime;
    }
}
