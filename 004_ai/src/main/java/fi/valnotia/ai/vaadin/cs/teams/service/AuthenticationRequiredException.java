package fi.valnotia.ai.vaadin.cs.teams.service;

/**
 * Checked exception for a Graph call that needs the user to sign in (again).
 */
public class AuthenticationRequiredException extends Exception {
    public AuthenticationRequiredException(String message) {
        super(message);
    }
}
