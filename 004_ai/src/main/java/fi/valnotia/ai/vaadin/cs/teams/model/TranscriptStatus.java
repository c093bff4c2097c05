/*
 * Lists the states a transcript can be in, each with a fixed label that getDisplayText returns as
 * text for display.
 */
package fi.valnotia.ai.vaadin.cs.teams.model;

public enum TranscriptStatus {
    PROCESSED("Processed"),
    AVAILABLE("Ready to process"),
    PROCESSING("Processing..."),
    FAILED("Failed"),
    NOT_AVAILABLE("Not available");

    private final String displayText;

    TranscriptStatus(String displayText) {
        this.displayText = displayText;
    }

    public String getDisplayText() {
        return displayText;
    }
}
