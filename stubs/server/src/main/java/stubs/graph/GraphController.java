/*
 * Answers each Graph call from the meeting list read through StubUsers at every call, keeping only
 * meetings whose organizer or attendees match the token's oid claim, case ignored. Unlike Graph, a
 * meeting is one record whose daysAgo list becomes occurrences counted back from today. Each
 * occurrence starts at the record's local time in the server's zone. Transcripts are created at
 * the end of their occurrence.
 */
package stubs.graph;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

import stubs.signin.StubUsers;

/**
 * Stands in for Microsoft Graph v1.0 (base URL {server}/graph/v1.0): the Teams calls the app
 * makes with the signed-in user's token (calendar view, online meetings, their transcripts and
 * the transcript content) and with an app-only token (getAllTranscripts), served from
 * data/meetings.json. Tokens are the ones the sign-in stand-in and the app-only token endpoint
 * issue; a missing or invalid one gets 401.
 */
@RestController
@RequestMapping("/graph/v1.0")
public class GraphController {

	private static final DateTimeFormatter EVENT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
	private static final Pattern JOIN_URL_FILTER = Pattern.compile("(?i)joinWebUrl\\s+eq\\s+'(.*)'");
	private static final Pattern FUNCTION_ARGUMENT = Pattern.compile("(\\w+)=('?)([^,')]*)\\2");

	record Transcript(String id, int daysAgo, String vtt) {
	}

	record Meeting(String id, String subject, String joinWebUrl, String organizer, List<String> attendees, String time, int minutes,
			List<Integer> daysAgo, List<Transcript> transcripts) {

		OffsetDateTime start(int days) {
			return LocalDate.now().minusDays(days).atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toOffsetDateTime();
		}

		OffsetDateTime end(int days) {
			return start(days).plusMinutes(minutes);
		}

		int firstDaysAgo() {
			return daysAgo.stream().max(Integer::compare).orElse(0);
		}

		boolean hasMember(String oid) {
			return organizer.equalsIgnoreCase(oid) || attendees.stream().anyMatch(oid::equalsIgnoreCase);
		}
	}

	record Meetings(List<Meeting> meetings) {
	}

	private final StubUsers users;
	private final JwtDecoder jwtDecoder;

	public GraphController(StubUsers users, JwtDecoder jwtDecoder) {
		this.users = users;
		this.jwtDecoder = jwtDecoder;
	}

	/**
	 * The Prefer: outlook.timezone header is not read, so times are always given in UTC. Graph
	 * uses UTC only when no such header asks for another zone.
	 */
	@GetMapping("/me/calendarView")
	public ResponseEntity<?> calendarView(@RequestHeader(name = "Authorization", required = false) String authorization,
			@RequestParam String startDateTime, @RequestParam String endDateTime,
			@RequestParam(name = "$top", defaultValue = "10") int top, @RequestParam(name = "$skip", defaultValue = "0") int skip,
			@RequestParam(name = "$select", required = false) String select) {
		Optional<String> oid = userOid(authorization);
		if (oid.isEmpty()) {
			return unauthorized();
		}
		OffsetDateTime from = parseTime(startDateTime);
		OffsetDateTime to = parseTime(endDateTime);
		List<Map<String, Object>> events = new ArrayList<>();
		for (Meeting meeting : meetings()) {
			if (!meeting.hasMember(oid.get())) {
				continue;
			}
			for (int days : meeting.daysAgo()) {
				if (meeting.end(days).isAfter(from) && meeting.start(days).isBefore(to)) {
					events.add(event(meeting, days));
				}
			}
		}
		events.sort(Comparator.comparing(e -> (String) ((Map<?, ?>) e.get("start")).get("dateTime")));
		Map<String, Object> body = collection(events.stream().skip(skip).limit(top).map(e -> selected(e, select)).toList());
		if (skip + top < events.size()) {
			body.put("@odata.nextLink", ServletUriComponentsBuilder.fromCurrentRequest().replaceQueryParam("$skip", skip + top).build().toUriString());
		}
		return ResponseEntity.ok(body);
	}

	@GetMapping("/me/onlineMeetings")
	public ResponseEntity<?> onlineMeetings(@RequestHeader(name = "Authorization", required = false) String authorization,
			@RequestParam(name = "$filter", required = false) String filter, @RequestParam(name = "$select", required = false) String select) {
		Optional<String> oid = userOid(authorization);
		if (oid.isEmpty()) {
			return unauthorized();
		}
		Matcher joinUrl = JOIN_URL_FILTER.matcher(filter == null ? "" : filter);
		if (!joinUrl.matches()) {
			return error(HttpStatus.BAD_REQUEST, "InvalidArgument", "Filter on JoinWebUrl is required");
		}
		String url = joinUrl.group(1).replace("''", "'");
		return ResponseEntity.ok(collection(meetings().stream()
			.filter(m -> m.hasMember(oid.get()) && m.joinWebUrl().equals(url))
			.map(m -> selected(onlineMeeting(m), select))
			.toList()));
	}

	@GetMapping("/me/onlineMeetings/{meetingId}")
	public ResponseEntity<?> onlineMeeting(@RequestHeader(name = "Authorization", required = false) String authorization,
			@PathVariable String meetingId, @RequestParam(name = "$select", required = false) String select) {
		Optional<String> oid = userOid(authorization);
		if (oid.isEmpty()) {
			return unauthorized();
		}
		return meeting(oid.get(), meetingId)
			.<ResponseEntity<?>>map(m -> ResponseEntity.ok(selected(onlineMeeting(m), select)))
			.orElseGet(GraphController::notFound);
	}

	@GetMapping("/me/onlineMeetings/{meetingId}/transcripts")
	public ResponseEntity<?> transcripts(@RequestHeader(name = "Authorization", required = false) String authorization,
			@PathVariable String meetingId) {
		Optional<String> oid = userOid(authorization);
		if (oid.isEmpty()) {
			return unauthorized();
		}
		return meeting(oid.get(), meetingId)
			.<ResponseEntity<?>>map(m -> ResponseEntity.ok(collection(m.transcripts().stream().map(t -> transcript(m, t)).toList())))
			.orElseGet(GraphController::notFound);
	}

	@GetMapping("/me/onlineMeetings/{meetingId}/transcripts/{transcriptId}/content")
	public ResponseEntity<?> transcriptContent(@RequestHeader(name = "Authorization", required = false) String authorization,
			@PathVariable String meetingId, @PathVariable String transcriptId) {
		Optional<String> oid = userOid(authorization);
		if (oid.isEmpty()) {
			return unauthorized();
		}
		return meeting(oid.get(), meetingId)
			.flatMap(m -> m.transcripts().stream().filter(t -> t.id().equals(transcriptId)).findFirst())
			.<ResponseEntity<?>>map(t -> ResponseEntity.ok().contentType(MediaType.parseMediaType("text/vtt;charset=UTF-8")).body(t.vtt()))
			.orElseGet(GraphController::notFound);
	}

	/**
	 * users/{id}/onlineMeetings/getAllTranscripts(meetingOrganizerUserId='..',startDateTime=..,endDateTime=..):
	 * the transcripts of the meetings the user organised, created within the range.
	 */
	@GetMapping("/users/{userId}/onlineMeetings/{function}")
	public ResponseEntity<?> allTranscripts(@RequestHeader(name = "Authorization", required = false) String authorization,
			@PathVariable String userId, @PathVariable String function) {
		// Any token the decoder accepts is taken here, delegated ones included, and its roles
		// claim is not checked. Graph serves getAllTranscripts only to app-only tokens that hold
		// an application permission.
		if (token(authorization).isEmpty()) {
			return unauthorized();
		}
		if (!function.startsWith("getAllTranscripts(")) {
			return notFound();
		}
		Map<String, String> arguments = new LinkedHashMap<>();
		Matcher argument = FUNCTION_ARGUMENT.matcher(function.substring("getAllTranscripts(".length()));
		while (argument.find()) {
			arguments.put(argument.group(1), URLDecoder.decode(argument.group(3).replace("+", "%2B"), StandardCharsets.UTF_8));
		}
		// Graph requires meetingOrganizerUserId. Here a missing one falls back to the user id in
		// the path, and a missing start or end leaves that side of the range open.
		String organizer = arguments.getOrDefault("meetingOrganizerUserId", userId);
		OffsetDateTime from = Optional.ofNullable(arguments.get("startDateTime")).map(GraphController::parseTime).orElse(OffsetDateTime.MIN);
		OffsetDateTime to = Optional.ofNullable(arguments.get("endDateTime")).map(GraphController::parseTime).orElse(OffsetDateTime.MAX);
		List<Map<String, Object>> transcripts = new ArrayList<>();
		for (Meeting meeting : meetings()) {
			if (!meeting.organizer().equalsIgnoreCase(organizer)) {
				continue;
			}
			for (Transcript transcript : meeting.transcripts()) {
				OffsetDateTime created = meeting.end(transcript.daysAgo());
				if (!created.isBefore(from) && !created.isAfter(to)) {
					transcripts.add(transcript(meeting, transcript));
				}
			}
		}
		return ResponseEntity.ok(collection(transcripts));
	}

	private List<Meeting> meetings() {
		return users.read("meetings.json", Meetings.class).meetings();
	}

	private Optional<Meeting> meeting(String oid, String meetingId) {
		return meetings().stream().filter(m -> m.id().equals(meetingId) && m.hasMember(oid)).findFirst();
	}

	private Map<String, Object> event(Meeting meeting, int days) {
		boolean series = meeting.daysAgo().size() > 1;
		Map<String, Object> event = new LinkedHashMap<>();
		event.put("id", meeting.id() + "-" + days);
		event.put("subject", meeting.subject());
		event.put("start", Map.of("dateTime", EVENT_TIME.format(meeting.start(days).atZoneSameInstant(ZoneOffset.UTC)), "timeZone", "UTC"));
		event.put("end", Map.of("dateTime", EVENT_TIME.format(meeting.end(days).atZoneSameInstant(ZoneOffset.UTC)), "timeZone", "UTC"));
		event.put("isOnlineMeeting", true);
		event.put("organizer", Map.of("emailAddress", emailAddress(meeting.organizer())));
		event.put("recurrence", null);
		event.put("type", series ? "occurrence" : "singleInstance");
		event.put("seriesMasterId", series ? meeting.id() + "-series" : null);
		event.put("onlineMeeting", Map.of("joinUrl", meeting.joinWebUrl()));
		return event;
	}

	private Map<String, Object> onlineMeeting(Meeting meeting) {
		Map<String, Object> participants = new LinkedHashMap<>();
		participants.put("organizer", participant(meeting.organizer(), "organizer"));
		participants.put("attendees", meeting.attendees().stream().map(oid -> participant(oid, "attendee")).toList());
		Map<String, Object> onlineMeeting = new LinkedHashMap<>();
		onlineMeeting.put("id", meeting.id());
		onlineMeeting.put("subject", meeting.subject());
		onlineMeeting.put("joinWebUrl", meeting.joinWebUrl());
		// creationDateTime is made up as one day before the earliest occurrence, while Graph
		// reports when the meeting was actually created.
		onlineMeeting.put("creationDateTime", utc(meeting.start(meeting.firstDaysAgo()).minusDays(1)));
		onlineMeeting.put("startDateTime", utc(meeting.start(meeting.firstDaysAgo())));
		onlineMeeting.put("endDateTime", utc(meeting.end(meeting.firstDaysAgo())));
		onlineMeeting.put("participants", participants);
		return onlineMeeting;
	}

	private Map<String, Object> transcript(Meeting meeting, Transcript transcript) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("id", transcript.id());
		result.put("meetingId", meeting.id());
		result.put("callId", meeting.id() + "-" + transcript.daysAgo());
		result.put("createdDateTime", utc(meeting.end(transcript.daysAgo())));
		result.put("endDateTime", utc(meeting.end(transcript.daysAgo())));
		// tenantId is the fixed "stub-tenant", here and for participants, while Graph gives the
		// real tenant's ID.
		result.put("meetingOrganizer", Map.of("user", Map.of("id", meeting.organizer(), "tenantId", "stub-tenant")));
		return result;
	}

	private Map<String, Object> participant(String oid, String role) {
		var user = users.byOid(oid);
		Map<String, Object> identityUser = new LinkedHashMap<>();
		identityUser.put("id", oid);
		identityUser.put("displayName", user.map(StubUsers.User::name).orElse(null));
		identityUser.put("tenantId", "stub-tenant");
		Map<String, Object> participant = new LinkedHashMap<>();
		participant.put("upn", user.map(StubUsers.User::email).orElse(oid));
		participant.put("role", role);
		participant.put("identity", Map.of("user", identityUser));
		return participant;
	}

	private Map<String, Object> emailAddress(String oid) {
		var user = users.byOid(oid);
		return Map.of("name", user.map(StubUsers.User::name).orElse(oid), "address", user.map(StubUsers.User::email).orElse(oid));
	}

	private static Map<String, Object> collection(List<?> values) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("value", values);
		return body;
	}

	/** $select keeps the listed properties and the id, as Graph does. */
	private static Map<String, Object> selected(Map<String, Object> entity, String select) {
		if (select == null || select.isBlank()) {
			return entity;
		}
		List<String> names = Arrays.stream(select.split(",")).map(String::trim).toList();
		Map<String, Object> result = new LinkedHashMap<>();
		entity.forEach((name, value) -> {
			if (name.equals("id") || names.contains(name)) {
				result.put(name, value);
			}
		});
		return result;
	}

	private static String utc(OffsetDateTime time) {
		return time.atZoneSameInstant(ZoneOffset.UTC).toOffsetDateTime().toString();
	}

	/** A '+' of an offset may arrive decoded as a space. */
	private static OffsetDateTime parseTime(String value) {
		return OffsetDateTime.parse(value.trim().replace(' ', '+'));
	}

	private Optional<Jwt> token(String authorization) {
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			return Optional.empty();
		}
		try {
			return Optional.of(jwtDecoder.decode(authorization.substring("Bearer ".length()).trim()));
		} catch (JwtException e) {
			return Optional.empty();
		}
	}

	/** The signed-in user of a delegated token; app-only tokens have none. */
	private Optional<String> userOid(String authorization) {
		return token(authorization).map(jwt -> jwt.getClaimAsString("oid"));
	}

	private static ResponseEntity<?> unauthorized() {
		return error(HttpStatus.UNAUTHORIZED, "InvalidAuthenticationToken", "Access token is empty, invalid or expired.");
	}

	private static ResponseEntity<?> notFound() {
		return error(HttpStatus.NOT_FOUND, "NotFound", "The requested resource was not found.");
	}

	private static ResponseEntity<?> error(HttpStatus status, String code, String message) {
		return ResponseEntity.status(status).body(Map.of("error", Map.of("code", code, "message", message)));
	}
}
