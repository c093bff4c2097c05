/*
 * Answers Gemini generateContent calls on any path under /vertex with rule-built content and drawn
 * images, and does not check the caller's credentials, which Vertex AI requires as an OAuth bearer
 * token.
 */
package stubs.llm;

import static stubs.llm.StubModel.JSON;
import static stubs.llm.StubModel.str;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import stubs.llm.StubModel.Answer;
import stubs.llm.StubModel.Call;
import stubs.llm.StubModel.Conversation;
import stubs.llm.StubModel.Result;
import stubs.llm.StubModel.Tool;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stands in for Vertex AI (Gemini) generateContent and streamGenerateContent (SSE with alt=sse, else a
 * JSON array of chunks) at any path ending in "{model}:{method}" under /vertex: text, thought parts,
 * functionCall parts, responseSchema answers, and PNG/JPEG inlineData parts when responseModalities
 * asks for IMAGE.
 */
@RestController
public class VertexStub {

	@PostMapping("/vertex/**")
	public void generate(HttpServletRequest request, @RequestBody String body, HttpServletResponse res) throws IOException {
		String path = request.getRequestURI();
		int colon = path.lastIndexOf(':');
		if (colon < 0) {
			res.sendError(404, "Expected a path ending in {model}:generateContent");
			return;
		}
		String method = path.substring(colon + 1);
		String before = path.substring(0, colon);
		int models = before.lastIndexOf("/models/");
		String model = models >= 0 ? before.substring(models + 8) : before.substring(before.lastIndexOf('/') + 1);

		JsonNode req = StubModel.parse(body);
		Conversation c = conversation(req);
		JsonNode config = req.path("generationConfig");
		Answer a = StubModel.answer(c).limit(config.has("maxOutputTokens") ? config.get("maxOutputTokens").asInt() : null);
		boolean thoughts = config.path("thinkingConfig").path("includeThoughts").asBoolean(false);
		boolean image = false;
		for (JsonNode m : config.path("responseModalities")) {
			image |= "IMAGE".equalsIgnoreCase(m.asString());
		}

		List<ObjectNode> parts = new ArrayList<>();
		if (thoughts) {
			parts.add(JSON.createObjectNode().put("text", a.reasoning()).put("thought", true));
		}
		// Images come back for any model once IMAGE is asked for, while Vertex rejects that
		// modality on models without image output.
		if (image) {
			String prompt = c.lastUserText();
			String mime = config.path("imageConfig").path("imageOutputOptions").path("mimeType").asString("image/png");
			int[] size = StubMedia.aspect(str(config.path("imageConfig").get("aspectRatio")),
					"2K".equalsIgnoreCase(config.path("imageConfig").path("imageSize").asString("")) ? 4.0 : 1.0);
			String format = StubMedia.format(mime.substring(mime.indexOf('/') + 1));
			byte[] png = StubMedia.encode(StubMedia.draw(prompt, size[0], size[1]), format);
			parts.add(JSON.createObjectNode().put("text", "Here is a " + size[0] + "x" + size[1] + " picture of: " + prompt));
			ObjectNode inline = JSON.createObjectNode();
			inline.putObject("inlineData").put("mimeType", "image/" + format).put("data", Base64.getEncoder().encodeToString(png));
			parts.add(inline);
		}
		else if (a.isCall()) {
			for (Call call : a.calls()) {
				ObjectNode part = JSON.createObjectNode();
				part.putObject("functionCall").put("name", call.name()).set("args", StubModel.parseLenient(call.args()));
				parts.add(part);
			}
		}
		else {
			parts.add(JSON.createObjectNode().put("text", a.text()));
		}
		String finish = a.truncated() ? "MAX_TOKENS" : "STOP";
		String responseId = UUID.randomUUID().toString().replace("-", "").substring(0, 22);

		// Any method other than generateContent gets a streamed answer here, so countTokens, which
		// Vertex answers with token totals, is not imitated.
		if (method.equals("generateContent")) {
			OpenAiChatStub.write(res, response(parts, finish, a, thoughts, model, responseId, true));
			return;
		}
		// Streaming: text parts are split into several chunks; the last chunk carries the finish reason and usage.
		List<ObjectNode> chunks = new ArrayList<>();
		for (ObjectNode part : parts) {
			if (part.has("text")) {
				for (String piece : StubModel.chunks(str(part.get("text")))) {
					chunks.add(part.deepCopy().put("text", piece));
				}
			}
			else {
				chunks.add(part);
			}
		}
		List<ObjectNode> responses = new ArrayList<>();
		for (int i = 0; i < chunks.size(); i++) {
			boolean last = i == chunks.size() - 1;
			responses.add(response(List.of(chunks.get(i)), last ? finish : null, a, thoughts, model, responseId, last));
		}
		if ("sse".equals(request.getParameter("alt"))) {
			StubModel.sse(res, responses.stream().map(r -> new String[] {null, r.toString()}).toList());
		}
		else {
			ArrayNode array = JSON.createArrayNode();
			responses.forEach(array::add);
			OpenAiChatStub.write(res, array);
		}
	}

	private static ObjectNode response(List<ObjectNode> parts, String finish, Answer a, boolean thoughts, String model, String responseId,
			boolean withUsage) {
		ObjectNode r = JSON.createObjectNode();
		ObjectNode candidate = r.putArray("candidates").addObject();
		candidate.put("index", 0);
		ObjectNode content = candidate.putObject("content").put("role", "model");
		ArrayNode array = content.putArray("parts");
		parts.forEach(array::add);
		if (finish != null) {
			candidate.put("finishReason", finish);
		}
		if (withUsage) {
			int thoughtTokens = thoughts ? StubModel.words(a.reasoning()) : 0;
			ObjectNode usage = r.putObject("usageMetadata");
			usage.put("promptTokenCount", a.inputTokens());
			usage.put("candidatesTokenCount", a.outputTokens());
			usage.put("totalTokenCount", a.totalTokens() + thoughtTokens);
			if (thoughts) {
				usage.put("thoughtsTokenCount", thoughtTokens);
			}
			usage.putArray("promptTokensDetails").addObject().put("modality", "TEXT").put("tokenCount", a.inputTokens());
		}
		r.put("modelVersion", model);
		r.put("createTime", java.time.Instant.now().toString());
		r.put("responseId", responseId);
		return r;
	}

	private static Conversation conversation(JsonNode req) {
		Conversation c = new Conversation();
		for (JsonNode part : req.path("systemInstruction").path("parts")) {
			c.system = c.system.isEmpty() ? part.path("text").asString("") : c.system + "\n" + part.path("text").asString("");
		}
		for (JsonNode content : req.path("contents")) {
			String role = "model".equals(content.path("role").asString()) ? "assistant" : "user";
			for (JsonNode part : content.path("parts")) {
				// Parts that carry fileData, such as Cloud Storage URIs, are skipped here, while
				// Vertex reads them as input.
				if (part.has("text")) {
					c.addText(role, str(part.get("text")));
				}
				else if (part.has("inlineData")) {
					c.attachData(role, new StubMedia.Data(part.path("inlineData").path("mimeType").asString(),
							Base64.getMimeDecoder().decode(part.path("inlineData").path("data").asString(""))));
				}
				else if (part.has("functionCall")) {
					String name = str(part.path("functionCall").get("name"));
					c.turn("assistant").calls().add(new Call(name, name, str(part.path("functionCall").get("args"))));
				}
				else if (part.has("functionResponse")) {
					JsonNode response = part.path("functionResponse").path("response");
					String output = response.has("output") ? str(response.get("output")) : response.toString();
					c.turn("user").results().add(new Result(str(part.path("functionResponse").get("name")), null, output));
				}
			}
		}
		for (JsonNode tool : req.path("tools")) {
			for (JsonNode f : tool.path("functionDeclarations")) {
				c.tools.add(new Tool(str(f.get("name")), str(f.get("description")), f.get("parameters")));
			}
		}
		// Only mode NONE has an effect here: ANY, which on Vertex forces a function call, and
		// allowedFunctionNames both act here like AUTO.
		String mode = req.path("toolConfig").path("functionCallingConfig").path("mode").asString("AUTO").toUpperCase(Locale.ROOT);
		c.toolsDisabled = mode.equals("NONE");
		JsonNode schema = req.path("generationConfig").get("responseSchema");
		if (schema == null) {
			schema = req.path("generationConfig").get("responseJsonSchema");
		}
		if (schema != null) {
			c.schema = schema;
		}
		else if ("application/json".equals(req.path("generationConfig").path("responseMimeType").asString())) {
			c.jsonObject = true;
		}
		return c;
	}
}
