package fi.valnotia.ai.spring.skill;

/**
 * If your implementation of {@link Skill#apply(Object)} throws this exception, the error message is used as the
 * response to the function call message to the LLM so it can possibly apply a corrective action.
 */
public class SkillException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the message reaches the LLM. The cause stays with the SkillResult error and the
	 * listener.
	 */
	public SkillException(String message, Throwable cause) {
		super(message, cause);
	}

	public SkillException(String message) {
		super(message);
	}
}
