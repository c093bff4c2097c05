/*
 * Drives the tool configuration service through its setters and then checks the result with a
 * second service built on the same repositories. Because that second instance starts with nothing
 * cached, every assertion reads what the first one wrote to the database.
 */
package fi.valnotia.ai.vaadin.cs;

import static org.assertj.core.api.Assertions.assertThat;

import fi.valnotia.ai.vaadin.cs.entity.SystemMessage;
import fi.valnotia.ai.vaadin.cs.entity.ToolConfiguration;
import fi.valnotia.ai.vaadin.cs.entity.ToolQuestion;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * What /configure saves for a tool is what the next chat gets: system message, parameters and the
 * enabled question bubbles, read back from the database.
 */
@SpringBootTest
class ToolConfigurationServiceTest {

    @Autowired
    ToolConfigurationService service;
    @Autowired
    ToolConfigurationRepository toolConfigurationRepository;
    @Autowired
    SystemMessageRepository systemMessageRepository;

    @Test
    void savedConfigurationIsReturnedForTheTool() {
        // A random suffix keeps the tool name unique, so rows left by other tests or earlier runs
        // in the same database cannot match.
        String tool = "TestTool-" + UUID.randomUUID();
        SystemMessage systemMessage = new SystemMessage();
        systemMessage.setTitle("Helper");
        systemMessage.setContent("You are a helpful assistant.");
        // The returned instance is kept because it is the stored one; the tool and the question
        // below link to it.
        systemMessage = service.saveSystemMessage(systemMessage);

        service.setSystemMessage(tool, systemMessage);
        service.setParameter(tool, "welcome_message", "Hello!");
        service.setParameter(tool, "documentation", "Docs");
        // Setting and then removing documentation checks that a removal is stored too, not only an
        // insert: getParameter for it must come back empty.
        service.removeParameter(tool, "documentation");
        ToolConfiguration config = service.fetchToolConfiguration(tool);
        config.addQuestion("Shown", "Summarise this", systemMessage);
        // The last constructor argument, false, marks this question as not offered. It is added
        // straight to the list, and getQuestions below must return only the Shown question.
        config.getQuestions().add(new ToolQuestion(config, "Hidden", "Not offered", null, false));
        // The questions are persisted together with their configuration in this one save.
        service.saveConfiguration(config);

        // A new service has an empty cache, so it reads what was stored.
        ToolConfigurationService fresh = new ToolConfigurationService(toolConfigurationRepository, systemMessageRepository);
        assertThat(fresh.getSystemMessage(tool)).contains("You are a helpful assistant.");
        assertThat(fresh.getParameter(tool, "welcome_message")).contains("Hello!");
        assertThat(fresh.getParameter(tool, "documentation")).isEmpty();
        assertThat(fresh.getQuestions(tool)).singleElement().satisfies(q -> {
            assertThat(q.getHeader()).isEqualTo("Shown");
            assertThat(q.getContent()).isEqualTo("Summarise this");
            // The question's system message resolves to the stored content, so the link to the
            // saved message survives the reload.
            assertThat(q.getSystemMessage().getContent()).isEqualTo("You are a helpful assistant.");
        });
        // The new tool appears in the list once its configuration has been saved.
        assertThat(fresh.listTools()).contains(tool);
    }
}
