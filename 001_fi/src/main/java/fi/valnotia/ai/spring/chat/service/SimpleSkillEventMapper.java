/*
 * Builds the skill events shown in the chat stream, reading the tool call id and raw arguments
 * from the function call that SkillService holds in its context for the current call. Each
 * callback yields an event with the same id and arguments, differing only in state and in carrying
 * the skill's value or the error message.
 */
package fi.valnotia.ai.spring.chat.service;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.event.SkillEvent;
import fi.valnotia.ai.spring.skill.SkillPrompt;
import fi.valnotia.ai.spring.skill.SkillService;
import fi.valnotia.ai.spring.util.Json;

import java.util.Map;

public class SimpleSkillEventMapper implements SkillEventMapper {

	/**
	 * Holds no state, so one shared instance serves every chat turn, and the private constructor
	 * keeps it the only one.
	 */
	public static final SimpleSkillEventMapper INSTANCE = new SimpleSkillEventMapper();

	private SimpleSkillEventMapper() {
	}

	@Override
	public SkillEvent onStart(int recursionDepth, SkillPrompt skillPrompt) {
		return new SkillEvent(
				recursionDepth, skillPrompt.skillName(), getToolCallId(), SkillEvent.SkillEventState.RUNNING,
				getArguments(skillPrompt), null
		);
	}

	@Override
	public SkillEvent onComplete(int recursionDepth, SkillPrompt skillPrompt, SkillService.SkillResult skillResult) {
		return new SkillEvent(
				recursionDepth, skillPrompt.skillName(), getToolCallId(), SkillEvent.SkillEventState.DONE,
				getArguments(skillPrompt), skillResult.value()
		);
	}

	@Override
	public SkillEvent onError(int recursionDepth, SkillPrompt skillPrompt, Throwable error) {
		return new SkillEvent(
				recursionDepth, skillPrompt.skillName(), getToolCallId(), SkillEvent.SkillEventState.ERROR,
				getArguments(skillPrompt), error.getMessage()
		);
	}

	private String getToolCallId() {
		return getFunctionCall().getToolCallId();
	}

	/**
	 * Prefers the call's raw JSON arguments; null argument data gives an empty map, and data that
	 * fails to parse as a map falls back to the skill prompt's parameters.
	 */
	private Map<String, Object> getArguments(SkillPrompt skillPrompt) {

		String argumentData = getFunctionCall().getArgumentData();

		if (argumentData == null) {
			return Map.of();
		} else {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Object> json = Json.JSON_MAPPER.readValue(argumentData, Map.class);
				return json;
			} catch (Exception e) {
				return skillPrompt.parameters();
			}
		}

	}

	private FunctionCall getFunctionCall() {
		return SkillService.CONTEXT_FUNCTION_CALL.getOrThrow();
	}

}
