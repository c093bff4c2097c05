/*
 * Provides the shared answering logic, JSON mapper and wire helpers that the provider stubs call:
 * a stub builds a Conversation, calls answer, optionally limit, and writes the result with json,
 * error or sse. Unlike a real language model, the output is computed from the request text itself,
 * with only dates and times taken from the clock.
 */
package stubs.llm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stands in for the language model behind every LLM provider stand-in: a conversation read from a
 * provider's request becomes an answer computed from it. A plain text answer repeats the last user
 * message with a few counts; a JSON schema (response format) is answered with values generated from
 * the schema; an offered tool is called (the forced one, else the one the user's text names or names a
 * word of; else none, and the answer is text) with arguments that fit its parameters; after a tool result
 * the answer reports that result.
 */
final class StubModel {

	/** The path of an array item: the array's name and the item's index ("cost[2]"). */
	private static final Pattern ITEM_PATH = Pattern.compile("^(.*)\\[(\\d+)]$");

	/** Requests carry whole files as base64 strings, so the string length limit is lifted. */
	static final JsonMapper JSON = JsonMapper.builder(tools.jackson.core.json.JsonFactory.builder()
			.streamReadConstraints(tools.jackson.core.StreamReadConstraints.builder().maxStringLength(Integer.MAX_VALUE).build()).build()).build();

	private StubModel() {
	}

	record Call(String id, String name, String args) {
	}

	/** A tool result; name may be null when the request carries only the call id. */
	record Result(String id, String name, String output) {
	}

	record Turn(String role, String text, List<Call> calls, List<Result> results, List<String> attachments) {
		Turn(String role, String text) {
			this(role, text, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		}
	}

	record Tool(String name, String description, JsonNode schema) {
	}

	/** The request as the model sees it, whatever the provider's wire format. */
	static final class Conversation {
		String system = "";
		final List<Turn> turns = new ArrayList<>();
		final List<Tool> tools = new ArrayList<>();
		String forcedTool;
		boolean toolsDisabled;
		JsonNode schema;
		boolean jsonObject;

		/** Adds a turn, joining a run of same-role turns into one. */
		Turn turn(String role) {
			if (!turns.isEmpty() && turns.getLast().role().equals(role)) {
				return turns.getLast();
			}
			Turn t = new Turn(role, "");
			turns.add(t);
			return t;
		}

		void addText(String role, String text) {
			if (text == null || text.isEmpty()) {
				turn(role);
				return;
			}
			Turn t = turn(role);
			turns.set(turns.size() - 1, new Turn(t.role(), t.text().isEmpty() ? text : t.text() + "\n" + text, t.calls(), t.results(), t.attachments()));
		}

		/** Reads a message's content: a string, or parts in any provider's shape (text, images, files, tool calls, tool results). */
		void addParts(String role, JsonNode content) {
			if (content == null || content.isNull() || content.isMissingNode()) {
				turn(role);
				return;
			}
			if (!content.isArray()) {
				addText(role, str(content));
				return;
			}
			for (JsonNode part : content) {
				String type = part.path("type").asString("");
				switch (type) {
					case "image_url" -> attach(role, part.path("image_url").isObject() ? str(part.path("image_url").path("url")) : str(part.get("image_url")));
					case "input_image" -> attach(role, str(part.get("image_url")));
					case "file" -> attach(role, str(part.path("file").get("file_data")));
					case "input_file" -> attach(role, str(part.get("file_data")));
					case "input_audio" -> attachData(role, new StubMedia.Data("audio/" + part.path("input_audio").path("format").asString("wav"),
							java.util.Base64.getMimeDecoder().decode(part.path("input_audio").path("data").asString(""))));
					case "image", "document" -> {
						JsonNode src = part.path("source");
						if ("base64".equals(src.path("type").asString())) {
							attachData(role, new StubMedia.Data(src.path("media_type").asString(), java.util.Base64.getMimeDecoder().decode(src.path("data").asString(""))));
						}
						else {
							addText(role, str(src.get("data")));
						}
					}
					case "tool_use" -> turn(role).calls().add(new Call(str(part.get("id")), str(part.get("name")), str(part.get("input"))));
					case "tool_result" -> {
						Conversation inner = new Conversation();
						inner.addParts("user", part.get("content"));
						turn(role).results().add(new Result(str(part.get("tool_use_id")), null, inner.lastUserText()));
					}
					default -> {
						if (part.has("text")) {
							addText(role, str(part.get("text")));
						}
						else if (part.isString()) {
							addText(role, part.asString());
						}
					}
				}
			}
		}

		void attach(String role, String url) {
			StubMedia.Data data = StubMedia.dataUrl(url);
			if (data != null) {
				attachData(role, data);
			}
			else if (url != null) {
				turn(role).attachments().add("a file at " + url);
			}
		}

		void attachData(String role, StubMedia.Data data) {
			turn(role).attachments().add(StubMedia.describe(data.mimeType(), data.bytes()));
		}

		String lastUserText() {
			for (Turn t : turns.reversed()) {
				if ("user".equals(t.role()) && !t.text().isEmpty()) {
					return t.text();
				}
			}
			return "";
		}

		String allText() {
			StringBuilder sb = new StringBuilder(system);
			for (Turn t : turns) {
				sb.append(' ').append(t.text());
				t.calls().forEach(c -> sb.append(' ').append(c.args()));
				t.results().forEach(r -> sb.append(' ').append(r.output()));
			}
			return sb.toString();
		}

		private String toolName(Result r) {
			if (r.name() != null) {
				return r.name();
			}
			for (Turn t : turns) {
				for (Call c : t.calls()) {
					if (java.util.Objects.equals(c.id(), r.id())) {
						return c.name();
					}
				}
			}
			return r.id();
		}
	}

	/** The model's answer: text or tool calls, with word-based token counts; truncated when cut at a token limit. */
	record Answer(String text, List<Call> calls, String reasoning, int inputTokens, int outputTokens, boolean truncated) {
		Answer(String text, List<Call> calls, String reasoning, int inputTokens, int outputTokens) {
			this(text, calls, reasoning, inputTokens, outputTokens, false);
		}

		/** The text cut to at most maxTokens words (a null limit keeps it whole). */
		Answer limit(Integer maxTokens) {
			if (maxTokens == null || maxTokens <= 0 || text == null || outputTokens <= maxTokens) {
				return this;
			}
			String[] w = text.trim().split("\\s+");
			return new Answer(String.join(" ", java.util.Arrays.copyOf(w, maxTokens)), calls, reasoning, inputTokens, maxTokens, true);
		}

		boolean isCall() {
			return !calls.isEmpty();
		}

		int totalTokens() {
			return inputTokens + outputTokens;
		}
	}

	static Answer answer(Conversation c) {
		String userText = c.lastUserText();
		Turn last = c.turns.isEmpty() ? null : c.turns.getLast();
		int in = Math.max(1, words(c.allText()));
		String reasoning = "The user wrote " + words(userText) + (words(userText) == 1 ? " word" : " words") + "; answering from the last message.";

		if (last != null && !last.results().isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Result r : last.results()) {
				sb.append(sb.isEmpty() ? "" : "\n").append("The tool ").append(c.toolName(r)).append(" returned: ").append(r.output());
			}
			String text = c.schema != null ? fill(c.schema, sb.toString()) : c.jsonObject ? jsonAnswer(sb.toString()) : sb.toString();
			return new Answer(text, List.of(), reasoning, in, Math.max(1, words(text)));
		}
		// A real model decides for itself whether to call a tool. Here a tool is called only when
		// tools are not disabled, the last turn is the user's, and a tool is either forced or
		// named in the user's text (by its whole name, or by a word of four or more letters from
		// it).
		Tool tool = !c.toolsDisabled && last != null && "user".equals(last.role()) ? chooseTool(c, userText) : null;
		if (tool != null) {
			String args = tool.schema() != null && !tool.schema().isMissingNode() && !tool.schema().isNull() ? fill(tool.schema(), userText) : "{}";
			Call call = new Call("call_" + hash(tool.name() + userText + c.turns.size()).substring(0, 24), tool.name(), args);
			return new Answer(null, List.of(call), reasoning, in, Math.max(1, words(args)));
		}
		String text;
		if (c.schema != null) {
			text = fill(c.schema, userText);
		}
		else if (c.jsonObject) {
			text = jsonAnswer(userText);
		}
		else {
			text = textAnswer(c, userText);
		}
		return new Answer(text, List.of(), reasoning, in, Math.max(1, words(text)));
	}

	private static String textAnswer(Conversation c, String userText) {
		StringBuilder sb = new StringBuilder("You said: ").append(userText.isEmpty() ? "(nothing)" : userText);
		int words = words(userText);
		sb.append("\n\nThat is ").append(words).append(words == 1 ? " word and " : " words and ").append(userText.length()).append(" characters");
		long userTurns = c.turns.stream().filter(t -> "user".equals(t.role())).count();
		if (userTurns > 1) {
			sb.append(", in user turn ").append(userTurns);
		}
		List<String> attachments = c.turns.isEmpty() ? List.of() : c.turns.getLast().attachments();
		if (!attachments.isEmpty()) {
			sb.append(", with ").append(String.join("; ", attachments));
		}
		return sb.append('.').toString();
	}

	private static String jsonAnswer(String text) {
		ObjectNode o = JSON.createObjectNode();
		o.put("answer", "You said: " + text);
		o.put("words", words(text));
		return o.toString();
	}

	private static Tool chooseTool(Conversation c, String userText) {
		if (c.forcedTool != null) {
			for (Tool t : c.tools) {
				if (t.name().equals(c.forcedTool)) {
					return t;
				}
			}
		}
		String lower = userText.toLowerCase(Locale.ROOT);
		for (Tool t : c.tools) {
			String name = t.name().toLowerCase(Locale.ROOT);
			if (lower.contains(name) || lower.contains(name.replace('_', ' ')) || lower.contains(name.replace('-', ' '))) {
				return t;
			}
		}
		for (Tool t : c.tools) {
			for (String word : t.name().split("[_\\-\\s]+|(?<=[a-z])(?=[A-Z])")) {
				if (word.length() >= 4 && lower.contains(word.toLowerCase(Locale.ROOT))) {
					return t;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- schema filling

	/** JSON text that fits the schema, with values computed from the seed text. */
	static String fill(JsonNode schema, String seed) {
		return fillNode(schema, schema, seed, "value", 0).toString();
	}

	private static JsonNode fillNode(JsonNode root, JsonNode s, String seed, String path, int depth) {
		if (s == null || s.isMissingNode() || s.isNull() || depth > 12) {
			return JSON.getNodeFactory().stringNode(seedString(seed, path, -1, -1));
		}
		if (s.has("$ref")) {
			return fillNode(root, resolve(root, s.get("$ref").asString()), seed, path, depth + 1);
		}
		if (s.has("const")) {
			return s.get("const");
		}
		if (s.has("enum") && s.get("enum").isArray() && !s.get("enum").isEmpty()) {
			return pickEnum(s.get("enum"), seed, path);
		}
		for (String alt : List.of("anyOf", "oneOf")) {
			if (s.has(alt) && s.get(alt).isArray() && !s.get(alt).isEmpty()) {
				for (JsonNode option : s.get(alt)) {
					if (!"null".equals(typeOf(option))) {
						return fillNode(root, option, seed, path, depth + 1);
					}
				}
				return fillNode(root, s.get(alt).get(0), seed, path, depth + 1);
			}
		}
		if (s.has("allOf") && s.get("allOf").isArray()) {
			ObjectNode merged = JSON.createObjectNode();
			for (JsonNode part : s.get("allOf")) {
				JsonNode p = part.has("$ref") ? resolve(root, part.get("$ref").asString()) : part;
				p.properties().forEach(e -> {
					if (merged.has(e.getKey()) && merged.get(e.getKey()).isObject() && e.getValue().isObject()) {
						((ObjectNode) merged.get(e.getKey())).setAll((ObjectNode) e.getValue());
					}
					else {
						merged.set(e.getKey(), e.getValue());
					}
				});
			}
			return fillNode(root, merged, seed, path, depth + 1);
		}
		if (s.has("examples") && s.get("examples").isArray() && !s.get("examples").isEmpty() && isScalarType(typeOf(s))) {
			JsonNode ex = s.get("examples").get(0);
			if (!"string".equals(typeOf(s)) || ex.isString()) {
				return ex;
			}
		}
		String type = typeOf(s);
		if (type == null) {
			type = s.has("properties") ? "object" : s.has("items") ? "array" : "string";
		}
		return switch (type) {
			case "object" -> fillObject(root, s, seed, path, depth);
			case "array" -> fillArray(root, s, seed, path, depth);
			case "integer" -> JSON.getNodeFactory().numberNode(pickNumber(s, seed, path, true).longValue());
			case "number" -> JSON.getNodeFactory().numberNode(pickNumber(s, seed, path, false).doubleValue());
			case "boolean" -> JSON.getNodeFactory().booleanNode((hashInt(seed + path) & 1) == 0);
			case "null" -> JSON.getNodeFactory().nullNode();
			default -> JSON.getNodeFactory().stringNode(fillString(s, seed, path));
		};
	}

	private static boolean isScalarType(String type) {
		return type == null || List.of("string", "integer", "number", "boolean").contains(type);
	}

	/**
	 * An object of an array item passes its index on to its properties. An object whose property name
	 * the request lists as tagged blocks (cost: "<COST>Licences - yearly fees</COST>", or a tag that
	 * begins with the name, such as COST_ESTIMATE) takes its string properties, in order, from the
	 * first line of the block of its index, split at " - ".
	 */
	private static ObjectNode fillObject(JsonNode root, JsonNode s, String seed, String path, int depth) {
		ObjectNode o = JSON.createObjectNode();
		Matcher item = ITEM_PATH.matcher(path);
		String index = item.matches() ? "[" + item.group(2) + "]" : "";
		List<String> given = new ArrayList<>(listed(seed, item.matches() ? item.group(1) : path, item.matches() ? Integer.parseInt(item.group(2)) : 0));
		JsonNode props = s.get("properties");
		if (props != null && props.isObject()) {
			for (Map.Entry<String, JsonNode> e : props.properties()) {
				JsonNode prop = e.getValue().has("$ref") ? resolve(root, e.getValue().get("$ref").asString()) : e.getValue();
				boolean string = prop != null && "string".equals(typeOf(prop)) && !prop.has("enum");
				o.set(e.getKey(), string && !given.isEmpty() ? JSON.getNodeFactory().stringNode(given.removeFirst())
						: fillNode(root, e.getValue(), seed, e.getKey() + index, depth + 1));
			}
		}
		JsonNode required = s.get("required");
		if (required != null && required.isArray()) {
			for (JsonNode r : required) {
				if (!o.has(r.asString())) {
					o.set(r.asString(), JSON.getNodeFactory().stringNode(seedString(seed, r.asString(), -1, -1)));
				}
			}
		}
		JsonNode additional = s.get("additionalProperties");
		int minProps = s.path("minProperties").asInt(0);
		if (o.isEmpty() && additional != null && additional.isObject()) {
			int count = Math.max(1, minProps);
			for (int i = 1; i <= count; i++) {
				o.set(path + "_" + i, fillNode(root, additional, seed, path + "_" + i, depth + 1));
			}
		}
		return o;
	}

	/** The parts of the first line of the innermost block that the request lists for the name (see fillObject); empty when it lists none. */
	private static List<String> listed(String seed, String name, int index) {
		String key = name.replace("_", "").toLowerCase(Locale.ROOT);
		List<String> exact = new ArrayList<>();
		List<String> prefixed = new ArrayList<>();
		Matcher block = Pattern.compile("<([A-Za-z_]+)>\\s*((?:(?!<[A-Za-z_]+>).)*?)\\s*</\\1>", Pattern.DOTALL).matcher(seed);
		while (!key.isEmpty() && block.find()) {
			String tag = block.group(1).replace("_", "").toLowerCase(Locale.ROOT);
			(tag.equals(key) ? exact : tag.startsWith(key) ? prefixed : new ArrayList<String>()).add(block.group(2).lines().findFirst().orElse(""));
		}
		List<String> blocks = exact.isEmpty() ? prefixed : exact;
		return blocks.isEmpty() ? List.of() : List.of(blocks.get(index % blocks.size()).split("\\s+-\\s+", 2));
	}

	private static ArrayNode fillArray(JsonNode root, JsonNode s, String seed, String path, int depth) {
		ArrayNode a = JSON.createArrayNode();
		int min = s.path("minItems").asInt(0);
		int max = s.has("maxItems") ? s.get("maxItems").asInt() : Integer.MAX_VALUE;
		int count = Math.min(max, Math.max(min, 2));
		JsonNode items = s.get("items");
		boolean unique = s.path("uniqueItems").asBoolean(false);
		for (int i = 0; i < count; i++) {
			JsonNode item = fillNode(root, items, seed, path + "[" + i + "]", depth + 1);
			if (unique && a.valueStream().anyMatch(item::equals)) {
				continue;
			}
			a.add(item);
		}
		return a;
	}

	private static JsonNode pickEnum(JsonNode values, String seed, String path) {
		String lower = seed.toLowerCase(Locale.ROOT);
		for (JsonNode v : values) {
			if (v.isString() && !v.asString().isEmpty() && lower.contains(v.asString().toLowerCase(Locale.ROOT))) {
				return v;
			}
		}
		return values.get(Math.floorMod(hashInt(seed + path), values.size()));
	}

	private static Number pickNumber(JsonNode s, String seed, String path, boolean integer) {
		double min = s.has("minimum") ? s.get("minimum").asDouble() : s.has("exclusiveMinimum") ? s.get("exclusiveMinimum").asDouble() + 1 : 0;
		double max = s.has("maximum") ? s.get("maximum").asDouble() : s.has("exclusiveMaximum") ? s.get("exclusiveMaximum").asDouble() - 1 : Double.NaN;
		double value;
		if (!Double.isNaN(max) && max >= min) {
			double range = Math.floor(max - min) + 1;
			value = min + Math.floorMod(hashInt(seed + path), (int) Math.min(range, Integer.MAX_VALUE));
			if (!integer && value + 0.5 <= max) {
				value += 0.5;
			}
		}
		else {
			value = min + words(seed) + (integer ? 0 : 0.5);
		}
		return integer ? (Number) Math.round(value) : (Number) value;
	}

	private static String fillString(JsonNode s, String seed, String path) {
		String format = s.path("format").asString("");
		switch (format) {
			case "date-time":
				return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
			case "date":
				return LocalDate.now().toString();
			case "time":
				return LocalTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
			case "duration":
				return Duration.ofMinutes(Math.max(1, words(seed))).toString();
			case "uri":
				return "http://localhost/" + path + "/" + hash(seed).substring(0, 8);
			case "uuid":
				return UUID.nameUUIDFromBytes((seed + path).getBytes(StandardCharsets.UTF_8)).toString();
			case "email":
				return path.replaceAll("[^A-Za-z0-9]", "") + "@example.com";
			default:
				return seedString(seed, path, s.path("minLength").asInt(-1), s.path("maxLength").asInt(-1));
		}
	}

	/**
	 * A string from the seed text: the word after the property's name when the text has "name value"
	 * (or "name: value", "name=value"), else the text itself without its tags; array items after the
	 * first are numbered.
	 * Cut or padded to the bounds.
	 */
	private static String seedString(String seed, String path, int minLength, int maxLength) {
		Matcher item = ITEM_PATH.matcher(path);
		String name = item.matches() ? item.group(1) : path;
		int index = item.matches() ? Integer.parseInt(item.group(2)) : 0;
		String text = seed.replaceAll("</?[A-Za-z_]+>", " ").replaceAll("\\s+", " ").trim();
		Matcher named = Pattern.compile("\\b" + Pattern.quote(name) + "\\b(?:\\s*[:=]\\s*|\\s+)(\"([^\"]*)\"|([^\\s,;]+))", Pattern.CASE_INSENSITIVE).matcher(text);
		String value = named.find() ? (named.group(2) != null ? named.group(2) : named.group(3)) : text.length() > 60 ? text.substring(0, 60) + "..." : text;
		if (value.isEmpty()) {
			value = name;
		}
		if (index > 0) {
			value = value + " " + (index + 1);
		}
		if (maxLength >= 0 && value.length() > maxLength) {
			value = value.substring(0, maxLength);
		}
		while (minLength > 0 && value.length() < minLength) {
			value = value + ".";
		}
		return value;
	}

	private static String typeOf(JsonNode s) {
		JsonNode t = s.get("type");
		if (t == null) {
			return null;
		}
		if (t.isArray()) {
			for (JsonNode one : t) {
				if (!"null".equalsIgnoreCase(one.asString())) {
					return one.asString().toLowerCase(Locale.ROOT);
				}
			}
			return "null";
		}
		return t.asString().toLowerCase(Locale.ROOT);
	}

	private static JsonNode resolve(JsonNode root, String ref) {
		if (!ref.startsWith("#")) {
			return null;
		}
		JsonNode n = root.at(ref.substring(1));
		return n.isMissingNode() ? null : n;
	}

	// ---------------------------------------------------------------- small helpers

	static int words(String text) {
		// Token counts across the stubs come from this whitespace word count, whereas the real
		// providers count tokenizer tokens, so usage figures and max_tokens cuts differ from
		// theirs; "Hello, big world" gives 3.
		if (text == null || text.isBlank()) {
			return 0;
		}
		return text.trim().split("\\s+").length;
	}

	/** Splits a text into chunks of a few words each (whitespace kept), so joined they give the text back. */
	static List<String> chunks(String text) {
		List<String> out = new ArrayList<>();
		if (text == null || text.isEmpty()) {
			return out;
		}
		Matcher m = Pattern.compile("\\S+\\s*").matcher(text);
		StringBuilder sb = new StringBuilder();
		int n = 0;
		int start = 0;
		while (m.find()) {
			if (sb.isEmpty() && m.start() > start) {
				sb.append(text, start, m.start());
			}
			sb.append(m.group());
			start = m.end();
			// Real streams send deltas of about one token. These chunks hold three words each with
			// their trailing whitespace, and a text longer than one character that would give a
			// single chunk is cut in half, so it streams as two events.
			if (++n % 3 == 0) {
				out.add(sb.toString());
				sb.setLength(0);
			}
		}
		if (start < text.length()) {
			sb.append(text.substring(start));
		}
		if (!sb.isEmpty()) {
			out.add(sb.toString());
		}
		if (out.size() == 1 && text.length() > 1) {
			out.set(0, text.substring(0, text.length() / 2));
			out.add(text.substring(text.length() / 2));
		}
		return out;
	}

	static String hash(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static int hashInt(String text) {
		return (int) Long.parseLong(hash(text).substring(0, 8), 16);
	}

	static String str(JsonNode n) {
		if (n == null || n.isNull() || n.isMissingNode()) {
			return null;
		}
		return n.isString() ? n.asString() : n.toString();
	}

	static JsonNode parse(String body) {
		return body == null || body.isBlank() ? JSON.createObjectNode() : JSON.readTree(body);
	}

	/** The node itself, or the JSON it holds as text (arguments are sometimes strings). */
	static JsonNode parseLenient(String text) {
		try {
			return JSON.readTree(text);
		}
		catch (RuntimeException e) {
			return JSON.getNodeFactory().stringNode(text);
		}
	}

	static ResponseEntity<String> json(JsonNode node) {
		return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(node.toString());
	}

	static ResponseEntity<String> error(int status, String message) {
		ObjectNode o = JSON.createObjectNode();
		// Carries only message and type, where OpenAI error objects also have param and code
		// fields.
		o.putObject("error").put("message", message).put("type", "invalid_request_error");
		return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(o.toString());
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Writes server-sent events: each pair is an event name (or null) and its data line. */
	static void sse(HttpServletResponse res, Iterable<String[]> events) throws java.io.IOException {
		res.setContentType("text/event-stream");
		res.setCharacterEncoding("UTF-8");
		res.setHeader("Cache-Control", "no-cache");
		var w = res.getWriter();
		for (Iterator<String[]> it = events.iterator(); it.hasNext();) {
			String[] e = it.next();
			if (e[0] != null) {
				w.write("event: " + e[0] + "\n");
			}
			w.write("data: " + e[1] + "\n\n");
			w.flush();
		}
	}
}
