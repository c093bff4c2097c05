package fi.valnotia.ai.vaadin.cs;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.boot.test.context.TestComponent;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The host 004's Spring tests run in: the entities and repositories of every module, and only the
 * services under test (the library's other beans need the beans a web app provides). As a test
 * component it stays out of the component scan of the app's own tests.
 */
@TestComponent
@SpringBootConfiguration
@EnableAutoConfiguration
@EntityScan("fi.valnotia")
@EnableJpaRepositories("fi.valnotia")
@Import({ToolConfigurationService.class, ChatMessageCleaner.class, ChatDataMigrationTriggerable.class})
public class AiTestApplication {
}
