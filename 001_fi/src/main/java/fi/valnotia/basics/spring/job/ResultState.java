package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;

/**
 * Outcome of a task run: its final state and a message.
 */
public class ResultState {

    private final TaskState state;
    private final String message;

    /**
     * The message is formatted with the arguments; without arguments it is taken as is.
     */
    public ResultState(TaskState state, String format, Object... args) {
        this.state = state;
        this.message = args == null || args.length == 0 ? format : format.formatted(args);
    }

    public static ResultState ok(String format, Object... args) {
        return new ResultState(TaskState.DONE, format, args);
    }

    /**
     * DONE when something was done, otherwise NOTHING_TO_DO.
     */
    public static ResultState ok(boolean didSomething, String format, Object... args) {
        return new ResultState(didSomething ? TaskState.DONE : TaskState.NOTHING_TO_DO, format, args);
    }

    public static ResultState failed(String message) {
        return new ResultState(TaskState.FAILED, message);
    }

    public static ResultState nothingToDo(String message) {
        return new ResultState(TaskState.NOTHING_TO_DO, message);
    }

    public TaskState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "%s: %s".formatted(state, message);
    }
}
