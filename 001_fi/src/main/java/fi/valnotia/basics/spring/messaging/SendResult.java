/*
 * Immutable pass or fail result: a success carries no message and toString prints "Success", while
 * an error carries its formatted text.
 */
package fi.valnotia.basics.spring.messaging;

/**
 * Outcome of sending a message to one target.
 */
public class SendResult {

    private final boolean success;
    private final String message;

    private SendResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static SendResult success() {
        return new SendResult(true, null);
    }

    /**
     * With no arguments the format is used as is, so error("50%") keeps "50%" instead of failing
     * in formatting.
     */
    public static SendResult error(String format, Object... args) {
        return new SendResult(false, args == null || args.length == 0 ? format : format.formatted(args));
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return success ? "Success" : "Error: " + message;
    }
}
