/*
 * Turns a classpath template resource into a CompletionPrompt. The resource is read as UTF-8 and
 * split into sections. Meta details taken from those sections give the model, timeout and extra
 * parameters for a new builder. Then each section is walked in order, and PROMPT sections are
 * rendered with FreeMarker against the caller's variables. META and COMMENT sections are skipped
 * in that walk, and any other type stops parsing with a PromptTemplateException.
 */
package fi.valnotia.ai.spring.completion.prompt;

import fi.valnotia.ai.spring.completion.CompletionApi;
import fi.valnotia.ai.spring.prompt.template.PromptTemplateException;
import fi.valnotia.ai.spring.prompt.template.TemplateUtils;
import fi.valnotia.ai.spring.prompt.template.model.Section;

import freemarker.core.InvalidReferenceException;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class CompletionPromptTemplateParser {

    public static CompletionPrompt parse(String resource, Map<String, Object> variables) {
        // The resource path is resolved relative to this class's package unless it starts with a
        // slash.
        List<Section> sections = TemplateUtils.parseTemplate(
                new InputStreamReader(CompletionPromptTemplateParser.class.getResourceAsStream(resource), StandardCharsets.UTF_8)
        );
        return buildPrompt(sections, variables);
    }

    private static CompletionPrompt buildPrompt(List<Section> sections, Map<String, Object> variables) {
        CompletionPrompt.Builder builder = createBuilder(sections);

        for (Section section : sections) {
            switch (section.type()) {
                case "META", "COMMENT" -> {}
                // Each PROMPT section replaces the text set by an earlier one, so with several the
                // last one wins.
                case "PROMPT" -> handlePrompt(builder, section, variables);
                default -> throw new PromptTemplateException(section.type(), "unsupported template section type");
            }
        }
        return builder.build();
    }

    private static CompletionPrompt.Builder createBuilder(List<Section> sections) {
        TemplateUtils.MetaDetails<CompletionApi> metaDetails = TemplateUtils.parseMetaDetails(sections);

        CompletionPrompt.Builder builder = CompletionPrompt.builder(metaDetails.model());
        metaDetails.timeout().ifPresent(builder::setTimeout);
        // Each meta property becomes a prompt parameter through the same setter callers use.
        metaDetails.properties().forEach(builder::setParameter);

        return builder;
    }

    private static void handlePrompt(CompletionPrompt.Builder builder, Section section, Map<String, Object> variables) {
        try {
            var writer = new StringWriter();
            Template template = TemplateUtils.getTemplate(section);
            template.process(variables, writer);
            builder.prompt(writer.toString());
        } catch (InvalidReferenceException e) {
            // A variable the template uses but the map lacks is reported with the blamed
            // expression, so the missing name shows in the message.
            throw new PromptTemplateException(e, section.type(), "missing template parameterr %s", e.getBlamedExpressionString());
        } catch (IOException | TemplateException e) {
            // Other rendering or I/O failures are wrapped without detail beyond the section type.
            throw new PromptTemplateException(e, section.type(), "failed to process template");
        }
    }
}
