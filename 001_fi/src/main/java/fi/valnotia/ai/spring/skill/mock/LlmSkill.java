/*
 * Builds a fresh prompt on each apply call from the fixed system prompt and the parameters, sends
 * it through the chat API, and converts the reply text with the result spec or wraps it as text
 * content.
 */
package fi.valnotia.ai.spring.skill.mock;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.json.JsonSpec;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.skill.Skill;
import fi.valnotia.ai.spring.skill.SkillException;

import io.swagger.v3.core.util.Json;

import java.util.Objects;

/**
 * Skill answered by a chat model. The parameters go as a pretty-printed JSON user message, and the
 * reply text is parsed into R, or is R itself when R is text content (as a web search's result).
 */
public class LlmSkill<T, R> extends Skill<T, R> {

    private final JsonSpec<R> spec;
    private final ChatApi chatApi;
    private final Model<ChatApi> model;
    private final String systemPrompt;

    public LlmSkill(Class<T> parameterType, Class<R> resultType, ChatApi chatApi, Model<ChatApi> model, String systemPrompt) {
        super(parameterType, resultType);
        // The spec is derived once from the result type; it both asks the model for that JSON
        // shape and parses the reply.
        this.spec = JsonSpec.of(resultType);
        // Null collaborators fail at construction instead of on the first call.
        this.chatApi = Objects.requireNonNull(chatApi);
        this.model = Objects.requireNonNull(model);
        this.systemPrompt = Objects.requireNonNull(systemPrompt);
    }

    @Override
    public R apply(T parameters) throws SkillException {
        // True when R is TextContent or one of its supertypes, so R = Object also takes the
        // plain-text path.
        boolean text = getResultType().isAssignableFrom(TextContent.class);
        ChatPrompt.Builder builder = ChatPrompt.builder(model)
                .setResponseFormat(text ? null : spec)
                .add(Message.system(systemPrompt))
                .add(Message.user(Json.pretty(parameters)));

        ChatResponse response = chatApi.send(builder.build());
        // A response without text content fails as a SkillException rather than yielding null.
        String data = response.getTextContent()
                .orElseThrow(() -> new SkillException("No content from LLM"));
        return text ? getResultType().cast(MessageContent.text(data)) : spec.parse(data);
    }
}
