/*
 * A FreeMarker directive that writes part of a chat history into rendered output. The history is
 * held per thread: a caller sets it with setHistory before rendering and closes the returned
 * handle afterwards, and execute reads it on that same thread. execute reads filters from the tag,
 * selects messages through the static findMessages, then serializes them.
 */
package fi.valnotia.ai.spring.prompt.template;

import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.util.Json;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class HistoryTag implements TemplateDirectiveModel {
	/**
	 * Narrows close() to throw nothing, so the handle works in try-with-resources without a catch.
	 */
	public static interface NonFailingAutoCloseable extends AutoCloseable {
		@Override
		void close();
	}

	private final ThreadLocal<List<Message>> history = new ThreadLocal<>();

	public NonFailingAutoCloseable setHistory(List<Message> history) {
		this.history.set(history);
		// Closing the handle removes the list from this thread, so a later render on it does not
		// see stale history.
		return this.history::remove;
	}

	@Override
	public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
			throws TemplateException, IOException {

		// Filters are resolved before the format is checked, so a tag lacking roles fails before a
		// bad format is reported.
		var filtered = findMessages(params);
		var writer = env.getOut();
		var format = Optional.ofNullable(params.get("format")).map(Object::toString).map(String::strip)
				.map(String::toLowerCase)
				.orElseThrow(() -> new IllegalArgumentException("Found <@history /> tag without format"));

		// Format was stripped and lower-cased, so " JSONL " is accepted; jsonl is the only one
		// handled.
		switch (format) {
		case "jsonl":
			generateJsonl(writer, filtered);
			break;
		default:
			throw new TemplateException("Unsupported format: %s".formatted(format), env);
		}
	}

	private List<Message> findMessages(Map params) {
		// Defaults to 10000; non-numeric values throw NumberFormatException.
		int count = Optional.ofNullable(params.get("count")).map(Object::toString).map(Integer::parseInt)
				.orElse(10000);
		int skipFirst = Optional.ofNullable(params.get("skipFirst")).map(Object::toString).map(Integer::parseInt)
				.orElse(0);
		int skipLast = Optional.ofNullable(params.get("skipLast")).map(Object::toString).map(Integer::parseInt)
				.orElse(0);
		String roleFilter = Optional.ofNullable(params.get("roles")).map(Object::toString)
				.orElseThrow(() -> new IllegalArgumentException("Found <@history /> tag without roles"));

		return findMessages(this.history.get(), roleFilter, count, skipFirst, skipLast);
	}

	private static void generateJsonl(Writer writer, List<Message> messages) throws IOException {
		for (var message : messages) {
			Json.JSON_MAPPER.writeValue(writer, message);
			writer.write('\n');
		}
	}

	public static List<Message> findMessages(List<Message> messages, String roleFilter, int count, int skipFirst,
			int skipLast) {

		var roles = inferRoles(roleFilter);

		LinkedList<Message> results = new LinkedList<>();

		// Search from end
		for (var iter = messages.listIterator(messages.size()); iter.hasPrevious()
				&& results.size() < count + skipFirst;) {

			var message = iter.previous();
			// skipLast is spent on the newest messages regardless of role: with roles
			// user,assistant, count 2 and skipLast 1 over [S,U1,A1,U2,A2], A2 is skipped and the
			// result is [A1,U2] in chronological order.
			if (roles.contains(message.getRole().getCode()) && skipLast <= 0) {
				results.addFirst(message);
			} else if (skipLast > 0) {
				--skipLast;
			}
		}

		// Skip first n
		for (; skipFirst > 0 && !results.isEmpty(); --skipFirst) {
			results.removeFirst();
		}
		return results;
	}

	static Set<String> inferRoles(String roles) {
		// " user, ,assistant" yields {user, assistant}; entries are matched exactly against role
		// codes.
		return Arrays.stream(roles.split(",")).map(String::strip).filter(s -> !s.isEmpty())
				.collect(Collectors.toSet());
	}
}
