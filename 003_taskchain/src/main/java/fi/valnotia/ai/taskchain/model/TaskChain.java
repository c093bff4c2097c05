/*
 * Holds a whole task chain, a name and its top-level steps, parsed from YAML text by one shared
 * Jackson mapper. The mapper binds records through their constructor parameter names, reads
 * Optional fields such as a step description, and supports java.time types.
 */
package fi.valnotia.ai.taskchain.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

public record TaskChain(String name, List<Step> steps) {

	/**
	 * One static mapper serves every parse call; a Jackson ObjectMapper can be shared across
	 * threads once it is configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper(new YAMLFactory())
		 .registerModule(new JavaTimeModule())
		 .registerModule(new ParameterNamesModule())
		 .registerModule(new Jdk8Module());


	public static TaskChain parse(Reader reader) throws IOException {
		return MAPPER.readValue(reader, TaskChain.class);
	}

	public static TaskChain parse(String template) throws IOException {
		return MAPPER.readValue(template, TaskChain.class);
	}
}
