/*
 * Wraps a list of cost estimates as a single record.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

import java.util.List;

public record CostEstimates(List<CostEstimate> costEstimates) {
}
