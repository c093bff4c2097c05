/*
 * Describes one step of a task chain as read from YAML: an id, name, optional description, type
 * and nested child steps, plus every other key of the step kept in the properties map. Typed
 * getters read those extra keys by casting, not converting.
 */
package fi.valnotia.ai.taskchain.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public record Step(String id, String name, Optional<String> description, String type, List<Step> steps, Map<String, Object> properties) {

	/**
	 * Jackson builds steps through this constructor, so each step gets its own insertion-ordered
	 * properties map that the any-setter then fills.
	 */
	@JsonCreator
	public Step(String id, String name, Optional<String> description, String type, List<Step> steps) {
		this(id, name, description, type, steps, new LinkedHashMap<>());
	}

	/**
	 * Receives every YAML key that does not match a constructor parameter, keeping the order in
	 * which the keys appear in the document.
	 */
	@JsonAnySetter
	void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Optional<?> getProperty(String key) {
		return Optional.ofNullable(properties.get(key));
	}

	public Optional<String> getString(String key) {
		return getProperty(key).map(String.class::cast);
	}

	/**
	 * Casts and does not parse, so a YAML value of 3 gives an Integer here, while the same key
	 * read by getDouble fails with ClassCastException.
	 */
	public Optional<Integer> getInt(String key) {
		return getProperty(key).map(Integer.class::cast);
	}

	public Optional<Double> getDouble(String key) {
		return getProperty(key).map(Double.class::cast);
	}

	public Optional<Boolean> getBoolean(String key) {
		return getProperty(key).map(Boolean.class::cast);
	}
}
