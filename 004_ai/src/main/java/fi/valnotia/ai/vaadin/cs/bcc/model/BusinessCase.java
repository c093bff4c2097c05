/*
 * Mutable state of one business case: the input fields, the cost and benefit elements, their
 * estimates, and the risk scenarios. The setters run in stages. Replacing the elements clears the
 * estimates and risks, and replacing either estimate list clears the risks, so a later stage never
 * outlives the data it was built on. Estimates are relinked to the stored elements by label, so
 * the elements must be set before the estimates.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

import java.util.ArrayList;
import java.util.List;

public class BusinessCase {
    public String projectName;
    public String description;

    public String strategicContext;
    public String businessNumbers;

    public String otherDetails;

    public int timeHorizonYears;

    public double discountRatePercentage;

    public List<Cost> costs = new ArrayList<>();
    public List<Benefit> benefits = new ArrayList<>();

    public List<CostEstimate> costEstimates = new ArrayList<>();

    public List<BenefitEstimate> benefitEstimates = new ArrayList<>();

    /**
     * Null until risk scenarios are set, and reset to null by each earlier-stage setter.
     */
    public RiskScenarios riskScenarios = null;

    public String error;

    public BusinessCase() {
    }

    public BusinessCase(String projectName, String description, String strategicContext, String businessNumbers, String otherDetails, int timeHorizonYears, double discountRatePercentage) {
        this.projectName = projectName;
        this.description = description;
        this.strategicContext = strategicContext;
        this.businessNumbers = businessNumbers;
        this.otherDetails = otherDetails;
        this.timeHorizonYears = timeHorizonYears;
        this.discountRatePercentage = discountRatePercentage;
    }

    /**
     * Copies the suggested lists into the existing list objects, so any references held elsewhere
     * to costs or benefits see the new content.
     */
    public void setGeneratedCostAndBenefitElementSuggestions(CostsAndBenefits costAndBenefitElementSuggestions) {
        this.costs.clear();
        this.benefits.clear();
        this.costEstimates.clear();
        this.benefitEstimates.clear();
        this.riskScenarios = null;

        this.costs.addAll(costAndBenefitElementSuggestions.costs());
        this.benefits.addAll(costAndBenefitElementSuggestions.benefits());
    }

    /**
     * Old estimates are cleared first. If a label lookup throws, the estimates added before it
     * stay in the list and the rest are lost.
     */
    public void setGeneratedCostsEstimates(CostEstimates estimateRecords) {
        costEstimates.clear();
        riskScenarios = null;

        var estimates = estimateRecords.costEstimates();
        for (var estimate : estimates) {
            var cost = findCostElement(estimate.cost().label());
            // Rebuilds each estimate around the stored Cost instance and the normalized ratios,
            // e.g. ratios [1, 1] are stored as [0.5, 0.5].
            costEstimates.add(new CostEstimate(cost, estimate.estimationReasoning(), estimate.totalEurosEstimateWithoutDiscounting(), estimate.normalizedYearRatios()));
        }
    }

    public void setGeneratedBenefitEstimates(BenefitEstimates estimateRecords) {
        benefitEstimates.clear();
        riskScenarios = null;

        var estimates = estimateRecords.benefitEstimates();
        for (var estimate : estimates) {
            // Uses the same label lookup as for costs, so an unknown label throws
            // IllegalArgumentException partway through the loop.
            var benefit = findBenefitElement(estimate.benefit().label());
            benefitEstimates.add(new BenefitEstimate(benefit, estimate.estimationReasoning(), estimate.totalEurosEstimate(), estimate.normalizedYearRatios()));
        }
    }

    public void setGeneratedRiskScenarios(RiskScenarios riskScenarios) {
        this.riskScenarios = riskScenarios;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Linear search by exact label. With duplicate labels the first element wins, and a null label
     * on a stored element makes equals throw.
     */
    private Cost findCostElement(String label) {
        for (var element : costs) {
            if (element.label().equals(label)) {
                return element;
            }
        }
        throw new IllegalArgumentException("Cost element not found: " + label);
    }

    private Benefit findBenefitElement(String label) {
        for (var element : benefits) {
            if (element.label().equals(label)) {
                return element;
            }
        }
        throw new IllegalArgumentException("Benefit element not found: " + label);
    }

    @Override
    public String toString() {
        return "BusinessCase [projectName=" + projectName + ", description=" + description + ", strategicContext="
                + strategicContext + ", businessNumbers=" + businessNumbers + ", otherDetails=" + otherDetails
                + ", timeHorizonYears=" + timeHorizonYears + ", discountRatePercentage=" + discountRatePercentage
                + ", costs=" + costs + ", benefits=" + benefits + ", costEstimates=" + costEstimates
                + ", benefitEstimates=" + benefitEstimates + ", riskScenarios=" + riskScenarios + ", error=" + error
                + "]";
    }

}
