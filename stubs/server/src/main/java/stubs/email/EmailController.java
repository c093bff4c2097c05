/*
 * Records each email the app sends and answers the send and status-poll calls. Unlike the real
 * service, nothing is delivered, and the poll reports Succeeded at once for any id this instance
 * has received. GET /emails/sent is this server's own listing for checking what was sent and is
 * not part of the email service.
 */
package stubs.email;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

import tools.jackson.databind.JsonNode;

/**
 * Stands in for Azure Communication Services email as the EmailClient of
 * com.azure:azure-communication-email calls it: POST /emails:send answers 202 with an
 * Operation-Location, whose poll answers Succeeded. The access-key signature is not checked.
 * Every message received is kept in memory and listed at GET /emails/sent.
 */
@RestController
public class EmailController {

	private final List<Map<String, Object>> sent = new CopyOnWriteArrayList<>();

	@PostMapping("/emails:send")
	public ResponseEntity<?> send(@RequestParam(name = "api-version") String apiVersion, @RequestBody JsonNode message, HttpServletRequest request) {
		String id = UUID.randomUUID().toString();
		Map<String, Object> received = new LinkedHashMap<>();
		received.put("id", id);
		received.put("receivedAt", Instant.now().toString());
		received.put("senderAddress", message.path("senderAddress").asString(null));
		received.put("to", addresses(message.path("recipients").path("to")));
		received.put("cc", addresses(message.path("recipients").path("cc")));
		received.put("bcc", addresses(message.path("recipients").path("bcc")));
		received.put("replyTo", addresses(message.path("replyTo")));
		received.put("subject", message.path("content").path("subject").asString(null));
		received.put("plainText", message.path("content").path("plainText").asString(null));
		received.put("html", message.path("content").path("html").asString(null));
		List<Map<String, Object>> attachments = new ArrayList<>();
		for (JsonNode attachment : message.path("attachments")) {
			Map<String, Object> a = new LinkedHashMap<>();
			a.put("name", attachment.path("name").asString(null));
			a.put("contentType", attachment.path("contentType").asString(null));
			a.put("size", Base64.getDecoder().decode(attachment.path("contentInBase64").asString("")).length);
			attachments.add(a);
		}
		received.put("attachments", attachments);
		sent.add(received);
		// The SDK signs a Host header without the port, so the port is the one the request came in on.
		String operationLocation = ServletUriComponentsBuilder.fromCurrentContextPath().port(request.getLocalPort())
			.path("/emails/operations/{id}").queryParam("api-version", apiVersion).buildAndExpand(id).toUriString();
		return ResponseEntity.status(HttpStatus.ACCEPTED)
			.header("Operation-Location", operationLocation)
			.header("Retry-After", "1")
			.body(status(id, "Running"));
	}

	@GetMapping("/emails/operations/{id}")
	public ResponseEntity<?> operation(@PathVariable String id) {
		if (sent.stream().noneMatch(m -> m.get("id").equals(id))) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
				.body(Map.of("error", Map.of("code", "NotFound", "message", "No email operation " + id)));
		}
		return ResponseEntity.ok(status(id, "Succeeded"));
	}

	@GetMapping("/emails/sent")
	public List<Map<String, Object>> sent() {
		return sent;
	}

	private static Map<String, Object> status(String id, String status) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("id", id);
		result.put("status", status);
		result.put("error", null);
		return result;
	}

	private static List<String> addresses(JsonNode list) {
		List<String> result = new ArrayList<>();
		for (JsonNode address : list) {
			String displayName = address.path("displayName").asString(null);
			String email = address.path("address").asString(null);
			result.add(displayName == null || displayName.isBlank() ? email : displayName + " <" + email + ">");
		}
		return result;
	}
}
