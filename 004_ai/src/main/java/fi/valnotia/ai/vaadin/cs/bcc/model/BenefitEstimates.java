/*
 * Wraps a list of benefit estimates as a single record.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

import java.util.List;

public record BenefitEstimates(List<BenefitEstimate> benefitEstimates) {
}
