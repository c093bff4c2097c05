/*
 * Pairs a benefit's label and description, with a one-line printable form.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

public record Benefit (String label, String description){
    public String print() {
        return "Benefit: %s - %s".formatted(this.label(), this.description());
    }
}
