/*
 * Three embedding model constants, all with an empty provider, so their type argument limits them
 * to EmbeddingApi use.
 */
package fi.valnotia.ai.spring.model;

import fi.valnotia.ai.spring.embedding.EmbeddingApi;

public final class Cohere {

	private Cohere() {
	}

	public static final Model<EmbeddingApi> EMBED_ENGLISH_V3 = new Model<>("cohere.embed-english-v3");
	public static final Model<EmbeddingApi> EMBED_MULTILINGUAL_V3 = new Model<>("cohere.embed-multilingual-v3");
	public static final Model<EmbeddingApi> EMBED_V4 = new Model<>("cohere.embed-v4.0");

}
