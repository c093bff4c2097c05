package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.SkillEvent;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.skill.SkillPrompt;
import fi.valnotia.ai.spring.skill.mock.LlmMockSkillConfigurationRepository;

import jakarta.persistence.EntityManagerFactory;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * R3: mock skill configurations are kept at /llm-mock-skill-configuration, and an LlmSkill offered
 * in a chat turn is answered by the model.
 */
class LlmMockSkillTest extends ViewTestBase {

	@Autowired
	AppClient app;


	private static final String PATH = "/llm-mock-skill-configuration";

	@Autowired
	LlmMockSkillConfigurationRepository repository;

	@Autowired
	EntityManagerFactory entityManagerFactory;

	@Autowired
	LighthouseFactsSkill skill;

	@Test
	void configurationsAreKeptThroughTheApp() throws Exception {
		String name = "skill-" + UUID.randomUUID();
		app.http(post(PATH).with(AppClient.admin()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"skillName\":\"%s\",\"enabled\":true,\"prompt\":\"Answer as a weather service.\",\"model\":\"gpt-4o-mini\"}".formatted(name)))
				.andExpect(status().isCreated());
		app.http(get(PATH).with(AppClient.admin())).andExpect(status().isOk())
				.andExpect(jsonPath("$[?(@.skillName == '%s')].prompt".formatted(name)).value("Answer as a weather service."));

		Object id = entityManagerFactory.getPersistenceUnitUtil().getIdentifier(repository.findBySkillName(name).orElseThrow());
		app.http(delete(PATH + "/" + id).with(AppClient.admin())).andExpect(status().isNoContent());
		assertThat(repository.findBySkillName(name)).isEmpty();
	}

	@Test
	void theModelAnswersAnLlmSkillInsideAChatTurn() {
		Chat chat = app.chatTurn("LlmMockSkillTest", "Use lighthouse_facts for Bengtskär",
				events -> app.chatHandler().createPrompt(events).builder().add(SkillPrompt.builder(skill).build()).build());

		assertThat(chat.listEvents(SkillEvent.class)).extracting(SkillEvent::name).contains("LighthouseFactsSkill");
		assertThat(chat.listEvents(AssistantEvent.class).getLast().message())
				.contains("LighthouseFactsSkill returned").contains("heightMeters");
	}
}
