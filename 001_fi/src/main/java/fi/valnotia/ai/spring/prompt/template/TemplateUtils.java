/*
 * Turns prompt template text into sections, and sections into compiled FreeMarker templates and
 * metadata. parseTemplate splits input on ***TYPE*** header lines into sections of leading key =
 * value properties plus body text; parseMetaDetails merges the META sections into a model, timeout
 * and leftover properties; getTemplate compiles a section's body, or a resource it names, against
 * one shared configuration and caches it by content hash.
 */
package fi.valnotia.ai.spring.prompt.template;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.prompt.template.model.Section;
import fi.valnotia.ai.spring.util.DurationUtils;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateUtils {

	public static final String META_PROPERTY_MODEL = "model";

	private static final Logger LOG = LoggerFactory.getLogger(TemplateUtils.class);

	private static final Configuration FREEMARKER_CONFIGURATION;

	/**
	 * Keyed by the SHA-1 hex of the template source, so identical text from different sections or
	 * resources compiles once.
	 */
	private static final Map<String, Template> TEMPLATE_CACHE = new ConcurrentHashMap<>();

	public static final String SECTION_META = "META";
	public static final String SECTION_COMMENT = "COMMENT";
	public static final String SECTION_FUNCTION = "FUNCTION";
	public static final String SECTION_SKILL = "SKILL";
	public static final String SECTION_ASSISTANT_MESSAGE = "ASSISTANT_MESSAGE";
	public static final String SECTION_SYSTEM_MESSAGE = "SYSTEM_MESSAGE";
	public static final String SECTION_USER_MESSAGE = "USER_MESSAGE";
	public static final String SECTION_HISTORY = "HISTORY";
	public static final String SECTION_PROMPT = "PROMPT";

	public static final HistoryTag TAG_HISTORY = new HistoryTag();

	static {
		disableFreemarkerLogging();
		FREEMARKER_CONFIGURATION = new Configuration(Configuration.VERSION_2_3_31);

		// Makes <@history .../> available to every template built on this configuration; the
		// single tag instance, and so its per-thread history, is shared by all of them.
		FREEMARKER_CONFIGURATION.setSharedVariable("history", TAG_HISTORY);
	}

	public static Template getTemplate(final Section section) throws IOException {
		final Optional<String> templateResource = section.getProperty("template");
		// A template property names a resource resolved relative to this class's package unless it
		// starts with a slash; the section's own content is then ignored.
		return getTemplate(templateResource.isPresent() ? readResource(templateResource.get()) : section.content());
	}

	private static Template getTemplate(final String template) throws IOException {
		final var hash = DigestUtils.sha1Hex(template);
		var result = TEMPLATE_CACHE.get(hash);
		if (result == null) {
			result = createTemplate(hash, template);
			TEMPLATE_CACHE.put(hash, result);
		}
		return result;
	}

	private static Template createTemplate(final String hash, final String template) throws IOException {
		return new Template(hash, template, FREEMARKER_CONFIGURATION);
	}

	private static String readResource(final String resource) throws IOException {
		try (final Reader reader = new InputStreamReader(TemplateUtils.class.getResourceAsStream(resource),
				StandardCharsets.UTF_8)) {
			return IOUtils.toString(reader);
		}
	}

	private static void disableFreemarkerLogging() {
		try {
			freemarker.log.Logger.selectLoggerLibrary(freemarker.log.Logger.LIBRARY_NONE);
		} catch (final ClassNotFoundException e) {
			LOG.warn("Could not disable Freemarker log spam");
		}
	}

	public record MetaDetails<T extends Api>(Model<T> model, Optional<Duration> timeout, Map<String, String> properties) {
	}

	public static <T extends Api> MetaDetails<T> parseMetaDetails(final List<Section> sections) {
		return parseMetaDetails(sections, null);
	}

	public static <T extends Api> MetaDetails<T> parseMetaDetails(final List<Section> sections,
			final Model<T> defaultModel) {

		final var properties = getMetaProperties(sections);
		// remove, not get, so model, timeout and provider do not reappear in the returned
		// properties.
		String modelName = properties.remove(META_PROPERTY_MODEL);
		// Only the default's name is used; the provider comes solely from META.
		if (modelName == null && defaultModel != null) {
			modelName = defaultModel.name();
		}
		if (modelName == null) {
			throw new PromptTemplateException(SECTION_META, "missing the required 'model' property");
		}

		final var timeout = Optional.ofNullable(properties.remove("timeout")).map(Object::toString)
				.map(DurationUtils::parseDurationWithUnit);

		final var provider = properties.remove("provider");

		Model<T> model = new Model<>(modelName, provider);

		return new MetaDetails<T>(model, timeout, properties);
	}

	public static int inferTokenLimit(String model, String tokenLimit) {
		// An explicit limit always wins and must parse as an int.
		if (tokenLimit != null) {
			return Integer.parseInt(tokenLimit);
		} else if (model.startsWith("gpt-4-turbo") || model.startsWith("gpt-4-1106") || model.startsWith("gpt-4o")) {
			return 128000;
		} else if (model.startsWith("gpt-4")) {
			return 8192;
		} else if (model.startsWith("gpt-3.5-turbo")) {
			// gpt-3.5-turbo-16k splits into gpt, 3.5, turbo, 16k, giving 16385; a four-digit
			// version gives 16385 only if it sorts at or before 0125, so 1106 gives 4096, and bare
			// gpt-3.5-turbo has no fourth part and gives 4096.
			final String[] parts = model.split("-");
			final String version = parts.length >= 4 ? parts[3] : null;
			if (version != null
					&& ("16k".equals(version) || (version.matches("\\d{4}") && "0125".compareTo(version) >= 0))) {
				return 16385;
			} else {
				return 4096;
			}
		} else if (model.startsWith("text-embedding-ada-002")) {
			return 8192;
		} else {
			throw new PromptTemplateException(SECTION_META, "missing property token_limit, could not infer the value", model);
		}
	}

	private static Map<String, String> getMetaProperties(final List<Section> sections) {
		final Map<String, String> results = new LinkedHashMap<>();
		// putAll in section order, so a key repeated in a later META section overrides the earlier
		// value.
		sections.stream().filter(s -> SECTION_META.equals(s.type())).map(Section::properties)
				.forEach(results::putAll);
		return results;
	}

	public static List<Section> parseTemplate(final Reader reader) {

		try (TemplateLineStream lines = new TemplateLineStream(reader)) {
			return parseTemplate(lines);
		} catch (final IOException e) {
			throw new UncheckedIOException("Failed reading prompt template", e);
		}
	}

	private static List<Section> parseTemplate(final TemplateLineStream lines) throws IOException {
		final List<Section> results = new ArrayList<>();

		// Each section consumes its body up to the next header, so this stops only at end of input
		// or when the first line is not a header, in which case the list is empty.
		while (lines.hasSectionHeader()) {
			results.add(parseSection(lines));
		}
		return results;
	}

	private static Section parseSection(final TemplateLineStream lines) throws IOException {
		final String type = lines.expectSectionHeader();
		final Map<String, String> properties = new LinkedHashMap<>();
		// Properties are read only right after the header; the first non-property line starts the
		// body, so a body must not open with a key = value line.
		while (lines.hasProperty()) {
			final var property = lines.expectProperty();
			properties.put(property.key(), property.value());
		}
		final StringBuilder content = new StringBuilder();
		while (lines.hasNext() && !lines.hasSectionHeader()) {
			// Each line gets a newline appended, so non-empty content always ends with one.
			content.append(lines.next()).append("\n");
		}

		return new Section(type, properties, content.toString());
	}

}
