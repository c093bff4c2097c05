/*
 * Turns a classpath prompt template into a Prompt. The text is split into sections, each starting
 * with a ***TYPE*** header line, followed by key = value property lines and then free content.
 * META sections set the model and parameters, FUNCTION sections load a Java class as a function
 * spec, HISTORY sections copy filtered past messages, and message sections are rendered with
 * FreeMarker using the caller's variables. During rendering the conversation history is kept in a
 * thread-local, so templates can print it through the shared history directive; compiled templates
 * are cached by the SHA-1 hash of their text.
 */
package fi.valnotia.ai.spring.completion.prompt;

import fi.valnotia.ai.spring.completion.function.FunctionSpec;
import fi.valnotia.ai.spring.util.Json;

import freemarker.core.Environment;
import freemarker.core.InvalidReferenceException;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromptTemplateParser {

    private static final Logger LOG = LoggerFactory.getLogger(PromptTemplateParser.class);

    /**
     * Matches a whole line such as ***USER_MESSAGE***, capturing the word between the asterisks as
     * the section type.
     */
    private static final Pattern REGEX_SECTION_HEADER = Pattern.compile("^\\*\\*\\*(?<type>\\w+)\\*\\*\\*$");

    /**
     * Matches lines like "count = 5": a word key, optional spaces around '=', and the rest of the
     * line as the value.
     */
    private static final Pattern REGEX_PROPERTY = Pattern.compile("^(?<key>\\w+) *= *(?<value>.*)$");

    /**
     * A single directive instance shared by every template and thread; per-call history is kept
     * apart by its ThreadLocal.
     */
    private static final HistoryTag TAG_HISTORY = new HistoryTag();

    private static final Configuration FREEMARKER_CONFIGURATION;

    /**
     * Keyed by the SHA-1 hex of the template text, so identical inline content and resource text
     * share one compiled template.
     */
    private static final Map<String, Template> TEMPLATE_CACHE = new ConcurrentHashMap<>();

    private static final String SECTION_META = "META";

    private static final String SECTION_COMMENT = "COMMENT";

    private static final String SECTION_FUNCTION = "FUNCTION";

    private static final String SECTION_ASSISTANT_MESSAGE = "ASSISTANT_MESSAGE";

    private static final String SECTION_SYSTEM_MESSAGE = "SYSTEM_MESSAGE";

    private static final String SECTION_USER_MESSAGE = "USER_MESSAGE";

    private static final String SECTION_HISTORY = "HISTORY";

    private static final String META_PROPERTY_MODEL = "model";

    static {
        // Runs before the configuration is created so FreeMarker picks up the logger choice before
        // it logs anything.
        disableFreemarkerLogging();

        FREEMARKER_CONFIGURATION = new Configuration(Configuration.VERSION_2_3_31);
        // Makes the directive available in every template as <@history ... />.
        FREEMARKER_CONFIGURATION.setSharedVariable("history", TAG_HISTORY);
    }

    public static Prompt parse(String resource, Map<String, Object> variables, List<Message> history) {
        var sections = parseSections(resource);
        return buildPrompt(sections, variables, history);
    }

    /**
     * The model is resolved from all META sections first, because the builder needs it up front;
     * after that, sections are handled in file order, so messages keep their template order, and
     * an unknown section type stops the build.
     */
    private static Prompt buildPrompt(List<Section> sections, Map<String, Object> variables, List<Message> history) {
        var builder = Prompt.builder(getModel(sections));

        for (var section : sections) {
            switch (section.type()) {
                case SECTION_META -> handleMeta(builder, section);
                case SECTION_FUNCTION -> handleFunction(builder, section);
                case SECTION_ASSISTANT_MESSAGE -> handleMessage(builder, section, Message.Role.ASSISTANT, variables, history);
                case SECTION_SYSTEM_MESSAGE -> handleMessage(builder, section, Message.Role.SYSTEM, variables, history);
                case SECTION_USER_MESSAGE -> handleMessage(builder, section, Message.Role.USER, variables, history);
                case SECTION_HISTORY -> handleHistory(builder, section, history);
                case SECTION_COMMENT -> {}
                default -> throw new PromptTemplateException(section.type(), "unsupported template section type");
            }
        }

        return builder.build();
    }

    /**
     * The model key is skipped because getModel already used it; every other META property becomes
     * a prompt parameter as a String.
     */
    private static void handleMeta(Prompt.Builder builder, Section section) {
        section.properties().forEach((k,v) -> {
            if (!META_PROPERTY_MODEL.equals(k)) {
                builder.setParameter(k, v);
            }
        });
    }

    /**
     * Requires mode=java and a class property, and marks the function required only when mandatory
     * is exactly "true".
     */
    private static void handleFunction(Prompt.Builder builder, Section section) {
        // Only java mode is supported for now
        if(!"java".equals(section.expectProperty("mode"))) {
            throw new PromptTemplateException(section.type(), "only mode=java is supported for now");
        }

        var className = section.expectProperty("class");
        var mandatory = "true".equals(section.getProperty("mandatory").orElse(null));

        try {
            // Loaded through this class's class loader, so the class must be reachable from it.
            var clazz = PromptTemplateParser.class.getClassLoader().loadClass(className);
            var functionSpec = FunctionSpec.of(clazz);
            builder.add(functionSpec, mandatory);
        } catch (ClassNotFoundException e) {
            throw new PromptTemplateException(section.type(), "unknown class %s", className);
        }
    }

    /**
     * Renders the section's template with the caller's variables and adds the output as one
     * message with the given role.
     */
    private static void handleMessage(Prompt.Builder builder, Section section, Message.Role role, Map<String, Object> variables, List<Message> history) {
        try {
            var writer = new StringWriter();
            var template = getTemplate(section);

            // History is bound only while the template runs, and the try-with-resources clears it
            // afterwards, so a reused thread never sees an earlier call's history.
            try (var c = TAG_HISTORY.setHistory(history)) {
                template.process(variables, writer);
            }

            builder.add(new Message(role, writer.toString()));
        } catch (InvalidReferenceException e) {
            throw new PromptTemplateException(e, section.type(), "missing template parameter %s", e.getBlamedExpressionString());
        } catch (IOException | TemplateException e) {
            throw new PromptTemplateException(e, section.type(), "failed templating message");
        }
    }

    /**
     * A template property names a classpath resource to use; without it the section's own content
     * is the template.
     */
    private static Template getTemplate(Section section) throws IOException {
        var templateResource = section.getProperty("template");
        return getTemplate(templateResource.isPresent() ? readResource(templateResource.get()) : section.content());
    }

    /**
     * The path is resolved relative to this class, or from the classpath root when it starts with
     * '/', and is decoded as UTF-8.
     */
    private static String readResource(String resource) throws IOException {
        try (var reader = new InputStreamReader(PromptTemplateParser.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return IOUtils.toString(reader);
        }
    }

    /**
     * Look-up and store are separate steps, so two threads that miss at once both compile, and the
     * later put replaces the earlier entry.
     */
    private static Template getTemplate(String template) throws IOException {
        var hash = DigestUtils.sha1Hex(template);
        var result = TEMPLATE_CACHE.get(hash);

        if (result == null) {
            result = createTemplate(hash, template);
            TEMPLATE_CACHE.put(hash, result);
        }

        return result;
    }

    private static Template createTemplate(String hash, String template) throws IOException {
        return new Template(hash, template, FREEMARKER_CONFIGURATION);
    }

    /**
     * Defaults are count 10000, skipFirst 0 and skipLast 0; roles is required, and a non-numeric
     * count or skip throws NumberFormatException.
     */
    private static void handleHistory(Prompt.Builder builder, Section section, List<Message> history) {
        var count = section.getProperty("count").map(Integer::parseInt).orElse(10000);
        var skipFirst = section.getProperty("skipFirst").map(Integer::parseInt).orElse(0);
        var skipLast = section.getProperty("skipLast").map(Integer::parseInt).orElse(0);
        var roleFilter = section.expectProperty("roles");
        builder.add(findMessages(history, roleFilter, count, skipFirst, skipLast));
    }

    /**
     * Walks from the newest message backwards. The first skipLast messages are dropped whatever
     * their role, then matching messages are put in front until count + skipFirst are held, and
     * finally the skipFirst oldest are removed. Example: history S1,U1,A1,U2,A2,U3 with roles
     * "user", count 1, skipFirst 1, skipLast 1: U3 is skipped, U2 and U1 are collected, and
     * dropping U1 leaves [U2].
     */
    private static List<Message> findMessages(List<Message> messages, String roleFilter, int count, int skipFirst, int skipLast) {
        var roles = inferRoles(roleFilter);
        var results = new LinkedList<Message>();
        var iterator = messages.listIterator(messages.size());

        while(iterator.hasPrevious() && results.size() < count + skipFirst) {
            var message = iterator.previous();

            // skipLast counts every message seen from the end, not only those whose role matches.
            if (!roles.contains(message.getRole()) || skipLast > 0) {
                if (skipLast > 0) {
                    skipLast--;
                }
            } else {
                results.addFirst(message);
            }
        }

        while(!results.isEmpty() && skipFirst > 0) {
            results.removeFirst();
            skipFirst--;
        }

        return results;
    }

    /**
     * "user, assistant" gives {"user","assistant"}; empty items are dropped, and because roles are
     * compared with Message's lowercase strings, "USER" would match nothing.
     */
    private static Set<String> inferRoles(String roles) {
        return Arrays.stream(roles.split(",")).map(String::strip).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * Takes the model property of the first META section that has one, and fails when there is
     * none or Model.byEngine does not recognise the value.
     */
    private static Model getModel(List<Section> sections) {
        var model = sections.stream()
            .filter(s -> SECTION_META.equals(s.type()))
            .map(Section::properties)
            .map(m -> m.get(META_PROPERTY_MODEL))
            .filter(Objects::nonNull)
            .findFirst()
            .orElseThrow(() -> new PromptTemplateException(SECTION_META, "no model specified by the template"));

            return Model
                .byEngine(model)
                .orElseThrow(() -> new PromptTemplateException(SECTION_META, "unsupported model '%s'", model));
    }

    /**
     * Reads the resource as UTF-8 relative to this class and wraps read failures in
     * UncheckedIOException with the resource name.
     */
    private static List<Section> parseSections(String resource) {
        try (var lines = new TemplateLineStream(new InputStreamReader(PromptTemplateParser.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            return parseSections(lines);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed reading prompt template %s".formatted(resource), e);
        }
    }

    private static List<Section> parseSections(TemplateLineStream lines) throws IOException {
        var results = new ArrayList<Section>();

        // Stops at the first line that is not a header, so text before the first header yields no
        // sections and getModel then fails.
        while(lines.hasSectionHeader()) {
            results.add(parseSection(lines));
        }

        return results;
    }

    /**
     * Properties are only the lines directly after the header; the first non-property line starts
     * the content, which runs up to the next header or the end. Every content line gets a '\n', so
     * a trailing newline is always present.
     */
    private static Section parseSection(TemplateLineStream lines) throws IOException {
        var type = lines.expectSectionHeader();
        var properties = new LinkedHashMap<String, String>();

        while(lines.hasProperty()) {
            var property = lines.expectProperty();
            properties.put(property.key(), property.value());
        }

        var content = new StringBuilder();

        while(lines.hasNext() && !lines.hasSectionHeader()) {
            content.append(lines.next()).append('\n');
        }

        return new Section(type, properties, content.toString());
    }

    private static void disableFreemarkerLogging() {
        try {
            freemarker.log.Logger.selectLoggerLibrary(0);
        } catch (ClassNotFoundException e) {
            // On failure only a warning is logged, and class initialisation continues.
            LOG.warn("Could not disable FreeMarker log spam");
        }
    }

    private record Section(String type, Map<String, String> properties, String content) {
        Optional<String> getProperty(String key) {
            return Optional.ofNullable(this.properties().get(key));
        }

        /**
         * Failures name the section type, for example "FUNCTION: missing required property class".
         */
        String expectProperty(String key) {
            return getProperty(key).orElseThrow(() -> new PromptTemplateException(type(), "missing required property %s", key));
        }
    }

    private record Property(String key, String value) {}

    /**
     * One-line look-ahead reader: current holds the next unconsumed line and is null at end of
     * input. The has* methods only inspect it, while the expect* methods and next consume it.
     */
    private static class TemplateLineStream implements AutoCloseable {

        private final BufferedReader reader;

        private String current;

        /**
         * Reads the first line right away so the look-ahead is filled before any check.
         */
        public TemplateLineStream(Reader reader) throws IOException {
            this.reader = new BufferedReader(reader);
            next();
        }

        public boolean hasProperty() {
            return parseProperty().isPresent();
        }

        public Property expectProperty() throws IOException {
            var result = parseProperty().orElseThrow(() -> new IllegalStateException("Expected property, found " + this.current));
            next();
            return result;
        }

        private Optional<Property> parseProperty() {
            return Optional.ofNullable(this.current)
                .map(REGEX_PROPERTY::matcher)
                .filter(Matcher::find)
                .map(m -> new Property(m.group("key"), m.group("value")));
        }

        public boolean hasSectionHeader() {
            return parseSectionHeader().isPresent();
        }

        public String expectSectionHeader() throws IOException {
            var result = parseSectionHeader().orElseThrow(() -> new IllegalStateException("Expected section header, found " + this.current));
            next();
            return result;
        }

        private Optional<String> parseSectionHeader() {
            return Optional.ofNullable(this.current)
                .map(REGEX_SECTION_HEADER::matcher)
                .filter(Matcher::find)
                .map(m -> m.group("type"));
        }

        /**
         * Returns the current line and advances; at end of input it returns null and current stays
         * null.
         */
        public String next() throws IOException {
            var result = this.current;
            this.current = this.reader.readLine();
            return result;
        }

        public boolean hasNext() {
            return this.current != null;
        }

        @Override
        public void close() throws IOException {
            this.reader.close();
        }

    }

    private static class HistoryTag implements TemplateDirectiveModel {

        private final ThreadLocal<List<Message>> history = new ThreadLocal<>();

        /**
         * The returned handle removes the thread-local value, so it must be closed after
         * rendering.
         */
        public NonFailingAutoCloseable setHistory(List<Message> history) {
            this.history.set(history);
            return () -> this.history.remove();
        }

        @Override
        public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
            // Filtering runs before the format check, so a tag missing roles fails on roles first;
            // a missing format throws IllegalArgumentException, while an unknown one throws
            // TemplateException.
            var filtered = findMessages(params);
            var writer = env.getOut();

            var format = Optional.ofNullable(params.get("format"))
                .map(Object::toString)
                .map(String::strip)
                .map(String::toLowerCase)
                .orElseThrow(() -> new IllegalArgumentException("Found <@history /> tag without format"));

            switch (format) {
                case "jsonl" : generateJsonl(writer, filtered); break;
                default: throw new TemplateException("Unsupported format: %s".formatted(format), env);
            }
        }

        /**
         * Values are read through toString, so both quoted and numeric tag arguments parse; the
         * defaults match those of handleHistory.
         */
        private List<Message> findMessages(Map params) {
            var count = Optional.ofNullable(params.get("count")).map(Object::toString).map(Integer::parseInt).orElse(10000);
            var skipFirst = Optional.ofNullable(params.get("skipFirst")).map(Object::toString).map(Integer::parseInt).orElse(0);
            var skipLast = Optional.ofNullable(params.get("skipLast")).map(Object::toString).map(Integer::parseInt).orElse(0);

            var roleFilter = Optional.ofNullable(params.get("roles"))
                .map(Object::toString)
                .orElseThrow(() -> new IllegalArgumentException("Found <@history /> tag without roles"));

            return PromptTemplateParser.findMessages(this.history.get(), roleFilter, count, skipFirst, skipLast);
        }

        /**
         * Writes one JSON object per message, each followed by a newline, giving JSON Lines
         * output.
         */
        private static void generateJsonl(Writer writer, List<Message> messages) throws IOException {
            for (var message : messages) {
                Json.OBJECT_MAPPER.writeValue(writer, message);
                writer.write('\n');
            }
        }
    }

    /**
     * Narrows close to throw no checked exception, so the try-with-resources in handleMessage
     * needs no extra catch.
     */
    private interface NonFailingAutoCloseable extends AutoCloseable {
        @Override
        public void close();
    }
}
