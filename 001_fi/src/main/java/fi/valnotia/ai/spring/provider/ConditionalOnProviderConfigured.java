/*
 * Annotation for a bean class or factory method: it is registered only when ProviderConfigured
 * finds the simple name of the given Api class among the configured providers.
 */
package fi.valnotia.ai.spring.provider;

import fi.valnotia.ai.spring.Api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(ProviderConfigured.class)
public @interface ConditionalOnProviderConfigured {

    Class<? extends Api> value();
}
