/*
 * Checked exception for a named lock not obtained, by timeout or interruption.
 */
package fi.valnotia.basics.spring.lock;

public class LockException extends Exception {

    private static final long serialVersionUID = 1L;

    public LockException(String message) {
        super(message);
    }
}
