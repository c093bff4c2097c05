package fi.valnotia.ai.spring.chat.service;

import fi.valnotia.ai.spring.chat.event.SkillEvent;
import fi.valnotia.ai.spring.skill.SkillPrompt;
import fi.valnotia.ai.spring.skill.SkillService;

/**
 * Creates {@link SkillEvent} events send to client during a chat session.
 */
public interface SkillEventMapper {

	/**
	 * Creates start event for skill.
	 * 
	 * @param recursionDepth Recursion depth
	 * @param skillPrompt Skill prompt
	 * @return Created event
	 */
	SkillEvent onStart(int recursionDepth, SkillPrompt skillPrompt);

	/**
	 * Creates completion event for skill.
	 * 
	 * @param recursionDepth Recursion depth
	 * @param skillPrompt Skill prompt
	 * @param skillResult Skill result
	 * @return Created event
	 */
	SkillEvent onComplete(int recursionDepth, SkillPrompt skillPrompt, SkillService.SkillResult skillResult);

	/**
	 * Creates error event for skill.
	 * 
	 * @param recursionDepth Recursion depth
	 * @param skillPrompt Skill prompt
	 * @param error Error
	 * @return Created event
	 */
	SkillEvent onError(int recursionDepth, SkillPrompt skillPrompt, Throwable error);

}
