/*
 * Three chat model constants whose names carry a prefix before a slash; none sets a provider.
 */
package fi.valnotia.ai.spring.model;

import fi.valnotia.ai.spring.chat.ChatApi;

public final class Google {

	private Google() {
	}

	public static final Model<ChatApi> GEMINI_1_5_PRO = new Model<>("google/gemini-1.5-pro-002");
	public static final Model<ChatApi> GEMINI_1_5_FLASH = new Model<>("google/gemini-1.5-flash-002");
	public static final Model<ChatApi> GEMINI_2_FLASH = new Model<>("google/gemini-2.0-flash-001");

}
