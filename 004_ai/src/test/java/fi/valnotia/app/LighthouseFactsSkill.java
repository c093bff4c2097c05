package fi.valnotia.app;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.function.annotation.FunctionName;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.skill.mock.LlmSkill;

import org.springframework.stereotype.Component;

/**
 * A skill of the tests whose answers the language model makes up (see {@link LlmMockSkillTest}).
 */
@Component
public class LighthouseFactsSkill extends LlmSkill<LighthouseFactsSkill.Query, LighthouseFactsSkill.Facts> {

	@FunctionName("lighthouse_facts")
	public record Query(String lighthouse) {
	}

	public record Facts(String location, int heightMeters) {
	}

	public LighthouseFactsSkill(ChatApi chatApi) {
		super(Query.class, Facts.class, chatApi, new Model<>("gpt-4o-mini"), "You know the facts of every lighthouse.");
	}
}
