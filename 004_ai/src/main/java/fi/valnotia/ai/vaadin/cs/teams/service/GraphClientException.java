package fi.valnotia.ai.vaadin.cs.teams.service;

/**
 * Checked exception for a failed Microsoft Graph call other than a missing sign-in.
 */
public class GraphClientException extends Exception {
    public GraphClientException(String message) {
        super(message);
    }

    public GraphClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
