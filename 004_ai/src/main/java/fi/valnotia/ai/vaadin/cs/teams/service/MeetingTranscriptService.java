/*
 * Turns meeting transcripts fetched from Microsoft Graph into AI-written memos and one-sentence
 * summaries, stored per user. getTranscript looks first in an in-memory memo cache, then in the
 * memo repository, and only then calls processTranscript. processTranscript fetches the raw
 * transcript, asks the chat model for a memo and then for a summary of that memo, records both
 * exchanges in a chat, and saves the result as a MeetingMemo. Three expiring in-memory maps hold
 * memos, raw transcripts and availability flags, and a scheduled task purges their expired
 * entries. Graph and authentication failures are logged and rethrown as this service's exception
 * types or IllegalStateException.
 */
package fi.valnotia.ai.vaadin.cs.teams.service;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.ChatTurn;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.property.StringProperty;
import fi.valnotia.ai.vaadin.cs.ChatPropertyUtils;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.AiChatComponent;
import fi.valnotia.ai.vaadin.cs.teams.model.TranscriptInfo;
import fi.valnotia.ai.vaadin.cs.teams.persistence.MeetingMemo;
import fi.valnotia.ai.vaadin.cs.teams.persistence.MeetingMemoRepository;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.utils.attribute.TypedAttribute;
import fi.valnotia.utils.collection.ExpiringMap;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Service layer for Microsoft Teams meeting transcript processing and memo generation.
 */
@Service
public class MeetingTranscriptService
{
    private static final Logger LOG = LoggerFactory.getLogger(MeetingTranscriptService.class);

    /**
     * Memo prompt: asks the model for a Markdown memo in the transcript's own language, covering
     * participants, topics, decisions and action items, and forbids invented details and any text
     * outside the memo.
     */
    public static final String SYSTEM_MESSAGE_PROCESS_TRANSCRIPT = """
            You are a professional meeting analyst specializing in Microsoft Teams transcript processing. Your role is to transform raw VTT meeting transcripts into clear, comprehensive memos.
            
            Create a well-structured meeting overview using the detected language of the transcript:
            - If the transcript is in Finnish, respond in Finnish
            - If the transcript is in English, respond in English
            - All in all, deduce the language of your answer from the transcript material. Do not mix languages unless foreign words or names are used. Do not take this system message into account when deducing the language of your answer.
            - Maintain the original language throughout your response
            
            Your memo should include:
            • Meeting participants (identified from speaker names)
            • Main discussion topics and key points raised
            • Important decisions made or conclusions reached (if any)
            • Action items and next steps (if mentioned)
            • Any significant outcomes or agreements (if any)
            
            N.B: Do not fabricate details. If certain information is not present in the transcript, simply omit it from the memo.
            If this structure seems inapplicable to the provided transcript, generate a memo that best captures the essence of the meeting based on available information.
            Do not push assigned tasks or responsibilities to participants unless explicitly mentioned.
            Sometimes the transcripts might have multiple speakers using the same microphone name - do your best to identify distinct speakers based on context, mentions and speech patterns.
            Do not invent speaker names, and if you are unsure whether or not there are multiple speakers with the same name, err on the side of caution and provide a note about it in the memo.
            If there are display names that look like email aliases (e.g. john.doe), use their probable full names instead (e.g. John Doe).
            
            Format your response clearly and professionally:
            - Use simple, readable structure without excessive formatting
            - Return a markdown formatted text as your answer. We are using Pandoc to convert Markdown to Word, so relevant Markdown formatting is supported. Use consistent headings, bullet points, and spacing.
            - Focus on content substance rather than decorative elements
            - Ensure all information comes directly from the transcript
            - Do not invent or assume details not present in the original content
            - Omit all LLM-typical content: introductory statements ("e.g. Here is a meeting memo of..."), disclaimers, references to AI assistance, recaps or summaries outside the memo you create.
            
            Keep the tone professional yet accessible, suitable for business stakeholders who need to understand what happened in the meeting.
            """;

    /**
     * Summary prompt: asks for one factual sentence in the transcript's language, aiming for fewer
     * than 150 characters.
     */
    public static final String SYSTEM_MESSAGE_SUMMARY = """
            You are a professional meeting summarizer. Create a concise, single-sentence summary that captures the essence of the meeting transcript.
            
            Your summary must:
            - Be exactly one complete sentence
            - Use the same language as the transcript (Finnish for Finnish meetings, English for English meetings)
            - Include the main topic or purpose of the meeting
            - Mention key outcomes, decisions, or next steps if present
            - Remain professional and factual
            - Stay under 150 characters when possible
            
            Focus on what was actually discussed and decided, not on meeting mechanics or participants unless they're central to the content.
            """;

    /**
     * Metadata keys that createChat writes onto each chat, tagging it with the meeting, the
     * transcript and the action that produced it.
     */
    private static final StringProperty PROPERTY_MEETING_ID = new StringProperty("MeetingId");
    private static final StringProperty PROPERTY_TRANSCRIPT_ID = new StringProperty("TranscriptId");
    private static final StringProperty PROPERTY_ACTION = new StringProperty("Action");

    // Cache for processed meeting transcripts - detailed processed results (30 minutes, max 50 entries)
    private final ExpiringMap<String, MeetingMemo> transcriptCache =
            new ExpiringMap<>(Duration.ofMinutes(30), 50);
    // Cache for raw transcript results (15 minutes, max 50 entries)
    private final ExpiringMap<String, String> rawTranscriptCache =
            new ExpiringMap<>(Duration.ofMinutes(15), 50);
    // Cache for transcript availability (5 minutes, max 100 entries)
    private final ExpiringMap<String, Boolean> transcriptAvailabilityCache =
            new ExpiringMap<>(Duration.ofMinutes(5), 100);

    /**
     * Durable store of memos, queried by transcript ID and user identity, so each user gets a
     * separate memo for the same transcript.
     */
    private final MeetingMemoRepository repository;
    private final ChatApi chatApi;
    private final MicrosoftGraphService graphService;
    private final UserProfileService userProfileService;
    private final ChatRepository chatRepository;

    public MeetingTranscriptService(MeetingMemoRepository repository, ChatApi chatApi, MicrosoftGraphService graphService, UserProfileService userProfileService, ChatRepository chatRepository)
    {
        this.repository = repository;
        this.chatApi = chatApi;
        this.graphService = graphService;
        this.userProfileService = userProfileService;
        this.chatRepository = chatRepository;
    }

    /**
     * Retrieves the raw transcript for a transcript.
     * 
     * @param transcriptInfo  The transcript information
     * @return The raw transcript content
     * @throws TranscriptNotAvailableException if no transcript exists
     */
    public String getRawTranscript(TranscriptInfo transcriptInfo) throws AuthenticationRequiredException
    {
        if (transcriptInfo == null)
        {
            // Rejects null at once, so the cache key below is never built from a missing record.
            throw new IllegalArgumentException("TranscriptInfo cannot be null");
        }

        final var meetingId = transcriptInfo.meetingId();
        final var transcriptId = transcriptInfo.transcriptId();
        // Key format is "meetingId:transcriptId", for example "m1:t7". processTranscript removes
        // entries with the same format when it reprocesses.
        final var cacheKey = meetingId + ":" + transcriptId;

        // Check raw transcript cache
        var cachedRawTranscript = rawTranscriptCache.get(cacheKey);
        if (cachedRawTranscript != null)
        {
            return cachedRawTranscript;
        }

        try
        {
            final var transcriptContent = graphService.fetchTranscriptContent(meetingId, transcriptId);

            // A blank body counts as no transcript. This exception is not one of the types caught
            // below, so it reaches the caller unchanged and nothing is cached.
            if (transcriptContent == null || transcriptContent.trim().isEmpty())
            {
                throw new TranscriptNotAvailableException("Meeting transcript content is empty or unavailable for transcript: %s".formatted(transcriptId));
            }

            // Only non-blank content is cached, so a later call retries Graph after an empty
            // result.
            rawTranscriptCache.put(cacheKey, transcriptContent);
            return transcriptContent;
        }
        catch (AuthenticationRequiredException e)
        {
            LOG.error("Authentication required to fetch transcript: {}", e.getMessage());
            // Rethrown as a new instance that carries only the message, so callers still see the
            // checked type and can prompt the user to sign in again.
            throw new AuthenticationRequiredException(e.getMessage());
        }
        catch (GraphClientException e)
        {
            LOG.error("Error fetching transcript from Microsoft Graph for meeting: {}, transcript: {}", meetingId, transcriptId, e);
            // The Graph error text is mapped to a shorter message for display, while the full
            // exception, with its stack trace, goes to the log above.
            throw new TranscriptNotAvailableException(createUserFriendlyErrorMessage(e.getMessage()));
        }
    }

    /**
     * Retrieves a meeting transcript for the given transcript.
     * 
     * @param transcriptInfo  The transcript information
     * @param model          The AI model to use
     * @param systemMessage  The system message for AI processing
     * @param summarySystemMessage The system message for summarization
     * @return A MeetingMemo object with memo and metadata
     * @throws IllegalStateException if the transcript cannot be fetched or processed
     */
    public MeetingMemo getTranscript(TranscriptInfo transcriptInfo, Model<ChatApi> model, String systemMessage, String summarySystemMessage) throws AuthenticationRequiredException
    {
        if (transcriptInfo == null)
        {
            throw new IllegalArgumentException("TranscriptInfo cannot be null");
        }

        final var transcriptId = transcriptInfo.transcriptId();
        final var meetingId = transcriptInfo.meetingId();

        // Check cache - transcript must match both meetingId and transcriptId
        var userIdentity = userProfileService.fetchUserIdentity();
        // The memo cache is keyed by meeting and user, not by transcript. A cached memo for
        // another transcript of the same meeting is therefore ignored, and the repository is
        // checked instead.
        var cached = transcriptCache.get(memoCacheKey(meetingId, userIdentity));
        if (cached != null && transcriptId.equals(cached.getTranscriptId()))
        {
            return cached;
        }

        // Check repository
        var existing = repository.findByTranscriptIdAndUserIdentity(transcriptId, userIdentity);
        if (existing.isPresent())
        {
            var transcript = existing.get();
            // A memo found in the repository is put into the cache, so the next call for the same
            // meeting and user skips the database.
            transcriptCache.put(memoCacheKey(meetingId, userIdentity), transcript);
            return transcript;
        }

        // Nothing is stored yet, so a new memo is generated without forced reprocessing.
        // processTranscript then repeats the cache and repository checks before calling the model.
        return processTranscript(transcriptInfo, false, false, model, systemMessage, summarySystemMessage);
    }

    /**
     * Processes a transcript and generates a memo for it.
     * 
     * @param transcriptInfo  The transcript information
     * @param forceReprocess If true, forces regeneration even if memo exists
     * @param detailed       Not used
     * @param model          The AI model to use
     * @param systemMessage  The system message for AI processing
     * @param summarySystemMessage The system message for summarization
     * @return A MeetingMemo object with memo and metadata
     */
    public MeetingMemo processTranscript(TranscriptInfo transcriptInfo, boolean forceReprocess, boolean detailed, Model<ChatApi> model, String systemMessage, String summarySystemMessage) throws AuthenticationRequiredException
    {
        if (transcriptInfo == null)
        {
            throw new IllegalArgumentException("TranscriptInfo cannot be null");
        }

        final var transcriptId = transcriptInfo.transcriptId();
        final var meetingId = transcriptInfo.meetingId();

        // Handle force reprocess first - clear existing data
        if (forceReprocess)
        {
            // Existing data is cleared only if a stored memo is found. If none is found, the
            // caches are left as they are, but they are not read either, because the lookups below
            // are skipped when forceReprocess is true.
            repository.findByTranscriptIdAndUserIdentity(transcriptId, userProfileService.fetchUserIdentity()).ifPresent(existing ->
            {
                repository.delete(existing);
                transcriptCache.remove(memoCacheKey(meetingId, userProfileService.fetchUserIdentity()));
                // Drops the raw text under the same "meetingId:transcriptId" key that
                // getRawTranscript uses, so that method fetches fresh content from Graph later.
                rawTranscriptCache.remove(meetingId + ":" + transcriptId);
            });
        }

        // Check cache and repository (unless forcing reprocess)
        if (!forceReprocess)
        {
            // Same check as in getTranscript: a cache hit counts only when the cached memo belongs
            // to this transcript.
            var cached = transcriptCache.get(memoCacheKey(meetingId, userProfileService.fetchUserIdentity()));
            if (cached != null && transcriptId.equals(cached.getTranscriptId()))
            {
                return cached;
            }

            var existing = repository.findByTranscriptIdAndUserIdentity(transcriptId, userProfileService.fetchUserIdentity());
            if (existing.isPresent())
            {
                var transcript = existing.get();
                transcriptCache.put(memoCacheKey(meetingId, userProfileService.fetchUserIdentity()), transcript);
                return transcript;
            }
        }

        // The message chain is opened around the whole fetch-generate-save sequence and is closed
        // when the block exits, including when it exits by an exception.
        try (var messageChain = MessageChainUtils.startMessageChain())
        {
            // Fetch raw transcript
            final var rawTranscript = graphService.fetchTranscriptContent(meetingId, transcriptId);

            if (rawTranscript == null || rawTranscript.trim().isEmpty())
            {
                // Thrown inside the try block and caught below, where it is wrapped in
                // IllegalStateException with the same message.
                throw new TranscriptNotAvailableException("Transcript content is empty for transcript ID: %s".formatted(transcriptId));
            }

            var userIdentity = userProfileService.fetchUserIdentity();
            // Each run creates a new chat, tagged ReprocessTranscript when forced and
            // ProcessTranscript otherwise, to hold the memo and summary exchanges.
            var chat = createChat(userIdentity, meetingId, transcriptId, forceReprocess ? "ReprocessTranscript" : "ProcessTranscript");
            var cleanTranscript = generateMemo(rawTranscript, chat, userIdentity, model, systemMessage);
            // The summary is made from the generated memo, not from the raw transcript, so its
            // order after generateMemo matters. Failures in either call are
            // TranscriptProcessingException, which the catch clauses below do not handle.
            var summary = summarize(cleanTranscript, chat, userIdentity, model, summarySystemMessage);

            // Store and cache the result
            var savedTranscript = repository.save(new MeetingMemo(userIdentity, meetingId, transcriptId, cleanTranscript, summary, OffsetDateTime.now()));
            transcriptCache.put(memoCacheKey(meetingId, userIdentity), savedTranscript);
            // Marks the meeting as having a transcript. This map is keyed by meeting ID alone,
            // without the user.
            transcriptAvailabilityCache.put(meetingId, true);

            return savedTranscript;
        }
        catch (AuthenticationRequiredException e)
        {
            LOG.error("Authentication required to process transcript: {}", e.getMessage());
            throw new AuthenticationRequiredException(e.getMessage());
        }
        catch (GraphClientException e)
        {
            LOG.error("Graph API error processing transcript: {}", e.getMessage(), e);
            // The Graph failure is wrapped with its cause attached, so the stack trace of the
            // original exception is kept.
            throw new IllegalStateException("Unable to process transcript: %s".formatted(e.getMessage()), e);
        }
        catch (TranscriptNotAvailableException e)
        {
            throw new IllegalStateException("Unable to process transcript: %s".formatted(e.getMessage()), e);
        }
    }

    /**
     * Creates a user-friendly error message based on the technical error.
     * 
     * @param technicalError The technical error message
     * @return A user-friendly error message
     */
    private static String createUserFriendlyErrorMessage(String technicalError)
    {
        // A null message still yields a readable text instead of a NullPointerException from
        // toLowerCase.
        if (technicalError == null)
        {
            return "Unable to fetch meeting transcript: Unknown error occurred";
        }

        // Matching uses lower case, so "Forbidden", "FORBIDDEN" and "forbidden" all give the same
        // result.
        String lowerError = technicalError.toLowerCase();

        // The checks run in order, and the first match wins. For example, "403 Forbidden:
        // permission denied" yields the permissions message, while "authentication failed,
        // permission missing" yields the sign-in message.
        if (lowerError.contains("authentication") || lowerError.contains("sign in"))
        {
            return "Authentication required. Please sign in again to access meeting transcripts.";
        }

        if (lowerError.contains("permission") || lowerError.contains("forbidden"))
        {
            return "Insufficient permissions to access meeting transcripts. The application needs OnlineMeetingTranscript.Read.All permissions.";
        }

        if (lowerError.contains("not yet implemented"))
        {
            return "Meeting transcript API is not yet fully implemented. Please contact support for transcript access.";
        }

        // No keyword matched, so the technical text is kept after a generic prefix. For example,
        // "timeout" becomes "Unable to fetch meeting transcript: timeout".
        return "Unable to fetch meeting transcript: %s".formatted(technicalError);
    }

    /**
     * Generates a professional memo from a raw transcript using AI processing.
     * 
     * @param rawTranscript The raw transcript text
     * @param systemMessage The system message for AI processing
     * @return The generated memo text
     */
    private String generateMemo(String rawTranscript, Chat chat, UserIdentity userIdentity, Model<ChatApi> model, String systemMessage)
    {
        // Returns a placeholder instead of calling the model on empty input. processTranscript
        // already rejects blank transcripts, so this branch only guards other callers.
        if (rawTranscript == null || rawTranscript.trim().isEmpty())
        {
            return "No transcript content available.";
        }

        // The model name and the "GenerateMemo" action are set only for the scope of this block
        // and are cleared when both resources close, in reverse order.
        try (var modelScope = AiChatComponent.MODEL.setForScope(model.name()); var actionScope = AiChatComponent.ACTION.setForScope("GenerateMemo"))
        {
            var userMessageContent = "Please analyze and summarize this meeting transcript:\n\n%s".formatted(rawTranscript);
            var prompt = ChatPrompt
                    .builder(model)
                    .add(Message.system(systemMessage))
                    .add(Message.user(userMessageContent))
                    .setTimeout(Duration.ofSeconds(120))
                    .build();

            var response = chatApi.send(prompt);
            var responseText = response.getTextContent().orElse("");

            // Records the exchange as a finished turn on the chat. If the model returns no text,
            // the turn stores an empty assistant message.
            var turn = chat.newTurn();
            turn.setModel(model);
            turn.addEvent(new SimpleUserEvent(userMessageContent));
            turn.addEvent(new AssistantEvent(responseText, null));
            turn.finish();
            // Saves the chat together with its new turn. summarize later reloads the chat by ID,
            // so it must be saved here first.
            chatRepository.save(chat);

            // Falls back to the raw transcript when the model returns no text, so the memo is
            // never empty when the input was not empty.
            return response.getTextContent().orElse(rawTranscript);
        }
        catch (Exception e)
        {
            // Any failure, including one from saving the chat, becomes an unchecked
            // TranscriptProcessingException whose message includes the cause's message.
            throw new TranscriptProcessingException("Failed to process transcript with AI: %s".formatted(e.getMessage()), e);
        }
    }

    /**
     * Generates a one-sentence summary of the given transcript and stores it in the chat's metadata.
     *
     * @param transcript    The transcript text to summarize
     * @param chat          The chat the summary is stored to
     * @param model         The AI model to use
     * @param systemMessage The system message for AI processing
     * @return The generated summary
     */
    private String summarize(String transcript, Chat chat, UserIdentity userIdentity, Model<ChatApi> model, String systemMessage)
    {
        if (transcript == null || transcript.trim().isEmpty())
        {
            return "No transcript content available for summarization.";
        }

        try (var modelScope = AiChatComponent.MODEL.setForScope(model.name()); var actionScope = AiChatComponent.ACTION.setForScope("SummarizeMeeting"))
        {
            var prompt = ChatPrompt
                    .builder(model)
                    .add(Message.system(systemMessage))
                    .add(Message.user("Create a one-sentence summary of this meeting transcript:\n\n" + transcript))
                    .build();

            var response = chatApi.send(prompt);
            // A missing reply becomes "Meeting summary unavailable". Surrounding whitespace is
            // trimmed because the summary is stored and displayed as a single line.
            var summary = response.getTextContent().orElse("Meeting summary unavailable").trim();
            // Reloads the chat by ID and writes the summary onto the stored copy. If the chat is
            // not found, the summary is still returned but not recorded in its metadata.
            chatRepository.findById(chat.getId()).ifPresent(c -> {
                c.setMetadata(ChatPropertyUtils.PROPERTY_SUMMARY, summary);
                chatRepository.save(c);
            });
            return summary;
        }
        catch (Exception e)
        {
            throw new TranscriptProcessingException("Failed to generate summary with AI: " + e.getMessage(), e);
        }
    }

    /**
     * Creates a chat of type "MeetingTranscript" for the user and tags it with the meeting ID, the
     * transcript ID and the action name, for example ProcessTranscript.
     */
    private Chat createChat(UserIdentity userIdentity, String meetingId, String transcriptId, String action)
    {
        var chat = chatRepository.createChat("MeetingTranscript", userIdentity);
        chat.setMetadata(PROPERTY_MEETING_ID, meetingId);
        chat.setMetadata(PROPERTY_TRANSCRIPT_ID, transcriptId);
        chat.setMetadata(PROPERTY_ACTION, action);
        return chat;
    }

    private static String memoCacheKey(String meetingId, UserIdentity userIdentity)
    {
        // Joins the meeting ID with the identity's string form, for example "m1:" followed by the
        // identity's toString value. Two users must not produce the same string, or they would
        // share cached memos.
        return meetingId + ":" + userIdentity;
    }

    /**
     * Gets the set of transcript IDs that have already been processed.
     * 
     * @param transcriptIds The set of transcript IDs to check
     * @return Set of transcript IDs that have already been processed
     */
    public Set<String> getProcessedTranscriptIds(Set<String> transcriptIds)
    {
        // Null or empty input returns an immutable empty set without querying the repository.
        if (transcriptIds == null || transcriptIds.isEmpty())
        {
            return Set.of();
        }

        // Returns only the IDs from the given set that already have a memo for the current user.
        return repository.findExistingTranscriptIds(transcriptIds, userProfileService.fetchUserIdentity());
    }

    /**
     * Gets the summary for a specific transcript ID.
     * 
     * @param transcriptId The transcript ID
     * @return The meeting summary, or null if not available
     */
    public String getTranscriptSummary(String transcriptId)
    {
        // Reads from the repository only, not from the memo cache, and returns null when this user
        // has no memo for the transcript.
        return repository.findByTranscriptIdAndUserIdentity(transcriptId, userProfileService.fetchUserIdentity())
                .map(MeetingMemo::getSummary)
                .orElse(null);
    }

    /**
     * Runs every 1000 ms while Spring scheduling is active. Each map drops its expired entries, so
     * memory use stays bounded between reads.
     */
    @Scheduled(fixedRate = 1000)
    void cleanup()
    {
        transcriptCache.cleanup();
        rawTranscriptCache.cleanup();
        transcriptAvailabilityCache.cleanup();
    }

    /**
     * Exception thrown when a meeting transcript is not available for a transcript.
     */
    public static class TranscriptNotAvailableException
            extends RuntimeException
    {
        /**
         * Unchecked, so it passes through methods without a throws clause. processTranscript wraps
         * it in IllegalStateException, while getRawTranscript lets it reach the caller.
         */
        public TranscriptNotAvailableException(String message)
        {
            super(message);
        }
    }

    /**
     * Exception thrown when AI processing of transcript content fails.
     */
    public static class TranscriptProcessingException
            extends RuntimeException
    {
        /**
         * Raised by generateMemo and summarize for any failure, with the original exception kept
         * as the cause.
         */
        public TranscriptProcessingException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
