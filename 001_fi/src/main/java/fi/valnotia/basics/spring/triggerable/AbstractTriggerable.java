package fi.valnotia.basics.spring.triggerable;

import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.utils.arg.Arg;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * A task that an administrator can start by name through {@link TriggerService}. Subclasses are
 * beans and implement {@link #run(Map)}.
 */
public abstract class AbstractTriggerable implements BeanNameAware, ApplicationContextAware {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    private String beanName;
    private ApplicationContext applicationContext;

    protected abstract ResultState run(Map<String, Object> args) throws TriggerableException;

    /**
     * Runs the task. A thrown exception becomes a FAILED result. run is called through the bean's
     * proxy, so annotations on it (such as @Transactional) apply.
     */
    public ResultState trigger(Map<String, Object> args) {
        try {
            ResultState result = self().run(args);
            return result != null ? result : ResultState.failed("No result");
        } catch (TriggerableException | RuntimeException e) {
            LOG.error("Triggerable failed", e);
            return ResultState.failed(describe(e));
        }
    }

    /**
     * The arguments the task takes; none by default.
     */
    public List<Arg<?>> getArgs() {
        return List.of();
    }

    @Override
    public void setBeanName(String name) {
        this.beanName = name;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private AbstractTriggerable self() {
        if (applicationContext == null || beanName == null) {
            return this;
        }
        return applicationContext.getBean(beanName, AbstractTriggerable.class);
    }

    private static String describe(Throwable e) {
        StringBuilder message = new StringBuilder(String.valueOf(e.getMessage()));
        for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
            message.append(": ").append(cause.getMessage());
        }
        return message.toString();
    }
}
