/*
 * Finds the AbstractTriggerable beans, keys them by the simple name of their class and runs one by
 * name on a virtual thread of its own. The name map is built lazily on first use and shared by
 * every later call. triggerAsync resolves the name before it opens a TaskStatus, so an unknown
 * name throws IllegalArgumentException and no status is recorded.
 */
package fi.valnotia.basics.spring.triggerable;

import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.TaskStatusService;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.ContextUtils.ContextCloser;
import fi.valnotia.utils.arg.Arg;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

/**
 * Lists the {@link AbstractTriggerable} beans by the simple name of their class and runs them in
 * the background, recording each run as a TaskStatus.
 */
@Service
public class TriggerService {

    private static final Logger LOG = LoggerFactory.getLogger(TriggerService.class);

    private final ObjectProvider<AbstractTriggerable> triggerableProvider;
    private final TaskStatusService taskStatusService;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Null until the first lookup. Concurrent first calls may each build the same map, and either
     * one may end up stored.
     */
    private volatile Map<String, AbstractTriggerable> triggerablesByName;

    public TriggerService(ObjectProvider<AbstractTriggerable> triggerableProvider, TaskStatusService taskStatusService) {
        this.triggerableProvider = triggerableProvider;
        this.taskStatusService = taskStatusService;
    }

    public List<String> listTriggerNames() {
        return List.copyOf(triggerables().keySet());
    }

    public List<Arg<?>> getArgs(String name) {
        return find(name).getArgs();
    }

    /**
     * Starts the named task in the background and returns the id of its TaskStatus. The task runs
     * in a context of its own, not in the caller's.
     */
    public Optional<Long> triggerAsync(String name, Map<String, Object> args) {
        AbstractTriggerable triggerable = find(name);
        // The status label is the name alone when there are no arguments, and otherwise includes
        // them, e.g. "Cleanup {days=3}".
        long taskId = taskStatusService.start(args == null || args.isEmpty() ? name : "%s %s".formatted(name, args));
        executor.execute(() -> {
            ResultState result;
            // A fresh virtual thread has no context, so a new one is opened here and closed when
            // the task ends.
            try (ContextCloser c = ContextUtils.ensureContext()) {
                result = taskStatusService.runAsCurrent(taskId, () -> triggerable.trigger(args));
            } catch (RuntimeException e) {
                LOG.error("Trigger {} failed", name, e);
                result = ResultState.failed(String.valueOf(e.getMessage()));
            }
            // Runs after either branch, so every started status is finished.
            taskStatusService.finish(taskId, result);
        });
        return Optional.of(taskId);
    }

    private AbstractTriggerable find(String name) {
        AbstractTriggerable triggerable = triggerables().get(name);
        if (triggerable == null) {
            throw new IllegalArgumentException("Unknown triggerable: %s".formatted(name));
        }
        return triggerable;
    }

    private Map<String, AbstractTriggerable> triggerables() {
        if (triggerablesByName == null) {
            Map<String, AbstractTriggerable> byName = new TreeMap<>();
            // getUserClass looks past Spring proxy subclasses to the declared class. The TreeMap
            // keeps the names sorted, and if two beans share a simple name, the later one replaces
            // the earlier.
            triggerableProvider.orderedStream().forEach(t -> byName.put(ClassUtils.getUserClass(t).getSimpleName(), t));
            triggerablesByName = byName;
        }
        return triggerablesByName;
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }
}
