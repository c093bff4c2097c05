/*
 * Declares four ChatApi model constants, each a bare identifier with an empty provider, usable
 * wherever a chat model is required.
 */
package fi.valnotia.ai.spring.model;

import fi.valnotia.ai.spring.chat.ChatApi;

public final class Anthropic {

	private Anthropic() {
	}

	public static final Model<ChatApi> CLAUDE_3_HAIKU = new Model<>("claude-3-haiku");
	public static final Model<ChatApi> CLAUDE_3_SONNET = new Model<>("claude-3-sonnet");
	public static final Model<ChatApi> CLAUDE_3_5_SONNET = new Model<>("claude-3-5-sonnet");
	public static final Model<ChatApi> CLAUDE_3_OPUS = new Model<>("claude-3-opus");

}
