/*
 * Spring service that runs a task chain by feeding its steps in order to a fresh TaskChainState.
 * It indexes the step runners by step type, and it reports the number of runs in progress through
 * the status interface.
 */
package fi.valnotia.ai.taskchain;

import fi.valnotia.ai.taskchain.model.Step;
import fi.valnotia.ai.taskchain.model.TaskChain;
import fi.valnotia.ai.taskchain.step.StepRunner;
import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.Reportable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskChainRunner implements Reportable {

    /**
     * Static, so it counts runs in progress across every instance; it is decremented in finally,
     * so failed runs are not left counted.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    private final Map<String, StepRunner> stepRunners;

    @Autowired
    public TaskChainRunner(List<StepRunner> stepRunners) {
        // toMap throws IllegalStateException on duplicate keys, so two runners with the same step
        // type stop construction.
        this.stepRunners = stepRunners.stream()
                .collect(Collectors.toMap(StepRunner::getStepType, Function.identity()));
    }

    public void run(TaskChain taskChain, InputOutputProvider inputOutputProvider) throws InterruptedException {
        // A new state per run keeps variables and the implicit value from leaking between runs.
        TaskChainState state = new TaskChainState(stepRunners, inputOutputProvider);

        try {
            counter.incrementAndGet();

            for (Step step : taskChain.steps()) {
                state.runStep(step);
            }
        } catch (TaskChainException e) {
            // Rethrown as is to avoid double wrapping; InterruptedException is checked, so it
            // passes through uncaught.
            throw e;
        } catch (RuntimeException e) {
            throw new TaskChainException("Unknown error in task chain run", e);
        } finally {
            counter.decrementAndGet();
        }
    }
    
    @Override
    public List<ComponentStatus> getStatus() {
        return List.of(new ComponentStatus(
                "Service",
                "TaskChain",
                Map.of("ActiveCount", counter.get())
                
        ));
    }
}
