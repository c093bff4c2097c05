/*
 * Unchecked exception that carries a message and an underlying cause.
 */
package fi.valnotia.ai.vaadin.cs.teams.service;

public class AuthenticationRequiredRuntimeException extends RuntimeException {
    public AuthenticationRequiredRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
