package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.vaadin.cs.entity.SystemMessage;
import fi.valnotia.ai.vaadin.cs.entity.ToolConfiguration;
import fi.valnotia.ai.vaadin.cs.entity.ToolQuestion;
import fi.valnotia.utils.collection.ExpiringMap;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Service for managing tool configurations with caching support.
 * Provides utility methods for accessing parameters and system messages for tools.
 */
@Component
public class ToolConfigurationService {

    public static final String PARAMETER_DOCUMENTATION = "documentation";

    /**
     * Cache keyed by tool name with a five-minute duration. Changes written straight to the
     * database bypass it.
     */
    private final ExpiringMap<String, ToolConfiguration> toolConfigurationCache = new ExpiringMap<>(Duration.ofMinutes(5));

    private final ToolConfigurationRepository toolConfigurationRepository;
    private final SystemMessageRepository systemMessageRepository;

    @Autowired
    public ToolConfigurationService(
            ToolConfigurationRepository toolConfigurationRepository,
            SystemMessageRepository systemMessageRepository) {
        this.toolConfigurationRepository = toolConfigurationRepository;
        this.systemMessageRepository = systemMessageRepository;
    }

    /**
     * Fetches a tool configuration from the cache or database.
     * If the tool configuration does not exist, it will be created.
     *
     * @param toolName the name of the tool
     * @return the tool configuration
     */
    public ToolConfiguration fetchToolConfiguration(String toolName) {
        // On a cache miss, a missing configuration is created and persisted. So even read-only
        // calls such as getParameter can insert a row.
        return toolConfigurationCache.getOrLoad(
                toolName,
                () -> toolConfigurationRepository.findOrCreateConfiguration(toolName)
        );
    }

    /**
     * Lists all tool configurations from the database and updates the cache.
     *
     * @return list of tool configurations
     */
    public List<ToolConfiguration> listConfigs() {
        List<ToolConfiguration> configs = toolConfigurationRepository.findAll();
        // Cleared before refilling, so tools removed from the database drop out of the cache.
        toolConfigurationCache.clear();
        configs.forEach(config -> toolConfigurationCache.put(config.getToolName(), config));
        return configs;
    }

    /**
     * Saves a tool configuration to the database and updates the cache.
     *
     * @param config the tool configuration to save
     * @return the saved tool configuration
     */
    public ToolConfiguration saveConfiguration(ToolConfiguration config) {
        // preSave runs before save, so its changes are part of what gets persisted.
        config.preSave();
        ToolConfiguration saved = toolConfigurationRepository.save(config);
        // Caches the instance returned by save, which may differ from the argument.
        toolConfigurationCache.put(saved.getToolName(), saved);
        return saved;
    }

    /**
     * Retrieves a parameter value for a specific tool.
     *
     * @param toolName the name of the tool
     * @param key the parameter key
     * @return the parameter value, or Optional.empty() if not found
     */
    public Optional<String> getParameter(String toolName, String key) {
        ToolConfiguration config = fetchToolConfiguration(toolName);
        return config.getParameter(key);
    }

    /**
     * Sets a parameter value for a specific tool.
     *
     * @param toolName the name of the tool
     * @param key the parameter key
     * @param value the parameter value
     */
    public void setParameter(String toolName, String key, String value) {
        // The cached instance is changed in place before saving. Other holders of it see the new
        // value even if saving fails.
        ToolConfiguration config = fetchToolConfiguration(toolName);
        config.setParameter(key, value);
        saveConfiguration(config);
    }

    /**
     * Removes a parameter from a tool configuration.
     *
     * @param toolName the name of the tool
     * @param key the parameter key
     */
    public void removeParameter(String toolName, String key) {
        // Saves even when the key was not present.
        ToolConfiguration config = fetchToolConfiguration(toolName);
        config.removeParameter(key);
        saveConfiguration(config);
    }

    /**
     * Gets the system message content for a tool configuration.
     *
     * @param toolName the name of the tool
     * @return the system message content, or Optional.empty() if no system message is set
     */
    public Optional<String> getSystemMessage(String toolName) {
        ToolConfiguration config = fetchToolConfiguration(toolName);
        // A configuration without a system message yields empty.
        return Optional.ofNullable(config.getSystemMessage())
                .map(SystemMessage::getContent);
    }

    /**
     * Replaces the tool's system message and saves through saveConfiguration, keeping the cache in
     * step.
     */
    public void setSystemMessage(String toolName, SystemMessage systemMessage) {
        ToolConfiguration config = fetchToolConfiguration(toolName);
        config.setSystemMessage(systemMessage);
        saveConfiguration(config);
    }

    /**
     * Gets the list of enabled questions for a tool.
     *
     * @param toolName the name of the tool
     * @return list of enabled questions, empty list if no questions configured
     */
    public List<ToolQuestion> getQuestions(String toolName) {
        ToolConfiguration config = fetchToolConfiguration(toolName);
        // A null question list counts as empty, and disabled questions are left out.
        return Optional.ofNullable(config.getQuestions())
                .map(questions -> questions.stream()
                        .filter(ToolQuestion::isEnabled)
                        .toList())
                .orElse(List.of());
    }

    /**
     * Lists all tool names from the database.
     *
     * @return list of tool names
     */
    public List<String> listTools() {
        // Goes through listConfigs, so listing tool names also refreshes the whole cache.
        return listConfigs().stream()
                .map(ToolConfiguration::getToolName)
                .toList();
    }

    /**
     * Lists all system messages.
     *
     * @return list of system messages
     */
    public List<SystemMessage> listSystemMessages() {
        return systemMessageRepository.findAll();
    }

    /**
     * Saves a system message.
     *
     * @param msg the system message to save
     * @return the saved system message
     */
    public SystemMessage saveSystemMessage(SystemMessage msg) {
        return systemMessageRepository.save(msg);
    }

    /**
     * Deletes a system message by ID.
     *
     * @param id the ID of the system message to delete
     */
    public void deleteSystemMessage(Long id) {
        systemMessageRepository.deleteById(id);
    }

    /**
     * Periodically removes expired cache entries.
     * Runs every 5 minutes.
     */
    @Scheduled(fixedDelay = 300000)
    private void cacheCleanup() {
        // Runs every 300000 ms (five minutes), measured from the end of the previous run, matching
        // the cache duration.
        toolConfigurationCache.cleanup();
    }
}
