/*
 * Publishes the Jackson module built by the shared registry instance as a Spring bean, carrying
 * each scanned subtype's class and type ID.
 */
package fi.valnotia.ai.spring.discriminated.serialization;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.databind.JacksonModule;

@Configuration
public class DiscriminatedUnionConfig {

    @Bean
    public JacksonModule discriminatedUnionJacksonModule() {
        return DiscriminatedUnionRegistry.instance().getJsonModule();
    }
}
