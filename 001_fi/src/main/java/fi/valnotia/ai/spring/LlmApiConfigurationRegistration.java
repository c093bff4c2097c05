package fi.valnotia.ai.spring;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Registers LlmApiConfiguration with Spring.
 */
@Configuration
@EnableConfigurationProperties(LlmApiConfiguration.class)
public class LlmApiConfigurationRegistration {
}
