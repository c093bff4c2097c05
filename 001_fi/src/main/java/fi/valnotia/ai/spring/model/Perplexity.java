/*
 * Four chat model constants with no provider; being records, they compare equal to any Model with
 * the same name and empty provider.
 */
package fi.valnotia.ai.spring.model;

import fi.valnotia.ai.spring.chat.ChatApi;

public final class Perplexity {

	private Perplexity() {
	}

	public static final Model<ChatApi> SONAR_REASONING_PRO = new Model<>("sonar-reasoning-pro");
	public static final Model<ChatApi> SONAR_REASONING = new Model<>("sonar-reasoning");
	public static final Model<ChatApi> SONAR_PRO = new Model<>("sonar-pro");
	public static final Model<ChatApi> SONAR = new Model<>("sonar");

}
