package fi.valnotia.basics.spring.http;

import fi.valnotia.basics.spring.log.LogPolicy.Policy;
import fi.valnotia.utils.attribute.ContextAttribute;

/**
 * The logging policy of the HTTP exchanges of the current context, read by {@link HttpLoggerFilter}
 * for incoming and by {@link LoggingHttpClient} for outgoing requests.
 */
public final class HttpInterceptor {

    public static final ContextAttribute<Policy> CONTEXT_LOG_POLICY = new ContextAttribute<>("HttpLogPolicy", Policy.class);

    private HttpInterceptor() {
    }

    public static void setLogPolicy(Policy policy) {
        CONTEXT_LOG_POLICY.set(policy);
    }

    /**
     * The current context's policy; {@link Policy#ALL} when none is set.
     */
    static Policy currentPolicy() {
        return CONTEXT_LOG_POLICY.get().orElse(Policy.ALL);
    }
}
