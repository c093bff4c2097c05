/*
 * Keeps every object in concurrent maps keyed by an id built from a prefix, the nanosecond clock
 * in base 36 and a counter, and builds each reply as Jackson nodes through StubModel helpers.
 * Stored nodes are changed in place, so a later poll sees the status an earlier call set. A run's
 * reply comes from StubModel.answer over the thread's messages, plus one citation: each line of
 * the assistant's and the thread's files is embedded, and the line closest to the last user
 * question is kept. Each batch line is answered through OpenAiChatStub.respond.
 */
package stubs.llm;

import static stubs.llm.StubModel.JSON;
import static stubs.llm.StubModel.str;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import stubs.llm.StubModel.Answer;
import stubs.llm.StubModel.Conversation;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stands in for the OpenAI endpoints that keep state: files (upload, content, delete), vector stores
 * and their files, assistants, threads, messages and runs (with streaming), and batches (a JSONL input
 * file answered line by line through the Responses API stand-in; the batch completes on a later
 * status poll). Everything is kept in memory.
 */
@RestController
public class OpenAiStoreStub {

	private record StoredFile(ObjectNode meta, byte[] bytes) {
	}

	private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
	private final Map<String, ObjectNode> vectorStores = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> vectorStoreFiles = new ConcurrentHashMap<>();
	private final Map<String, ObjectNode> assistants = new ConcurrentHashMap<>();
	private final Map<String, ObjectNode> threads = new ConcurrentHashMap<>();
	private final Map<String, List<ObjectNode>> messages = new ConcurrentHashMap<>();
	private final Map<String, ObjectNode> runs = new ConcurrentHashMap<>();
	private final Map<String, ObjectNode> batches = new ConcurrentHashMap<>();
	private final AtomicLong sequence = new AtomicLong();

	/** Uploads (batch JSONL, images for edits) may be larger than the default 1 MB part limit. */
	@org.springframework.context.annotation.Bean
	static jakarta.servlet.MultipartConfigElement multipartConfigElement() {
		return new jakarta.servlet.MultipartConfigElement(null, 200L << 20, 400L << 20, 1 << 20);
	}

	private String id(String prefix) {
		return prefix + Long.toString(System.nanoTime(), 36) + sequence.incrementAndGet();
	}

	private static ResponseEntity<String> deleted(String id, String object, boolean found) {
		if (!found) {
			return StubModel.error(404, "No such object: " + id);
		}
		return StubModel.json(JSON.createObjectNode().put("id", id).put("object", object).put("deleted", true));
	}

	// ---------------------------------------------------------------- files

	@PostMapping("/v1/files")
	public ResponseEntity<String> upload(@RequestParam("file") MultipartFile file, @RequestParam(name = "purpose", defaultValue = "assistants") String purpose)
			throws IOException {
		return StubModel.json(store(file.getBytes(), file.getOriginalFilename(), purpose).meta());
	}

	private StoredFile store(byte[] bytes, String filename, String purpose) {
		ObjectNode meta = JSON.createObjectNode();
		meta.put("id", id("file-"));
		meta.put("object", "file");
		meta.put("bytes", (long) bytes.length);
		meta.put("created_at", StubModel.now());
		meta.put("filename", filename);
		meta.put("purpose", purpose);
		meta.put("status", "processed");
		StoredFile stored = new StoredFile(meta, bytes);
		files.put(str(meta.get("id")), stored);
		return stored;
	}

	/**
	 * Returns every file in one page, sorted by id. The real list endpoint takes purpose, limit,
	 * order and after parameters and lists newest first by default; this stub reads none of them.
	 */
	@GetMapping("/v1/files")
	public ResponseEntity<String> listFiles() {
		ObjectNode out = JSON.createObjectNode().put("object", "list");
		ArrayNode data = out.putArray("data");
		files.values().stream().map(StoredFile::meta).sorted(Comparator.comparing(m -> str(m.get("id")))).forEach(data::add);
		return StubModel.json(out);
	}

	@GetMapping("/v1/files/{id}")
	public ResponseEntity<String> file(@PathVariable String id) {
		StoredFile f = files.get(id);
		return f == null ? StubModel.error(404, "No such file: " + id) : StubModel.json(f.meta());
	}

	@GetMapping("/v1/files/{id}/content")
	public ResponseEntity<byte[]> content(@PathVariable String id) {
		StoredFile f = files.get(id);
		if (f == null) {
			return ResponseEntity.status(404).contentType(MediaType.APPLICATION_JSON).body(StubModel.error(404, "No such file: " + id).getBody().getBytes(StandardCharsets.UTF_8));
		}
		return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(f.bytes());
	}

	@DeleteMapping("/v1/files/{id}")
	public ResponseEntity<String> deleteFile(@PathVariable String id) {
		return deleted(id, "file", files.remove(id) != null);
	}

	// ---------------------------------------------------------------- vector stores

	@PostMapping("/v1/vector_stores")
	public ResponseEntity<String> createVectorStore(@RequestBody(required = false) String body) {
		JsonNode req = StubModel.parse(body);
		ObjectNode store = JSON.createObjectNode();
		String id = id("vs_");
		store.put("id", id);
		store.put("object", "vector_store");
		store.put("created_at", StubModel.now());
		store.put("name", str(req.get("name")));
		store.set("metadata", req.has("metadata") ? req.get("metadata") : JSON.createObjectNode());
		Set<String> ids = ConcurrentHashMap.newKeySet();
		req.path("file_ids").forEach(f -> ids.add(str(f)));
		vectorStores.put(id, store);
		vectorStoreFiles.put(id, ids);
		return StubModel.json(refresh(id, "in_progress"));
	}

	/** Updates the store's counts; a store being indexed reads as completed from the next retrieve on. */
	private ObjectNode refresh(String id, String status) {
		ObjectNode store = vectorStores.get(id);
		Set<String> ids = vectorStoreFiles.get(id);
		long bytes = ids.stream().map(files::get).filter(f -> f != null).mapToLong(f -> f.bytes().length).sum();
		store.put("usage_bytes", bytes);
		store.put("status", status);
		store.put("last_active_at", StubModel.now());
		store.put("last_used_at", StubModel.now());
		boolean done = "completed".equals(status);
		store.putObject("file_counts").put("in_progress", done ? 0 : ids.size()).put("completed", done ? ids.size() : 0).put("cancelled", 0).put("failed", 0)
				.put("total", ids.size());
		return store;
	}

	@GetMapping("/v1/vector_stores/{id}")
	public ResponseEntity<String> vectorStore(@PathVariable String id) {
		return vectorStores.containsKey(id) ? StubModel.json(refresh(id, "completed")) : StubModel.error(404, "No such vector store: " + id);
	}

	@DeleteMapping("/v1/vector_stores/{id}")
	public ResponseEntity<String> deleteVectorStore(@PathVariable String id) {
		vectorStoreFiles.remove(id);
		return deleted(id, "vector_store.deleted", vectorStores.remove(id) != null);
	}

	@PostMapping("/v1/vector_stores/{id}/files")
	public ResponseEntity<String> addVectorStoreFile(@PathVariable String id, @RequestBody String body) {
		if (!vectorStores.containsKey(id)) {
			return StubModel.error(404, "No such vector store: " + id);
		}
		String fileId = str(StubModel.parse(body).get("file_id"));
		if (!files.containsKey(fileId)) {
			return StubModel.error(404, "No such file: " + fileId);
		}
		vectorStoreFiles.get(id).add(fileId);
		refresh(id, "in_progress");
		ObjectNode out = JSON.createObjectNode();
		out.put("id", fileId);
		out.put("object", "vector_store.file");
		out.put("created_at", StubModel.now());
		out.put("usage_bytes", (long) files.get(fileId).bytes().length);
		out.put("vector_store_id", id);
		out.put("status", "in_progress");
		out.putNull("last_error");
		return StubModel.json(out);
	}

	@DeleteMapping("/v1/vector_stores/{id}/files/{fileId}")
	public ResponseEntity<String> deleteVectorStoreFile(@PathVariable String id, @PathVariable String fileId) {
		Set<String> ids = vectorStoreFiles.get(id);
		return deleted(fileId, "vector_store.file.deleted", ids != null && ids.remove(fileId));
	}

	// ---------------------------------------------------------------- assistants

	@PostMapping("/v1/assistants")
	public ResponseEntity<String> createAssistant(@RequestBody String body) {
		ObjectNode assistant = JSON.createObjectNode();
		String id = id("asst_");
		assistant.put("id", id);
		assistant.put("object", "assistant");
		assistant.put("created_at", StubModel.now());
		assistant.putArray("tools");
		assistant.putArray("file_ids");
		assistant.putObject("tool_resources");
		assistant.putObject("metadata");
		assistants.put(id, assistant);
		return StubModel.json(modify(assistant, StubModel.parse(body)));
	}

	/** Copies the given fields; accepts the API's tool_resources and a prompt's file_ids/vectorStoreIds. */
	private static ObjectNode modify(ObjectNode assistant, JsonNode req) {
		for (String field : List.of("name", "description", "instructions", "tools", "file_ids", "metadata", "tool_resources", "temperature", "top_p")) {
			if (req.has(field) && !req.get(field).isNull()) {
				assistant.set(field, req.get(field));
			}
		}
		if (req.has("model")) {
			assistant.put("model", req.get("model").isObject() ? str(req.get("model").get("name")) : str(req.get("model")));
		}
		JsonNode stores = req.has("vectorStoreIds") ? req.get("vectorStoreIds") : req.get("vector_store_ids");
		if (stores != null && stores.isArray()) {
			assistant.withObject("tool_resources").putObject("file_search").set("vector_store_ids", stores);
		}
		return assistant;
	}

	@PostMapping("/v1/assistants/{id}")
	public ResponseEntity<String> modifyAssistant(@PathVariable String id, @RequestBody String body) {
		ObjectNode assistant = assistants.get(id);
		return assistant == null ? StubModel.error(404, "No such assistant: " + id) : StubModel.json(modify(assistant, StubModel.parse(body)));
	}

	@GetMapping("/v1/assistants/{id}")
	public ResponseEntity<String> assistant(@PathVariable String id) {
		ObjectNode assistant = assistants.get(id);
		return assistant == null ? StubModel.error(404, "No such assistant: " + id) : StubModel.json(assistant);
	}

	@DeleteMapping("/v1/assistants/{id}")
	public ResponseEntity<String> deleteAssistant(@PathVariable String id) {
		return deleted(id, "assistant.deleted", assistants.remove(id) != null);
	}

	// ---------------------------------------------------------------- threads and messages

	@PostMapping("/v1/threads")
	public ResponseEntity<String> createThread(@RequestBody(required = false) String body) {
		JsonNode req = StubModel.parse(body);
		ObjectNode thread = JSON.createObjectNode();
		String id = id("thread_");
		thread.put("id", id);
		thread.put("object", "thread");
		thread.put("created_at", StubModel.now());
		thread.set("metadata", req.has("metadata") ? req.get("metadata") : JSON.createObjectNode());
		thread.set("tool_resources", req.has("tool_resources") ? req.get("tool_resources") : JSON.createObjectNode());
		threads.put(id, thread);
		messages.put(id, new ArrayList<>());
		for (JsonNode m : req.path("messages")) {
			addMessage(id, m, null, null);
		}
		return StubModel.json(thread);
	}

	@GetMapping("/v1/threads/{id}")
	public ResponseEntity<String> thread(@PathVariable String id) {
		ObjectNode thread = threads.get(id);
		return thread == null ? StubModel.error(404, "No such thread: " + id) : StubModel.json(thread);
	}

	@DeleteMapping("/v1/threads/{id}")
	public ResponseEntity<String> deleteThread(@PathVariable String id) {
		messages.remove(id);
		return deleted(id, "thread.deleted", threads.remove(id) != null);
	}

	@PostMapping("/v1/threads/{id}/messages")
	public ResponseEntity<String> createMessage(@PathVariable String id, @RequestBody String body) {
		if (!threads.containsKey(id)) {
			return StubModel.error(404, "No such thread: " + id);
		}
		return StubModel.json(addMessage(id, StubModel.parse(body), null, null));
	}

	private ObjectNode addMessage(String threadId, JsonNode req, String assistantId, String runId) {
		ObjectNode m = JSON.createObjectNode();
		m.put("id", id("msg_"));
		m.put("object", "thread.message");
		m.put("created_at", StubModel.now());
		m.put("thread_id", threadId);
		m.put("status", "completed");
		m.putNull("incomplete_details");
		m.put("completed_at", StubModel.now());
		m.put("role", req.path("role").asString("user"));
		ArrayNode content = m.putArray("content");
		JsonNode given = req.get("content");
		if (given != null && given.isArray() && !given.isEmpty() && given.get(0).path("text").isObject()) {
			content.addAll((ArrayNode) given);
		}
		else {
			Conversation c = new Conversation();
			c.addParts("user", given);
			content.addObject().put("type", "text").putObject("text").put("value", c.lastUserText()).putArray("annotations");
		}
		m.put("assistant_id", assistantId);
		m.put("run_id", runId);
		m.set("metadata", req.has("metadata") ? req.get("metadata") : JSON.createObjectNode());
		m.set("attachments", req.has("attachments") ? req.get("attachments") : JSON.createArrayNode());
		messages.get(threadId).add(m);
		return m;
	}

	@GetMapping("/v1/threads/{id}/messages")
	public ResponseEntity<String> listMessages(@PathVariable String id, @RequestParam(defaultValue = "desc") String order,
			@RequestParam(defaultValue = "20") int limit, @RequestParam(required = false) String after, @RequestParam(required = false) String before,
			@RequestParam(name = "run_id", required = false) String runId) {
		List<ObjectNode> all = messages.get(id);
		if (all == null) {
			return StubModel.error(404, "No such thread: " + id);
		}
		List<ObjectNode> list = new ArrayList<>(all);
		if ("desc".equals(order)) {
			list = list.reversed();
		}
		if (runId != null) {
			list = list.stream().filter(m -> runId.equals(str(m.get("run_id")))).toList();
		}
		int from = 0;
		int to = list.size();
		for (int i = 0; i < list.size(); i++) {
			String mid = str(list.get(i).get("id"));
			if (mid.equals(after)) {
				from = i + 1;
			}
			if (mid.equals(before)) {
				to = i;
			}
		}
		List<ObjectNode> page = from < to ? list.subList(from, to) : List.of();
		boolean more = page.size() > limit;
		if (more) {
			page = before != null && after == null ? page.subList(page.size() - limit, page.size()) : page.subList(0, limit);
		}
		ObjectNode out = JSON.createObjectNode().put("object", "list");
		ArrayNode data = out.putArray("data");
		page.forEach(data::add);
		out.put("first_id", page.isEmpty() ? null : str(page.getFirst().get("id")));
		out.put("last_id", page.isEmpty() ? null : str(page.getLast().get("id")));
		out.put("has_more", more);
		return StubModel.json(out);
	}

	// ---------------------------------------------------------------- runs

	@PostMapping("/v1/threads/{id}/runs")
	public void createRun(@PathVariable String id, @RequestBody String body, HttpServletResponse res) throws IOException {
		// The reply message is computed and added to the thread before this method returns, even
		// when the run is reported as queued. The real service works the run in the background, so
		// there the message appears later.
		JsonNode req = StubModel.parse(body);
		ObjectNode assistant = assistants.get(str(req.get("assistant_id")));
		if (!threads.containsKey(id) || assistant == null) {
			res.setStatus(404);
			OpenAiChatStub.write(res, JSON.readTree(StubModel.error(404, "No such thread or assistant").getBody()));
			return;
		}
		ObjectNode run = JSON.createObjectNode();
		String runId = id("run_");
		run.put("id", runId);
		run.put("object", "thread.run");
		run.put("created_at", StubModel.now());
		run.put("thread_id", id);
		run.put("assistant_id", str(assistant.get("id")));
		run.put("status", "queued");
		run.putNull("completed_at");
		run.put("model", req.has("model") ? str(req.get("model")) : str(assistant.get("model")));
		String instructions = req.has("instructions") ? str(req.get("instructions")) : str(assistant.get("instructions"));
		if (req.has("additional_instructions")) {
			instructions = (instructions == null ? "" : instructions + "\n") + str(req.get("additional_instructions"));
		}
		run.put("instructions", instructions);
		run.set("tools", req.has("tools") ? req.get("tools") : assistant.get("tools"));
		run.set("file_ids", assistant.get("file_ids"));
		run.putNull("usage");
		runs.put(runId, run);
		ObjectNode queued = run.deepCopy();
		ObjectNode message = answerRun(run, assistant, instructions);
		if (!req.path("stream").asBoolean(false)) {
			OpenAiChatStub.write(res, queued);
			return;
		}
		List<String[]> events = new ArrayList<>();
		events.add(new String[] {"thread.run.created", queued.toString()});
		events.add(new String[] {"thread.run.queued", queued.toString()});
		events.add(new String[] {"thread.run.in_progress", queued.put("status", "in_progress").toString()});
		ObjectNode created = message.deepCopy().put("status", "in_progress");
		created.withArray("content").removeAll();
		events.add(new String[] {"thread.message.created", created.toString()});
		events.add(new String[] {"thread.message.in_progress", created.toString()});
		JsonNode text = message.path("content").path(0).path("text");
		String value = str(text.get("value"));
		int offset = 0;
		for (String piece : StubModel.chunks(value)) {
			ObjectNode delta = JSON.createObjectNode().put("id", str(message.get("id"))).put("object", "thread.message.delta");
			ObjectNode part = delta.putObject("delta").putArray("content").addObject().put("index", 0).put("type", "text");
			ObjectNode partText = part.putObject("text").put("value", piece);
			ArrayNode annotations = partText.putArray("annotations");
			int end = offset + piece.length();
			for (JsonNode a : text.path("annotations")) {
				if (a.path("start_index").asInt() >= offset && a.path("start_index").asInt() < end) {
					annotations.add(a);
				}
			}
			offset = end;
			events.add(new String[] {"thread.message.delta", delta.toString()});
		}
		events.add(new String[] {"thread.message.completed", message.toString()});
		run.put("status", "completed").put("completed_at", StubModel.now());
		// Only a completed run-step event is sent. The service also streams the step's created and
		// in-progress events, which this stub leaves out.
		events.add(new String[] {"thread.run.step.completed", JSON.createObjectNode().put("id", "step_" + runId.substring(4)).put("object", "thread.run.step")
				.put("run_id", runId).put("status", "completed").toString()});
		events.add(new String[] {"thread.run.completed", run.toString()});
		events.add(new String[] {"done", "[DONE]"});
		StubModel.sse(res, events);
	}

	/** Answers the thread's last user message, citing the best matching line of the assistant's files. */
	private ObjectNode answerRun(ObjectNode run, ObjectNode assistant, String instructions) {
		String threadId = str(run.get("thread_id"));
		Conversation c = new Conversation();
		c.system = instructions == null ? "" : instructions;
		Set<String> fileIds = new LinkedHashSet<>();
		assistant.path("file_ids").forEach(f -> fileIds.add(str(f)));
		assistant.path("tool_resources").path("code_interpreter").path("file_ids").forEach(f -> fileIds.add(str(f)));
		for (JsonNode vs : assistant.path("tool_resources").path("file_search").path("vector_store_ids")) {
			fileIds.addAll(vectorStoreFiles.getOrDefault(str(vs), Set.of()));
		}
		ObjectNode thread = threads.get(threadId);
		for (JsonNode vs : thread.path("tool_resources").path("file_search").path("vector_store_ids")) {
			fileIds.addAll(vectorStoreFiles.getOrDefault(str(vs), Set.of()));
		}
		for (ObjectNode m : messages.get(threadId)) {
			c.addText(str(m.get("role")), str(m.path("content").path(0).path("text").get("value")));
			m.path("attachments").forEach(a -> fileIds.add(str(a.get("file_id"))));
		}
		Answer a = StubModel.answer(c);
		String text = a.text();
		ObjectNode content = JSON.createObjectNode().put("type", "text");
		ObjectNode textNode = content.putObject("text");
		ArrayNode annotations = JSON.createArrayNode();
		String question = c.lastUserText();
		double[] q = StubMedia.embed(question, StubMedia.DEFAULT_DIMENSIONS);
		String bestLine = null;
		String bestFile = null;
		double best = -2;
		for (String fileId : fileIds) {
			StoredFile f = files.get(fileId);
			if (f == null) {
				continue;
			}
			String name = str(f.meta().get("filename"));
			String mime = name == null ? null : java.net.URLConnection.guessContentTypeFromName(name);
			for (String line : StubMedia.text(mime, f.bytes()).split("\\R")) {
				if (line.isBlank()) {
					continue;
				}
				double score = StubMedia.cosine(q, StubMedia.embed(line, StubMedia.DEFAULT_DIMENSIONS));
				if (score > best) {
					best = score;
					bestLine = line.strip();
					bestFile = fileId;
				}
			}
		}
		if (bestLine != null) {
			// A citation marker in the service's own shape, which the app's citation handling matches.
			String marker = "\u30104:0\u2020source\u3011";
			text = text + "\n\nFrom " + str(files.get(bestFile).meta().get("filename")) + ": \"" + bestLine + "\" ";
			int start = text.length();
			text = text + marker;
			ObjectNode ann = annotations.addObject().put("type", "file_citation").put("text", marker);
			ann.putObject("file_citation").put("file_id", bestFile).put("quote", bestLine);
			ann.put("start_index", start).put("end_index", start + marker.length());
		}
		textNode.put("value", text);
		textNode.set("annotations", annotations);
		ObjectNode message = addMessage(threadId, JSON.createObjectNode().put("role", "assistant"), str(run.get("assistant_id")), str(run.get("id")));
		((ArrayNode) message.get("content")).removeAll().add(content);
		run.putObject("usage").put("prompt_tokens", a.inputTokens()).put("completion_tokens", StubModel.words(text))
				.put("total_tokens", a.inputTokens() + StubModel.words(text));
		return message;
	}

	@GetMapping("/v1/threads/{threadId}/runs/{runId}")
	public ResponseEntity<String> run(@PathVariable String threadId, @PathVariable String runId) {
		ObjectNode run = runs.get(runId);
		if (run == null || !threadId.equals(str(run.get("thread_id")))) {
			return StubModel.error(404, "No such run: " + runId);
		}
		// Any run that is not cancelled reads as completed on its first retrieve. Statuses such as
		// requires_action, failed or expired therefore never occur here, unlike on the real
		// service.
		if (!"cancelled".equals(str(run.get("status")))) {
			run.put("status", "completed");
			if (run.get("completed_at").isNull()) {
				run.put("completed_at", StubModel.now());
			}
		}
		return StubModel.json(run);
	}

	@PostMapping("/v1/threads/{threadId}/runs/{runId}/cancel")
	public ResponseEntity<String> cancelRun(@PathVariable String threadId, @PathVariable String runId) {
		// The threadId path variable is never checked here, so a run is found under any thread id.
		// A run that is not completed goes straight to cancelled, where the service first reports
		// cancelling.
		ObjectNode run = runs.get(runId);
		if (run == null) {
			return StubModel.error(404, "No such run: " + runId);
		}
		if (!"completed".equals(str(run.get("status")))) {
			run.put("status", "cancelled");
		}
		return StubModel.json(run);
	}

	// ---------------------------------------------------------------- batches

	@PostMapping("/v1/batches")
	public ResponseEntity<String> createBatch(@RequestBody String body) {
		JsonNode req = StubModel.parse(body);
		String inputFileId = str(req.get("input_file_id"));
		if (!files.containsKey(inputFileId)) {
			return StubModel.error(404, "No such file: " + inputFileId);
		}
		ObjectNode batch = JSON.createObjectNode();
		String id = id("batch_");
		batch.put("id", id);
		batch.put("object", "batch");
		batch.put("endpoint", str(req.get("endpoint")));
		batch.putNull("errors");
		batch.put("input_file_id", inputFileId);
		batch.put("completion_window", str(req.get("completion_window")));
		batch.put("status", "validating");
		batch.putNull("output_file_id");
		batch.putNull("error_file_id");
		batch.put("created_at", StubModel.now());
		long expiry = req.path("output_expires_after").path("seconds").asLong(86400);
		batch.put("expires_at", StubModel.now() + expiry);
		int lines = (int) new String(files.get(inputFileId).bytes(), StandardCharsets.UTF_8).lines().filter(l -> !l.isBlank()).count();
		batch.putObject("request_counts").put("total", lines).put("completed", 0).put("failed", 0);
		batch.set("metadata", req.has("metadata") ? req.get("metadata") : JSON.createObjectNode());
		batches.put(id, batch);
		return StubModel.json(batch);
	}

	/** validating, then in_progress on the first poll, then completed (output computed) on the next. */
	@GetMapping("/v1/batches/{id}")
	public ResponseEntity<String> batch(@PathVariable String id) throws IOException {
		ObjectNode batch = batches.get(id);
		if (batch == null) {
			return StubModel.error(404, "No such batch: " + id);
		}
		synchronized (batch) {
			switch (str(batch.get("status"))) {
				case "validating" -> batch.put("status", "in_progress").put("in_progress_at", StubModel.now());
				case "in_progress" -> runBatch(batch);
				default -> {
				}
			}
		}
		return StubModel.json(batch);
	}

	private void runBatch(ObjectNode batch) throws IOException {
		StoredFile input = files.get(str(batch.get("input_file_id")));
		StringBuilder output = new StringBuilder();
		StringBuilder errors = new StringBuilder();
		int ok = 0;
		int failed = 0;
		int inputTokens = 0;
		int outputTokens = 0;
		try (BufferedReader reader = new BufferedReader(new StringReader(input == null ? "" : new String(input.bytes(), StandardCharsets.UTF_8)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank()) {
					continue;
				}
				ObjectNode result = JSON.createObjectNode().put("id", "batch_req_" + UUID.randomUUID().toString().replace("-", ""));
				try {
					JsonNode request = JSON.readTree(line);
					result.put("custom_id", str(request.get("custom_id")));
					ObjectNode body = OpenAiChatStub.respond(request.path("body"));
					ObjectNode response = result.putObject("response").put("status_code", 200).put("request_id", "req_" + StubModel.hash(line).substring(0, 24));
					response.set("body", body);
					result.putNull("error");
					inputTokens += body.path("usage").path("input_tokens").asInt();
					outputTokens += body.path("usage").path("output_tokens").asInt();
					output.append(result).append('\n');
					ok++;
				}
				catch (RuntimeException e) {
					result.putNull("response");
					result.putObject("error").put("code", "invalid_request").put("message", String.valueOf(e.getMessage()));
					errors.append(result).append('\n');
					failed++;
				}
			}
		}
		String name = str(batch.get("id"));
		batch.put("output_file_id", str(store(output.toString().getBytes(StandardCharsets.UTF_8), name + "_output.jsonl", "batch_output").meta().get("id")));
		if (failed > 0) {
			batch.put("error_file_id", str(store(errors.toString().getBytes(StandardCharsets.UTF_8), name + "_error.jsonl", "batch_output").meta().get("id")));
		}
		batch.putObject("request_counts").put("total", ok + failed).put("completed", ok).put("failed", failed);
		ObjectNode usage = batch.putObject("usage");
		usage.put("input_tokens", inputTokens);
		usage.putObject("input_tokens_details").put("cached_tokens", 0);
		usage.put("output_tokens", outputTokens);
		usage.putObject("output_tokens_details").put("reasoning_tokens", 0);
		usage.put("total_tokens", inputTokens + outputTokens);
		batch.put("finalizing_at", StubModel.now());
		batch.put("completed_at", StubModel.now());
		batch.put("status", "completed");
	}

	@PostMapping("/v1/batches/{id}/cancel")
	public ResponseEntity<String> cancelBatch(@PathVariable String id) {
		ObjectNode batch = batches.get(id);
		if (batch == null) {
			return StubModel.error(404, "No such batch: " + id);
		}
		// The batch is set straight to cancelled. The service instead passes through cancelling
		// while its in-flight requests finish.
		synchronized (batch) {
			if (!"completed".equals(str(batch.get("status")))) {
				batch.put("status", "cancelled").put("cancelled_at", StubModel.now());
			}
		}
		return StubModel.json(batch);
	}
}
