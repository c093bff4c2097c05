/*
 * Registers LlmApiConfiguration as a Spring configuration properties bean so it can be injected.
 */
package fi.valnotia.ai.spring.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({LlmApiConfiguration.class})
public class LlmApiConfigurationRegistration {
}
