/*
 * Exercises the mock skill configuration endpoints and their effect on a chat turn. The first test
 * creates a configuration over HTTP as admin, reads the assigned id from the JSON reply, sends the
 * body it read back through PUT with one phrase swapped, checks the stored prompt in the
 * repository and then deletes the row. The second test saves an enabled configuration for the
 * injected web skill straight into the repository, runs a chat turn whose prompt offers that
 * skill, and removes the configuration in a finally block.
 */
package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.skill.SkillPrompt;
import fi.valnotia.ai.spring.skill.general.PerplexityWebSkill;
import fi.valnotia.ai.spring.skill.mock.LlmMockSkillConfigurationRepository;
import fi.valnotia.ai.spring.skill.mock.entity.LlmMockSkillConfiguration;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * Mock skill configurations are kept at /llm-mock-skill-configuration, and an enabled one has a
 * skill offered in a chat turn answered by its model.
 */
class LlmMockSkillTest extends ViewTestBase {

	@Autowired
	AppClient app;


	/**
	 * Base path for create, read, update and delete; the last three append the id as a path
	 * segment.
	 */
	private static final String PATH = "/llm-mock-skill-configuration";

	@Autowired
	LlmMockSkillConfigurationRepository repository;

	@Autowired
	PerplexityWebSkill skill;

	@Test
	void configurationsAreKeptThroughTheApp() throws Exception {
		// A random suffix keeps the skill name unique across runs, so the final findBySkillName
		// check sees only this test's row.
		String name = "skill-" + UUID.randomUUID();
		String created = app.http(post(PATH).with(AppClient.admin()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"skillName\":\"%s\",\"enabled\":true,\"prompt\":\"Answer as a weather service.\",\"model\":\"gpt-4o-mini\"}".formatted(name)))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
		// JsonPath may return any Number type depending on size, so longValue gives the same long
		// either way.
		long id = JsonPath.<Number>read(created, "$.id").longValue();
		String read = app.http(get(PATH + "/" + id).with(AppClient.admin())).andExpect(status().isOk())
				.andExpect(jsonPath("$.model").value("gpt-4o-mini")).andReturn().getResponse().getContentAsString();
		// The body from GET is edited by string replacement and sent back whole, so every other
		// field stays as the server wrote it.
		app.http(put(PATH + "/" + id).with(AppClient.admin()).contentType(MediaType.APPLICATION_JSON)
				.content(read.replace("weather service", "news service"))).andExpect(status().isOk());
		assertThat(repository.findById(id).orElseThrow().getPrompt()).contains("Answer as a news service.");

		app.http(delete(PATH + "/" + id).with(AppClient.admin())).andExpect(status().isNoContent());
		assertThat(repository.findBySkillName(name)).isEmpty();
	}

	@Test
	void anEnabledConfigurationHasTheModelAnswerASkillInsideAChatTurn() {
		// The configuration takes the skill's own name, which ties it to the skill offered in the
		// prompt below.
		LlmMockSkillConfiguration configuration = repository.save(
				new LlmMockSkillConfiguration(skill.getName(), true, "You search the web.", "gpt-4o-mini"));
		try {
			Chat chat = app.chatTurn("LlmMockSkillTest", "Search the web for Bengtskär",
					events -> app.chatHandler().createPrompt(events).builder().add(SkillPrompt.builder(skill).build()).build());

			// The configuration's model answers from the skill's parameters, not the web search from the query alone.
			assertThat(chat.listEvents(AssistantEvent.class).getLast().message()).contains("You said: {", "queryRequest");
		} finally {
			// Runs even when the assertion fails, so an enabled configuration is not left in the
			// repository for later tests.
			repository.delete(configuration);
		}
	}
}
