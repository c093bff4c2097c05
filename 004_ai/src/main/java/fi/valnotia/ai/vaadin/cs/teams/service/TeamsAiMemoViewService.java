package fi.valnotia.ai.vaadin.cs.teams.service;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.vaadin.cs.teams.model.Meeting;
import fi.valnotia.ai.vaadin.cs.teams.model.MeetingGroup;
import fi.valnotia.ai.vaadin.cs.teams.model.TranscriptInfo;
import fi.valnotia.ai.vaadin.cs.teams.model.TranscriptStatus;
import fi.valnotia.ai.vaadin.cs.teams.persistence.MeetingMemo;
import fi.valnotia.ai.vaadin.cs.util.AuthUtils;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.collection.ExpiringMap;

import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.concurrent.DelegatingSecurityContextCallable;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Holds per-user view state keyed by the user's OID. The meeting list is fetched once per user and
 * then filtered in memory by each user's selected date range.
 */
@Service
public class TeamsAiMemoViewService {
    private static final Logger LOG = LoggerFactory.getLogger(TeamsAiMemoViewService.class);

    private final MicrosoftGraphService microsoftGraphService;
    private final MeetingTranscriptService meetingTranscriptService;
    
    // User-specific cache instances
    private final ExpiringMap<String, List<MeetingGroup>> userMeetingGroupsCache = new ExpiringMap<>(Duration.ofHours(2), 50);
    private final ExpiringMap<String, LocalDate> userFromDateCache = new ExpiringMap<>(Duration.ofHours(2), 50);
    private final ExpiringMap<String, LocalDate> userToDateCache = new ExpiringMap<>(Duration.ofHours(2), 50);
    private final ExpiringMap<String, Map<String, TranscriptStatus>> userProcessingStatusCache = new ExpiringMap<>(Duration.ofMinutes(30), 50);
    private final ExpiringMap<String, Set<String>> userProcessedMeetingIdsCache = new ExpiringMap<>(Duration.ofMinutes(30), 50);
    
    // In-flight futures keyed by user so concurrent fetches for the same user are shared
    private final Map<String, CompletableFuture<List<MeetingGroup>>> inFlightRequests = new ConcurrentHashMap<>();

    public TeamsAiMemoViewService(MicrosoftGraphService microsoftGraphService,
                                 MeetingTranscriptService meetingTranscriptService) {
        this.microsoftGraphService = microsoftGraphService;
        this.meetingTranscriptService = meetingTranscriptService;
    }

    /**
     * Gets meeting groups for the current user, filtered by the cached date range.
     * Uses the user-specific cache when available, otherwise fetches from Microsoft Graph.
     */
    public CompletableFuture<List<MeetingGroup>> getMeetingGroups() {
        // User-specific cache handles user isolation automatically
        String userKey = getUserCacheKey();
        
        // Check user-specific cache first
        List<MeetingGroup> fullDataset = userMeetingGroupsCache.get(userKey);
        if (fullDataset != null) {
            LocalDate fromDate = getCachedFromDate();
            LocalDate toDate = getCachedToDate();
            List<MeetingGroup> filtered = filterMeetingGroupsByDateRange(fullDataset, fromDate, toDate);
            return CompletableFuture.completedFuture(filtered);
        }
        
        LocalDate rangeFrom = getCachedFromDate();
        LocalDate rangeTo = getCachedToDate();
        // Check if there's already an in-flight request for this user
        return inFlightRequests.computeIfAbsent(userKey, key -> {
            // Only one fetch runs per user key. Concurrent callers arriving while it is pending
            // receive this same future.
            CompletableFuture<List<MeetingGroup>> future = fetchMeetingsFromGraph();

            // The entry is removed whether the fetch succeeds or fails, so the next call after a
            // failure starts a fresh fetch. A success is served from userMeetingGroupsCache
            // instead.
            future.whenComplete((result, exception) -> {
                inFlightRequests.remove(key, future);
            });
            
            return future;
        }).thenApply(groups -> filterMeetingGroupsByDateRange(groups, rangeFrom, rangeTo));
    }
    
    /**
     * Updates the cached date range (defaulting to the last month) and returns the meeting groups
     * filtered by it. Fetches from Microsoft Graph only when the user has no cached meeting groups.
     */
    public CompletableFuture<List<MeetingGroup>> refreshMeetings(LocalDate fromDate, LocalDate toDate) {
        // A new range is taken only when both dates are non-null. If either is null, both are
        // reset to one month back through today.
        String userKey = getUserCacheKey();
        
        // Update date ranges
        if (fromDate != null && toDate != null) {
            userFromDateCache.put(userKey, fromDate);
            userToDateCache.put(userKey, toDate);
        } else {
            // Default: last month to today
            LocalDate now = LocalDate.now();
            userFromDateCache.put(userKey, now.minusMonths(1));
            userToDateCache.put(userKey, now);
        }
        
        // Check user-specific cache first
        List<MeetingGroup> fullDataset = userMeetingGroupsCache.get(userKey);
        if (fullDataset != null) {
            LocalDate finalFromDate = userFromDateCache.get(userKey);
            LocalDate finalToDate = userToDateCache.get(userKey);
            List<MeetingGroup> filtered = filterMeetingGroupsByDateRange(fullDataset, finalFromDate, finalToDate);
            return CompletableFuture.completedFuture(filtered);
        }
        
        LocalDate rangeFrom = getCachedFromDate();
        LocalDate rangeTo = getCachedToDate();
        // Check if there's already an in-flight request for this user
        return inFlightRequests.computeIfAbsent(userKey, key -> {
            CompletableFuture<List<MeetingGroup>> future = fetchMeetingsFromGraph();

            future.whenComplete((result, exception) -> {
                inFlightRequests.remove(key, future);
            });
            
            return future;
        }).thenApply(groups -> filterMeetingGroupsByDateRange(groups, rangeFrom, rangeTo));
    }
    
    /**
     * Forces a refresh of meeting groups from Microsoft Graph, bypassing the user-specific cache.
     * This will always trigger a new request to Microsoft Graph.
     */
    public CompletableFuture<List<MeetingGroup>> forceRefreshFromGraph() {
        String userKey = getUserCacheKey();
        
        // Clear user-specific cache to force fresh fetch
        userMeetingGroupsCache.remove(userKey);
        // Dropping the entry makes computeIfAbsent start a new fetch instead of joining one
        // already running. The older fetch still completes and still writes its result into
        // userMeetingGroupsCache.
        inFlightRequests.remove(userKey);
        
        // Force fresh fetch
        return inFlightRequests.computeIfAbsent(userKey, key -> {
            CompletableFuture<List<MeetingGroup>> future = fetchMeetingsFromGraph();

            future.whenComplete((result, exception) -> {
                inFlightRequests.remove(key, future);
            });
            
            return future;
        });
    }
    
    /**
     * Gets the processing status of a transcript for the current user.
     */
    public TranscriptStatus getProcessingStatus(String transcriptId) {
        Map<String, TranscriptStatus> userProcessingStatus = userProcessingStatusCache.get(getUserCacheKey());
        // Unknown keys, and users with no status map, report AVAILABLE.
        return userProcessingStatus != null ? userProcessingStatus.getOrDefault(transcriptId, TranscriptStatus.AVAILABLE) : TranscriptStatus.AVAILABLE;
    }
    
    /**
     * Updates the processing status for a transcript for the current user.
     */
    public void updateProcessingStatus(String transcriptId, TranscriptStatus status) {
        // The inner map is concurrent because processTranscript removes entries from worker
        // threads while other calls may add them.
        Map<String, TranscriptStatus> userProcessingStatus = userProcessingStatusCache.computeIfAbsent(getUserCacheKey(), k -> new ConcurrentHashMap<>());
        userProcessingStatus.put(transcriptId, status);
    }
    
    /**
     * Gets the cached from date for the current user.
     */
    public LocalDate getCachedFromDate() {
        String userKey = getUserCacheKey();
        LocalDate fromDate = userFromDateCache.get(userKey);
        // The default is stored on first read, so repeated calls return the same date for as long
        // as the entry lives, even across midnight.
        if (fromDate == null) {
            fromDate = LocalDate.now().minusMonths(1);
            userFromDateCache.put(userKey, fromDate);
        }
        return fromDate;
    }
    
    /**
     * Gets the cached to date for the current user.
     */
    public LocalDate getCachedToDate() {
        String userKey = getUserCacheKey();
        LocalDate toDate = userToDateCache.get(userKey);
        if (toDate == null) {
            toDate = LocalDate.now();
            userToDateCache.put(userKey, toDate);
        }
        return toDate;
    }
    
    /**
     * Private method that actually fetches meetings from Microsoft Graph.
     */
    private CompletableFuture<List<MeetingGroup>> fetchMeetingsFromGraph() {
        LocalDate now = LocalDate.now();
        // The fetch window is always two months back to today, whatever range the user picked. The
        // cached dataset therefore never holds older meetings; a range set three months back still
        // only shows the last two. The selected range is applied afterwards in memory by
        // filterMeetingGroupsByDateRange.
        LocalDate fromDate = now.minusMonths(2);
        LocalDate toDate = now;
        
        return supplyAsyncWithSecurityContext(() -> {
            // This lambda runs on a worker thread, so getUserCacheKey() there depends on the
            // security context carried over by supplyAsyncWithSecurityContext. Without it the
            // result would be cached under "anonymous" instead of the requesting user.
            try {
                // Fetch both meetings and their transcripts using the existing service
                MicrosoftGraphService.MeetingsAndTranscriptsResult result = microsoftGraphService.fetchOnlineMeetings(fromDate, toDate);
                
                // Process meetings and transcripts into groups directly
                List<MeetingGroup> meetingGroups = processMeetingsIntoGroups(result.meetings(), result.transcripts());
                
                // Cache the result for this user
                userMeetingGroupsCache.put(getUserCacheKey(), meetingGroups);
                
                return meetingGroups;
            } catch (AuthenticationRequiredException e) {
                LOG.error("Authentication required to fetch meetings: {}", e.getMessage());
                throw new AuthenticationRequiredRuntimeException("Your session has expired. Please sign in again to continue.", e);
            } catch (GraphClientException e) {
                LOG.error("Error fetching online meetings", e);
                throw new RuntimeException("Failed to fetch online meetings: %s".formatted(e.getMessage()), e);
            }
        });
    }
    
    /**
     * Processes raw meeting data into grouped structure using MeetingGroup model.
     */
    private List<MeetingGroup> processMeetingsIntoGroups(List<Meeting> meetings, List<TranscriptInfo> transcripts) {
        // Group transcripts by meeting ID
        Map<String, List<TranscriptInfo>> transcriptsByMeetingId = transcripts.stream()
                .filter(t -> t.meetingId() != null)
                .collect(Collectors.groupingBy(TranscriptInfo::meetingId));
        
        // Process meetings into groups with their transcripts
        return meetings.stream()
                .map(m -> new MeetingGroup(m, transcriptsByMeetingId.getOrDefault(m.id(), List.of())))
                .toList();
    }
    
    /**
     * Filters meeting groups to show only meetings that have transcripts within the specified date range.
     * Returns all groups unchanged if either date is null.
     * 
     * @param allGroups all meeting groups (typically from cache)
     * @param fromDate start date (inclusive)
     * @param toDate end date (inclusive)
     * @return filtered meeting groups based on the given date range
     */
    private static List<MeetingGroup> filterMeetingGroupsByDateRange(List<MeetingGroup> allGroups, LocalDate fromDate, LocalDate toDate) {
        // A null or empty input gives an immutable empty list.
        if (allGroups == null || allGroups.isEmpty()) {
            return List.of();
        }

        if (fromDate == null || toDate == null) {
            // The cached list itself is returned, not a copy.
            return allGroups;
        }
        
        // A group with no transcripts never passes, because anyMatch on an empty list is false.
        // Meetings without transcripts are therefore hidden whenever a range is set.
        return allGroups.stream()
            .map(group -> filterMeetingGroupByTranscriptDateRange(group, fromDate, toDate))
            .filter(Objects::nonNull) // Remove null entries (filtered out groups)
            .collect(Collectors.toList());
    }
    
    /**
     * Keeps a meeting group only if at least one of its transcripts falls within the specified date range.
     * Returns null if no transcripts fall within the range.
     * 
     * @param group the meeting group to check
     * @param fromDate start date (inclusive)
     * @param toDate end date (inclusive)
     * @return the group or null if no matching transcripts
     */
    private static MeetingGroup filterMeetingGroupByTranscriptDateRange(MeetingGroup group, LocalDate fromDate, LocalDate toDate) {
        boolean hasTranscriptsInRange = group.getTranscripts().stream()
            .anyMatch(transcript -> isTranscriptInDateRange(transcript, fromDate, toDate));
            
        return hasTranscriptsInRange ? group : null;
    }
    
    /**
     * Checks if a transcript's created date falls within the specified date range.
     * 
     * @param transcript the transcript to check
     * @param fromDate start date (inclusive)
     * @param toDate end date (inclusive)
     * @return true if transcript is within date range
     */
    private static boolean isTranscriptInDateRange(TranscriptInfo transcript, LocalDate fromDate, LocalDate toDate) {
        if (transcript.createdDateTime() == null) {
            return false;
        }
        
        LocalDate transcriptDate = transcript.createdDateTime().toLocalDate();
        // Both ends are inclusive. The date is taken in the transcript's own offset, not the
        // server zone: 23:30 at +02:00 counts as that day even if it is already the next day in
        // UTC.
        return (transcriptDate.isEqual(fromDate) || transcriptDate.isAfter(fromDate)) &&
               (transcriptDate.isEqual(toDate) || transcriptDate.isBefore(toDate));
    }
    
    /**
     * Returns a filtered list of TranscriptInfo objects that were created within
     * +/- one week of the provided meeting's start and end time, sorted newest first.
     *
     * @param transcriptInfos all transcripts (for the meeting)
     * @param meeting the meeting to anchor the search window
     * @return filtered and sorted list
     */
    public List<TranscriptInfo> getMatchingTranscripts(List<TranscriptInfo> transcriptInfos, Meeting meeting) {
        // The meeting itself must be non-null. A missing start time yields an empty list rather
        // than an error.
        if (transcriptInfos == null || transcriptInfos.isEmpty() || meeting.startTime() == null) {
            return List.of();
        }

        // For recurring meetings the window spans the whole series, from first occurrence to last.
        // If either bound is missing, that side falls back to the single start or end time.
        OffsetDateTime meetingStart = meeting.isRecurring() && meeting.firstOccurrenceStart() != null
            ? meeting.firstOccurrenceStart()
            : meeting.startTime();
        OffsetDateTime meetingEnd = meeting.isRecurring() && meeting.lastOccurrenceEnd() != null
            ? meeting.lastOccurrenceEnd()
            : meeting.endTime();

        OffsetDateTime windowStart = meetingStart.minusWeeks(1);
        // With no end time the meeting is assumed to last two hours. For a meeting starting at
        // 10:00 with no end, the window runs from 10:00 seven days before to 12:00 seven days
        // after.
        OffsetDateTime windowEnd = (meetingEnd != null ? meetingEnd : meetingStart.plusHours(2)).plusWeeks(1);

        List<TranscriptInfo> matchingTranscripts = transcriptInfos.stream()
            .filter(transcript -> {
                OffsetDateTime createdAt = transcript.createdDateTime();
                if (createdAt == null) {
                    return false;
                }
                // Both bounds are exclusive, so a transcript created exactly at windowStart or
                // windowEnd is dropped. Entries with a null createdDateTime are removed before
                // sorting, so the comparator never sees null.
                return createdAt.isAfter(windowStart) && createdAt.isBefore(windowEnd);
            })
            .sorted(Comparator.comparing(TranscriptInfo::createdDateTime).reversed())
            .toList();

        return matchingTranscripts;
    }

    /**
     * Processes a transcript and generates AI memos.
     * Tracks the processing status while the task runs.
     * 
     * @param transcriptInfo Transcript to process
     * @return CompletableFuture with the processed meeting memo
     */
    public CompletableFuture<MeetingMemo> processTranscript(TranscriptInfo transcriptInfo, boolean forceReprocess, boolean detailed, Model<ChatApi> model, String systemMessage, String summarySystemMessage) {
        // Status entries are keyed by "meetingId:transcriptId". Callers of getProcessingStatus
        // must build the same composite key, not pass a bare transcript ID.
        String statusKey = transcriptInfo.meetingId() + ":" + transcriptInfo.transcriptId();
        updateProcessingStatus(statusKey, TranscriptStatus.PROCESSING);
        
        // Get the current security context to pass to the async task
        SecurityContext context = SecurityContextHolder.getContext();
        
        return supplyAsyncWithSecurityContext(() -> {
            try {
                // Set the security context in the worker thread
                SecurityContextHolder.setContext(context);
                
                // Call the actual service
                return meetingTranscriptService.processTranscript(transcriptInfo, forceReprocess, detailed, model, systemMessage, summarySystemMessage);
            } catch (AuthenticationRequiredException e) {
                LOG.error("Authentication required to process transcript: {}", e.getMessage());
                throw new AuthenticationRequiredRuntimeException("Your session has expired. Please sign in again to continue.", e);
            } catch (AuthenticationRequiredRuntimeException e) {
                // Must stay ahead of the RuntimeException catch. Otherwise the authentication
                // failure would be wrapped in a generic RuntimeException and lose its type.
                throw e;
            } catch (RuntimeException e) {
                LOG.error("Error processing transcript", e);
                throw new RuntimeException("Failed to process transcript: %s".formatted(e.getMessage()), e);
            } finally {
                // Clean up processing status
                Map<String, TranscriptStatus> userProcessingStatus = userProcessingStatusCache.get(getUserCacheKey());
                // Runs on both success and failure, on the worker thread, with the key resolved
                // through the propagated context. After removal, getProcessingStatus falls back to
                // AVAILABLE, so PROCESSING is visible only while the task runs.
                if (userProcessingStatus != null) {
                    userProcessingStatus.remove(statusKey);
                }
                SecurityContextHolder.clearContext();
            }
        });
    }

    /**
     * Checks if a transcript has already been processed into a memo.
     * 
     * @param transcriptId Transcript ID to check
     * @return true if transcript has been processed
     */
    public boolean isTranscriptProcessed(String transcriptId) {
        // Null or blank IDs return false without querying the transcript service.
        if (transcriptId == null || transcriptId.isBlank()) {
            return false;
        }
        try (ContextUtils.ContextCloser c = ContextUtils.ensureContext()) {
            Set<String> processedTranscriptIds = meetingTranscriptService.getProcessedTranscriptIds(Set.of(transcriptId));
            return processedTranscriptIds.contains(transcriptId);
        }
    }

    /**
     * Clears the processed meeting IDs cache for the current user.
     */
    public void clearProcessedMeetingIdsCache() {
        userProcessedMeetingIdsCache.remove(getUserCacheKey());
    }

    /**
     * Gets the transcript memo for a specific transcript.
     * 
     * @param transcriptInfo Transcript to get the memo for
     * @return CompletableFuture with the meeting memo
     */
    public CompletableFuture<MeetingMemo> getTranscript(TranscriptInfo transcriptInfo, Model<ChatApi> model, String systemMessage, String summarySystemMessage) {
        return supplyAsyncWithSecurityContext(() -> {
            try {
                return meetingTranscriptService.getTranscript(transcriptInfo, model, systemMessage, summarySystemMessage);
            } catch (AuthenticationRequiredException e) {
                LOG.error("Authentication required to get transcript: {}", e.getMessage());
                throw new AuthenticationRequiredRuntimeException("Your session has expired. Please sign in again to continue.", e);
            }
        });
    }

    /**
     * Gets the raw transcript for a specific transcript.
     * 
     * @param transcriptInfo Transcript to get raw transcript for
     * @return CompletableFuture with the raw transcript
     */
    public CompletableFuture<String> getRawTranscript(TranscriptInfo transcriptInfo) {
        return supplyAsyncWithSecurityContext(() -> {
            try {
                return meetingTranscriptService.getRawTranscript(transcriptInfo);
            } catch (AuthenticationRequiredException e) {
                LOG.error("Authentication required to get raw transcript: {}", e.getMessage());
                throw new AuthenticationRequiredRuntimeException("Your session has expired. Please sign in again to continue.", e);
            }
        });
    }

    /**
     * Gets the meeting participants for a specific meeting.
     * 
     * @param meetingId Meeting ID to get participants for
     * @return CompletableFuture with the meeting participants
     */
    public CompletableFuture<List<String>> getMeetingParticipants(String meetingId) {
        return supplyAsyncWithSecurityContext(() -> {
            try {
                return microsoftGraphService.fetchMeetingParticipants(meetingId);
            } catch (AuthenticationRequiredException e) {
                LOG.error("Authentication required to get meeting participants: {}", e.getMessage());
                throw new AuthenticationRequiredRuntimeException("Your session has expired. Please sign in again to continue.", e);
            } catch (GraphClientException e) {
                LOG.error("Error fetching meeting participants", e);
                throw new RuntimeException("Failed to fetch meeting participants: %s".formatted(e.getMessage()), e);
            }
        });
    }

    /**
     * Gets the transcript summary for a specific transcript.
     * 
     * @param transcriptId Transcript ID to get summary for
     * @return the transcript summary
     */
    public String getTranscriptSummary(String transcriptId) {
        try (ContextUtils.ContextCloser c = ContextUtils.ensureContext()) {
            return meetingTranscriptService.getTranscriptSummary(transcriptId);
        }
    }

    /**
     * Gets a cache key for the current user based on their OID.
     * Falls back to "anonymous" when no OID is available.
     * 
     * @return User cache key string
     */
    private static String getUserCacheKey() {
        try {
            // Users without an OID, and any lookup that throws, all map to the single key
            // "anonymous", so they share every per-user cache and in-flight entry.
            return AuthUtils.getOid().orElse("anonymous");
        } catch (Exception e) {
            LOG.warn("Error getting user cache key: {}", e.getMessage());
            return "anonymous";
        }
    }
    
    /**
     * Clears all caches for the current user.
     */
    public void clearUserCache() {
        String userKey = getUserCacheKey();
        userMeetingGroupsCache.remove(userKey);
        userFromDateCache.remove(userKey);
        userToDateCache.remove(userKey);
        userProcessingStatusCache.remove(userKey);
        userProcessedMeetingIdsCache.remove(userKey);
    }
    
    /**
     * Supplies an async task that preserves security context from the current thread.
     * This ensures that authentication is maintained in async operations.
     * 
     * @param supplier the supplier to execute asynchronously
     * @param <T> the return type
     * @return CompletableFuture with security context propagation
     */
    private static <T> CompletableFuture<T> supplyAsyncWithSecurityContext(Supplier<T> supplier) {
        // Capture the current security context
        SecurityContext context = SecurityContextHolder.getContext();
        
        // Create a delegating callable that preserves the security context
        Callable<T> secureTask = DelegatingSecurityContextCallable.create(supplier::get, context);
        
        // Execute the secure task asynchronously
        return CompletableFuture.supplyAsync(() -> {
            // No executor is passed, so the task runs on the common ForkJoinPool. Anything thrown
            // here reaches callers of the returned future wrapped in a CompletionException.
            try {
                // Ensure a context exists for this async thread
                try (ContextUtils.ContextCloser c = ContextUtils.ensureContext()) {
                    // Execute the delegated task which will handle security context propagation
                    return secureTask.call();
                }
            } catch (AuthenticationRequiredException e) {
                LOG.error("Authentication required: {}", e.getMessage());
                throw new AuthenticationRequiredRuntimeException(e.getMessage(), e);
            } catch (AuthenticationRequiredRuntimeException e) {
                // Passed through unchanged, for the same reason as in processTranscript. This
                // catch must precede the generic Exception catch.
                throw e;
            } catch (Exception e) {
                LOG.error("Error executing async task: {}", e.getMessage());
                throw new RuntimeException("Error executing async task: %s".formatted(e.getMessage()), e);
            }
        });
    }
}
