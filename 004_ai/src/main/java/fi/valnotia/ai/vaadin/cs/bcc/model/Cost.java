/*
 * Pairs a cost's label and description, with a one-line printable form.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

public record Cost(String label, String description) {
    public String print() {
        return "Cost: %s - %s".formatted(this.label(), this.description());
    }
}
