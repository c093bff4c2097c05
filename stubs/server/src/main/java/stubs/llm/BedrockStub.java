/*
 * Rebuilds a conversation from the Titan transcript, has StubModel answer it, and returns it as
 * one JSON body or as event-stream frames.
 */
package stubs.llm;

import static stubs.llm.StubModel.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import software.amazon.eventstream.HeaderValue;
import software.amazon.eventstream.Message;
import stubs.llm.StubModel.Answer;
import stubs.llm.StubModel.Conversation;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stands in for Amazon Bedrock runtime's InvokeModel and InvokeModelWithResponseStream for the Titan
 * models: text generation from the "User:/Bot:" transcript in inputText (the streaming variant
 * answers in the binary AWS event stream, chunk frames carrying base64 JSON), and Titan embeddings
 * computed from inputText. Request signatures are not checked.
 */
@RestController
public class BedrockStub {

	@PostMapping("/bedrock/model/{modelId}/invoke")
	public ResponseEntity<String> invoke(@PathVariable String modelId, @RequestBody String body) {
		JsonNode req = StubModel.parse(body);
		if (modelId.contains("embed")) {
			String text = req.path("inputText").asString("");
			ObjectNode out = JSON.createObjectNode();
			ArrayNode vector = out.putArray("embedding");
			// Any dimensions value is accepted here, whereas Titan Text Embeddings V2 allows only
			// 256, 512 or 1024.
			for (double d : StubMedia.embed(text, req.path("dimensions").asInt(StubMedia.DEFAULT_DIMENSIONS))) {
				vector.add(d);
			}
			out.put("inputTextTokenCount", Math.max(1, StubModel.words(text)));
			return StubModel.json(out);
		}
		Answer a = answer(req);
		ObjectNode out = JSON.createObjectNode();
		out.put("inputTextTokenCount", a.inputTokens());
		out.putArray("results").addObject().put("tokenCount", a.outputTokens()).put("outputText", a.text())
				.put("completionReason", reason(req, a));
		return StubModel.json(out);
	}

	@PostMapping("/bedrock/model/{modelId}/invoke-with-response-stream")
	public void stream(@PathVariable String modelId, @RequestBody String body, HttpServletResponse res) throws IOException {
		JsonNode req = StubModel.parse(body);
		Answer a = answer(req);
		res.setContentType("application/vnd.amazon.eventstream");
		res.setHeader("x-amzn-bedrock-content-type", "application/json");
		OutputStream out = res.getOutputStream();
		List<String> pieces = StubModel.chunks(a.text());
		int sent = 0;
		for (int i = 0; i < pieces.size(); i++) {
			boolean last = i == pieces.size() - 1;
			sent += StubModel.words(pieces.get(i));
			ObjectNode chunk = JSON.createObjectNode();
			chunk.put("outputText", pieces.get(i));
			chunk.put("index", 0);
			chunk.put("totalOutputTextTokenCount", sent);
			if (last) {
				chunk.put("completionReason", reason(req, a));
			}
			else {
				chunk.putNull("completionReason");
			}
			if (i == 0) {
				chunk.put("inputTextTokenCount", a.inputTokens());
			}
			else {
				chunk.putNull("inputTextTokenCount");
			}
			if (last) {
				// Both latencies are always 1 here rather than measured milliseconds.
				chunk.putObject("amazon-bedrock-invocationMetrics").put("inputTokenCount", a.inputTokens()).put("outputTokenCount", a.outputTokens())
						.put("invocationLatency", 1).put("firstByteLatency", 1);
			}
			String payload = JSON.createObjectNode()
					.put("bytes", Base64.getEncoder().encodeToString(chunk.toString().getBytes(StandardCharsets.UTF_8))).toString();
			Map<String, HeaderValue> headers = new LinkedHashMap<>();
			headers.put(":event-type", HeaderValue.fromString("chunk"));
			headers.put(":content-type", HeaderValue.fromString("application/json"));
			headers.put(":message-type", HeaderValue.fromString("event"));
			new Message(headers, payload.getBytes(StandardCharsets.UTF_8)).encode(out);
			out.flush();
		}
	}

	/** The last "User:" turn of the Titan transcript is the user's message. */
	private static Answer answer(JsonNode req) {
		String input = req.path("inputText").asString("");
		Conversation c = new Conversation();
		String[] parts = input.split("(?m)^(?=User: |Bot: ?)");
		for (String part : parts) {
			if (part.startsWith("User: ")) {
				c.addText("user", part.substring(6).strip());
			}
			else if (part.startsWith("Bot:")) {
				String text = part.substring(4).strip();
				if (!text.isEmpty()) {
					c.addText("assistant", text);
				}
			}
			else {
				c.system = part.strip();
			}
		}
		if (c.turns.isEmpty()) {
			c.addText("user", input.strip());
		}
		JsonNode config = req.path("textGenerationConfig");
		return StubModel.answer(c).limit(config.has("maxTokenCount") ? config.get("maxTokenCount").asInt() : null);
	}

	private static String reason(JsonNode req, Answer a) {
		if (a.truncated()) {
			return "LENGTH";
		}
		for (JsonNode stop : req.path("textGenerationConfig").path("stopSequences")) {
			// A matching stop sequence only sets the reason here; generation is not stopped there,
			// so the text runs on past it.
			if (!stop.asString().isEmpty() && a.text().contains(stop.asString())) {
				return "STOP_CRITERIA_MET";
			}
		}
		return "FINISH";
	}
}
