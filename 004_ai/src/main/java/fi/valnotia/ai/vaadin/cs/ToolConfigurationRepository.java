/*
 * Spring Data repository for tool configurations, looked up by tool name.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.vaadin.cs.entity.ToolConfiguration;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface ToolConfigurationRepository extends JpaRepository<ToolConfiguration, Long> {

    /**
     * Returns null when no row matches. More than one match makes Spring Data throw.
     */
    ToolConfiguration findByToolName(String toolName);

    default ToolConfiguration findOrCreateConfiguration(String toolName) {
        ToolConfiguration config = findByToolName(toolName);
        if (config != null) {
            return config;
        }
        // When no configuration exists, saves a new one built from the name alone and returns the
        // saved instance.
        return save(new ToolConfiguration(toolName));
    }
}
