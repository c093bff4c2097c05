/*
 * Holds fixed model identifiers: two typed for ChatApi and two for EmbeddingApi, each built by the
 * name-only constructor so no provider is set; the private constructor blocks instantiation.
 */
package fi.valnotia.ai.spring.model;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.embedding.EmbeddingApi;

public final class Amazon {

	private Amazon() {
	}

	public static final Model<ChatApi> AMZN_TITAN_TEXT_G1_EXPRESS = new Model<>("amazon.titan-text-express-v1");
	public static final Model<ChatApi> AMZN_TITAN_TEXT_G1_LITE = new Model<>("amazon.titan-text-lite-v1");

	public static final Model<EmbeddingApi> AMZN_TITAN_EMBED_TEXT_V1 = new Model<>("amazon.titan-embed-text-v1");
	public static final Model<EmbeddingApi> AMZN_TITAN_EMBED_TEXT_V2 = new Model<>("amazon.titan-embed-text-v2");

}
