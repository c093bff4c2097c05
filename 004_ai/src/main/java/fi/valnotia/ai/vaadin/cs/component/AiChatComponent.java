package fi.valnotia.ai.vaadin.cs.component;

import static fi.valnotia.ai.vaadin.cs.ChatPropertyUtils.PROPERTY_RATING;
import static fi.valnotia.ai.vaadin.cs.ChatPropertyUtils.PROPERTY_SUMMARY;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.messages.MessageInput.SubmitEvent;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.Notification.Position;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.ConversationEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.ChatTurn;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.Message.Role;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReasoningContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.skill.Skill;
import fi.valnotia.ai.spring.skill.SkillPrompt;
import fi.valnotia.ai.spring.skill.SkillService;
import fi.valnotia.ai.spring.skill.SkillService.SkillExecutionListener;
import fi.valnotia.ai.spring.skill.SkillService.SkillResult;
import fi.valnotia.ai.vaadin.cs.ChatLoadingService;
import fi.valnotia.ai.vaadin.cs.ChatPropertyUtils;
import fi.valnotia.ai.vaadin.cs.ToolConfigurationService;
import fi.valnotia.ai.vaadin.cs.UISkill;
import fi.valnotia.ai.vaadin.cs.UISkill.UISkillComponent;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarItem.Sender;
import fi.valnotia.ai.vaadin.cs.component.ChatMessageActionButtonFactory.CopyConfig;
import fi.valnotia.ai.vaadin.cs.component.ChatMessageActionButtonFactory.DownloadConfig;
import fi.valnotia.ai.vaadin.cs.component.form.FormDialog;
import fi.valnotia.ai.vaadin.cs.component.form.ToolConfigurationForm;
import fi.valnotia.ai.vaadin.cs.util.AuthUtils;
import fi.valnotia.ai.vaadin.cs.util.ChatCommand;
import fi.valnotia.ai.vaadin.cs.util.ChatCommand.CommandType;
import fi.valnotia.ai.vaadin.cs.util.ChatUtils;
import fi.valnotia.ai.vaadin.cs.view.HistoryAwareChat;
import fi.valnotia.basics.spring.log.LogMetadataAttribute;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.basics.spring.util.MessageChainUtils.MessageChain;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class AiChatComponent extends BaseChatComponent implements HistoryAwareChat<Component> {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(AiChatComponent.class);
	public static final LogMetadataAttribute CHAT_ID = new LogMetadataAttribute("ChatId");
	public static final LogMetadataAttribute TOOL = new LogMetadataAttribute("Tool");
	public static final LogMetadataAttribute MODEL = new LogMetadataAttribute("Model");
	public static final LogMetadataAttribute ACTION = new LogMetadataAttribute("Action");

	public enum ReasoningMode {
		DISPLAYED,
		CLOSED,
		IGNORED
	}

	/**
	 * Listener interface for streaming events.
	 * Allows external components to react to streaming lifecycle events.
	 */
	public interface StreamingListener {
		/**
		 * Called for each content chunk received during streaming.
		 * @param chunk The content chunk (delta) received
		 */
		void onContentUpdate(String chunk);

		/**
		 * Called when streaming completes successfully.
		 * @param finalContent The final complete response content
		 */
		void onStreamingComplete(String finalContent);
	}

	private final List<Message> chatMessages = new ArrayList<>();

	// Services and configuration
	private final ChatApi api;
	private final ChatRepository chatRepository;
	private final ChatLoadingService chatLoadingService;
	private final ToolConfigurationService toolConfigurationService;
	private final Optional<Function<String, ChatPrompt>> preprocessPromptCreator;
	private final BiFunction<Optional<String>, List<Message>, ChatPrompt> promptCreator;
	private final ChatSummaryPromptFunction chatSummaryPromptFunction;
	private final Optional<Function<ChatCommand, Optional<String>>> commandCreator;
	private final boolean allowNonAdminConfigure;
	private final Optional<Function<String, Component>> formatResponseFunction;
	private final Optional<BiFunction<UI, FunctionCall, Optional<MessageContent>>> functionCallHandler;
	private final int maxRecursiveFunctionCallCount;
	private final AsyncRunner asyncRunner;
	private final SkillService skillService;
	private final Map<String, UISkill<?, ?>> skillByName;

	private final Map<Model<ChatApi>, String> modelDisplayNames;

	private final boolean createSummary;
	private final ReasoningMode reasoningMode;
	private final CopyConfig copyConfig;
	private final DownloadConfig downloadConfig;
	private final Optional<Function<String, Optional<Chat>>> sharedChatProvider;

	// Vaadin components
	private UI ui;
	private final ChatMessageContainer chatMessageContainer;
	private final FormDialog<ToolConfigurationForm, String> configureDialog;

	// Chat state
	private Chat chat;
	private int maxLength = Integer.MAX_VALUE;
	private String chatType;
	private Optional<String> systemMessage;
	private Optional<String> autoSendMessage = Optional.empty();
	private boolean isReadOnly = false;

	// Thread-safe streaming state
	private final AtomicBoolean streamingCompleted = new AtomicBoolean(false);
	private final AtomicReference<String> streamingContent = new AtomicReference<>("");
	private final List<StreamingListener> streamingListeners = new CopyOnWriteArrayList<>();

	protected AiChatComponent(Builder builder) {
		// The user identity is fetched once and used for the whole life of the component.
		super(builder.viewClass, builder.userProfileService.fetchUserIdentity());

		// Initialize services from builder
		this.api = builder.api;
		this.chatRepository = builder.chatRepository;
		this.chatLoadingService = builder.chatLoadingService;
		this.toolConfigurationService = builder.toolConfigurationService;
		this.preprocessPromptCreator = Optional.ofNullable(builder.preprocessPromptCreator);
		this.promptCreator = builder.promptCreator;
		this.chatSummaryPromptFunction = builder.chatSummaryFunction;
		this.commandCreator = Optional.ofNullable(builder.commandCreator);
		this.allowNonAdminConfigure = builder.allowNonAdminConfigure;
		this.formatResponseFunction = Optional.ofNullable(builder.formatResponseFunction);
		this.functionCallHandler = Optional.ofNullable(builder.functionCallHandler);
		this.maxRecursiveFunctionCallCount = builder.recursiveFunctionCallMaxCount;
		this.asyncRunner = builder.asyncRunner;
		this.chatMessageContainer = builder.chatMessageContainer;
		this.skillService = builder.skillService;
		// Collectors.toMap throws if two skills share a name.
		this.skillByName = builder.skills.stream().collect(Collectors.toMap(Skill::getName, s -> s));
		this.modelDisplayNames = builder.modelDisplayNames;
		this.createSummary = builder.createSummary;
		this.reasoningMode = builder.reasoningMode;

		// Configure dialog
		this.configureDialog = new FormDialog<>(new ToolConfigurationForm(builder.toolConfigurationService));
		// The initial system message is looked up by view class name, not by chat type.
		this.systemMessage = builder.toolConfigurationService.getSystemMessage(viewClass.getSimpleName());
		this.copyConfig = builder.copyConfig;
		this.downloadConfig = builder.downloadConfig;
		this.sharedChatProvider = Optional.ofNullable(builder.sharedChatProvider);

		// Initialize streaming listeners from builder
		this.streamingListeners.addAll(builder.streamingListeners);

		addClassNames("w-full", "flex", "flex-auto", "overflow-hidden");
		setSpacing(false);
		setSizeFull();
		reset();
		setupConfigureDialog();
		setupChatMessageComponents();
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Background work pushes UI updates through this reference, so messages can only be
		// handled after the component is attached.
		this.ui = getUI().orElseThrow(() -> new RuntimeException("Could not get Vaadin UI. Something is very wrong"));
		this.chatMessageContainer.scrollToEnd();
		// A message stripped from a redirected chat's history is resent once the UI is available.
		// The chat type is reapplied because loading replaced the chat entity.
		autoSendMessage.ifPresent(msg -> {
			// Apply the chat type to the loaded chat before resending
			setChatType(chatType);
			SecurityContext securityContext = SecurityContextHolder.getContext();
			asyncRunner.run(() -> handleUserMessage(msg, Optional.empty(), true, securityContext));
		});
		autoSendMessage = Optional.empty();
	}

	@Override
	public void startChatWithHistory(String chatId, boolean isRedirected) {
		createChatSession(chatId, isRedirected);
		actionMenu.setEnabled(true);
	}

	@Override
	public void reset() {
		// Use explicitly set chatType if available, otherwise fall back to viewClass name
		String tool = chatType != null ? chatType : viewClass.getSimpleName();
		// The tool is the explicit chat type when set, otherwise the view class name. During
		// construction this is always the view class name, since no chat type has been set yet.
		this.chat = new Chat(userIdentity, tool, Map.of());
		String userAgent = this.getUserAgent();
		if(userAgent != null) {
			this.chat.setMetadata(ChatPropertyUtils.PROPERTY_USER_AGENT, userAgent);
		}
		// The action menu stays disabled until history is loaded or the first message is shown.
		actionMenu.setEnabled(false);
		this.chatMessages.clear();
		this.chatMessageContainer.reset();
		this.chatRating.setValue(null);
		if(isReadOnly) {
			this.isReadOnly = false;
			setInputEnabled(true);
		}
		addWelcomeMessage();
		this.chatMessageContainer.setQuestionsVisible(true);
	}

	@Override
	protected void onRatingChange(Integer newValue) {
		// Ratings on read-only shared chats are not persisted.
		if(isReadOnly) {
			return;
		}
		chat.setMetadata(PROPERTY_RATING, newValue);
		chat = chatRepository.save(chat);
	}

	@Override
	protected List<? extends Component> getExtraMenuItems() {
		return chatMessageContainer.getExtraMenuItems();
	}

	@Override
	protected int getMenuBreakpointPx() {
		return chatMessageContainer.getMenuBreakpointPx();
	}

	// ===== Public API methods =====

	public List<Message> getChatMessages() {
		// Returns a copy, so callers cannot change the conversation history.
		return new ArrayList<>(chatMessages);
	}

	public void setInputEnabled(boolean enabled) {
		chatMessageContainer.setInputEnabled(enabled);
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Also renames the tool of the current chat entity, not only of future chats.
	 */
	public void setChatType(String chatType) {
		this.chatType = chatType;

		// Update the chat entity's tool
		String tool = chatType != null ? chatType : viewClass.getSimpleName();
		this.chat.setTool(tool);
	}

	public Chat getChat() {
		return this.chat;
	}
	
	public String getChatId() {
		return this.chat != null ? this.chat.getChatId() : null;
	}

	public Optional<Chat> findChat() {
		// The lookup is limited to the current user's chats.
		return this.chatRepository.findByChatIdAndUserIdentity(this.chat.getChatId(), userIdentity);
	}

	public String getSummary() {
		return this.chat.getMetadata(PROPERTY_SUMMARY).orElse(null);
	}

	public void setSummary(String summary) {
		this.chat.setMetadata(PROPERTY_SUMMARY, summary);
		this.chat = chatRepository.save(chat);
	}

	public boolean hasMessages() {
		return !this.chatMessages.isEmpty();
	}

	public ChatMessageContainer getChatMessageContainer() {
		return this.chatMessageContainer;
	}

	/**
	 * Adds a listener to receive streaming events.
	 * Listeners are invoked during response streaming for content updates and completion.
	 *
	 * @param listener The streaming listener to add
	 */
	public void addStreamingListener(StreamingListener listener) {
		if (listener != null) {
			streamingListeners.add(listener);
		}
	}

	/**
	 * Removes a streaming listener.
	 *
	 * @param listener The streaming listener to remove
	 */
	public void removeStreamingListener(StreamingListener listener) {
		streamingListeners.remove(listener);
	}

	/**
	 * Returns the current accumulated streaming content.
	 * This value is updated atomically during streaming and cleared when streaming completes.
	 *
	 * @return The current streaming content, or empty string if not currently streaming
	 */
	public String getStreamingContent() {
		return streamingContent.get();
	}

	/**
	 * Saves the user message to the chat as a new finished turn.
	 *
	 * @param message The user message text to save
	 * @param model The model attributed to the turn, if not null
	 */
	public void saveUserMessageAsTurn(String message, Model<ChatApi> model) {
		// The turn holds only the user event and is finished and saved immediately.
		ChatTurn.ChatTurnBuilder turn = chat.newTurn();
		if (model != null) {
			turn.setModel(model);
		}
		turn.addEvent(new SimpleUserEvent(message));
		turn.finish();
		chat = chatRepository.save(chat);
	}

	/**
	 * Saves an assistant message (or a failure's result state) that was produced outside this
	 * component to the chat as a new finished turn.
	 *
	 * @param message The assistant message text to save
	 * @param model The model attributed to the turn, if not null
	 */
	public void saveAssistantMessageAsTurn(String message, Model<ChatApi> model) {
		ChatTurn.ChatTurnBuilder turn = chat.newTurn();
		if (model != null) {
			turn.setModel(model);
		}
		turn.addEvent(new AssistantEvent(message, null));
		turn.finish();
		chat = chatRepository.save(chat);
	}

	// ===== Private implementation methods =====

	private void addWelcomeMessage() {
		// Try non-translatable first
		Optional<String> welcomeMsg = toolConfigurationService.getParameter(viewClass.getSimpleName(), "welcome_message");
		// A literal welcome message takes precedence over a translation key. If neither is
		// configured, no welcome is shown.
		if(welcomeMsg.isPresent()) {
			this.chatMessageContainer.addItem(new ChatAvatarTextItem(welcomeMsg.get(), Sender.ai()));
			return;
		}

		// If no non-translatable, try translatable
		Optional<String> welcomeMsgTranslation = toolConfigurationService.getParameter(viewClass.getSimpleName(), "welcome_message_translation");
		if(welcomeMsgTranslation.isPresent()) {
			this.chatMessageContainer.addItem(new ChatAvatarTextItem(getTranslation(welcomeMsgTranslation.get()), Sender.ai()));
		}
	}

	private void setupConfigureDialog() {
		this.configureDialog.addOpenListener(() -> this.viewClass.getSimpleName());
		// Saving the configuration reloads the system message and the question bubbles for the
		// saved tool.
		this.configureDialog.addSaveClickListener(toolName -> {
			this.systemMessage = toolConfigurationService.getSystemMessage(toolName);
			this.chatMessageContainer.setQuestions(toolConfigurationService.getQuestions(toolName));
		});
	}

	private void setupChatMessageComponents() {
		// The intersection cast makes the listener lambda serializable along with the component.
		this.chatMessageContainer.addSubmitListener((ComponentEventListener<SubmitEvent> & Serializable) e -> handleChatMessageSubmit(e));
		this.chatMessageContainer.addQuestionClickListener(this::handleQuestionBubbleClick);
		this.chatMessageContainer.setQuestions(toolConfigurationService.getQuestions(this.viewClass.getSimpleName()));
		this.add(chatMessageContainer);
	}

	private void handleQuestionBubbleClick(Optional<String> systemMessage, String content) {
		handleChatMessageInput(content, systemMessage);
	}

	private void handleChatMessageSubmit(SubmitEvent e) {
		handleChatMessageInput(e.getValue(), Optional.empty());
	}

	private void handleChatMessageInput(String userMessage, Optional<String> systemMessageOverride) {
		// Empty input and any input to a read-only shared chat are ignored.
		if(isReadOnly || userMessage == null || userMessage.isEmpty()) {
			return;
		}

		Optional<ChatCommand> command = ChatCommand.fromString(userMessage);
		// The configure dialog opens only for a bare configure command with no parameters. Admin
		// rights are required unless non-admin configuration is allowed.
		if(command.isPresent() && command.get().type().equals(CommandType.CONFIGURE)
				&& command.get().params().isEmpty()
				&& (allowNonAdminConfigure || AuthUtils.isAdminUser())) { // configure command is only available for admin unless non-admin configuration is allowed
			this.configureDialog.open();
			displayCommandResponse(getTranslation("component.baseAi.editingConfiguration"));
		} else {
			// The command handler is asked only when the text parses as a command. Any text it
			// does not answer is sent to the model as a normal message.
			Optional<String> commandResult = commandCreator.flatMap(f -> command.flatMap(f::apply));
			if(commandResult.isPresent()) {
				displayCommandResponse(commandResult.get());
			} else {
				// The security context is captured on the request thread because the async worker
				// does not have it.
				SecurityContext securityContext = SecurityContextHolder.getContext();
				asyncRunner.run(() -> handleUserMessage(userMessage, systemMessageOverride, false, securityContext));
			}
		}
	}

	private void handleUserMessage(String userMessage, Optional<String> systemMessageOverride, boolean isRedirected, SecurityContext securityContext) {
		// Set security context from the Vaadin request thread for async execution
		try {
			SecurityContextHolder.createEmptyContext();
			// Only the authentication is copied into the worker's context.
			SecurityContextHolder.getContext().setAuthentication(securityContext.getAuthentication());
			handleUserMessage(userMessage, systemMessageOverride, isRedirected);
		} finally {
			// Cleared so the worker thread does not keep this user's authentication for later
			// tasks.
			SecurityContextHolder.clearContext();
		}
	}

	private void handleUserMessage(String userMessage, Optional<String> systemMessageOverride, boolean isRedirected) {
		// Input stays disabled for the whole exchange. The finally block below re-enables it on
		// every path.
		this.ui.access(() -> {
			setInputEnabled(false);
			ui.push();
		});
		try (			
			var chatIdRestorer = CHAT_ID.setForScope(chat.getChatId());
			var toolRestorer = TOOL.setForScope(this.viewClass.getSimpleName())
		) {
			ui.access(() -> {
				if(userMessage.length() > maxLength) {
					Notification.show(getTranslation("common.messageTooLong", maxLength), 6_000, Position.MIDDLE);
					return;
				}

				if(!actionMenu.isEnabled()) {
					actionMenu.setEnabled(true);
				}
				this.chatMessageContainer.addItem(new ChatAvatarTextItem(userMessage, ChatUtils.getSender(userIdentity), copyConfig, downloadConfig));
				this.chatMessageContainer.scrollToEnd();
				ui.push();
			});

			// Too long messages are not sent
			if(userMessage.length() > maxLength) {
				return;
			}

			handleChatMessage(userMessage, systemMessageOverride, isRedirected);
		} finally {
			// Always re-enable input, even if streaming threw an exception
			this.ui.access(() -> {
				setInputEnabled(true);
				chatMessageContainer.focus();
				ui.push();
			});
		}
	}

	private void createChatSession(String requestedChatId, boolean isRedirected) {
		if(requestedChatId == null) {
			return;
		}
		Optional<Chat> chat = this.chatLoadingService.findChatWithEvents(requestedChatId, userIdentity);
		// A chat not owned by this user is looked up through the shared provider. A chat found
		// there is shown read-only, with input disabled.
		if(chat.isEmpty() && sharedChatProvider.isPresent()) {
			chat = sharedChatProvider.get().apply(requestedChatId);
			if(chat.isPresent()) {
				this.setInputEnabled(false);
				this.isReadOnly = true;
			}
		}
		if(chat.isPresent()) {
			this.chat = chat.get();
			var events = new ArrayList<>(this.chat.listEvents(ConversationEvent.class));
			if(isRedirected) {
				// For a redirect, trailing assistant answers are dropped and the last user message
				// is taken out to be resent. Events [user A, assistant B, user C, assistant D]
				// display as [user A, assistant B], and C is resent.
				while(!events.isEmpty() && events.getLast() instanceof AssistantEvent) {
					events.removeLast();
				}
				if(!events.isEmpty() && events.getLast() instanceof SimpleUserEvent userEvent) {
					events.removeLast();
					autoSendMessage = Optional.of(userEvent.message());
				}
			}
			// Get display name once before the loop
			String displayName = ChatUtils.getDisplayName(userIdentity);
			// Only user and assistant events are rendered and added to the history. Other event
			// types are skipped.
			events.forEach(event -> {
				if(event instanceof SimpleUserEvent userEvent) {
					chatMessageContainer.addItem(new ChatAvatarTextItem(userEvent.message(), Sender.user(displayName), false, copyConfig, downloadConfig));
					chatMessages.add(new Message(Role.USER, userEvent.message()));
				} else if(event instanceof AssistantEvent assistantEvent) {
					chatMessageContainer.addItem(new ChatAvatarTextItem(assistantEvent.message(), Sender.ai(), true, copyConfig, downloadConfig));
					chatMessages.add(new Message(Role.ASSISTANT, assistantEvent.message()));
				}
			});
			// Restore rating if present
			try {
				this.chat.getMetadata(PROPERTY_RATING).ifPresent(this.chatRating::setValue);
			} catch (RuntimeException e) {
				LOG.debug("Unable to restore rating from history for chat {}", this.chat.getChatId(), e);
			}
			// Flush messages to client
			getUI().ifPresent(UI::push);

			// Restore model selection from last turn if using ModelSelectChatMessageContainer
			if (chatMessageContainer instanceof ModelSelectChatMessageContainer modelSelectContainer) {
				List<ChatTurn> turns = this.chat.getChatTurns();
				if (!turns.isEmpty()) {
					ChatTurn lastTurn = turns.getLast();
					if (lastTurn.getModel() != null) {
						modelSelectContainer.setSelectedModel(lastTurn.getModel());
					}
				}
			}
		} else {
			// Use explicitly set chatType if available, otherwise fall back to viewClass name
			String tool = chatType != null ? chatType : this.viewClass.getSimpleName();
			this.chat = new Chat(this.userIdentity, tool, Map.of());
		}
	}

	private void handleChatMessage(String message, Optional<String> systemMessageOverride, boolean isRedirected) {
		try(MessageChain messageChain = MessageChainUtils.startMessageChain()) {
			// Captured before the message is added, since the add below makes the list non-empty.
			boolean isFirstChatMessage = chatMessages.isEmpty();
			// The history sent to the model holds the preprocessed text, while the persisted turn
			// and the provisional summary use the original message.
			String preprocessedInput = preprocessMessage(message);
			this.chatMessages.add(Message.user(preprocessedInput));
	
			ChatPrompt chatPrompt = this.promptCreator.apply(systemMessageOverride.or(() -> systemMessage), chatMessages);
			if(!isRedirected && isFirstChatMessage) {
				// The provisional summary is the first 47 characters plus "..." when the message
				// is longer. A 60-character message becomes 50 characters, while a 20-character
				// message is kept as is. Redirected resends keep the existing summary.
				this.chat.setMetadata(PROPERTY_SUMMARY, "%s%s".formatted(message.substring(0, Math.min(message.length(), 47)), message.length() > 47 ? "..." : ""));
			}
			this.chat = chatRepository.save(this.chat);

			// Create turn for this conversation (starts with user message)
			ChatTurn.ChatTurnBuilder turn = this.chat.newTurn();
			turn.setModel(chatPrompt.model());
			// A redirected resend reuses the user event already stored in history, so it is not
			// recorded a second time.
			if (!isRedirected) {
				turn.addEvent(new SimpleUserEvent(message));
			}

			String assistantResponse = handleResponse(chatPrompt, turn, maxRecursiveFunctionCallCount);
			
			turn.finish(); // Complete the turn (includes all assistant responses from recursive calls)
			this.chat = chatRepository.save(this.chat);

			if(isFirstChatMessage && createSummary) {
				// Only the id is passed to the async summary, which reloads the entity by id. The
				// summary therefore applies to the latest saved row.
				String chatIdForSummary = this.chat.getChatId(); // Capture chat ID, not entity
				asyncRunner.run(() -> summarizeChat(preprocessedInput, assistantResponse, chatPrompt, chatIdForSummary), ContextUtils.getContext());
			}
		}
	}

	/**
	 * Falls back to the original message when no preprocessor is set, the call fails or the reply
	 * has no text.
	 */
	private String preprocessMessage(String message) {
		return preprocessPromptCreator
			.map(c -> this.api.send(c.apply(message)))
			.filter(ChatResponse::isSuccess)
			.flatMap(ChatResponse::getTextContent)
			.orElse(message);
	}

	private String handleResponse(ChatPrompt chatPrompt, ChatTurn.ChatTurnBuilder turn, int recursiveFunctionCallsLeft) {
		ChatAvatarItem.Sender modelSender = getAiSender(chatPrompt.model());

		try(var modelRestorer = MODEL.setForScope(chatPrompt.model().name())) {
			ui.access(() -> {
				this.chatMessageContainer.addItem(new ChatAvatarLoadingItem(modelSender));
				this.chatMessageContainer.scrollToEnd();
				ui.push();
			});
			// Each response stream gets its own completion notification
			streamingCompleted.set(false);
			ChatResponse response = this.api.send(chatPrompt);
			String assistantContent = null;

			StringBuilder builder = new StringBuilder();
			response.addSubscriber(new ContentSubscriber() {
				@Override
				public void onReasoning(String chunk) {
					// Reasoning chunks are streamed into the same text as content unless reasoning
					// is ignored.
					if (reasoningMode != ReasoningMode.IGNORED) {
						handleChunk(chunk);
					}
				}

				@Override
				public void onContent(String chunk) {
					handleChunk(chunk);
				}

				private void handleChunk(String chunk) {
					// Empty chunks are skipped, so listeners never receive an empty delta.
					if(!chunk.isEmpty()) {
						builder.append(chunk);
						String text = builder.toString();
						
						// Update streaming content atomically
						streamingContent.updateAndGet(current -> current + chunk);
						
						// Notify external listeners
						if (!streamingListeners.isEmpty()) {
							streamingListeners.forEach(l -> l.onContentUpdate(chunk));
						}
						
						ui.access(() -> {
							// Each chunk re-renders the whole accumulated text, not only the new
							// delta.
							chatMessageContainer.addItem(new ChatAvatarTextItem("%s".formatted(text), modelSender), true);
							chatMessageContainer.scrollToEnd();
							ui.push();
						});
					}
				}

				@Override
				public void onComplete(String status) {
					handleStreamEnd();
				}

				@Override
				public void onError(Throwable throwable) {
					LOG.error("Error with response: {}", throwable.getMessage());
					handleStreamEnd();
					ui.access(() -> {
						chatMessageContainer.addItem(new ChatAvatarTextItem(getTranslation("component.baseAi.error"), modelSender), true);
						ui.push();
					});
				}
			});
			// A failed response is recorded in the turn with its result state as the assistant
			// message before throwing.
			if(!response.isSuccess()) {
				// Add failed assistant response to turn for debugging
				turn.addEvent(new AssistantEvent(response.getResultState(), null));
				throw new IllegalStateException(response.getResultState());
			}
			// Removes the item shown while waiting or streaming so the final rendering below is
			// not shown twice.
			ui.access(this.chatMessageContainer::removeLastItem);
			this.chatMessages.add(response.getResponseMessage());
			
			Message responseMessage = response.getResponseMessage();
			List<ReasoningContent> reasoningContents = responseMessage.getContents(ReasoningContent.class);

			assistantContent = response.getTextContent().orElse(null);

			// Only non-blank text is rendered and recorded in the turn. A response that only calls
			// tools adds no assistant event.
			if(StringUtils.hasText(assistantContent)) {
				String finalAssistantResponse = assistantContent;
				ui.access(() -> {
					// A configured response formatter takes precedence over the reasoning view.
					// Reasoning is shown only when the mode is not IGNORED and the response
					// actually carried reasoning.
					final ChatAvatarItem aiResponseItem = formatResponseFunction
						.map(f -> f.apply(finalAssistantResponse))
						.map(c -> new ChatAvatarItem(modelSender, c))
						.orElse(reasoningMode != ReasoningMode.IGNORED && !reasoningContents.isEmpty()
							? new ChatAvatarTextWithReasoningItem(reasoningMode, String.join("\n", reasoningContents.stream().map(ReasoningContent::asText).toList()), finalAssistantResponse, modelSender, true, copyConfig, downloadConfig)
							: new ChatAvatarTextItem(finalAssistantResponse, modelSender, true, copyConfig, downloadConfig));
					this.chatMessageContainer.addItem(aiResponseItem);
					this.chatMessageContainer.scrollToEnd();
					ui.push();
				});

				// Add assistant content to turn
				turn.addEvent(new AssistantEvent(assistantContent, null));
				// The turn's model is overwritten on each round with text, so it ends up naming
				// the last model that answered.
				turn.setModel(chatPrompt.model());
			}

			List<SkillResult> skillResults = this.skillService.apply(response, new UISkillListener(ui, modelSender));
			
			
			List<ToolResultContent> functionCallMessages = List.of();
			boolean toolsDidReturn = false;
			
			if(this.functionCallHandler != null) {
				// Function calls already answered by a skill are filtered out so they are not
				// handled twice. Collectors.toMap throws on a repeated tool call id, and that
				// exception ends up in the catch below.
				Map<String, Optional<MessageContent>> functionCallResults = response.getFunctionCalls().stream()
					.filter(call -> skillResults.stream().noneMatch(res -> res.toolResult().getToolUseId().equals(call.getToolCallId())))
					.collect(Collectors.toMap(
						FunctionCall::getToolCallId,
						call -> this.functionCallHandler.flatMap(f -> f.apply(ui, call))));
				functionCallMessages = functionCallResults.entrySet().stream()
					.map(res -> MessageContent.toolResult(res.getKey(), res.getValue().orElse(MessageContent.text("")))).toList();
				toolsDidReturn = functionCallResults.values().stream().anyMatch(Optional::isPresent);
			}

			// Skill results and function call results go into one output message. It is added to
			// the history only when it has content.
			Message outputMessage = SkillResult.toMessage(skillResults, functionCallMessages.toArray(ToolResultContent[]::new));
			if(!outputMessage.getContents().isEmpty()) {
				this.chatMessages.add(outputMessage);
			}
			// Recursion continues only if a skill ran or at least one function call handler
			// returned content. Calls answered only with empty results stop the loop and return
			// the current text.
			if(!skillResults.isEmpty() || toolsDidReturn) {
				// The prompt keeps its functions while calls are left. Once the count is used up,
				// the follow-up prompt is rebuilt without them. With the default of 1, the first
				// tool round recurses with 0 left and keeps functions. A second tool round then
				// recurses with a prompt that has no functions.
				ChatPrompt.Builder newPromptBuilder = recursiveFunctionCallsLeft > 0
					? chatPrompt.builder()
					: cloneChatPromptWithoutFunctions(chatPrompt);
				ChatPrompt newChatPrompt = newPromptBuilder
					.add(response.getResponseMessage())
					.add(outputMessage)
					.build();

				// The same turn builder is passed down, so all assistant text from every round
				// lands in one turn. The caller receives only the text of the last round.
				return handleResponse(newChatPrompt, turn, recursiveFunctionCallsLeft - 1);
			} else {
				return assistantContent;
			}
		} catch(RuntimeException e) {
			LOG.error("Chat request failed!", e);
			handleStreamEnd();
			ui.access(() -> {
				this.chatMessageContainer.addItem(new ChatAvatarTextItem(ui.getTranslation("component.baseAi.error"), modelSender), true);
				ui.push();
			});
			return "";
		}
	}

	/**
	 * Handles stream completion in a thread-safe manner.
	 * Uses compareAndSet to ensure the completion logic only runs once,
	 * even if both onComplete and onError are called.
	 */
	private void handleStreamEnd() {
		// The compare-and-set lets only the first of onComplete, onError or the catch block
		// publish the final content and clear it.
		if (streamingCompleted.compareAndSet(false, true)) {
			String finalContent = streamingContent.get();
			streamingContent.set("");

			// Notify external listeners
			if (!streamingListeners.isEmpty()) {
				streamingListeners.forEach(l -> l.onStreamingComplete(finalContent));
			}
		}
	}

	private static ChatPrompt.Builder cloneChatPromptWithoutFunctions(ChatPrompt original) {
		ChatPrompt.Builder result = ChatPrompt.builder(original.model());
		result.addAll(original.messages());
		for(Entry<String, Object> entry : original.parameters().entrySet()) {
			result.setParameter(entry.getKey(), entry.getValue());
		}
		result.addStopList(original.stopList());
		result.addLogitBias(original.logitBias());

		return result;
	}

	private void summarizeChat(String userMessage, String assistantResponse, ChatPrompt chatPrompt, String chatId) {
		// A null assistant response is passed to the summary prompt as "-".
		ChatPrompt summaryPrompt = this.chatSummaryPromptFunction.apply(chatPrompt.model(), userMessage, Optional.ofNullable(assistantResponse).orElse("-"));
		try (
			var modelRestorer = MODEL.setForScope(summaryPrompt.model().name());
			var actionRestorer = ACTION.setForScope("Summarize");		
		) {
			ChatResponse response = api.send(summaryPrompt);
			if(response.isSuccess()) {
				response.getTextContent().ifPresent(summary -> chatRepository.findByChatId(chatId).ifPresent(c -> {
					c.setMetadata(PROPERTY_SUMMARY, summary);
					chatRepository.save(c);
					// Also updated in memory so a later save of this chat does not overwrite the
					// new summary with the provisional one.
					ui.access(() -> {
						if(Objects.equals(this.chat.getChatId(), chatId)) {
							this.chat.setMetadata(PROPERTY_SUMMARY, summary);
						}
					});
				}));
			}
		} catch (RuntimeException e) {
			LOG.error("Error creating summary: {}", e.getMessage(), e);
		}
	}

	private void displayCommandResponse(String commandResponse) {
		ui.access(() -> {
			this.chatMessageContainer.addItem(new ChatAvatarTextItem(commandResponse, Sender.ai()));
			this.chatMessageContainer.scrollToEnd();
			ui.push();
		});
	}

	private Sender getAiSender(Model<ChatApi> model) {
		// A missing model or a model without a display name falls back to the generic AI sender.
		return Optional.ofNullable(model)
			.map(modelDisplayNames::get)
			.map(Sender::model)
			.orElseGet(Sender::ai);
	}

	/**
	 * Queues are keyed by skill prompt and first in, first out. Each start item is replaced by the
	 * matching completion or error item. The map is touched only inside ui.access.
	 */
	public class UISkillListener implements SkillExecutionListener {
		private final UI ui;
		private final ChatAvatarItem.Sender modelSender;
		private final Map<SkillPrompt, Queue<ChatAvatarItem>> skillOutputItems = new HashMap<>();
	
		public UISkillListener(UI ui, Sender modelSender) {
			this.ui = ui;
			this.modelSender = modelSender;
		}
	
		@Override
		public void onStart(SkillPrompt skillPrompt) {
			Optional<UISkill<?, ?>> skill = Optional.ofNullable(skillByName.get(skillPrompt.skillName()));

			ui.access(() -> {
				Optional<UISkillComponent> uiComponent = skill.flatMap(s -> s.renderStart(ui::getTranslation));
				// A hidden start item is neither shown nor queued, so the completion for that
				// prompt is appended instead of replacing anything.
				if(uiComponent.map(UISkillComponent::isHidden).orElse(false)) {
					return;
				}

				ChatAvatarItem chatItem = uiComponent.map(this::asChatAvatarItem)
					.orElse(new ChatAvatarLoadingItem(modelSender, ui.getTranslation("skill.%s.start".formatted(skillPrompt.skillName()))));

				skillOutputItems.putIfAbsent(skillPrompt, new LinkedList<>());
				skillOutputItems.get(skillPrompt).add(chatItem);
				chatMessageContainer.addItem(chatItem);
				ui.push();
			});
		}

		@Override
		public void onComplete(SkillPrompt skillPrompt, SkillResult result) {
			Optional<UISkill<?, ?>> skill = Optional.ofNullable(skillByName.get(skillPrompt.skillName()));

			ui.access(() -> {
				Optional<UISkillComponent> uiComponent = skill.map(s -> s.renderComplete(result, ui::getTranslation));
				if(uiComponent.map(UISkillComponent::isHidden).orElse(false)) {
					return;
				}

				ChatAvatarItem chatItem = uiComponent.map(this::asChatAvatarItem)
					.orElse(new ChatAvatarTextItem(ui.getTranslation("skill.%s.completed".formatted(skillPrompt.skillName())), modelSender));
				
				// Replacement is the default when no UI skill is registered for the name. Without
				// a queued start item, the result is appended.
				if(uiComponent.map(UISkillComponent::replacePrevious).orElse(true) && skillOutputItems.containsKey(skillPrompt) && !skillOutputItems.get(skillPrompt).isEmpty()) {
					skillOutputItems.get(skillPrompt).remove().replaceWith(chatItem);
				} else {
					chatMessageContainer.addItem(chatItem);
				}
				ui.push();
			});
		}

		@Override
		public void onError(SkillPrompt skillPrompt, Throwable throwable) {
			LOG.error("Skill {} failed", skillPrompt.skillName(), throwable);
			Optional<UISkill<?, ?>> skill = Optional.ofNullable(skillByName.get(skillPrompt.skillName()));

			ui.access(() -> {
				Optional<UISkillComponent> uiComponent = skill.flatMap(s -> s.renderError(throwable, ui::getTranslation));
				if(uiComponent.map(UISkillComponent::isHidden).orElse(false)) {
					return;
				}

				ChatAvatarItem chatItem = uiComponent.map(this::asChatAvatarItem)
					.orElse(new ChatAvatarTextItem(ui.getTranslation("skill.%s.failed".formatted(skillPrompt.skillName())), modelSender));
	
				if(uiComponent.map(UISkillComponent::replacePrevious).orElse(true) && skillOutputItems.containsKey(skillPrompt) && !skillOutputItems.get(skillPrompt).isEmpty()) {
					skillOutputItems.get(skillPrompt).remove().replaceWith(chatItem);
				} else {
					chatMessageContainer.addItem(chatItem);
				}
				ui.push();
			});
		}

		private ChatAvatarItem asChatAvatarItem(UISkillComponent component) {
			Component content = component.component();
			// A skill component that is already a chat item is used as is rather than wrapped.
			if(content instanceof ChatAvatarItem chatItem) return chatItem;
			return new ChatAvatarItem(modelSender, content);
		}
	};

	public static class Builder {
		// Required fields - set via constructor
		protected final ChatApi api;
		protected final ChatRepository chatRepository;
		protected final ChatLoadingService chatLoadingService;
		protected final UserProfileService userProfileService;
		protected final ToolConfigurationService toolConfigurationService;
		protected final Class<? extends Component> viewClass;
		protected final BiFunction<Optional<String>, List<Message>, ChatPrompt> promptCreator;
		protected final AsyncRunner asyncRunner;
		protected final SkillService skillService;
		protected final List<UISkill<?, ?>> skills;

		// Optional fields with defaults
		protected Function<String, ChatPrompt> preprocessPromptCreator;
		protected ChatSummaryPromptFunction chatSummaryFunction = ChatUtils::createSummaryPrompt;
		protected Function<ChatCommand, Optional<String>> commandCreator;
		protected boolean allowNonAdminConfigure = false;
		protected Function<String, Component> formatResponseFunction;
		protected BiFunction<UI, FunctionCall, Optional<MessageContent>> functionCallHandler;
		/**
		 * Default of one recursive round with functions still enabled.
		 */
		protected int recursiveFunctionCallMaxCount = 1;
		protected ChatMessageContainer chatMessageContainer = new ChatMessageContainer();
		protected Map<Model<ChatApi>, String> modelDisplayNames = new HashMap<>();
		protected boolean createSummary = true;
		protected ReasoningMode reasoningMode = ReasoningMode.DISPLAYED;
		protected CopyConfig copyConfig = CopyConfig.disabled();
		protected DownloadConfig downloadConfig = DownloadConfig.disabled();
		protected Function<String, Optional<Chat>> sharedChatProvider = null;
		protected List<StreamingListener> streamingListeners = new ArrayList<>();

		/**
		 * Private constructor - use {@link AiChatComponent#builder} to create instances.
		 */
		private Builder(
				ChatApi api,
				ChatRepository chatRepository,
				ChatLoadingService chatLoadingService,
				UserProfileService userProfileService,
				ToolConfigurationService toolConfigurationService,
				Class<? extends Component> viewClass,
				BiFunction<Optional<String>, List<Message>, ChatPrompt> promptCreator,
				AsyncRunner asyncRunner,
				SkillService skillService,
				List<UISkill<?, ?>> skills) {
			this.api = api;
			this.chatRepository = chatRepository;
			this.chatLoadingService = chatLoadingService;
			this.userProfileService = userProfileService;
			this.toolConfigurationService = toolConfigurationService;
			this.viewClass = viewClass;
			this.promptCreator = promptCreator;
			this.asyncRunner = asyncRunner;
			this.skillService = skillService;
			this.skills = skills;
		}

		/**
		 * Sets optional preprocessing function to transform user messages before sending to the AI.
		 *
		 * @param preprocessPromptCreator Function that creates a chat prompt for preprocessing
		 * @return This builder for method chaining
		 */
		public Builder withPreprosessing(Function<String, ChatPrompt> preprocessPromptCreator) {
			this.preprocessPromptCreator = preprocessPromptCreator;
			return this;
		}

		/**
		 * Sets optional custom summary function for generating chat summaries.
		 *
		 * @param chatSummaryFunction Function to generate summaries
		 * @return This builder for method chaining
		 */
		public Builder withSummaryFunction(ChatSummaryPromptFunction chatSummaryFunction) {
			this.chatSummaryFunction = chatSummaryFunction;
			return this;
		}

		/**
		 * Sets optional handler for chat commands.
		 *
		 * @param commandCreator Maps ChatCommand to an optional response string
		 * @return This builder for method chaining
		 */
		public Builder withCommandCreator(Function<ChatCommand, Optional<String>> commandCreator) {
			this.commandCreator = commandCreator;
			return this;
		}

		/**
		 * Allows non-admin users to use the configure command.
		 *
		 * @return This builder for method chaining
		 */
		public Builder allownNonAdminConfigure() {
			this.allowNonAdminConfigure = true;
			return this;
		}

		/**
		 * Sets optional formatter to transform AI responses before displaying.
		 *
		 * @param formatResponseFunction Function to format response strings
		 * @return This builder for method chaining
		 */
		public Builder withResponseFormatting(Function<String, Component> formatResponseFunction) {
			this.formatResponseFunction = formatResponseFunction;
			return this;
		}

		/**
		 * Sets optional function call handler for processing AI function/tool calls.
		 *
		 * @param functionCallHandler BiFunction that processes function calls
		 * @param recursiveFunctionCallMaxCount Maximum number of recursive function calls allowed
		 * @return This builder for method chaining
		 */
		public Builder withFunctionCallHandler(BiFunction<UI, FunctionCall, Optional<MessageContent>> functionCallHandler, int recursiveFunctionCallMaxCount) {
			this.functionCallHandler = functionCallHandler;
			this.recursiveFunctionCallMaxCount = recursiveFunctionCallMaxCount;
			return this;
		}

		/**
		 * Sets optional function call handler for processing AI function/tool calls.
		 *
		 * @param functionCallHandler Function that processes function calls
		 * @param recursiveFunctionCallMaxCount Maximum number of recursive function calls allowed
		 * @return This builder for method chaining
		 */
		public Builder withFunctionCallHandler(Function<FunctionCall, Optional<MessageContent>> functionCallHandler, int recursiveFunctionCallMaxCount) {
			// Adapter for handlers that do not need the UI.
			return withFunctionCallHandler((ui, call) -> functionCallHandler.apply(call), recursiveFunctionCallMaxCount);
		}

		/**
		 * Sets optional function call handler for processing AI function/tool calls.
		 *
		 * @param functionCallHandler BiFunction that processes function calls
		 * @return This builder for method chaining
		 */
		public Builder withFunctionCallHandler(BiFunction<UI, FunctionCall, Optional<MessageContent>> functionCallHandler) {
			// Keeps the currently set recursion count, so a count set earlier in the chain is
			// preserved.
			return withFunctionCallHandler(functionCallHandler, this.recursiveFunctionCallMaxCount);
		}

		/**
		 * Sets optional function call handler for processing AI function/tool calls.
		 *
		 * @param functionCallHandler Function that processes function calls
		 * @return This builder for method chaining
		 */
		public Builder withFunctionCallHandler(Function<FunctionCall, Optional<MessageContent>> functionCallHandler) {
			return withFunctionCallHandler((ui, call) -> functionCallHandler.apply(call), this.recursiveFunctionCallMaxCount);
		}

		/**
		 * Set maximum number of recursive function calls, if any (default: 1).
		 *
		 * @param maxCount Maximum number of recursive function calls allowed
		 * @return This builder for method chaining
		 */
		public Builder setRecursiveFunctionCallMaxCount(int maxCount) {
			this.recursiveFunctionCallMaxCount = maxCount;
			return this;
		}

		/**
		 * Sets optional custom chat message container implementation.
		 *
		 * @param chatMessageContainer Custom container implementation
		 * @return This builder for method chaining
		 */
		public Builder withChatMessageContainer(ChatMessageContainer chatMessageContainer) {
			this.chatMessageContainer = chatMessageContainer;
			return this;
		}

		/**
		 * Sets display names for AI models when shown in chat UI.
		 * Maps model instances to friendly display names for user-facing messages.
		 *
		 * @param modelToDisplayName Map from Model instances to display name strings
		 * @return This builder for method chaining
		 */
		public Builder withModelNames(Map<Model<ChatApi>, String> modelToDisplayName) {
			// The map is stored as given and shared with the component.
			this.modelDisplayNames = modelToDisplayName;
			return this;
		}

		/**
		 * Disables automatic chat summary generation.
		 * By default, chat summaries are automatically generated after the first message.
		 * Call this method to disable this behavior.
		 *
		 * @return This builder for method chaining
		 */
		public Builder disableSummary() {
			this.createSummary = false;
			return this;
		}

		/**
		 * Sets how reasoning/thinking content from the AI is displayed.
		 * <p>
		 * Default is {@link ReasoningMode#DISPLAYED}.
		 *
		 * @param reasoningMode How to display AI reasoning content
		 * @return This builder for method chaining
		 */
		public Builder setReasoningMode(ReasoningMode reasoningMode) {
			this.reasoningMode = reasoningMode;
			return this;
		}

		/**
		 * Configures the copy-to-clipboard button for chat messages.
		 *
		 * @param copyConfig Configuration for the copy button
		 * @return This builder for method chaining
		 */
		public Builder withCopyConfig(CopyConfig copyConfig) {
			this.copyConfig = copyConfig;
			return this;
		}

		/**
		 * Configures the download button for chat messages.
		 *
		 * @param downloadConfig Configuration for the download button
		 * @return This builder for method chaining
		 */
		public Builder withDownloadConfig(DownloadConfig downloadConfig) {
			this.downloadConfig = downloadConfig;
			return this;
		}

		/**
		 * Sets function to provide shared chat for read-only viewing.
		 * When set and an attempt to load a non-existent chat is received, an attempt to load it using this function will be done.
		 *
		 * @param sharedChatProvider Function to provide shared chat
		 * @return This builder for method chaining
		 */
		public Builder withSharedChatProvider(Function<String, Optional<Chat>> sharedChatProvider) {
			this.sharedChatProvider = sharedChatProvider;
			return this;
		}

		/**
		 * Adds a listener to receive streaming events.
		 * Listeners are invoked during response streaming for content updates and completion.
		 * Multiple listeners can be added by calling this method multiple times.
		 *
		 * @param listener The streaming listener to add
		 * @return This builder for method chaining
		 */
		public Builder addStreamingListener(StreamingListener listener) {
			if (listener != null) {
				// Null listeners are skipped.
				this.streamingListeners.add(listener);
			}
			return this;
		}

		/**
		 * Adds multiple streaming listeners to receive streaming events.
		 *
		 * @param listeners The list of streaming listeners to add
		 * @return This builder for method chaining
		 */
		public Builder withStreamingListeners(List<StreamingListener> listeners) {
			if (listeners != null) {
				listeners.stream()
					.filter(Objects::nonNull)
					.forEach(this.streamingListeners::add);
			}
			return this;
		}

		/**
		 * Builds the configured AiChatComponent instance.
		 *
		 * @return The configured AiChatComponent
		 */
		public AiChatComponent build() {
			return new AiChatComponent(this);
		}
	}

	/**
	 * Creates a new builder with required dependencies.
	 * <p>
	 * All required services and configuration are provided through the
	 * builder constructor parameters.
	 *
	 * @param api The AI chat API for sending prompts
	 * @param chatRepository Repository for persisting chat entities
	 * @param chatLoadingService Service for loading existing chats
	 * @param userProfileService Service for fetching user identity
	 * @param toolConfigurationService Service for tool configuration and system messages
	 * @param viewClass The Vaadin view class (used for tool identification)
	 * @param promptCreator Function that creates chat prompts from optional system message and history
	 * @param asyncRunner Runner for executing async operations
	 * @param skillService Service for executing skills
	 * @param skills UI skills rendered in the chat
	 * @return A new builder instance ready for optional configuration
	 */
	public static Builder builder(
			ChatApi api,
			ChatRepository chatRepository,
			ChatLoadingService chatLoadingService,
			UserProfileService userProfileService,
			ToolConfigurationService toolConfigurationService,
			Class<? extends Component> viewClass,
			BiFunction<Optional<String>, List<Message>, ChatPrompt> promptCreator,
			AsyncRunner asyncRunner,
			SkillService skillService,
			List<UISkill<?,?>> skills) {
		return new Builder(api, chatRepository, chatLoadingService, userProfileService,
			toolConfigurationService, viewClass, promptCreator, asyncRunner, skillService, skills);
	}
}
