/*
 * Unchecked task chain failure; TaskChainRunner rethrows it unchanged and wraps other runtime
 * exceptions in it.
 */
package fi.valnotia.ai.taskchain;

public class TaskChainException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TaskChainException(String message) {
        super(message);
    }

    public TaskChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
