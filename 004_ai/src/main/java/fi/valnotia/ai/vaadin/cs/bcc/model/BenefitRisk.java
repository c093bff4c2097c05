/*
 * Describes one risk to a benefit under moderate and worst-case scenarios, each with a text and a
 * coefficient. It returns the pair that matches a scenario type.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

import fi.valnotia.ai.spring.json.annotation.Description;

public record BenefitRisk(Benefit benefit,
                          String riskName,
                          @Description("Description where the risk partially materializes.") String moderateRiskDescription,
                          @Description("A coefficient representing the impact of a risk on the expected benefit. If the risk occurs, the coefficient is between 0 and 1, indicating a reduction in the benefit. moderateImpactCoefficient is for moderate risk scenario.") double moderateImpactCoefficient,
                          @Description("Description where the risk fully materializes, resulting in the realistic worst case scenario.") String worstCaseRiskDescription,
                          @Description("A coefficient representing the impact of a risk on the expected benefit.If the risk occurs, the coefficient is between 0 and 1, indicating a reduction in the benefit.worstCaseImpactCoefficient is for realistic worst case scenario.") double worstCaseImpactCoefficient

                          ) {
    /**
     * BASELINE falls to the default branch and gets 1, which leaves the benefit unscaled. A null
     * type makes the switch throw NullPointerException.
     */
    public double impactCoefficient(ScenarioType type) {
        return switch (type) {
            case MODERATE -> moderateImpactCoefficient();
            case WORST_CASE -> worstCaseImpactCoefficient();
            default -> 1;
        };
    }

    /**
     * Mirrors impactCoefficient: BASELINE has no risk text, so it yields an empty string rather
     * than null.
     */
    public String description(ScenarioType type) {
        return switch (type) {
            case MODERATE -> moderateRiskDescription();
            case WORST_CASE -> worstCaseRiskDescription();
            default -> "";
        };
    }
}
