/*
 * Builds a Conversation from chat or Responses input, has StubModel answer it, and renders the
 * result as one JSON body or as SSE events.
 */
package stubs.llm;

import static stubs.llm.StubModel.JSON;
import static stubs.llm.StubModel.str;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import stubs.llm.StubModel.Answer;
import stubs.llm.StubModel.Call;
import stubs.llm.StubModel.Conversation;
import stubs.llm.StubModel.Result;
import stubs.llm.StubModel.Tool;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stands in for the OpenAI model endpoints: chat completions and legacy completions (a "prompt"
 * posted to /v1/completions, or to the chat URL), with SSE streaming; the Responses API with its
 * SSE events (also used to answer batch lines); image generations, edits and variations; embeddings.
 */
@RestController
public class OpenAiChatStub {

	// ---------------------------------------------------------------- chat completions

	@PostMapping({"/v1/chat/completions", "/v1/completions"})
	public void chat(@RequestBody String body, HttpServletResponse res) throws IOException {
		JsonNode req = StubModel.parse(body);
		rateLimitHeaders(res, req);
		// A prompt posted to the chat URL is answered as a legacy completion here, while the real
		// API rejects a chat request without messages.
		if (!req.has("messages") && req.has("prompt")) {
			write(res, completion(req));
			return;
		}
		Conversation c = fromChat(req);
		Answer a = StubModel.answer(c).limit(req.has("max_tokens") ? Integer.valueOf(req.get("max_tokens").asInt()) : req.has("max_completion_tokens") ? Integer.valueOf(req.get("max_completion_tokens").asInt()) : null);
		boolean reasoning = req.has("reasoning_effort");
		String id = "chatcmpl-" + UUID.randomUUID().toString().replace("-", "");
		String model = req.path("model").asString("gpt-4o");
		String finish = a.isCall() ? "tool_calls" : a.truncated() ? "length" : "stop";
		if (!req.path("stream").asBoolean(false)) {
			ObjectNode out = chunk(id, "chat.completion", model);
			// Only one choice is ever returned; the n parameter is ignored.
			ObjectNode choice = out.putArray("choices").addObject();
			choice.put("index", 0);
			ObjectNode message = choice.putObject("message");
			message.put("role", "assistant");
			message.put("content", a.text());
			message.putNull("refusal");
			if (a.isCall()) {
				ArrayNode calls = message.putArray("tool_calls");
				for (Call call : a.calls()) {
					calls.addObject().put("id", call.id()).put("type", "function").putObject("function").put("name", call.name()).put("arguments", call.args());
				}
			}
			choice.put("finish_reason", finish);
			out.set("usage", chatUsage(a, reasoning));
			write(res, out);
			return;
		}
		List<String[]> events = new ArrayList<>();
		ObjectNode first = chunk(id, "chat.completion.chunk", model);
		ObjectNode d0 = first.putArray("choices").addObject().put("index", 0);
		d0.putObject("delta").put("role", "assistant").put("content", "");
		d0.putNull("finish_reason");
		events.add(new String[] {null, first.toString()});
		if (a.isCall()) {
			for (int i = 0; i < a.calls().size(); i++) {
				Call call = a.calls().get(i);
				ObjectNode start = deltaChunk(id, model);
				start.withArray("choices").get(0).get("delta").withArray("tool_calls").addObject().put("index", i).put("id", call.id()).put("type", "function")
						.putObject("function").put("name", call.name()).put("arguments", "");
				events.add(new String[] {null, start.toString()});
				for (String piece : StubModel.chunks(call.args())) {
					ObjectNode part = deltaChunk(id, model);
					part.withArray("choices").get(0).get("delta").withArray("tool_calls").addObject().put("index", i).putObject("function").put("arguments", piece);
					events.add(new String[] {null, part.toString()});
				}
			}
		}
		else {
			for (String piece : StubModel.chunks(a.text())) {
				ObjectNode part = deltaChunk(id, model);
				((ObjectNode) part.withArray("choices").get(0).get("delta")).put("content", piece);
				events.add(new String[] {null, part.toString()});
			}
		}
		ObjectNode last = deltaChunk(id, model);
		((ObjectNode) last.withArray("choices").get(0)).put("finish_reason", finish);
		events.add(new String[] {null, last.toString()});
		// With include_usage the real API also puts usage: null on every earlier chunk; the chunks
		// built here carry no usage field.
		if (req.path("stream_options").path("include_usage").asBoolean(false)) {
			ObjectNode usage = chunk(id, "chat.completion.chunk", model);
			usage.putArray("choices");
			usage.set("usage", chatUsage(a, reasoning));
			events.add(new String[] {null, usage.toString()});
		}
		events.add(new String[] {null, "[DONE]"});
		StubModel.sse(res, events);
	}

	private static ObjectNode completion(JsonNode req) {
		Conversation c = new Conversation();
		c.addText("user", str(req.get("prompt")));
		Answer a = StubModel.answer(c).limit(req.has("max_tokens") ? req.get("max_tokens").asInt() : null);
		ObjectNode out = chunk("cmpl-" + UUID.randomUUID().toString().replace("-", ""), "text_completion", req.path("model").asString("gpt-3.5-turbo-instruct"));
		// logprobs is null even when the request asks for them.
		out.putArray("choices").addObject().put("text", a.text()).put("index", 0).putNull("logprobs").put("finish_reason", a.truncated() ? "length" : "stop");
		out.set("usage", chatUsage(a, false));
		return out;
	}

	static Conversation fromChat(JsonNode req) {
		Conversation c = new Conversation();
		for (JsonNode m : req.path("messages")) {
			String role = m.path("role").asString("user");
			switch (role) {
				case "system", "developer" -> {
					Conversation inner = new Conversation();
					inner.addParts("user", m.get("content"));
					c.system = c.system.isEmpty() ? inner.lastUserText() : c.system + "\n" + inner.lastUserText();
				}
				case "tool", "function" -> {
					Conversation inner = new Conversation();
					inner.addParts("user", m.get("content"));
					c.turn("tool").results().add(new Result(m.has("tool_call_id") ? str(m.get("tool_call_id")) : str(m.get("name")), str(m.get("name")), inner.lastUserText()));
				}
				default -> {
					c.addParts(role, m.get("content"));
					for (JsonNode tc : m.path("tool_calls")) {
						c.turn(role).calls().add(new Call(str(tc.get("id")), str(tc.path("function").get("name")), str(tc.path("function").get("arguments"))));
					}
				}
			}
		}
		for (JsonNode t : req.path("tools")) {
			JsonNode f = t.path("function");
			if (f.has("name")) {
				c.tools.add(new Tool(str(f.get("name")), str(f.get("description")), f.get("parameters")));
			}
		}
		JsonNode choice = req.path("tool_choice");
		if (choice.isString()) {
			c.toolsDisabled = "none".equals(choice.asString());
		}
		else if (choice.isObject()) {
			c.forcedTool = choice.has("function") ? str(choice.path("function").get("name")) : str(choice.get("name"));
		}
		JsonNode format = req.path("response_format");
		if ("json_schema".equals(format.path("type").asString())) {
			c.schema = format.path("json_schema").path("schema");
		}
		else if ("json_object".equals(format.path("type").asString())) {
			c.jsonObject = true;
		}
		return c;
	}

	private static ObjectNode chunk(String id, String object, String model) {
		ObjectNode o = JSON.createObjectNode();
		o.put("id", id);
		o.put("object", object);
		o.put("created", StubModel.now());
		o.put("model", model);
		// The fingerprint is a fixed value here.
		o.put("system_fingerprint", "fp_stub");
		return o;
	}

	private static ObjectNode deltaChunk(String id, String model) {
		ObjectNode o = chunk(id, "chat.completion.chunk", model);
		ObjectNode choice = o.putArray("choices").addObject().put("index", 0);
		choice.putObject("delta");
		choice.putNull("finish_reason");
		return o;
	}

	private static ObjectNode chatUsage(Answer a, boolean reasoning) {
		int reasoningTokens = reasoning ? StubModel.words(a.reasoning()) : 0;
		ObjectNode u = JSON.createObjectNode();
		u.put("prompt_tokens", a.inputTokens());
		u.put("completion_tokens", a.outputTokens() + reasoningTokens);
		u.put("total_tokens", a.totalTokens() + reasoningTokens);
		u.putObject("prompt_tokens_details").put("cached_tokens", 0).put("audio_tokens", 0);
		u.putObject("completion_tokens_details").put("reasoning_tokens", reasoningTokens).put("audio_tokens", 0)
				.put("accepted_prediction_tokens", 0).put("rejected_prediction_tokens", 0);
		return u;
	}

	/**
	 * Token use is estimated as the word count of the whole request JSON, and the limits are
	 * fixed, not the account's real figures from a tokenizer.
	 */
	private static void rateLimitHeaders(HttpServletResponse res, JsonNode req) {
		int tokens = StubModel.words(req.toString());
		res.setHeader("x-ratelimit-limit-requests", "10000");
		res.setHeader("x-ratelimit-remaining-requests", "9999");
		res.setHeader("x-ratelimit-reset-requests", "0.006s");
		res.setHeader("x-ratelimit-limit-tokens", "2000000");
		res.setHeader("x-ratelimit-remaining-tokens", String.valueOf(2_000_000 - tokens));
		res.setHeader("x-ratelimit-reset-tokens", "0." + Math.min(999, tokens) + "s");
	}

	static void write(HttpServletResponse res, JsonNode node) throws IOException {
		res.setContentType("application/json");
		res.setCharacterEncoding("UTF-8");
		res.getWriter().write(node.toString());
	}

	// ---------------------------------------------------------------- Responses API

	@PostMapping("/v1/responses")
	public void responses(@RequestBody String body, HttpServletResponse res) throws IOException {
		JsonNode req = StubModel.parse(body);
		rateLimitHeaders(res, req);
		ObjectNode response = respond(req);
		if (!req.path("stream").asBoolean(false)) {
			write(res, response);
			return;
		}
		List<String[]> events = new ArrayList<>();
		int[] seq = {0};
		ObjectNode pending = response.deepCopy();
		pending.put("status", "in_progress");
		pending.putArray("output");
		pending.putNull("usage");
		events.add(event(seq, "response.created", e -> e.set("response", pending)));
		events.add(event(seq, "response.in_progress", e -> e.set("response", pending)));
		ArrayNode output = (ArrayNode) response.get("output");
		for (int i = 0; i < output.size(); i++) {
			int index = i;
			JsonNode item = output.get(i);
			String itemId = str(item.get("id"));
			ObjectNode added = (ObjectNode) item.deepCopy();
			switch (item.path("type").asString()) {
				case "reasoning" -> {
					added.putArray("summary");
					events.add(event(seq, "response.output_item.added", e -> e.put("output_index", index).set("item", added)));
					// Unlike the real stream, no reasoning_summary_part.added,
					// reasoning_summary_part.done or reasoning_summary_text.done events are sent;
					// summaries arrive as deltas only.
					for (JsonNode summary : item.path("summary")) {
						for (String piece : StubModel.chunks(str(summary.get("text")))) {
							events.add(event(seq, "response.reasoning_summary_text.delta",
									e -> e.put("item_id", itemId).put("output_index", index).put("summary_index", 0).put("delta", piece)));
						}
					}
				}
				case "function_call" -> {
					added.put("arguments", "");
					added.put("status", "in_progress");
					events.add(event(seq, "response.output_item.added", e -> e.put("output_index", index).set("item", added)));
					for (String piece : StubModel.chunks(str(item.get("arguments")))) {
						events.add(event(seq, "response.function_call_arguments.delta", e -> e.put("item_id", itemId).put("output_index", index).put("delta", piece)));
					}
					events.add(event(seq, "response.function_call_arguments.done",
							e -> e.put("item_id", itemId).put("output_index", index).put("arguments", str(item.get("arguments")))));
				}
				default -> {
					added.put("status", "in_progress");
					added.putArray("content");
					events.add(event(seq, "response.output_item.added", e -> e.put("output_index", index).set("item", added)));
					String text = str(item.path("content").path(0).get("text"));
					events.add(event(seq, "response.content_part.added", e -> e.put("item_id", itemId).put("output_index", index).put("content_index", 0)
							.putObject("part").put("type", "output_text").put("text", "").putArray("annotations")));
					for (String piece : StubModel.chunks(text)) {
						events.add(event(seq, "response.output_text.delta",
								e -> e.put("item_id", itemId).put("output_index", index).put("content_index", 0).put("delta", piece)));
					}
					events.add(event(seq, "response.output_text.done", e -> e.put("item_id", itemId).put("output_index", index).put("content_index", 0).put("text", text)));
					events.add(event(seq, "response.content_part.done",
							e -> e.put("item_id", itemId).put("output_index", index).put("content_index", 0).set("part", item.path("content").path(0))));
				}
			}
			events.add(event(seq, "response.output_item.done", e -> e.put("output_index", index).set("item", item)));
		}
		events.add(event(seq, "completed".equals(str(response.get("status"))) ? "response.completed" : "response.incomplete", e -> e.set("response", response)));
		StubModel.sse(res, events);
	}

	private static String[] event(int[] seq, String type, java.util.function.Consumer<ObjectNode> fill) {
		ObjectNode e = JSON.createObjectNode();
		e.put("type", type);
		e.put("sequence_number", seq[0]++);
		fill.accept(e);
		return new String[] {type, e.toString()};
	}

	/** A Responses API result computed from a request (also used for batch lines). */
	static ObjectNode respond(JsonNode req) {
		Conversation c = fromResponses(req);
		Answer a = StubModel.answer(c).limit(req.has("max_output_tokens") ? req.get("max_output_tokens").asInt() : null);
		boolean reasoning = req.path("reasoning").has("effort");
		ObjectNode r = JSON.createObjectNode();
		r.put("id", "resp_" + UUID.randomUUID().toString().replace("-", ""));
		r.put("object", "response");
		r.put("created_at", StubModel.now());
		r.put("status", a.truncated() ? "incomplete" : "completed");
		r.putNull("error");
		if (a.truncated()) {
			r.putObject("incomplete_details").put("reason", "max_output_tokens");
		}
		else {
			r.putNull("incomplete_details");
		}
		r.put("instructions", str(req.get("instructions")));
		r.put("model", req.path("model").asString("gpt-4o"));
		ArrayNode output = r.putArray("output");
		int reasoningTokens = 0;
		if (reasoning) {
			reasoningTokens = StubModel.words(a.reasoning());
			ObjectNode item = output.addObject().put("type", "reasoning").put("id", "rs_" + StubModel.hash(a.reasoning() + r.get("id")).substring(0, 24));
			ArrayNode summary = item.putArray("summary");
			if (req.path("reasoning").has("summary")) {
				summary.addObject().put("type", "summary_text").put("text", a.reasoning());
			}
		}
		if (a.isCall()) {
			for (Call call : a.calls()) {
				output.addObject().put("type", "function_call").put("id", "fc_" + call.id().substring(5)).put("call_id", call.id())
						.put("name", call.name()).put("arguments", call.args()).put("status", "completed");
			}
		}
		else {
			ObjectNode message = output.addObject().put("type", "message").put("id", "msg_" + StubModel.hash(a.text() + r.get("id")).substring(0, 24))
					.put("status", a.truncated() ? "incomplete" : "completed").put("role", "assistant");
			message.putArray("content").addObject().put("type", "output_text").put("text", a.text()).putArray("annotations");
		}
		// parallel_tool_calls is always true and previous_response_id always null here, whatever
		// the request says.
		r.put("parallel_tool_calls", true);
		r.putNull("previous_response_id");
		r.set("metadata", req.has("metadata") ? req.get("metadata") : JSON.createObjectNode());
		ObjectNode usage = r.putObject("usage");
		usage.put("input_tokens", a.inputTokens());
		usage.putObject("input_tokens_details").put("cached_tokens", 0);
		usage.put("output_tokens", a.outputTokens() + reasoningTokens);
		usage.putObject("output_tokens_details").put("reasoning_tokens", reasoningTokens);
		usage.put("total_tokens", a.totalTokens() + reasoningTokens);
		return r;
	}

	static Conversation fromResponses(JsonNode req) {
		Conversation c = new Conversation();
		c.system = req.path("instructions").asString("");
		JsonNode input = req.path("input");
		if (input.isString()) {
			c.addText("user", input.asString());
		}
		for (JsonNode item : input) {
			String type = item.path("type").asString(item.has("role") ? "message" : "");
			switch (type) {
				case "function_call" -> c.turn("assistant").calls().add(new Call(str(item.get("call_id")), str(item.get("name")), str(item.get("arguments"))));
				case "function_call_output" -> c.turn("tool").results().add(new Result(str(item.get("call_id")), null, str(item.get("output"))));
				case "message" -> {
					String role = item.path("role").asString("user");
					if (role.equals("system") || role.equals("developer")) {
						Conversation inner = new Conversation();
						inner.addParts("user", item.get("content"));
						c.system = c.system.isEmpty() ? inner.lastUserText() : c.system + "\n" + inner.lastUserText();
					}
					else {
						c.addParts(role, item.get("content"));
					}
				}
				default -> {
				}
			}
		}
		for (JsonNode t : req.path("tools")) {
			if ("function".equals(t.path("type").asString()) && t.has("name")) {
				c.tools.add(new Tool(str(t.get("name")), str(t.get("description")), t.get("parameters")));
			}
		}
		JsonNode choice = req.path("tool_choice");
		if (choice.isString()) {
			c.toolsDisabled = "none".equals(choice.asString());
		}
		else if (choice.isObject()) {
			c.forcedTool = str(choice.get("name"));
		}
		JsonNode format = req.path("text").path("format");
		if ("json_schema".equals(format.path("type").asString())) {
			c.schema = format.path("schema");
		}
		else if ("json_object".equals(format.path("type").asString())) {
			c.jsonObject = true;
		}
		return c;
	}

	// ---------------------------------------------------------------- images

	@PostMapping(path = "/v1/images/generations")
	public ResponseEntity<String> generations(@RequestBody String body) {
		JsonNode req = StubModel.parse(body);
		int[] size = StubMedia.size(str(req.get("size")), 1024, 1024);
		return StubModel.json(images(str(req.get("prompt")), req.path("n").asInt(1), size, str(req.get("output_format")), null));
	}

	@PostMapping(path = {"/v1/images/edits", "/v1/images/variations"})
	public ResponseEntity<String> edits(MultipartHttpServletRequest req, @RequestParam Map<String, String> params) throws IOException {
		List<MultipartFile> files = new ArrayList<>(req.getFiles("image"));
		files.addAll(req.getFiles("image[]"));
		byte[] source = files.isEmpty() ? null : files.getFirst().getBytes();
		java.awt.image.BufferedImage in = StubMedia.read(source);
		int[] size = StubMedia.size(params.get("size"), in != null ? in.getWidth() : 1024, in != null ? in.getHeight() : 1024);
		String prompt = params.getOrDefault("prompt", "variation");
		int n = Integer.parseInt(params.getOrDefault("n", "1"));
		return StubModel.json(images(prompt, n, size, params.get("output_format"), source));
	}

	private static ObjectNode images(String prompt, int n, int[] size, String outputFormat, byte[] source) {
		String format = StubMedia.format(outputFormat);
		ObjectNode out = JSON.createObjectNode();
		out.put("created", StubModel.now());
		out.put("output_format", format.equals("jpeg") ? "jpeg" : "png");
		out.put("size", size[0] + "x" + size[1]);
		ArrayNode data = out.putArray("data");
		// An n below 1 still yields one image here, where the real API rejects it.
		for (int i = 0; i < Math.max(1, n); i++) {
			String seed = i == 0 ? prompt : prompt + " #" + (i + 1);
			var image = source != null ? StubMedia.edit(source, seed, size[0], size[1]) : StubMedia.draw(seed, size[0], size[1]);
			// Images always come back as b64_json and response_format is ignored, though DALL·E
			// models on the real API return a url unless b64_json is asked for.
			data.addObject().put("b64_json", Base64.getEncoder().encodeToString(StubMedia.encode(image, format)))
					.put("revised_prompt", "A " + size[0] + "x" + size[1] + " picture of: " + prompt);
		}
		int words = Math.max(1, StubModel.words(prompt));
		out.putObject("usage").put("input_tokens", words).put("output_tokens", 0).put("total_tokens", words)
				.putObject("input_tokens_details").put("text_tokens", words).put("image_tokens", 0);
		return out;
	}

	// ---------------------------------------------------------------- embeddings

	@PostMapping("/v1/embeddings")
	public ResponseEntity<String> embeddings(@RequestBody String body) {
		JsonNode req = StubModel.parse(body);
		int dimensions = req.path("dimensions").asInt(StubMedia.DEFAULT_DIMENSIONS);
		List<String> texts = new ArrayList<>();
		JsonNode input = req.path("input");
		if (input.isArray()) {
			// Each array element becomes its own input here, so a token array such as [1, 2, 3],
			// which the real API embeds as one input, gives three vectors.
			input.forEach(t -> texts.add(str(t)));
		}
		else {
			texts.add(str(input));
		}
		ObjectNode out = JSON.createObjectNode();
		out.put("object", "list");
		ArrayNode data = out.putArray("data");
		int tokens = 0;
		for (int i = 0; i < texts.size(); i++) {
			// Vectors are always float arrays; encoding_format base64 is not honoured.
			ArrayNode vector = data.addObject().put("object", "embedding").put("index", i).putArray("embedding");
			for (double d : StubMedia.embed(texts.get(i), dimensions)) {
				vector.add(d);
			}
			tokens += Math.max(1, StubModel.words(texts.get(i)));
		}
		out.put("model", req.path("model").asString("text-embedding-3-small"));
		out.putObject("usage").put("prompt_tokens", tokens).put("total_tokens", tokens);
		return StubModel.json(out);
	}
}
