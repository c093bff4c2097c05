/*
 * Names the moderate and worst-case scenarios and lists the risks for each benefit and each cost.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

import java.util.List;

public record RiskScenarios(String moderateRiskScenarioName, String worstCaseRiskScenarioName, List<BenefitRisk> benefitRisks,
                            List<CostRisk> costRisks) {
    public String scenarioName(ScenarioType scenarioType) {
        if (scenarioType == ScenarioType.MODERATE) {
            return moderateRiskScenarioName();
        } else if (scenarioType == ScenarioType.WORST_CASE) {
            return worstCaseRiskScenarioName();
        }
        // Both BASELINE and null reach this line, unlike the switches in the risk records.
        return "Baseline";
    }
}
