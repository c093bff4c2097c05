/*
 * Tests how ChatPromptTemplateParser turns a sectioned template into a ChatPrompt. A section
 * starts at its ***NAME*** line. META gives the model, provider, timeout and extra parameters.
 * HISTORY and the <@history> directive copy chosen past messages into the prompt. FUNCTION and
 * SKILL add functions. Skills come from a registry that initSkills fills and that must be filled
 * before parse runs. The second test loads a template from the classpath with a fallback model and
 * checks how an undefined variable is reported.
 */
package fi.valnotia.ai.spring.chat.prompt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.prompt.template.PromptTemplateException;
import fi.valnotia.ai.spring.skill.Skill;
import fi.valnotia.ai.spring.skill.SkillPrompt;
import fi.valnotia.ai.spring.util.Json;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ChatPromptTemplateParserTest {

    record Forecast(String city) {
    }

    record Lookup(String term) {
    }

    /**
     * A skill taking Lookup and returning its term. Registering it lets the SKILL section resolve
     * LookupSkill by name.
     */
    static class LookupSkill extends Skill<Lookup, String> {
        LookupSkill() {
            super(Lookup.class, String.class);
        }

        @Override
        public String apply(Lookup parameter) {
            return parameter.term();
        }
    }

    /**
     * Five messages ending in an unanswered user question, so skipLast and count can be traced
     * against them.
     */
    private static final List<Message> HISTORY = List.of(
            Message.user("first question"), Message.assistant("first answer"),
            Message.user("second question"), Message.assistant("second answer"),
            Message.user("latest question"));

    private static final String TEMPLATE = """
            ***META***
            model = gpt-test
            provider = stand-in
            timeout = 30s
            temperature = 0.2
            ***COMMENT***
            Not part of the prompt
            ***SYSTEM_MESSAGE***
            You help ${name}.
            ***HISTORY***
            roles = user,assistant
            count = 2
            skipLast = 1
            ***USER_MESSAGE***
            <@history roles="user" count=1 format="jsonl"/>
            ***FUNCTION***
            mode = java
            class = fi.valnotia.ai.spring.chat.prompt.ChatPromptTemplateParserTest$Forecast
            mandatory = true
            ***SKILL***
            name = LookupSkill
            timeout = 5s
            source = wiki
            """;

    @Test
    void templateSectionsBecomeTheChatPrompt() {
        // The registry must be filled before parse, or SKILL could not find LookupSkill.
        ChatPromptTemplateParser.initSkills(List.of(new LookupSkill()));

        ChatPrompt prompt = ChatPromptTemplateParser.parse(TEMPLATE, Map.of("name", "Alice"), HISTORY);

        // Model and provider come from META. Only temperature remains in the parameters, because
        // model, provider and timeout are taken out into their own fields.
        assertThat(prompt.model()).isEqualTo(new Model<ChatApi>("gpt-test", "stand-in"));
        assertThat(prompt.timeout()).contains(Duration.ofSeconds(30));
        assertThat(prompt.parameters()).containsExactlyEntriesOf(Map.of("temperature", "0.2"));
        assertThat(prompt.messages()).extracting(Message::getRole).containsExactly(
                Message.Role.SYSTEM, Message.Role.USER, Message.Role.ASSISTANT, Message.Role.USER);
        // The system message keeps the newline that ends its section line.
        assertThat(prompt.messages()).extracting(Message::getContent).startsWith(
                "You help Alice.\n", "second question", "second answer");
        // <@history format="jsonl"> writes each message as one line of JSON
        assertThat(Json.JSON_MAPPER.readTree(prompt.messages().get(3).getContent().strip()))
                .isEqualTo(Json.JSON_MAPPER.readTree("{\"role\": \"USER\", \"content\": \"latest question\"}"));
        // The SKILL section adds its parameter type Lookup as a second function, after Forecast.
        // Only Forecast, marked mandatory, becomes the required function.
        assertThat(prompt.functions()).containsExactly(FunctionSpec.of(Forecast.class), FunctionSpec.of(Lookup.class));
        assertThat(prompt.requiredFunction()).contains(FunctionSpec.of(Forecast.class));
        // The skill prompt is keyed by its function's name, Lookup (the record's simple name),
        // while skillName stays LookupSkill.
        SkillPrompt skill = prompt.getSkillPrompt("Lookup");
        assertThat(skill.skillName()).isEqualTo("LookupSkill");
        assertThat(skill.timeout()).contains(Duration.ofSeconds(5));
        // The SKILL section sets no mandatory key, so the skill is not mandatory, and its
        // unrecognized key source is kept as a parameter.
        assertThat(skill.mandatory()).isFalse();
        assertThat(skill.parameters()).containsExactlyEntriesOf(Map.of("source", "wiki"));
    }

    @Test
    void resourceTemplateTakesTheGivenModelWhenMetaHasNone() {
        // The template is read from the classpath. The given model applies because the template's
        // META names none.
        ChatPrompt prompt = ChatPrompt.fromTemplate("/fi/valnotia/ai/spring/chat/prompt/greeting.txt",
                Map.of("name", "Bob"), List.of(), Optional.of(new Model<>("gpt-default")));

        assertThat(prompt.model().name()).isEqualTo("gpt-default");
        assertThat(prompt.messages()).extracting(Message::getContent).containsExactly("Hello Bob\n");
        // ${missing} has no value in the empty map, so parsing fails, and the message starts with
        // the section name and a colon.
        assertThatThrownBy(() -> ChatPromptTemplateParser.parse("***META***\nmodel = m\n***USER_MESSAGE***\n${missing}\n",
                Map.of(), List.of()))
                .isInstanceOf(PromptTemplateException.class)
                .hasMessageStartingWith("USER_MESSAGE: ");
    }
}
