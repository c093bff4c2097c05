/*
 * Holds a euro estimate for one benefit, its reasoning, and how the total spreads over years.
 * Helper methods rescale the yearly ratios so they sum to one.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

import fi.valnotia.ai.spring.json.annotation.Description;

import java.util.Arrays;
import java.util.stream.Collectors;

public record BenefitEstimate(Benefit benefit,
                              @Description("The reasoning behind the estimate in euro. The reasoning should include a description of the calculation logic from which the estimate is derived.") String estimationReasoning,
                              @Description("The total estimated benefit in euros across all years") double totalEurosEstimate,
                              @Description("An array of yearly ratios representing how the total benefit is distributed across years. The sum of all values must be 1.") double[] yearlyRatios) {
    /**
     * Returns the same array when the sum is exactly 1. Otherwise it returns a new array with each
     * ratio divided by the sum, e.g. [2, 1, 1] gives [0.5, 0.25, 0.25].
     */
    public double[] normalizedYearRatios() {
        double sum = Arrays.stream(yearlyRatios).sum();
        if (sum == 1) {
            return yearlyRatios;
        } else {
            return Arrays.stream(yearlyRatios).map(r -> r / sum).toArray();
        }
    }

    public String normalizedYearRatiosStr() {
        return Arrays.stream(normalizedYearRatios()).mapToObj(Double::toString).collect(Collectors.joining(", "));
    }
}
