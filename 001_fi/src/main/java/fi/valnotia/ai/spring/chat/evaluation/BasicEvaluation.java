/*
 * Sets the JSON shape the grading model must return, and the evaluator builds its JsonSpec from
 * this record. Each component's description tells the model what to fill in. Fields marked
 * @NotNull are required, while the issue description and both saved-work-time fields may be left
 * out.
 */
package fi.valnotia.ai.spring.chat.evaluation;

import fi.valnotia.ai.spring.json.annotation.Description;

import jakarta.validation.constraints.NotNull;

public record BasicEvaluation(
	@Description("The primary language used in the chat conversation, e.g. en for English")
	@NotNull String language,
	@Description("The overall rating of the assistant responses in relation to user intention or goal. Categories are LVL1_FAILED, LVL2_INSUFFICIENT, LVL3_AVERAGE, LVL4_GOOD, LVL5_EXCELLENT.")
	@NotNull AiRating aiRating,
	@Description("Brief reasoning for the AI quality rating")
	@NotNull String aiReasonForRating,
	@Description("Main topic keyword summarizing the chat content")
	@NotNull String mainTopicKeyword,
	@Description("Severity of issues found in the assistant responses. Categories are LVL0_NONE, LVL1_LOW, LVL2_MEDIUM, LVL3_HIGH. Use LVL1_LOW for minor assistant response issues, LVL2_MEDIUM for clearly frustrating assistant responses and LVL3_HIGH for severe issues.")
	@NotNull IssueSeverity issueSeverity,
	@Description("Description of assistant response problems.")
	String issueDescription,
	@Description("Identified primary use case category for the chat based on user messages, reflecting the user's intention or goal. If multiple use cases exist, only the most important one is returned.")
	@NotNull String useCase,
	@Description("Estimated minutes of human work time saved by the AI assistant")
	Integer savedWorkTimeMinutes,
	@Description("Reasoning for the saved work time estimate")
	String savedWorkTimeReasoning
) {

	/**
	 * The constant names carry the level number that the description gives to the model, so
	 * renaming one changes the accepted values.
	 */
	enum AiRating {
		LVL1_FAILED,
		LVL2_INSUFFICIENT,
		LVL3_AVERAGE,
		LVL4_GOOD,
		LVL5_EXCELLENT;
	}


	/**
	 * The names must stay in step with the categories listed in the issueSeverity description.
	 */
	enum IssueSeverity {
		LVL0_NONE,
		LVL1_LOW,
		LVL2_MEDIUM,
		LVL3_HIGH;
	}

}
