/*
 * Describes one risk to a cost under moderate and worst-case scenarios, each with a text and a
 * coefficient. It selects the pair for a given scenario type.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

import fi.valnotia.ai.spring.json.annotation.Description;

public record CostRisk(Cost cost, String riskName,
                       @Description("Description where the risk partially materializes.") String moderateRiskDescription,
                       @Description("A coefficient representing the impact of a risk on the expected cost. If the risk occurs, the coefficient is between over 1, indicating cost overruns. moderateImpactCoefficient is for moderate risk scenario.") double moderateImpactCoefficient,
                       @Description("Description where the risk fully materializes, resulting in the realistic worst case scenario.") String worstCaseRiskDescription,
                       @Description("A coefficient representing the impact of a risk on the expected cost. If the risk occurs, the coefficient is between over 1, indicating cost overruns. worstCaseImpactCoefficient is for realistic worst case scenario.") double worstCaseImpactCoefficient

) {
    /**
     * BASELINE takes the default branch and returns 1, so the cost is left unchanged. A null type
     * throws NullPointerException from the switch.
     */
    public double impactCoefficient(ScenarioType type) {
        return switch (type) {
            case MODERATE -> moderateImpactCoefficient();
            case WORST_CASE -> worstCaseImpactCoefficient();
            default -> 1;
        };
    }

    /**
     * BASELINE yields an empty string instead of a risk text, which matches its neutral
     * coefficient.
     */
    public String description(ScenarioType type) {
        return switch (type) {
            case MODERATE -> moderateRiskDescription();
            case WORST_CASE -> worstCaseRiskDescription();
            default -> "";
        };
    }
}
