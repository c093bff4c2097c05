/*
 * Reads a signed-in user's Teams meetings and transcripts from Microsoft Graph for a date range.
 * Transcripts come first, through a raw HTTP call made with an app-only token; their meeting ids
 * then drive per-meeting lookups made with the user's own delegated token. A single calendar-view
 * query, grouped by join URL, adds recurrence data to each meeting. Three expiring caches hold
 * Graph clients by token, transcript lists by user and range, and built meetings by id and range.
 * Runtime failures go through one handler that turns them into AuthenticationRequiredException or
 * GraphClientException.
 */
package fi.valnotia.ai.vaadin.cs.teams.service;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.ClientCertificateCredential;
import com.microsoft.graph.core.authentication.AzureIdentityAuthenticationProvider;
import com.microsoft.graph.models.DateTimeTimeZone;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.EventCollectionResponse;
import com.microsoft.graph.models.MeetingParticipantInfo;
import com.microsoft.graph.models.MeetingParticipants;
import com.microsoft.graph.models.OnlineMeeting;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.ai.vaadin.cs.teams.model.Meeting;
import fi.valnotia.ai.vaadin.cs.teams.model.TranscriptInfo;
import fi.valnotia.basics.spring.http.LoggingHttpClient;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.utils.collection.ExpiringMap;
import fi.valnotia.utils.parse.ParseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

@Service
public class MicrosoftGraphService {

    private static final Logger LOG = LoggerFactory.getLogger(MicrosoftGraphService.class);

    /**
     * Wraps a plain JDK client with a 30-second connect timeout in LoggingHttpClient; only
     * CustomGraphRequest sends through it, while SDK calls use their own request adapter.
     */
    private final HttpClient httpClient;

    private final OAuth2AuthorizedClientService authorizedClientService;
    /**
     * Used only for the transcript query; CustomGraphRequest compares against this exact instance
     * to decide it needs the app-only token.
     */
    private final GraphServiceClient appOnlyGraphClient;
    private final ClientCertificateCredential appOnlyCredential;
    /**
     * Graph root without the API version, e.g. https://graph.microsoft.com.
     */
    private final String graphBaseUrl;

    /**
     * Keyed by the raw delegated access token, so a refreshed token gets a new client and an entry
     * is dropped after ten minutes.
     */
    private final ExpiringMap<String, GraphServiceClient> clientCache = new ExpiringMap<>(Duration.ofMinutes(10));

    /**
     * Keyed by "userId_from_to"; empty lists are stored too, so a range with no transcripts is not
     * queried again for fifteen minutes.
     */
    private final ExpiringMap<String, List<TranscriptInfo>> transcriptCache = new ExpiringMap<>(Duration.ofMinutes(15), 1000);

    /**
     * Meetings are cached for an hour under the meeting id and date range, so the recurrence data
     * computed on first fetch for that range stays fixed until the entry expires.
     */
    private final ExpiringMap<String, Meeting> meetingCache = new ExpiringMap<>(Duration.ofHours(1), 5000);
    
    public MicrosoftGraphService(OAuth2AuthorizedClientService authorizedClientService, GraphServiceClient appOnlyGraphClient, ClientCertificateCredential appOnlyCredential, MessageLogService messageLogService,
            @Value("${microsoft.graph.base-url:https://graph.microsoft.com}") String graphBaseUrl) {
        this.authorizedClientService = authorizedClientService;
        this.graphBaseUrl = graphBaseUrl;
        this.appOnlyGraphClient = appOnlyGraphClient;
        this.appOnlyCredential = appOnlyCredential;
        this.httpClient = new LoggingHttpClient(messageLogService, HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build());
    }

    /**
     * Both lists are returned together, so callers can match transcripts to meetings by meetingId
     * without another Graph call.
     */
    public record MeetingsAndTranscriptsResult(List<Meeting> meetings, List<TranscriptInfo> transcripts) {}

    /**
     * Summary of every calendar event sharing one join URL. Type, series id and subject come from
     * the first grouped event, and the times are the earliest start and the latest end across the
     * group.
     */
    private record CalendarEventInfo(String eventType, String seriesMasterId, String subject, OffsetDateTime startTime, OffsetDateTime endTime, int occurrenceCount) {
        boolean isRecurring() {
            // A series master or occurrence counts, and so does any event carrying a series master
            // id. A single-instance event with no series id does not count.
            return "seriesMaster".equalsIgnoreCase(eventType) ||
                   "occurrence".equalsIgnoreCase(eventType) ||
                   seriesMasterId != null;
        }
    }

    /**
     * Transcripts decide which meetings are loaded, so a meeting with no transcript in the range
     * is never returned even if it is on the calendar.
     */
    public MeetingsAndTranscriptsResult fetchOnlineMeetings(LocalDate fromDate, LocalDate toDate) throws AuthenticationRequiredException, GraphClientException {
        try {
            LOG.info("Fetching online meetings from {} to {}", fromDate, toDate);
            // Building the client first makes a missing or expiring user session fail before any
            // transcript work starts.
            GraphServiceClient graphClient = getGraphClient();
            List<TranscriptInfo> transcripts = getTranscripts(fromDate, toDate);
            if (transcripts.isEmpty()) {
                LOG.info("No transcripts found in date range, no meetings to fetch");
                return new MeetingsAndTranscriptsResult(List.of(), List.of());
            }
            LOG.debug("Found transcripts: {}", transcripts);
            // A meeting with several transcripts, for example three recordings, appears once here,
            // so it is fetched once.
            Set<String> uniqueMeetingIds = transcripts.stream()
                    .map(TranscriptInfo::meetingId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            LOG.info("Found {} unique meetings with transcripts", uniqueMeetingIds.size());
            // One calendar query serves every meeting in the loop instead of one calendar lookup
            // per meeting.
            Map<String, CalendarEventInfo> calendarEventsByJoinUrl = fetchCalendarEventsInBulk(graphClient, fromDate, toDate);
            LOG.info("Fetched {} calendar events in bulk for recurring meeting detection", calendarEventsByJoinUrl.size());
            List<Meeting> meetings = new ArrayList<>();
            int cacheHits = 0;
            int cacheMisses = 0;
            for (String meetingId : uniqueMeetingIds) {
                try {
                    // Example key: "<meetingId>_<fromDate>_<toDate>". The same meeting asked for
                    // with a different range is cached separately, because its occurrence span and
                    // count depend on the range.
                    String meetingCacheKey = meetingId + "_" + fromDate + "_" + toDate;
                    Meeting cachedMeeting = meetingCache.get(meetingCacheKey);
                    if (cachedMeeting != null) {
                        meetings.add(cachedMeeting);
                        cacheHits++;
                        continue;
                    }
                    Meeting meeting = fetchMeetingById(graphClient, meetingId, calendarEventsByJoinUrl);
                    if (meeting != null) {
                        // The calendar fetch returns an empty map when it fails or finds nothing.
                        // Skipping the cache in that case keeps a meeting marked non-recurring
                        // from being stored for a whole hour.
                        if (!calendarEventsByJoinUrl.isEmpty()) {
                            meetingCache.put(meetingCacheKey, meeting);
                        }
                        meetings.add(meeting);
                        cacheMisses++;
                    }
                } catch (RuntimeException e) {
                    LOG.warn("Failed to fetch meeting details for ID {}", meetingId, e);
                }
            }
            LOG.info("Successfully fetched {} meetings with transcripts (cache hits: {}, misses: {})",
                    meetings.size(), cacheHits, cacheMisses);
            LOG.debug("Returning\nMeetings:{}\n\nTranscripts:{}", meetings, transcripts);
            return new MeetingsAndTranscriptsResult(meetings, transcripts);
        } catch (AuthenticationRequiredException e) {
            throw e;
        } catch (RuntimeException e) {
            // handleGraphApiException always throws, so the return below is reached in no case and
            // only completes the method.
            handleGraphApiException(e, "fetch online meetings");
            return new MeetingsAndTranscriptsResult(List.of(), List.of());
        }
    }

    /**
     * Returns null when Graph returns nothing or throws, and the caller then leaves the meeting
     * out. Recurrence fields fall back to the meeting's own times and a count of 1 unless the
     * calendar map marks it recurring.
     */
    private Meeting fetchMeetingById(GraphServiceClient graphClient, String meetingId, Map<String, CalendarEventInfo> calendarEventsByJoinUrl) {
        try {
            OnlineMeeting onlineMeeting = graphClient
                    .me()
                    .onlineMeetings()
                    .byOnlineMeetingId(meetingId)
                    .get();
            if (onlineMeeting == null) {
                LOG.debug("Meeting not found for ID: {}", meetingId);
                return null;
            }
            String subject = onlineMeeting.getSubject() != null ? onlineMeeting.getSubject() : "Untitled Meeting";
            String joinUrl = onlineMeeting.getJoinWebUrl();
            var startTime = onlineMeeting.getStartDateTime() != null ? onlineMeeting.getStartDateTime() : null;
            var endTime = onlineMeeting.getEndDateTime() != null ? onlineMeeting.getEndDateTime() : null;
            // The lookup needs an exact join URL match between the online meeting and the calendar
            // event's onlineMeeting.joinUrl.
            CalendarEventInfo calendarInfo = calendarEventsByJoinUrl.get(joinUrl);
            boolean isRecurring = checkIfMeetingIsRecurring(joinUrl, calendarEventsByJoinUrl);
            var firstOccurrenceStart = startTime;
            var lastOccurrenceEnd = endTime;
            int occurrenceCount = 1;
            // For a recurring meeting the span covers only occurrences inside the queried range.
            // Example: four weekly occurrences in the range give occurrenceCount 4, the first
            // one's start and the last one's end.
            if (isRecurring && calendarInfo != null) {
                firstOccurrenceStart = calendarInfo.startTime() != null ? calendarInfo.startTime() : startTime;
                lastOccurrenceEnd = calendarInfo.endTime() != null ? calendarInfo.endTime() : endTime;
                occurrenceCount = calendarInfo.occurrenceCount();
            }
            return new Meeting(
                    meetingId,
                    subject,
                    startTime,
                    endTime,
                    joinUrl,
                    isRecurring,
                    firstOccurrenceStart,
                    lastOccurrenceEnd,
                    occurrenceCount
            );
        } catch (RuntimeException e) {
            LOG.debug("Error fetching meeting by ID {}: {}", meetingId, e.getMessage());
            return null;
        }
    }

    /**
     * Gives a client that calls Graph with the current user's delegated token; getOrLoad builds
     * one only when no cached client exists for that token string.
     */
    private GraphServiceClient getGraphClient() throws AuthenticationRequiredException, GraphClientException {
        try {
            String currentAccessToken = getCurrentAccessToken();
            return clientCache.getOrLoad(currentAccessToken, () -> {
                // The token is attached only for the allowed host, so the configured Graph host is named.
                GraphServiceClient client = new GraphServiceClient(new AzureIdentityAuthenticationProvider(
                        new AccessTokenCredential(currentAccessToken), new String[] { URI.create(graphBaseUrl).getHost() }));
                // The configured root gets "/v1.0" appended, matching the URL built by hand for
                // the transcript request.
                client.getRequestAdapter().setBaseUrl(graphBaseUrl + "/v1.0");
                return client;
            });
        } catch (RuntimeException e) {
            // Runtime failures while building the client surface as GraphClientException.
            throw new GraphClientException("Failed to create Graph client", e);
        }
    }

    /**
     * Never fails with a runtime error: any problem is logged and an empty map comes back, which
     * fetchOnlineMeetings reads as "no recurrence data".
     */
    private Map<String, CalendarEventInfo> fetchCalendarEventsInBulk(GraphServiceClient graphClient, LocalDate fromDate, LocalDate toDate) throws AuthenticationRequiredException {
        try {
            // Both bounds use the server's current UTC offset. The end is midnight after toDate,
            // so the whole last day is included; fromDate and toDate both on day D give [D 00:00,
            // D+1 00:00).
            var startDateTime = fromDate.atStartOfDay().atOffset(OffsetDateTime.now().getOffset());
            var endDateTime = toDate.plusDays(1).atStartOfDay().atOffset(OffsetDateTime.now().getOffset());
            LOG.debug("Fetching calendar events from {} to {}", startDateTime, endDateTime);
            EventCollectionResponse events = graphClient
                    .me()
                    .calendarView()
                    .get(requestConfiguration -> {
                        // withNano(0) drops fractional seconds. At midnight
                        // OffsetDateTime.toString prints only hours and minutes plus the offset,
                        // for example "T00:00+02:00".
                        requestConfiguration.queryParameters.startDateTime = startDateTime.withNano(0).toString();
                        requestConfiguration.queryParameters.endDateTime = endDateTime.withNano(0).toString();
                        // Asks for up to 600 events, and only the value list of this one response
                        // is read.
                        requestConfiguration.queryParameters.top = 600;
                        requestConfiguration.queryParameters.select = new String[]{"id", "subject", "start", "end", "isOnlineMeeting", "organizer", "recurrence", "type", "seriesMasterId", "onlineMeeting"};
                    });
            if (events != null && events.getValue() != null) {
                // Needs the signed-in OAuth2 user; its email is the filter for events the user
                // organized.
                UserInfo userInfo = getCurrentUserInfo();
                Map<String, List<Event>> groupedEvents = new HashMap<>();
                for (Event event : events.getValue()) {
                    String organizerEmail = parseOrganizer(event.getOrganizer());
                    // Keeps only events the current user organized that carry a join URL. If the
                    // principal has no email attribute, equalsIgnoreCase(null) is false and
                    // nothing is kept.
                    if (organizerEmail != null &&
                        organizerEmail.equalsIgnoreCase(userInfo.email) &&
                        event.getOnlineMeeting() != null &&
                        event.getOnlineMeeting().getJoinUrl() != null) {
                        String joinUrl = event.getOnlineMeeting().getJoinUrl();
                        // Every occurrence of a series shares the join URL, so a weekly series
                        // shows up here as one key holding a list of events.
                        groupedEvents.computeIfAbsent(joinUrl, k -> new ArrayList<>()).add(event);
                    }
                }
                Map<String, CalendarEventInfo> result = new HashMap<>();
                for (Map.Entry<String, List<Event>> entry : groupedEvents.entrySet()) {
                    String joinUrl = entry.getKey();
                    List<Event> occurrences = entry.getValue();
                    // Lists are only created when an event is added, so this branch is never taken
                    // in practice.
                    if (occurrences.isEmpty()) {
                        continue;
                    }
                    Event firstEvent = occurrences.get(0);
                    String eventType = firstEvent.getType() != null ? firstEvent.getType().toString() : null;
                    String seriesMasterId = firstEvent.getSeriesMasterId();
                    String subject = firstEvent.getSubject();
                    OffsetDateTime earliestStart = null;
                    OffsetDateTime latestEnd = null;
                    for (Event event : occurrences) {
                        OffsetDateTime eventStart = parseEventDateTime(event.getStart());
                        OffsetDateTime eventEnd = parseEventDateTime(event.getEnd());
                        // Events whose start or end cannot be parsed are skipped here but still
                        // count toward occurrences.size().
                        if (eventStart != null && (earliestStart == null || eventStart.isBefore(earliestStart))) {
                            earliestStart = eventStart;
                        }
                        if (eventEnd != null && (latestEnd == null || eventEnd.isAfter(latestEnd))) {
                            latestEnd = eventEnd;
                        }
                    }
                    result.put(joinUrl, new CalendarEventInfo(eventType, seriesMasterId, subject, earliestStart, latestEnd, occurrences.size()));
                }
                LOG.debug("Fetched {} calendar events with online meeting info", result.size());
                return result;
            }
        } catch (RuntimeException e) {
            LOG.warn("Failed to fetch calendar events in bulk: {}", e.getMessage());
        }
        return new HashMap<>();
    }

    /**
     * Calendar times arrive as local date-time text plus a zone name, not as ISO offsets, so they
     * are rebuilt before comparison.
     */
    private static OffsetDateTime parseEventDateTime(DateTimeTimeZone dateTime) {
        if (dateTime == null || dateTime.getDateTime() == null) {
            return null;
        }
        try {
            String dateTimeStr = dateTime.getDateTime();
            // This keeps the first 19 characters, the "yyyy-MM-ddTHH:mm:ss" part, and places it in
            // the event's own time zone, UTC when none is given. A shorter string or an unknown
            // zone throws and yields null.
            String timeZone = dateTime.getTimeZone() != null ? dateTime.getTimeZone() : "UTC";
            return LocalDateTime.parse(dateTimeStr.substring(0, 19)).atZone(ZoneId.of(timeZone)).toOffsetDateTime();
        } catch (Exception e) {
            LOG.warn("Failed to parse event date time: {}", dateTime.getDateTime(), e);
            return null;
        }
    }

    /**
     * Returns the organizer's address, or null if any link of recipient → email address → address
     * is missing.
     */
    private static String parseOrganizer(Recipient recipient) {
        if (recipient != null && recipient.getEmailAddress() != null && recipient.getEmailAddress().getAddress() != null) {
            return recipient.getEmailAddress().getAddress();
        }
        return null;
    }

    /**
     * True only when the calendar map holds an event for this exact join URL and that event
     * reports recurrence. A null or blank URL, or no match, gives false.
     */
    private boolean checkIfMeetingIsRecurring(String joinUrl, Map<String, CalendarEventInfo> calendarEventsByJoinUrl) {
        if (joinUrl == null || joinUrl.isBlank() || calendarEventsByJoinUrl == null) {
            return false;
        }
        CalendarEventInfo eventInfo = calendarEventsByJoinUrl.get(joinUrl);
        if (eventInfo != null) {
            boolean isRecurring = eventInfo.isRecurring();
            if (isRecurring) {
                LOG.debug("Meeting '{}' is recurring (type: {}, seriesMasterId: {})",
                    eventInfo.subject, eventInfo.eventType, eventInfo.seriesMasterId);
            }
            return isRecurring;
        } else {
            LOG.debug("No calendar event found for join URL, assuming non-recurring");
            return false;
        }
    }

    /**
     * Blank or null ids give null without any Graph call. Otherwise the content is read in full as
     * UTF-8 text in WebVTT format.
     */
    public String fetchTranscriptContent(String onlineMeetingId, String transcriptId) throws AuthenticationRequiredException, GraphClientException {
        if (onlineMeetingId == null || onlineMeetingId.trim().isEmpty() || transcriptId == null || transcriptId.trim().isEmpty()) {
            return null;
        }
        try {
            GraphServiceClient graphClient = getGraphClient();
            try (InputStream transcriptContent = graphClient
                    .me()
                    .onlineMeetings()
                    .byOnlineMeetingId(onlineMeetingId)
                    .transcripts()
                    .byCallTranscriptId(transcriptId)
                    .content()
                    .get(requestConfiguration -> 
                        requestConfiguration.headers.add("Accept", "text/vtt"))) {
                if (transcriptContent == null) {
                    return null;
                }
                // The whole stream is read into memory; try-with-resources closes it afterwards,
                // including on a read error.
                return new String(transcriptContent.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (AuthenticationRequiredException e) {
            throw e;
        } catch (IOException e) {
            LOG.error("IO error reading transcript content for transcript: {}", transcriptId, e);
            throw new GraphClientException("Failed to read transcript content", e);
        } catch (RuntimeException e) {
            handleGraphApiException(e, "fetch transcript content for transcript: %s".formatted(transcriptId));
            return null;
        }
    }

    /**
     * Only transcripts of meetings the current user organized are listed, because the user's
     * object id is both the path user and meetingOrganizerUserId. A null bound or from after to
     * gives an empty list with no call.
     */
    private List<TranscriptInfo> getTranscripts(LocalDate fromDate, LocalDate toDate) throws AuthenticationRequiredException, GraphClientException {
        if (fromDate == null || toDate == null) {
            return List.of();
        }
        if (fromDate.isAfter(toDate)) {
            return List.of();
        }
        UserInfo userInfo = getCurrentUserInfo();
        // The cache is checked before any network call, so a repeat request for the same user and
        // range within fifteen minutes gets the stored list.
        String cacheKey = userInfo.id + "_" + fromDate + "_" + toDate;
        List<TranscriptInfo> cachedResult = transcriptCache.get(cacheKey);
        if (cachedResult != null) {
            return cachedResult;
        }
        try {
            LOG.info("Fetching transcripts for date range {} - {}", fromDate, toDate);
            var startDateTime = fromDate.atStartOfDay().atOffset(OffsetDateTime.now().getOffset());
            var endDateTime = toDate.plusDays(1).atStartOfDay().atOffset(OffsetDateTime.now().getOffset());
            String requestUrl = buildBulkTranscriptUrl(userInfo.id(), startDateTime, endDateTime);
            // getAllTranscripts is reached through a hand-built request on appOnlyGraphClient, so
            // the app-only certificate credential supplies the token, not the user's session.
            CustomGraphRequest customRequest = new CustomGraphRequest(appOnlyGraphClient, graphBaseUrl + "/v1.0" + requestUrl);
            String responseBody = customRequest.get();
            // A 404 from CustomGraphRequest arrives here as null and is cached as an empty list.
            if (responseBody == null || responseBody.trim().isEmpty()) {
                LOG.info("No transcripts found for date range {} - {}", fromDate, toDate);
                transcriptCache.put(cacheKey, List.of());
                return List.of();
            }
            List<TranscriptInfo> transcripts = parseBulkTranscriptResponse(responseBody);
            if (transcripts != null && !transcripts.isEmpty()) {
                transcriptCache.put(cacheKey, transcripts);
                return transcripts;
            } else {
                LOG.info("No transcripts found for date range {} - {}", fromDate, toDate);
                transcriptCache.put(cacheKey, List.of());
                return List.of();
            }
        } catch (AuthenticationRequiredException e) {
            throw e;
        } catch (RuntimeException e) {
            // The error is logged here and logged again by handleGraphApiException, which then
            // throws.
            LOG.error("Failed to fetch bulk transcripts using app-only client", e);
            handleGraphApiException(e, "fetch bulk transcripts");
            return List.of();
        }
    }

    /**
     * Holds a client reference and a full URL; get() picks the token source from that reference
     * and sends one GET through the logging HTTP client.
     */
    private class CustomGraphRequest {
        private final GraphServiceClient graphClient;
        private final String requestUrl;

        public CustomGraphRequest(GraphServiceClient graphClient, String requestUrl) {
            this.graphClient = graphClient;
            this.requestUrl = requestUrl;
        }

        public String get() throws GraphClientException, AuthenticationRequiredException {
            try {
                LOG.info("Executing custom Graph request to: {}", requestUrl);
                String accessToken = getAccessToken(graphClient);
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .header("Authorization", "Bearer " + accessToken)
                        .header("Content-Type", "application/json")
                        .GET()
                        .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // Status mapping: 200 returns the body, 401 asks for sign-in, 404 returns null,
                // and any other status, such as 403 or 500, raises GraphClientException with the
                // code.
                if (response.statusCode() == 200) {
                    return response.body();
                } else if (response.statusCode() == 401) {
                    LOG.error("Unauthorized (401) response from Graph API");
                    throw new AuthenticationRequiredException("Your session has expired. Please sign in again to continue accessing Teams meetings and transcripts.");
                } else if (response.statusCode() == 404) {
                    LOG.info("No transcripts found (404) - this is normal if no meetings have transcripts in the date range");
                    return null;
                } else {
                    LOG.warn("Custom Graph request failed with status: {} - {}", response.statusCode(), response.body());
                    throw new GraphClientException("Request failed with status: %s".formatted(response.statusCode()));
                }
            } catch (AuthenticationRequiredException e) {
                throw e;
            } catch (IOException | InterruptedException e) {
                LOG.error("Network error executing Graph request", e);
                throw new GraphClientException("Failed to execute custom Graph request", e);
            }
        }

        private String getAccessToken(GraphServiceClient client) throws GraphClientException, AuthenticationRequiredException {
            // Reference comparison: only the injected app-only instance takes the certificate
            // path; any other client uses the signed-in user's token.
            if (client == appOnlyGraphClient) {
                return getAppOnlyAccessToken();
            } else {
                return getCurrentAccessToken();
            }
        }

        private String getAppOnlyAccessToken() throws GraphClientException {
            try {
                LOG.debug("Getting app-only access token for Microsoft Graph");
                TokenRequestContext tokenContext = new TokenRequestContext()
                        .addScopes("https://graph.microsoft.com/.default");
                // block() waits on the Reactor Mono, so this call holds the current thread until
                // Azure Identity returns or fails.
                AccessToken accessToken = appOnlyCredential.getToken(tokenContext).block();
                if (accessToken == null || accessToken.getToken() == null) {
                    throw new GraphClientException("Failed to obtain app-only access token");
                }
                LOG.debug("Successfully obtained app-only access token");
                return accessToken.getToken();
            } catch (RuntimeException e) {
                LOG.error("Failed to get app-only access token", e);
                throw new GraphClientException("Cannot get app-only token", e);
            }
        }
    }

    /**
     * Each step can stop the call: no OAuth2 authentication, no stored authorized client for the
     * registration id and principal name, a token expiring within five minutes, or a blank token
     * value.
     */
    private String getCurrentAccessToken() throws AuthenticationRequiredException {
        OAuth2AuthenticationToken oauth2Token = getUserAuthToken();
        OAuth2AuthorizedClient authorizedClient = authorizedClientService
                .loadAuthorizedClient(oauth2Token.getAuthorizedClientRegistrationId(), oauth2Token.getName());
        if (authorizedClient == null) {
            throw new AuthenticationRequiredException("User authorization not found - please sign in again");
        }
        if (isSessionExpired(authorizedClient.getAccessToken())) {
            throw new AuthenticationRequiredException("User session has expired - please sign in again");
        }
        String accessToken = authorizedClient.getAccessToken().getTokenValue();
        if (accessToken == null || accessToken.trim().isEmpty()) {
            throw new AuthenticationRequiredException("Invalid access token - please sign in again");
        }
        return accessToken;
    }

    /**
     * A token with no expiry is treated as valid. Otherwise it counts as expired when it has under
     * 300 seconds left; one that expires in 4 minutes is rejected, one that expires in 6 minutes
     * passes.
     */
    private boolean isSessionExpired(OAuth2AccessToken accessToken) {
        if (accessToken.getExpiresAt() == null) {
            return false;
        }
        Instant expirationThreshold = Instant.now().plusSeconds(300);
        return accessToken.getExpiresAt().isBefore(expirationThreshold);
    }

    /**
     * Asks Graph for only the participants field and returns user principal names, organizer
     * first, then attendees.
     */
    public List<String> fetchMeetingParticipants(String meetingId) throws AuthenticationRequiredException, GraphClientException {
        if (meetingId == null || meetingId.isBlank()) {
            return List.of();
        }
        try {
            GraphServiceClient graphClient = getGraphClient();
            OnlineMeeting meeting = graphClient
                    .me()
                    .onlineMeetings()
                    .byOnlineMeetingId(meetingId)
                    .get(requestConfiguration -> requestConfiguration.queryParameters.select = new String[] {"participants"});
            if (meeting == null || meeting.getParticipants() == null) {
                return List.of();
            }
            // LinkedHashSet keeps insertion order and drops repeats, so an organizer also listed
            // as an attendee appears once, in first position.
            Set<String> names = new LinkedHashSet<>();
            Optional.ofNullable(meeting.getParticipants())
                    .map(MeetingParticipants::getOrganizer)
                    .map(MeetingParticipantInfo::getUpn)
                    .ifPresent(names::add);
            Optional.ofNullable(meeting.getParticipants())
                    .map(MeetingParticipants::getAttendees)
                    .stream()
                    .flatMap(List::stream)
                    .map(MeetingParticipantInfo::getUpn)
                    .forEach(names::add);
            return new ArrayList<>(names);
        } catch (AuthenticationRequiredException e) {
            throw e;
        } catch (RuntimeException e) {
            handleGraphApiException(e, "fetch meeting participants for meeting: %s".formatted(meetingId));
            return List.of();
        }
    }

    /**
     * Returns the field's text only when it is a JSON string; a missing field, a null or a number
     * such as 42 gives defaultValue.
     */
    private static String getJsonStringValue(JsonNode jsonNode, String fieldName, String defaultValue) {
        return Optional.ofNullable(jsonNode.get(fieldName))
                .filter(JsonNode::isString)
                .map(JsonNode::stringValue)
                .orElse(defaultValue);
    }

    /**
     * Reads the Spring Security context of the current thread, so it only finds a user when called
     * on a thread that carries the request's authentication.
     */
    private static OAuth2AuthenticationToken getUserAuthToken() throws AuthenticationRequiredException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            throw new AuthenticationRequiredException("User must sign in to access Microsoft Graph");
        }
        if (authentication instanceof OAuth2AuthenticationToken oauth2Token) {
            return oauth2Token;
        }
        // A signed-in user who authenticated some other way than OAuth2 login ends up here.
        throw new AuthenticationRequiredException("OAuth2 authentication required");
    }

    /**
     * The user id fills both the /users path segment and the meetingOrganizerUserId argument.
     * Every part is URL-encoded, so an offset such as "+02:00" becomes "%2B02%3A00".
     */
    private static String buildBulkTranscriptUrl(String userId, OffsetDateTime startDateTime, OffsetDateTime endDateTime) {
        String startDateTimeStr = startDateTime.withNano(0).toString();
        String endDateTimeStr = endDateTime.withNano(0).toString();
        return "/users/%s/onlineMeetings/getAllTranscripts(meetingOrganizerUserId='%s',startDateTime=%s,endDateTime=%s)".formatted(
                URLEncoder.encode(userId, StandardCharsets.UTF_8),
                URLEncoder.encode(userId, StandardCharsets.UTF_8),
                URLEncoder.encode(startDateTimeStr, StandardCharsets.UTF_8),
                URLEncoder.encode(endDateTimeStr, StandardCharsets.UTF_8)
        );
    }

    /**
     * Builds one TranscriptInfo per object in the "value" array that has both a string id and a
     * string meetingId. A missing or non-array "value" gives an empty list.
     */
    private static List<TranscriptInfo> parseBulkTranscriptResponse(String responseBody) {
        List<TranscriptInfo> transcripts = new ArrayList<>();
        if (responseBody == null || responseBody.trim().isEmpty()) {
            return transcripts;
        }
        try {
            JsonNode responseJson = Json.JSON_MAPPER.readTree(responseBody);
            JsonNode valueArray = responseJson.get("value");
            if (valueArray == null || valueArray.isNull() || !valueArray.isArray()) {
                LOG.debug("No 'value' array found in bulk transcript response");
                return transcripts;
            }
            LOG.debug("Found {} transcript entries in bulk response", valueArray.size());
            for (JsonNode transcriptElement : valueArray) {
                if (!transcriptElement.isObject()) {
                    continue;
                }
                String transcriptId = getJsonStringValue(transcriptElement, "id", null);
                String meetingId = getJsonStringValue(transcriptElement, "meetingId", null);
                String createdDateTimeStr = getJsonStringValue(transcriptElement, "createdDateTime", null);
                if (transcriptId != null && meetingId != null) {
                    // An absent or unparseable createdDateTime leaves the field null instead of
                    // dropping the transcript.
                    OffsetDateTime createdDateTime = ParseUtils.tryParse(createdDateTimeStr, OffsetDateTime::parse)
                            .orElse(null);
                    transcripts.add(new TranscriptInfo(transcriptId, meetingId, createdDateTime));
                } else {
                    LOG.warn("Skipping transcript with missing ID or meetingId: transcriptId={}, meetingId={}",
                            transcriptId, meetingId);
                }
            }
        } catch (JacksonException e) {
            LOG.error("Error parsing bulk transcript response", e);
        }
        return transcripts;
    }

    /**
     * Reads "email" and "oid" from the OAuth2 principal's attributes; a missing or non-string
     * attribute becomes null, with no error.
     */
    private static UserInfo getCurrentUserInfo() throws AuthenticationRequiredException {
        OAuth2AuthenticationToken userToken = getUserAuthToken();
        Map<String, Object> attributes = userToken.getPrincipal().getAttributes();
        String email = Optional.ofNullable(attributes.get("email"))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .orElse(null);
        String userId = Optional.ofNullable(attributes.get("oid"))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .orElse(null);
        return new UserInfo(userId, email);
    }

    private record UserInfo(String id, String email) {}

    /**
     * Never returns normally: it throws AuthenticationRequiredException for errors that look like
     * sign-in problems and GraphClientException for everything else, with the operation text in
     * the message.
     */
    private static void handleGraphApiException(RuntimeException e, String operation) throws AuthenticationRequiredException, GraphClientException {
        if (isAuthenticationError(e)) {
            LOG.error("Authentication error during {}: {}", operation, e.getMessage());
            throw new AuthenticationRequiredException("Your session has expired. Please sign in again to continue accessing Teams meetings and transcripts.");
        }
        LOG.error("Graph API error during {}", operation, e);
        throw new GraphClientException("Failed to %s: %s".formatted(operation, e.getMessage()), e);
    }

    /**
     * Classification is by text. It matches 401, "unauthorized" or "authentication" in the
     * message, or "authentication" or "unauthorized" in the class name, at any depth of the cause
     * chain. A 403 or "forbidden" message is not treated as a sign-in problem.
     */
    private static boolean isAuthenticationError(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        String message = throwable.getMessage();
        if (message == null) {
            message = "";
        }
        String lowerMessage = message.toLowerCase();
        if (lowerMessage.contains("401") || lowerMessage.contains("unauthorized")) {
            return true;
        }
        if (lowerMessage.contains("403") || lowerMessage.contains("forbidden")) {
            return false;
        }
        // && binds tighter than ||, so this matches "authentication", or "token" together with
        // "invalid" or "expired". "Invalid token" gives true, while "HTTP 403 token expired" has
        // already returned false at the 403 check.
        if (lowerMessage.contains("authentication") || 
            lowerMessage.contains("token") && (lowerMessage.contains("invalid") || lowerMessage.contains("expired"))) {
            return true;
        }
        String className = throwable.getClass().getName().toLowerCase();
        if (className.contains("authentication") || className.contains("unauthorized")) {
            return true;
        }
        // Recursion follows getCause(), and the self-reference check stops a cause that points
        // back to its own exception.
        if (throwable.getCause() != null && throwable.getCause() != throwable) {
            return isAuthenticationError(throwable.getCause());
        }
        return false;
    }

    /**
     * Wraps a token string that was already obtained, so the Graph SDK can use it through the
     * TokenCredential interface.
     */
    private static class AccessTokenCredential implements TokenCredential {
        private final String accessToken;

        public AccessTokenCredential(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        public Mono<AccessToken> getToken(TokenRequestContext request) {
            // Each call reports an expiry one hour ahead, so the SDK never tries to refresh. The
            // real expiry is checked by isSessionExpired before a client is handed out.
            return Mono.just(new AccessToken(this.accessToken, OffsetDateTime.now().plusHours(1)));
        }
    }
}
