/*
 * A Spring condition used by ConditionalOnProviderConfigured. It binds the "llm" configuration and
 * returns true only when some configured provider's providerClass string equals the simple name of
 * the annotation's value class.
 */
package fi.valnotia.ai.spring.provider;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.config.LlmApiConfiguration;

import java.util.Map;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ProviderConfigured implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // If nothing under "llm" binds, no provider counts as configured, so the annotated bean is
        // skipped.
        LlmApiConfiguration llmConfig = Binder.get(context.getEnvironment())
                .bind("llm", LlmApiConfiguration.class)
                .orElse(null);
        if (llmConfig == null) {
            return false;
        }
        // Attributes are null when the metadata does not carry this annotation, and that case is
        // treated as not matching.
        Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnProviderConfigured.class.getName());
        Class<? extends Api> providerClass = attributes == null ? null : (Class<? extends Api>) attributes.get("value");
        if (providerClass == null) {
            return false;
        } else {
            for (LlmApiConfiguration.ProviderConfig provider : llmConfig.providers().values()) {
                // This compares simple names only, the same key GenericProvider uses to pair
                // configuration with beans.
                if (providerClass.getSimpleName().equals(provider.providerClass())) {
                    return true;
                }
            }
        }
        return false;
    }
}
