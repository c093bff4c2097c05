/*
 * Holds an undiscounted euro estimate for one cost, its reasoning, and the yearly split of the
 * total. Helper methods rescale the split so it sums to one.
 */
package fi.valnotia.ai.vaadin.cs.bcc.model;

import fi.valnotia.ai.spring.json.annotation.Description;

import java.util.Arrays;
import java.util.stream.Collectors;

public record CostEstimate(Cost cost,
                           @Description("The reasoning behind the estimate in euro. The reasoning should include a description of the calculation logic from which the estimate is derived.") String estimationReasoning,
                           @Description("The total estimated euros across all years without discounting. Later this value is distributed over years according to the yearly ratios and discounting is calculated after that.") double totalEurosEstimateWithoutDiscounting,
                           @Description("An array of yearly ratios representing how the total costs is distributed across years. The sum of all values must be 1.") double[] yearlyRatios) {

    /**
     * An exact comparison with 1 returns the original array. Any other sum gives a new array, e.g.
     * [3, 1] becomes [0.75, 0.25], and an empty array stays empty.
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
