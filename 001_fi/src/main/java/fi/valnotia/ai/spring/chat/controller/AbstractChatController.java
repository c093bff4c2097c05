/*
 * Serves the chat REST endpoints: create and list the caller's chats, read a chat's stored events,
 * post a user message, and stream events over Server-Sent Events. Every single-chat lookup goes
 * through fetchChat with the identity the subclass extracts from the request. A posted message
 * starts a turn on the executor, and the turn's events are routed through the senders map to
 * whichever SseSender currently holds that chat id. Each SseSender queues events from any thread,
 * and one executor thread drains them into its emitter, then removes itself from the map.
 * Subclasses supply the identity and the prompt, and may override rate limiting, filtering and
 * execution.
 */
package fi.valnotia.ai.spring.chat.controller;

import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.event.ConnectEvent;
import fi.valnotia.ai.spring.chat.event.InternalChatEvent;
import fi.valnotia.ai.spring.chat.event.TurnEndEvent;
import fi.valnotia.ai.spring.chat.event.UserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatHeader;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.DefaultChatHeader;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.ChatTurn;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.service.ChatGuardRail;
import fi.valnotia.ai.spring.chat.service.ChatService;
import fi.valnotia.ai.spring.chat.service.SimpleSkillEventMapper;
import fi.valnotia.ai.spring.chat.service.SkillEventMapper;
import fi.valnotia.basics.spring.http.HttpInterceptor;
import fi.valnotia.basics.spring.log.LogPolicy;
import fi.valnotia.utils.ContextUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public abstract class AbstractChatController {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractChatController.class);
    /**
     * Fallback used when no stream is connected for a chat, so events produced during a turn are
     * simply discarded.
     */
    private static final ChatService.ChatEventSender NULL_SENDER = e -> { };
    /**
     * SSE event name put on TurnEndEvent so a client can tell a turn has finished.
     */
    public static final String EVENT_COMPLETE = "complete";

    private static final String OP_CHAT_CREATE = "chat_create";
    private static final String OP_CHAT_MESSAGE = "chat_message";

    /**
     * Chat id to the stream currently connected for it; there is at most one per chat, because
     * events() replaces and closes any earlier one.
     */
    private final Map<String, ChatService.ChatEventSender> senders = new ConcurrentHashMap<>();

    /**
     * Runs during superclass construction, so an overriding createExecutor cannot rely on subclass
     * fields, which are not yet assigned.
     */
    private final Executor executor = createExecutor();

    // ----- Services

    protected final ChatRepository chatRepository;
    protected final ChatService chatService;

    // ----- Initialization

    @Autowired
    public AbstractChatController(ChatRepository chatRepository, ChatService chatService) {
        this.chatRepository = chatRepository;
        this.chatService = chatService;
    }

    // ----- Methods

    @PostMapping
    @Transactional
    public String createChat(HttpServletRequest request) {
        UserIdentity userIdentity = getUserIdentity(request);

        // chatId is null here because the chat does not exist yet.
        if (!isWithinRateLimit(OP_CHAT_CREATE, userIdentity, request, null))
            throw new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS, "Rate limit exceeded");

        return createChat(request, userIdentity).getChatId();
    }

    protected Chat createChat(HttpServletRequest request, UserIdentity userIdentity) {
        return chatRepository.createChat(getTool(), userIdentity, Map.of());
    }

    @GetMapping
    @Transactional
    public List<? extends ChatHeader> chats(HttpServletRequest request) {
        UserIdentity userIdentity = getUserIdentity(request);

        // Only chats owned by the calling identity are returned.
        return chatRepository.findAllByUserIdentity(userIdentity).stream()
            .map(DefaultChatHeader::from)
            .toList();
    }

    @GetMapping("/{chatId}")
    @Transactional
    public List<ChatEventWrapper> get(@PathVariable String chatId, HttpServletRequest request) {

        UserIdentity userIdentity = getUserIdentity(request);
        Chat chat = fetchChat(chatId, userIdentity);

        // Each stored event may expand into zero or more wrappers, and the default transformEvent
        // drops internal events from this history.
        return chat.listEventWrappers().stream()
            .map(e -> transformEvent(chatId, e))
            .flatMap(Collection::stream)
            .toList();
    }

    @GetMapping("/{chatId}/events")
    @Transactional
    public SseEmitter events(
        @PathVariable String chatId,
        @RequestHeader(name = "Last-Event-Id", required = false) Optional<OffsetDateTime> since,
        HttpServletRequest request
    ) {
        HttpInterceptor.setLogPolicy(LogPolicy.Policy.HEADERS_ONLY);

        Chat chat = fetchChat(chatId, getUserIdentity(request));
        List<ChatEventWrapper> events = chat.listEventWrappers();

        SseSender sender = new SseSender(chatId);

        sendInitialConnectionEvent(chatId, sender);

        // Replays only events strictly newer than the Last-Event-Id timestamp; with no header the
        // bound is OffsetDateTime.MAX and nothing is after it, so a fresh connection gets only the
        // connect event and live events.
        List<ChatEventWrapper> backlog = events.stream()
            .filter(e -> e.timestamp().isAfter(since.orElse(OffsetDateTime.MAX)))
            .toList();

            sender.send(backlog);

        ChatService.ChatEventSender oldSender = senders.put(chatId, sender);

        // Closing the old stream ends its loop, and its run then calls remove(chatId, this), which
        // leaves the new mapping intact because the two-argument remove matches only that same
        // sender.
        if (oldSender instanceof SseSender oldSseSender)
            oldSseSender.close();

        // Each connection holds one executor thread until it is closed, times out or a send fails.
        executor.execute(sender);

        return sender.getEmitter();
    }

    /**
     * A failure here is logged and the stream is still opened.
     */
    private void sendInitialConnectionEvent(String chatId, SseSender sender) {
        try {
            ChatEventWrapper event = new ChatEventWrapper(
                OffsetDateTime.now(),
                chatId,
                null,
                UUID.randomUUID().toString(),
                ConnectEvent.INSTANCE);
            sender.send(event);
        } catch (RuntimeException e) {
            LOG.warn("Failed to enqueue initial connection event for chat {}", chatId, e);
        }
    }

    @PostMapping("/{chatId}")
    @Transactional
    public ChatTurnDetails userEvent(
        @PathVariable String chatId,
        @Valid @RequestBody UserEvent userEvent,
        HttpServletRequest request
    ) {
        UserIdentity userIdentity = getUserIdentity(request);

        if (!isWithinRateLimit(OP_CHAT_MESSAGE, userIdentity, request, chatId))
            throw new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS, "Rate limit exceeded");

        Chat chat = fetchChat(chatId, userIdentity);
        // The builder is created before the task runs, so its turn id can be returned right away.
        ChatTurn.ChatTurnBuilder chatTurn = chat.newTurn();

        // The turn runs asynchronously, and the turn id can be returned before it finishes. The
        // sender is looked up for each event, so the stream connected at that moment receives
        // it; otherwise NULL_SENDER drops it.
        executor.execute(() -> {
            chatService.handleChatTurn(
                chatTurn,
                userEvent,
                e -> senders.getOrDefault(chatId, NULL_SENDER).send(e),
                getMaxSkillRecursionDepth(),
                this::createPrompt,
                getSkillEventMapper(),
                getGuardRail(),
                getMetadataCallbacks()
            );

            // Runs on the executor thread after handleChatTurn returns, typically after the HTTP
            // response has gone out.
            chatRepository.save(chat);
        });

        return new ChatTurnDetails(chatTurn.getTurnId());
    }

    protected String getTool() {
        return "Chat";
    }

    protected Chat fetchChat(String chatId, UserIdentity userIdentity) {
        // The lookup needs both id and identity, so a missing chat and another user's chat both
        // give 403.
        return chatRepository.findByChatIdAndUserIdentity(chatId, userIdentity)
            .orElseThrow(() -> new ResponseStatusException(
                HttpStatus.FORBIDDEN,
                "Access denied for chat: %s".formatted(chatId)));
    }

    // ----- Overrideable methods

    protected boolean isWithinRateLimit(String operation, UserIdentity userIdentity, HttpServletRequest request, String chatId) {
        // Default allows every operation; chatId is null for chat creation.
        return true;
    }

    protected abstract UserIdentity getUserIdentity(HttpServletRequest request);

    protected int getMaxSkillRecursionDepth() {
        // Passed to handleChatTurn on every turn.
        return 3;
    }

    protected ChatGuardRail getGuardRail() {
        // Null means handleChatTurn receives no guard rail.
        return null;
    }

    protected List<ChatEventWrapper> transformEvent(String chatId, ChatEventWrapper wrapper) {
        // Shared by the history endpoint and SseSender.send, so stored and live views hide the
        // same events; an override may return several wrappers or none.
        if (wrapper.event() instanceof InternalChatEvent)
            return List.of();

        return List.of(wrapper);
    }

    protected Executor createExecutor() {
        // A cached pool grows without a bound, one thread per concurrent stream or turn; daemon
        // threads do not keep the JVM alive at shutdown.
        return ContextUtils.makeContextAware(
            Executors.newCachedThreadPool(r -> {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                return t;
            }));
    }

    protected abstract ChatPrompt createPrompt(List<ChatEventWrapper> events);

    protected SkillEventMapper getSkillEventMapper() {
        return SimpleSkillEventMapper.INSTANCE;
    }

    protected List<ChatService.ChatMetadataCallback> getMetadataCallbacks() {
        return List.of();
    }

    // ----- Inner and nested classes

    protected record ChatTurnDetails(String turnId) {}

    /**
     * send and close may be called from any thread, while run drains on one thread. The semaphore
     * holds one permit per queued event plus one per close, so when done is still false after
     * acquire, poll is guaranteed to find an event.
     */
    protected class SseSender implements ChatService.ChatEventSender, Runnable, AutoCloseable {

        private static final Logger LOG = LoggerFactory.getLogger(SseSender.class);

        private final SseEmitter emitter;
        private final Semaphore waiter = new Semaphore(0);
        private final AtomicBoolean done = new AtomicBoolean(false);
        private final ConcurrentLinkedQueue<ChatEventWrapper> queuedEvents = new ConcurrentLinkedQueue<>();
        private final String chatId;

        public SseSender(String chatId) {
            this.chatId = chatId;
            // 3600000 ms is one hour before the emitter times out.
            this.emitter = new SseEmitter(3600000L);
            // Any completion of the emitter, including the complete() call in run, calls close,
            // which sets done and wakes the loop.
            emitter.onCompletion(this::close);
            emitter.onTimeout(() -> LOG.warn("SSE connection for chat {} timed out", chatId));
            emitter.onError((e -> LOG.warn("SSE connection for chat {} failed", chatId, e)));
        }

        @Override
        public void run() {
            try {
                while (true) {
                    waiter.acquire();

                    // Once done is set, the loop completes the emitter at its next wake-up, and
                    // events still in the queue are not sent.
                    if (done.getAcquire()) {
                        emitter.complete();
                        break;
                    }

                    ChatEventWrapper wrapper = queuedEvents.poll();
                    // The event id is the wrapper timestamp in ISO offset format; a reconnecting
                    // client echoes it as Last-Event-Id, which events() uses as its replay bound.
                    var eventBuilder = SseEmitter.event()
                        .data(wrapper)
                        .id(wrapper.timestamp().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));

                    if (wrapper.event() instanceof TurnEndEvent)
                        eventBuilder.name(EVENT_COMPLETE);

                    emitter.send(eventBuilder.build());
                }
            } catch (InterruptedException e) {
                LOG.warn("Interrupted while waiting for events");

                emitter.completeWithError(e);
            } catch (IOException | RuntimeException e) {
                LOG.warn("Failed sending an SSE event", e);

                emitter.completeWithError(e);
            }

            // The two-argument remove deletes the entry only if it still points to this sender.
            senders.remove(chatId, this);
        }

        @Override
        public void send(ChatEventWrapper event) {
            send(List.of(event));
        }

        public void send(List<ChatEventWrapper> events) {
            // After close, events are ignored rather than queued.
            if (done.getAcquire())
                return;

            for (ChatEventWrapper event : events) {
                // Each event passes through transformEvent, so filtered events are never queued.
                AbstractChatController.this.transformEvent(chatId, event).forEach(this::enqueue);
            }
        }

        private void enqueue(ChatEventWrapper event) {
            // Adding before release ensures a permit never becomes available ahead of its event.
            queuedEvents.add(event);

            waiter.release();
        }

        @Override
        public void close() {
            LOG.info("Closing SSE connection for chat {}", chatId);

            done.set(true);
            waiter.release();
        }

        public SseEmitter getEmitter() {
            return emitter;
        }
    }

}
