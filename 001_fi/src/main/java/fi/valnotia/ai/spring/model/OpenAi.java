/*
 * Catalog of model identifiers grouped by the Api they are typed for: chat, completion, embedding
 * and image. Each constant is created through the name-only constructor, so its provider is empty;
 * a caller needing one derives a copy with withProvider, which leaves the shared constant
 * unchanged.
 */
package fi.valnotia.ai.spring.model;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.completion.CompletionApi;
import fi.valnotia.ai.spring.embedding.EmbeddingApi;
import fi.valnotia.ai.spring.image.ImageApi;

public final class OpenAi {

	private OpenAi() {
	}

	public static final Model<ChatApi> GPT_3_5_TURBO = new Model<>("gpt-3.5-turbo");
	public static final Model<ChatApi> GPT_3_5_TURBO_16K = new Model<>("gpt-3.5-turbo-16k");
	public static final Model<ChatApi> GPT_4 = new Model<>("gpt-4");
	public static final Model<ChatApi> GPT_4_TURBO = new Model<>("gpt-4-turbo");
	public static final Model<ChatApi> GPT_4_O = new Model<>("gpt-4o");
	public static final Model<ChatApi> GPT_4_O_MINI = new Model<>("gpt-4o-mini");

	/**
	 * The only constant here typed for CompletionApi, so the compiler rejects it where a chat
	 * model is required.
	 */
	public static final Model<CompletionApi> GPT_3_5_TURBO_INSTRUCT = new Model<>("gpt-3.5-turbo-instruct");

	public static final Model<EmbeddingApi> TEXT_EMBEDDING_ADA = new Model<>("text-embedding-ada-002");
	public static final Model<EmbeddingApi> TEXT_EMBEDDING_3_SMALL = new Model<>("text-embedding-3-small");
	public static final Model<EmbeddingApi> TEXT_EMBEDDING_3_LARGE = new Model<>("text-embedding-3-large");

	public static final Model<ImageApi> DALL_E_3 = new Model<>("dall-e-3");
	public static final Model<ImageApi> DALL_E_2 = new Model<>("dall-e-2");
	public static final Model<ImageApi> GPT_IMAGE_1 = new Model<>("gpt-image-1");

}
