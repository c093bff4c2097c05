/*
 * A checked failure that run may throw; trigger turns it into a FAILED result.
 */
package fi.valnotia.basics.spring.triggerable;

public class TriggerableException extends Exception {

    private static final long serialVersionUID = 1L;

    public TriggerableException(String message, Throwable cause) {
        super(message, cause);
    }
}
