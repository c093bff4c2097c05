package fi.valnotia.ai.taskchain.step;

import fi.valnotia.ai.taskchain.model.StepState;
import fi.valnotia.ai.taskchain.model.Value;

import java.util.Optional;

import org.springframework.data.util.ProxyUtils;

/**
 * Runs one step type. TaskChainRunner looks runners up by getStepType, the step's "type" in YAML.
 */
public interface StepRunner {

	Value run(StepState state) throws InterruptedException;

	/**
	 * Parameter that receives the previous step's result when the step does not set it.
	 */
	default Optional<String> getImplicitParameter() {
		return Optional.empty();
	}

	/**
	 * The class name without "StepRunner" in snake case, so ForEachStepRunner runs "for_each".
	 */
	default String getStepType() {
		return ProxyUtils.getUserClass(getClass()).getSimpleName()
				.replaceFirst("StepRunner$", "")
				.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
				.toLowerCase();
	}
}
