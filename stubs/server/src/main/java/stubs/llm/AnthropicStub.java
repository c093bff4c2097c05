/*
 * Answers each Messages request from a conversation built out of the request, then writes the
 * message whole or as SSE events. Unlike the real API, it checks no required fields, so a request
 * without max_tokens is answered without a limit.
 */
package stubs.llm;

import static stubs.llm.StubModel.JSON;
import static stubs.llm.StubModel.str;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import stubs.llm.StubModel.Answer;
import stubs.llm.StubModel.Call;
import stubs.llm.StubModel.Conversation;
import stubs.llm.StubModel.Tool;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stands in for the Anthropic Messages API: text, thinking and tool_use blocks computed from the
 * request, stop sequences honoured, and the SSE event stream (message_start, content_block_start,
 * content_block_delta, content_block_stop, message_delta, message_stop) when "stream" is true.
 */
@RestController
public class AnthropicStub {

	@PostMapping("/anthropic/v1/messages")
	public void messages(@RequestBody String body, HttpServletResponse res) throws IOException {
		JsonNode req = StubModel.parse(body);
		Conversation c = new Conversation();
		c.system = req.has("system") ? systemText(req.get("system")) : "";
		for (JsonNode m : req.path("messages")) {
			c.addParts(m.path("role").asString("user"), m.get("content"));
		}
		for (JsonNode t : req.path("tools")) {
			if (t.has("input_schema")) {
				c.tools.add(new Tool(str(t.get("name")), str(t.get("description")), t.get("input_schema")));
			}
		}
		JsonNode choice = req.path("tool_choice");
		c.toolsDisabled = "none".equals(choice.path("type").asString());
		if ("tool".equals(choice.path("type").asString())) {
			c.forcedTool = str(choice.get("name"));
		}
		JsonNode format = req.path("output_config").path("format");
		if ("json_schema".equals(format.path("type").asString())) {
			c.schema = format.path("schema");
		}
		Answer a = StubModel.answer(c).limit(req.has("max_tokens") ? req.get("max_tokens").asInt() : null);
		boolean thinking = req.has("thinking") && !"disabled".equals(req.path("thinking").path("type").asString());

		String text = a.text();
		String stopReason = a.isCall() ? "tool_use" : a.truncated() ? "max_tokens" : "end_turn";
		String stopSequence = null;
		if (text != null) {
			for (JsonNode s : req.path("stop_sequences")) {
				int at = text.indexOf(s.asString());
				if (!s.asString().isEmpty() && at >= 0) {
					text = text.substring(0, at);
					stopReason = "stop_sequence";
					stopSequence = s.asString();
					break;
				}
			}
		}

		ObjectNode message = JSON.createObjectNode();
		message.put("id", "msg_" + UUID.randomUUID().toString().replace("-", ""));
		message.put("type", "message");
		message.put("role", "assistant");
		message.put("model", req.path("model").asString("claude"));
		ArrayNode content = message.putArray("content");
		if (thinking) {
			// The signature here is a hash of the thinking text, not the opaque value the real API
			// issues.
			content.addObject().put("type", "thinking").put("thinking", a.reasoning()).put("signature", StubModel.hash(a.reasoning()));
		}
		if (a.isCall()) {
			for (Call call : a.calls()) {
				content.addObject().put("type", "tool_use").put("id", "toolu_" + call.id().substring(5)).put("name", call.name())
						.set("input", StubModel.parseLenient(call.args()));
			}
		}
		else {
			content.addObject().put("type", "text").put("text", text);
		}
		message.put("stop_reason", stopReason);
		message.put("stop_sequence", stopSequence);
		int output = a.outputTokens() + (thinking ? StubModel.words(a.reasoning()) : 0);
		message.putObject("usage").put("input_tokens", a.inputTokens()).put("output_tokens", output).put("cache_creation_input_tokens", 0)
				.put("cache_read_input_tokens", 0);

		// The rate-limit headers are fixed apart from the remaining-token count, whereas the real
		// API reports the account's actual limits and usage.
		String reset = OffsetDateTime.now(ZoneOffset.UTC).plusSeconds(1).truncatedTo(ChronoUnit.SECONDS).toString();
		res.setHeader("anthropic-ratelimit-requests-limit", "4000");
		res.setHeader("anthropic-ratelimit-requests-remaining", "3999");
		res.setHeader("anthropic-ratelimit-requests-reset", reset);
		res.setHeader("anthropic-ratelimit-tokens-limit", "400000");
		res.setHeader("anthropic-ratelimit-tokens-remaining", String.valueOf(400000 - a.totalTokens()));
		res.setHeader("anthropic-ratelimit-tokens-reset", reset);

		if (!req.path("stream").asBoolean(false)) {
			OpenAiChatStub.write(res, message);
			return;
		}
		List<String[]> events = new ArrayList<>();
		ObjectNode start = message.deepCopy();
		start.putArray("content");
		start.putNull("stop_reason");
		start.putNull("stop_sequence");
		start.putObject("usage").put("input_tokens", a.inputTokens()).put("output_tokens", 0);
		events.add(event("message_start", JSON.createObjectNode().set("message", start)));
		for (int i = 0; i < content.size(); i++) {
			JsonNode block = content.get(i);
			String type = str(block.get("type"));
			ObjectNode empty = (ObjectNode) block.deepCopy();
			List<String> pieces;
			String deltaType;
			String deltaField;
			switch (type) {
				case "thinking" -> {
					empty.put("thinking", "");
					// No signature_delta event is sent before this block stops, as it is in the
					// real stream, so streamed thinking blocks reach the client without a
					// signature.
					empty.remove("signature");
					pieces = StubModel.chunks(str(block.get("thinking")));
					deltaType = "thinking_delta";
					deltaField = "thinking";
				}
				case "tool_use" -> {
					empty.putObject("input");
					pieces = StubModel.chunks(block.get("input").toString());
					deltaType = "input_json_delta";
					deltaField = "partial_json";
				}
				default -> {
					empty.put("text", "");
					pieces = StubModel.chunks(str(block.get("text")));
					deltaType = "text_delta";
					deltaField = "text";
				}
			}
			events.add(event("content_block_start", JSON.createObjectNode().put("index", i).set("content_block", empty)));
			for (String piece : pieces) {
				events.add(event("content_block_delta", JSON.createObjectNode().put("index", i).set("delta",
						JSON.createObjectNode().put("type", deltaType).put(deltaField, piece))));
			}
			events.add(event("content_block_stop", JSON.createObjectNode().put("index", i)));
		}
		ObjectNode delta = JSON.createObjectNode();
		delta.putObject("delta").put("stop_reason", stopReason).put("stop_sequence", stopSequence);
		delta.putObject("usage").put("output_tokens", output);
		events.add(event("message_delta", delta));
		events.add(event("message_stop", JSON.createObjectNode()));
		StubModel.sse(res, events);
	}

	private static String systemText(JsonNode system) {
		Conversation inner = new Conversation();
		inner.addParts("user", system);
		return inner.lastUserText();
	}

	private static String[] event(String type, ObjectNode data) {
		ObjectNode e = JSON.createObjectNode().put("type", type);
		e.setAll(data);
		return new String[] {type, e.toString()};
	}
}
