/*
 * Registers a springdoc OpenAPI customizer bean that adds discriminated union schemas from the
 * shared registry instance to the generated document.
 */
package fi.valnotia.ai.spring.discriminated.serialization;

import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DiscriminatedUnionOpenApiConfig {

    @Bean
    public OpenApiCustomizer discriminatedUnionOpenApiCustomizer() {
        return new DiscriminatedUnionOpenApiCustomizer(DiscriminatedUnionRegistry.instance());
    }
}
