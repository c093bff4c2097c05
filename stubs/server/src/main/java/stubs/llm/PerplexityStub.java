/*
 * Answers Perplexity-style chat completions by running the shared echoing model with tools and
 * response schemas dropped, then appending one [n] marker per citation. With stream set, it sends
 * the same content as chunk events: each event's message holds the text so far and its delta holds
 * the new piece.
 */
package stubs.llm;

import static stubs.llm.StubModel.JSON;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.HtmlUtils;

import stubs.llm.StubModel.Answer;
import stubs.llm.StubModel.Conversation;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stands in for the Perplexity chat completions API (OpenAI-style, plain text answers) with
 * citations: the answer carries [n] markers for sources made from the user's longest words, served
 * as small pages under /perplexity/source (one per domain of search_domain_filter when given).
 */
@RestController
public class PerplexityStub {

	@PostMapping("/perplexity/chat/completions")
	public void chat(@RequestBody String body, HttpServletResponse res) throws IOException {
		JsonNode req = StubModel.parse(body);
		Conversation c = OpenAiChatStub.fromChat(req);
		c.tools.clear();
		c.schema = null;
		Answer a = StubModel.answer(c).limit(req.has("max_tokens") ? req.get("max_tokens").asInt() : null);
		// The real service cites pages found by a web search. These citations are instead links
		// back to this server, built from the question's own words, so they never depend on the
		// network.
		List<String> citations = citations(c.lastUserText(), req.path("search_domain_filter"));
		StringBuilder text = new StringBuilder(a.text());
		for (int i = 1; i <= citations.size(); i++) {
			text.append("[").append(i).append("]");
		}
		String content = text.toString();
		String finish = a.truncated() ? "length" : "stop";
		String id = UUID.randomUUID().toString();
		String model = req.path("model").asString("sonar");
		int outputTokens = StubModel.words(content);
		if (!req.path("stream").asBoolean(false)) {
			ObjectNode out = result(id, model, "chat.completion", citations, a, outputTokens);
			ObjectNode choice = out.putArray("choices").addObject().put("index", 0).put("finish_reason", finish);
			choice.putObject("message").put("role", "assistant").put("content", content);
			choice.putObject("delta").put("role", "assistant").put("content", "");
			OpenAiChatStub.write(res, out);
			return;
		}
		List<String[]> events = new ArrayList<>();
		List<String> pieces = StubModel.chunks(content);
		StringBuilder sofar = new StringBuilder();
		for (int i = 0; i < pieces.size(); i++) {
			sofar.append(pieces.get(i));
			ObjectNode out = result(id, model, "chat.completion.chunk", citations, a, StubModel.words(sofar.toString()));
			ObjectNode choice = out.putArray("choices").addObject().put("index", 0);
			if (i == pieces.size() - 1) {
				choice.put("finish_reason", finish);
			}
			else {
				choice.putNull("finish_reason");
			}
			choice.putObject("message").put("role", "assistant").put("content", sofar.toString());
			choice.putObject("delta").put("role", "assistant").put("content", pieces.get(i));
			events.add(new String[] {null, out.toString()});
		}
		StubModel.sse(res, events);
	}

	private static ObjectNode result(String id, String model, String object, List<String> citations, Answer a, int outputTokens) {
		ObjectNode out = JSON.createObjectNode();
		out.put("id", id);
		out.put("model", model);
		out.put("object", object);
		out.put("created", StubModel.now());
		out.putObject("usage").put("prompt_tokens", a.inputTokens()).put("completion_tokens", outputTokens)
				.put("total_tokens", a.inputTokens() + outputTokens);
		ArrayNode array = out.putArray("citations");
		citations.forEach(array::add);
		return out;
	}

	/** One source for each of the (up to two) longest words of the question. */
	private static List<String> citations(String question, JsonNode domains) {
		List<String> words = Arrays.stream(question.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
				.filter(w -> w.length() > 2).distinct().sorted(Comparator.comparing(String::length).reversed()).limit(2).toList();
		String base = ServletUriComponentsBuilder.fromCurrentContextPath().path("/perplexity/source").toUriString();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < words.size(); i++) {
			String url = base + "?q=" + URLEncoder.encode(words.get(i), StandardCharsets.UTF_8);
			if (domains.isArray() && !domains.isEmpty()) {
				url += "&domain=" + URLEncoder.encode(domains.get(i % domains.size()).asString(), StandardCharsets.UTF_8);
			}
			out.add(url);
		}
		return out;
	}

	@GetMapping("/perplexity/source")
	public ResponseEntity<String> source(@RequestParam String q, @RequestParam(required = false) String domain) {
		String title = "About " + HtmlUtils.htmlEscape(q) + (domain != null ? " on " + HtmlUtils.htmlEscape(domain) : "");
		return ResponseEntity.ok().contentType(MediaType.TEXT_HTML)
				.body("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>A stand-in source page for the word \""
						+ HtmlUtils.htmlEscape(q) + "\".</p></body></html>");
	}
}
