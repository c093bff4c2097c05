/*
 * Registers a Hibernate properties customizer that sets the schema filter provider property to the
 * class name of TableExclusionSchemaFilterProvider. It is ordered after
 * HibernateJpaAutoConfiguration, so Hibernate's schema tooling is configured to use that filter.
 */
package autoconfiguration;

import fi.valnotia.ai.spring.hibernate.TableExclusionSchemaFilterProvider;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.hibernate.autoconfigure.HibernateJpaAutoConfiguration;
import org.springframework.boot.hibernate.autoconfigure.HibernatePropertiesCustomizer;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
@AutoConfigureAfter(HibernateJpaAutoConfiguration.class)
public class CustomHibernateAutoConfiguration {

	@Bean
	public HibernatePropertiesCustomizer hibernatePropertiesCustomizer() {
		return properties ->
				properties.put("hibernate.hbm2ddl.schema_filter_provider", TableExclusionSchemaFilterProvider.class.getName());
	}
}
