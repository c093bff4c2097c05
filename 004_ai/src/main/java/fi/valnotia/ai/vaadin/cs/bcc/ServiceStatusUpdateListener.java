/*
 * Receives status keys that BusinessCaseCalculatorService sends synchronously before each step.
 */
package fi.valnotia.ai.vaadin.cs.bcc;

public interface ServiceStatusUpdateListener {

    void statusUpdate(String message);
}
