/*
 * Turns a sectioned template into a ChatPrompt. The reader is split into sections by
 * TemplateUtils, and createBuilder reads the META details from them. All sections are then walked
 * in order, each adding messages, history, a function or a skill to that same builder. Message
 * sections are rendered by Freemarker with the caller's variables while the history tag is bound
 * to the caller's history. Skills come from a static name map shared by every call, so initSkills
 * must have run before a template with a SKILL section is parsed, or that section throws.
 */
package fi.valnotia.ai.spring.chat.prompt;

import static fi.valnotia.ai.spring.prompt.template.TemplateUtils.SECTION_ASSISTANT_MESSAGE;
import static fi.valnotia.ai.spring.prompt.template.TemplateUtils.SECTION_COMMENT;
import static fi.valnotia.ai.spring.prompt.template.TemplateUtils.SECTION_FUNCTION;
import static fi.valnotia.ai.spring.prompt.template.TemplateUtils.SECTION_HISTORY;
import static fi.valnotia.ai.spring.prompt.template.TemplateUtils.SECTION_META;
import static fi.valnotia.ai.spring.prompt.template.TemplateUtils.SECTION_SKILL;
import static fi.valnotia.ai.spring.prompt.template.TemplateUtils.SECTION_SYSTEM_MESSAGE;
import static fi.valnotia.ai.spring.prompt.template.TemplateUtils.SECTION_USER_MESSAGE;
import static fi.valnotia.ai.spring.prompt.template.TemplateUtils.TAG_HISTORY;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.prompt.template.HistoryTag;
import fi.valnotia.ai.spring.prompt.template.PromptTemplateException;
import fi.valnotia.ai.spring.prompt.template.TemplateUtils;
import fi.valnotia.ai.spring.prompt.template.model.Section;
import fi.valnotia.ai.spring.skill.Skill;
import fi.valnotia.ai.spring.skill.SkillPrompt;
import fi.valnotia.ai.spring.util.DurationUtils;

import freemarker.core.InvalidReferenceException;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds a ChatPrompt from a template made of sections (see TemplateUtils): META gives the model,
 * timeout and parameters; SYSTEM_MESSAGE, USER_MESSAGE and ASSISTANT_MESSAGE are Freemarker
 * templates that become messages; HISTORY inserts messages of the given history; FUNCTION offers a
 * Java record as a function; SKILL offers a skill registered through initSkills. Sections are
 * applied in file order.
 */
public class ChatPromptTemplateParser {

    /**
     * These keys configure the skill section itself and are kept out of the skill prompt's
     * parameters in handleSkill; every other section property is passed through.
     */
    private static final Set<String> SKILL_PROPERTIES = Set.of("name", "mandatory", "timeout");

    /**
     * Skills by name, filled by SkillService when it is created.
     */
    private static final Map<String, Skill<?, ?>> SKILLS = new ConcurrentHashMap<>();

    /**
     * A later skill with the same name replaces the earlier one, and a second call adds to the map
     * rather than clearing it.
     */
    public static void initSkills(List<Skill<?, ?>> skills) {
        skills.forEach(skill -> SKILLS.put(skill.getName(), skill));
    }

    /**
     * @param template the template text itself
     */
    public static ChatPrompt parse(String template, Map<String, Object> variables, List<Message> history) {
        // No fallback model is passed, so the model comes only from the template's META details.
        return parse(new StringReader(template), variables, history, Optional.empty());
    }

    /**
     * @param resource a classpath resource holding the template, resolved as in
     *            Class.getResourceAsStream
     * @param model the model to use when the template's META names none
     */
    public static ChatPrompt parse(String resource, Map<String, Object> variables, List<Message> history,
            Optional<Model<ChatApi>> model) {
        // getResourceAsStream returns null for a resource it cannot find, and InputStreamReader
        // then throws NullPointerException rather than a template error.
        return parse(new InputStreamReader(ChatPromptTemplateParser.class.getResourceAsStream(resource),
                StandardCharsets.UTF_8), variables, history, model);
    }

    public static ChatPrompt parse(Reader reader, Map<String, Object> variables, List<Message> history)
            throws IOException {
        return parse(reader, variables, history, Optional.empty());
    }

    public static ChatPrompt parse(Reader reader, Map<String, Object> variables, List<Message> history,
            Optional<Model<ChatApi>> model) {
        List<Section> sections = TemplateUtils.parseTemplate(reader);
        return buildPrompt(sections, variables, history, model);
    }

    private static ChatPrompt buildPrompt(List<Section> sections, Map<String, Object> variables,
            List<Message> history, Optional<Model<ChatApi>> model) {
        // The builder is made from the whole section list before the loop, so a META section
        // placed after the messages still sets the model, timeout and parameters.
        ChatPrompt.Builder builder = createBuilder(sections, model);

        for (Section section : sections) {
            switch (section.type()) {
                // META was already applied in createBuilder and COMMENT adds nothing to the
                // prompt, so both are passed over here.
                case SECTION_META, SECTION_COMMENT -> {}
                case SECTION_SYSTEM_MESSAGE -> handleMessage(builder, section, Message.Role.SYSTEM, variables, history);
                case SECTION_USER_MESSAGE -> handleMessage(builder, section, Message.Role.USER, variables, history);
                case SECTION_ASSISTANT_MESSAGE -> handleMessage(builder, section, Message.Role.ASSISTANT, variables, history);
                case SECTION_HISTORY -> handleHistory(builder, section, history);
                case SECTION_FUNCTION -> handleFunction(builder, section);
                case SECTION_SKILL -> handleSkill(builder, section);
                default -> throw new PromptTemplateException(section.type(), "unsupported template section type");
            }
        }
        return builder.build();
    }

    private static ChatPrompt.Builder createBuilder(List<Section> sections, Optional<Model<ChatApi>> model) {
        // The optional fallback is handed on as null when absent, and parseMetaDetails picks
        // between it and the model named in META.
        TemplateUtils.MetaDetails<ChatApi> metaDetails = TemplateUtils.parseMetaDetails(sections, model.orElse(null));

        ChatPrompt.Builder builder = ChatPrompt.builder(metaDetails.model());
        // A timeout is set only when META gives one; each META property becomes a prompt parameter
        // under its own name.
        metaDetails.timeout().ifPresent(builder::setTimeout);
        metaDetails.properties().forEach(builder::setParameter);

        return builder;
    }

    private static void handleMessage(ChatPrompt.Builder builder, Section section, Message.Role role,
            Map<String, Object> variables, List<Message> history) {
        try {
            var writer = new StringWriter();
            Template template = TemplateUtils.getTemplate(section);

            // <@history> inside the template sees this call's history; the binding is removed
            // even when processing fails.
            try (var c = TAG_HISTORY.setHistory(history)) {
                template.process(variables, writer);
            }

            // Each message section becomes exactly one message holding one text content, even when
            // the rendered text is empty.
            builder.add(new Message(role, writer.toString()));
        } catch (InvalidReferenceException e) {
            // An undefined variable is reported with the expression that referenced it, e.g.
            // "missing template parameter name" for ${name}.
            throw new PromptTemplateException(e, section.type(), "missing template parameter %s", e.getBlamedExpressionString());
        } catch (IOException | TemplateException e) {
            throw new PromptTemplateException(e, section.type(), "failed templating message");
        }
    }

    private static void handleHistory(ChatPrompt.Builder builder, Section section, List<Message> history) {
        // Same options and defaults as the <@history> tag.
        var count = section.getProperty("count").map(Integer::parseInt).orElse(10000);
        // Integer.parseInt is used, so a non-numeric value throws NumberFormatException rather
        // than a template error; with the defaults of count 10000, skipFirst 0 and skipLast 0, up
        // to 10000 matching messages are added.
        var skipFirst = section.getProperty("skipFirst").map(Integer::parseInt).orElse(0);
        var skipLast = section.getProperty("skipLast").map(Integer::parseInt).orElse(0);
        var roleFilter = section.expectProperty("roles");
        builder.addAll(HistoryTag.findMessages(history, roleFilter, count, skipFirst, skipLast));
    }

    private static void handleFunction(ChatPrompt.Builder builder, Section section) {
        // Only java mode is supported
        if (!"java".equals(section.expectProperty("mode"))) {
            throw new PromptTemplateException(section.type(), "only mode=java is supported for now");
        }

        var className = section.expectProperty("class");
        // Any value but exactly "true", including a missing property or "TRUE", leaves the
        // function optional.
        var mandatory = "true".equals(section.getProperty("mandatory").orElse(null));

        try {
            // loadClass takes a binary name, so a nested record is written as Outer$Inner; the
            // class is resolved with this parser's class loader.
            var clazz = ChatPromptTemplateParser.class.getClassLoader().loadClass(className);
            builder.add(FunctionSpec.of(clazz), mandatory);
        } catch (ClassNotFoundException e) {
            throw new PromptTemplateException(section.type(), "unknown class %s", className);
        }
    }

    /**
     * Properties: name (the skill's name, required), mandatory (true makes it the required
     * function), timeout (e.g. 30s); any other property becomes a skill prompt parameter.
     */
    private static void handleSkill(ChatPrompt.Builder builder, Section section) {
        var name = section.expectProperty("name");
        var skill = SKILLS.get(name);
        if (skill == null) {
            throw new PromptTemplateException(section.type(), "unknown skill %s", name);
        }

        var skillPrompt = SkillPrompt.builder(skill)
                .setMandatory("true".equals(section.getProperty("mandatory").orElse(null)));
        section.getProperty("timeout").map(DurationUtils::parseDurationWithUnit).ifPresent(skillPrompt::setTimeout);
        // For a section with name=search, timeout=30s and lang=fi, only lang=fi becomes a skill
        // prompt parameter.
        section.properties().forEach((k, v) -> {
            if (!SKILL_PROPERTIES.contains(k)) {
                skillPrompt.setParameter(k, v);
            }
        });

        builder.add(skillPrompt.build());
    }
}
