/*
 * Serves Replicate-style image predictions from an in-memory map keyed by prediction id, so
 * predictions and their files vanish on restart. Model lookups still work after a restart because
 * the version id encodes the model name.
 */
package stubs.llm;

import static stubs.llm.StubModel.JSON;
import static stubs.llm.StubModel.str;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stands in for the Replicate API for image models: model info with a latest version, predictions
 * (starting, processing on the first poll, succeeded on the next) with get and cancel URLs, and the
 * output images, drawn from the prompt at the asked size and served under /replicate/files. Models
 * whose name has "-pro" give one image URL as output, the others a list of num_outputs URLs.
 */
@RestController
public class ReplicateStub {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	private final Map<String, ObjectNode> predictions = new ConcurrentHashMap<>();

	@GetMapping("/replicate/v1/models/{owner}/{name}")
	public ResponseEntity<String> model(@PathVariable String owner, @PathVariable String name) {
		String model = owner + "/" + name;
		String version = version(model);
		ObjectNode out = JSON.createObjectNode();
		out.put("url", base() + "/models/" + model);
		out.put("owner", owner);
		out.put("name", name);
		out.put("description", "Stand-in image model " + model);
		out.put("visibility", "public");
		out.put("run_count", predictions.size());
		out.putObject("latest_version").put("id", version).put("created_at", LocalDateTime.now().format(TIME)).put("cog_version", "0.0.0");
		return StubModel.json(out);
	}

	@PostMapping("/replicate/v1/predictions")
	public ResponseEntity<String> predict(@RequestBody String body) {
		JsonNode req = StubModel.parse(body);
		String model = model(str(req.get("version")));
		if (model == null) {
			return ResponseEntity.status(422).contentType(MediaType.APPLICATION_JSON)
					.body(JSON.createObjectNode().put("detail", "Invalid version or not permitted").toString());
		}
		return create(model, req);
	}

	@PostMapping("/replicate/v1/models/{owner}/{name}/predictions")
	public ResponseEntity<String> predictModel(@PathVariable String owner, @PathVariable String name, @RequestBody String body) {
		return create(owner + "/" + name, StubModel.parse(body));
	}

	private ResponseEntity<String> create(String model, JsonNode req) {
		String id = StubModel.hash(model + req + System.nanoTime()).substring(0, 26);
		ObjectNode p = JSON.createObjectNode();
		p.put("id", id);
		p.put("model", model);
		p.put("version", version(model));
		p.set("input", req.path("input"));
		p.put("logs", "");
		p.putNull("output");
		p.putNull("error");
		p.put("status", "starting");
		p.put("created_at", LocalDateTime.now().format(TIME));
		p.putNull("started_at");
		p.putNull("completed_at");
		String base = base() + "/predictions/" + id;
		p.putObject("urls").put("get", base).put("cancel", base + "/cancel").put("web", base);
		predictions.put(id, p);
		return ResponseEntity.status(201).contentType(MediaType.APPLICATION_JSON).body(p.toString());
	}

	@GetMapping("/replicate/v1/predictions/{id}")
	public ResponseEntity<String> prediction(@PathVariable String id) {
		ObjectNode p = predictions.get(id);
		if (p == null) {
			return ResponseEntity.status(404).contentType(MediaType.APPLICATION_JSON).body(JSON.createObjectNode().put("detail", "Not found.").toString());
		}
		synchronized (p) {
			// The real service moves a prediction on by its own clock. Here only a GET of the
			// prediction advances it, one step per poll, so a client must poll twice before it
			// sees succeeded.
			switch (str(p.get("status"))) {
				case "starting" -> p.put("status", "processing").put("started_at", LocalDateTime.now().format(TIME)).put("logs", "Generating image...\n");
				case "processing" -> succeed(p);
				default -> {
				}
			}
		}
		return StubModel.json(p);
	}

	private void succeed(ObjectNode p) {
		JsonNode input = p.path("input");
		String ext = StubMedia.format(str(input.get("output_format"))).equals("jpeg") ? "jpg" : "png";
		String files = ServletUriComponentsBuilder.fromCurrentContextPath().path("/replicate/files/").toUriString() + str(p.get("id")) + "/";
		if (str(p.get("model")).contains("-pro")) {
			p.put("output", files + "0." + ext);
		}
		else {
			ArrayNode output = p.putArray("output");
			for (int i = 0; i < Math.max(1, input.path("num_outputs").asInt(1)); i++) {
				output.add(files + i + "." + ext);
			}
		}
		p.put("logs", str(p.get("logs")) + "Done.\n");
		p.put("status", "succeeded");
		p.put("completed_at", LocalDateTime.now().format(TIME));
		// predict_time is a fixed 0.5 seconds, not a measured time.
		p.putObject("metrics").put("predict_time", 0.5);
	}

	/**
	 * Accepts GET as well as POST, whereas the real cancel endpoint takes POST.
	 */
	@RequestMapping(path = "/replicate/v1/predictions/{id}/cancel", method = {RequestMethod.GET, RequestMethod.POST})
	public ResponseEntity<String> cancel(@PathVariable String id) {
		ObjectNode p = predictions.get(id);
		if (p == null) {
			return ResponseEntity.status(404).contentType(MediaType.APPLICATION_JSON).body(JSON.createObjectNode().put("detail", "Not found.").toString());
		}
		synchronized (p) {
			if (!"succeeded".equals(str(p.get("status")))) {
				p.put("status", "canceled");
				p.put("completed_at", LocalDateTime.now().format(TIME));
			}
		}
		return StubModel.json(p);
	}

	@GetMapping("/replicate/files/{id}/{file}")
	public ResponseEntity<byte[]> file(@PathVariable String id, @PathVariable String file) {
		ObjectNode p = predictions.get(id);
		if (p == null || !"succeeded".equals(str(p.get("status")))) {
			return ResponseEntity.notFound().build();
		}
		JsonNode input = p.path("input");
		int[] size = input.has("width") && input.has("height") ? new int[] {input.get("width").asInt(), input.get("height").asInt()}
				: StubMedia.aspect(input.path("aspect_ratio").asString("1:1"), input.path("megapixels").asDouble(1.0));
		int index = Integer.parseInt(file.substring(0, file.indexOf('.')));
		String prompt = str(input.get("prompt")) + (index == 0 ? "" : " #" + (index + 1)) + (input.has("seed") ? " seed " + input.get("seed") : "");
		String format = file.endsWith(".jpg") ? "jpeg" : "png";
		return ResponseEntity.ok().contentType(MediaType.parseMediaType("image/" + format))
				.body(StubMedia.encode(StubMedia.draw(prompt, size[0], size[1]), format));
	}

	/** The version id spells the model name in hex, so predictions find their model after a restart too. */
	private static String version(String model) {
		return HexFormat.of().formatHex(model.getBytes(StandardCharsets.UTF_8));
	}

	private static String model(String version) {
		try {
			String model = new String(HexFormat.of().parseHex(version), StandardCharsets.UTF_8);
			return model.matches("[\\w.-]+/[\\w.-]+") ? model : null;
		}
		catch (RuntimeException e) {
			return null;
		}
	}

	private static String base() {
		return ServletUriComponentsBuilder.fromCurrentContextPath().path("/replicate/v1").toUriString();
	}
}
