/*
 * Reads a template one line at a time with a single line of lookahead: current holds the
 * unconsumed line, the constructor loads the first one, and next returns it while reading the
 * following. The has and parse methods only inspect current; the expect methods also consume it,
 * throwing IllegalStateException on mismatch.
 */
package fi.valnotia.ai.spring.prompt.template;

import fi.valnotia.ai.spring.prompt.template.model.SectionProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateLineStream implements AutoCloseable {

	/**
	 * Matches a whole line such as ***META*** and captures the word between the asterisks;
	 * trailing spaces make it no header.
	 */
	private static final Pattern REGEX_SECTION_HEADER = Pattern.compile("^\\*\\*\\*(?<type>\\w+)\\*\\*\\*$");
	/**
	 * For "model = gpt-4" key is model and value gpt-4; trailing spaces stay in the value and an
	 * empty value matches.
	 */
	private static final Pattern REGEX_PROPERTY = Pattern.compile("^(?<key>\\w+) *= *(?<value>.*)$");
	private final BufferedReader reader;
	/**
	 * Null once the reader is exhausted, which ends hasNext and makes every parse empty.
	 */
	private String current;

	public TemplateLineStream(final Reader reader) throws IOException {
		this.reader = new BufferedReader(reader);
		next();
	}

	public boolean hasProperty() {
		return parseProperty().isPresent();
	}

	/**
	 * Parse current line as a property or fail
	 */
	SectionProperty expectProperty() throws IOException {
		final var result = parseProperty()
				.orElseThrow(() -> new IllegalStateException("Expected property, found " + current));
		next();
		return result;
	}

	/**
	 * Parse current line as a property (if it is one)
	 */
	Optional<SectionProperty> parseProperty() {
		return Optional.ofNullable(current).map(REGEX_PROPERTY::matcher).filter(Matcher::find)
				.map(m -> new SectionProperty(m.group("key"), m.group("value")));
	}

	boolean hasSectionHeader() {
		return parseSectionHeader().isPresent();
	}

	String expectSectionHeader() throws IOException {
		final var result = parseSectionHeader()
				.orElseThrow(() -> new IllegalStateException("Expected section header, found " + current));
		next();
		return result;
	}

	private Optional<String> parseSectionHeader() {
		return Optional.ofNullable(current).map(REGEX_SECTION_HEADER::matcher).filter(Matcher::find)
				.map(m -> m.group("type"));
	}

	/**
	 * Proceed to next line, returning the previous
	 */
	public String next() throws IOException {
		final var result = current;
		current = reader.readLine();
		return result;
	}

	public boolean hasNext() {
		return current != null;
	}

	@Override
	public void close() throws IOException {
		this.reader.close();
	}

}
