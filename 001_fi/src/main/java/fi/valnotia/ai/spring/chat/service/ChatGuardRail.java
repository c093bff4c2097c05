package fi.valnotia.ai.spring.chat.service;

import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.json.annotation.Description;

import java.util.List;

/**
 * Evaluates whether a user message should be allowed before it is sent to the LLM.
 * Implementations may call the LLM themselves (e.g. via a lightweight prompt) or use
 * any other strategy. When a message is blocked the caller should send a
 * {@link fi.valnotia.ai.spring.chat.event.GuardRailEvent} instead of triggering
 * an LLM request.
 */
@FunctionalInterface
public interface ChatGuardRail {

	/**
	 * LlmChatGuardRail also parses LLM JSON output into this record, so its field names and types
	 * form that response format.
	 */
	record GuardRailResult(
			@Description("Whether the message is allowed or not") boolean allowed,
			@Description("Reason for rejection if not allowed, in English") String reason,
			@Description("Response to the user in the correct language") String response) {

		/**
		 * Allows the message with no reason and no response; returned whenever no guard rail is
		 * given.
		 */
		public static final GuardRailResult ALLOW = new GuardRailResult(true, null, null);

	}
	
	/**
	 * @param allEvents The list of all the events so far including the latest user message
	 * @return The result of the guard rail evaluation
	 */
	GuardRailResult check(List<ChatEventWrapper> allEvents);

}
