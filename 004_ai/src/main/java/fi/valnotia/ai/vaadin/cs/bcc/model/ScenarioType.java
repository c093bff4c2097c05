/*
 * Selects which coefficient, text and name the risk records return.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

public enum ScenarioType {
    BASELINE,
    MODERATE,
    WORST_CASE
}
