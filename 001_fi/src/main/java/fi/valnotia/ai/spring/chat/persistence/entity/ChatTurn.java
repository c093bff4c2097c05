/*
 * JPA entity for one turn of a chat: a UUID turn id, creation time, model provider and name,
 * application version, and the turn's persisted events. Turns are built with ChatTurnBuilder,
 * obtained from Chat.newTurn. Callers add events keyed by target id and may record token usage and
 * a model. finish then converts the collected wrappers into PersistedChatEvent rows and constructs
 * the turn. The constructor links each event back to the turn and appends the turn to its chat, so
 * a finished turn is reachable from the chat before it is saved.
 */
package fi.valnotia.ai.spring.chat.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.VersionInfoConfigurator;
import fi.valnotia.ai.spring.chat.event.ChatEvent;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.event.TokenUsageEvent;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.utils.format.FormatUtils;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * A turn in a chat.
 */
@Entity
@Table(name = "chat_turn")
public class ChatTurn {

    /**
     * Generated by the database, so it stays 0 until the turn is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    /**
     * Unique identifier of the chat turn.
     */
    @Column(name = "turn_id")
    private String turnId;

    @Column(name = "creation_time")
    private OffsetDateTime creationTime;

    /**
     * Provider and model name are stored as plain strings so that getModel can rebuild the Model
     * after loading. The provider may be null.
     */
    @Column(name = "provider")
    private String provider;

    @Column(name = "model")
    private String model;

    /**
     * Filled from VersionInfoConfigurator, passed through FormatUtils.truncatePretty with a limit
     * of 64.
     */
    @Column(name = "app_version")
    private String appVersion;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "chat_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Chat chat;

    /**
     * Ordered by creation time, with id breaking ties. Cascade saves the events with the turn;
     * orphan removal is not set.
     */
    @OrderBy("creation_time, id")
    @OneToMany(mappedBy = "chatTurn", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    private List<PersistedChatEvent> events;

    /**
     * Not persisted. It is set by the constructor, or rebuilt from model and provider on first use
     * after loading.
     */
    @Transient
    private Model<ChatApi> chatModel;
    
    public ChatTurn() {
    }

    /**
     * The model must be non-null. The event list is stored as given, not copied. Each event's
     * back-link is set before the turn is appended to chat.
     */
    public ChatTurn(Chat chat, String turnId, Model<ChatApi> model, List<PersistedChatEvent> events) {
        this.chat = chat;
        this.turnId = turnId;
        this.creationTime = OffsetDateTime.now();
        this.provider = model.provider().orElse(null);
        this.model = model.name();
        this.chatModel = model;
        this.appVersion = FormatUtils.truncatePretty(VersionInfoConfigurator.getAppVersion(), 64);
        this.events = events;
        this.events.forEach(e -> e.setChatTurn(this));
        chat.addTurn(this);
    }
    
    @JsonIgnore
    public Chat getChat() {
        return chat;
    }

    public String getChatId() {
        return chat.getChatId();
    }

    public String getTurnId() {
        return turnId;
    }

    public OffsetDateTime getCreationTime() {
        return creationTime;
    }
    
    /**
     * A turn loaded from the database has chatModel null. The first call builds a Model from the
     * stored name and provider, and later calls return that cached instance.
     */
    public Model<ChatApi> getModel() {
        if (chatModel == null) {
            chatModel = new Model<>(model, Optional.ofNullable(provider));
        }
        return chatModel;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public List<PersistedChatEvent> getEvents() {
        return Collections.unmodifiableList(events);
    }

    @Override
    public String toString() {
        return "ChatTurn [id=" + id + ", turnId=" + turnId + ", creationTime=" + creationTime + ", appVersion=" + appVersion + ", chat=" + chat.getChatId() + "]";
    }

    /**
     * Collects one turn's events, token usage and model in memory. Nothing is persisted until
     * finish creates the ChatTurn.
     */
    public static class ChatTurnBuilder {

        /**
         * Keyed by target id and kept in insertion order. Adding an event under an existing target
         * id replaces the earlier event but keeps its original position.
         */
        private final Map<String, ChatEventWrapper> eventByTargetId = new LinkedHashMap<>();

        private final Chat chat;
        private final String turnId;

        private Model<ChatApi> model;
        private final List<TokenUsageEvent.TokenUsageRequest> tokenUsageRequests = new ArrayList<>();
        private String tokenUsageTargetId;

        ChatTurnBuilder(Chat chat) {
            this.chat = chat;
            // The turn id is fixed here and reused for every wrapper and for the finished turn.
            this.turnId = UUID.randomUUID().toString();
        }

        public Chat getChat() {
            return chat;
        }

        public String getTurnId() {
            return turnId;
        }
        
        public void setModel(Model<ChatApi> model) {
            this.model = model;
        }
        
        public Model<ChatApi> getModel() {
            return model;
        }
        
        /**
         * Null logs or empty log lists are ignored. The first real request creates the token-usage
         * target id unless getTokenUsageTargetId already created it.
         */
        public void addTokenUsage(TokenLogRequest tokenLog) {
            if (tokenLog == null || tokenLog.getTokenLogs() == null || tokenLog.getTokenLogs().isEmpty()) {
                return;
            }
            tokenUsageRequests.add(TokenUsageEvent.TokenUsageRequest.from(tokenLog));
            if (tokenUsageTargetId == null) {
                tokenUsageTargetId = UUID.randomUUID().toString();
            }
        }
        
        /**
         * Combines every request added so far into one event over an immutable copy. Empty when
         * none were added.
         */
        public Optional<TokenUsageEvent> getTokenUsageEvent() {
            if (tokenUsageRequests.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new TokenUsageEvent(List.copyOf(tokenUsageRequests)));
        }
        
        /**
         * Creates the id on first call and returns that same id on every later call. Events added
         * under it therefore replace each other in eventByTargetId instead of piling up.
         */
        public String getTokenUsageTargetId() {
            if (tokenUsageTargetId == null) {
                tokenUsageTargetId = UUID.randomUUID().toString();
            }
            return tokenUsageTargetId;
        }
        
        /**
         * Uses a fresh random target id, so this event does not replace another.
         */
        public ChatEventWrapper addEvent(ChatEvent event) {
            return addEvent(event, UUID.randomUUID().toString());
        }

        public ChatEventWrapper addEvent(ChatEvent event, String targetId) {
            // The wrapper takes the current time and the chat's public id, along with this
            // builder's turn id.
            var wrapper = new ChatEventWrapper(OffsetDateTime.now(), chat.getChatId(), turnId, targetId, event);
            eventByTargetId.put(wrapper.targetId(), wrapper);
            return wrapper;
        }

        /**
         * Returns an immutable snapshot of the events in insertion order.
         */
        public List<ChatEventWrapper> listEvents() {
            return List.copyOf(eventByTargetId.values());
        }

        /**
         * Each call builds a new ChatTurn with the same turn id and appends it to the chat.
         * Without a model, a Model named "?" with no provider is used.
         */
        public ChatTurn finish() {
            var persistedEvents = new ArrayList<PersistedChatEvent>();
            for (var event : listEvents()) {
                persistedEvents.add(new PersistedChatEvent(event));
            }
            return new ChatTurn(chat, turnId, model != null ? model : new Model<>("?", Optional.empty()), persistedEvents);
        }
    }
}
