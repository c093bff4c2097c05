package fi.valnotia.ai.spring.chat;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;

import java.time.Duration;

/**
 * ChatLogService looks implementations up by simple class name, matched against the
 * "ApiImplementation" log metadata. Renaming a class breaks that lookup for existing logs.
 */
public interface ChatApi extends Api {

	String MAX_TOKENS = "max_tokens";
	String STREAM = "stream";
	String TEMPERATURE = "temperature";
	String TOP_P = "top_p";
	String TOP_K = "top_k";
	String USER = "user";

	public static Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30L);


	public ChatResponse send(ChatPrompt prompt);
	
	/**
	 * Parses a raw response stored in a {@link fi.valnotia.basics.spring.log.entity.MessageLog} into a chat response.
	 * <p>
	 * The base interface throws an exception by default; implementations that support re-parsing override this.
	 * 
	 * @param rawResponse The raw serialized response data, unzipped from what was retrieved from DB
	 * @return The chat response parsed from the raw data
	 */
	default ChatResponse parseChatResponse(String rawResponse) {
		throw new UnsupportedOperationException();
	}
	
}
