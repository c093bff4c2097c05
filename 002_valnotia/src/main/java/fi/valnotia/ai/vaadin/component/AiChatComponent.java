package fi.valnotia.ai.vaadin.component;

import static fi.valnotia.ai.spring.chat.prompt.Message.user;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.messages.MessageInput;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.Notification.Position;
import com.vaadin.flow.server.Command;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.Model;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.provider.openai.OpenAiRequestGenerator;
import fi.valnotia.ai.vaadin.ChatRepository;
import fi.valnotia.ai.vaadin.PromptRepository;
import fi.valnotia.ai.vaadin.entity.Chat;
import fi.valnotia.ai.vaadin.entity.ChatMessage;
import fi.valnotia.ai.vaadin.entity.ChatMessage.ChatMessageRole;
import fi.valnotia.ai.vaadin.entity.Prompt;
import fi.valnotia.ai.vaadin.util.AuthUtils;
import fi.valnotia.ai.vaadin.util.ChatUtils;
import fi.valnotia.ai.vaadin.util.ChatUtils.CommandType;
import fi.valnotia.ai.vaadin.view.HistoryAwareChat;
import fi.valnotia.basics.spring.log.LogMetadataAttribute;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.basics.spring.util.MessageChainUtils.MessageChain;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.attribute.TypedAttribute;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AiChatComponent extends BaseChatComponent implements HistoryAwareChat<Component> {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(AiChatComponent.class);

    public static final LogMetadataAttribute CHAT_ID = new LogMetadataAttribute("ChatId");

    private final List<Message> chatMessages = new ArrayList<>();
    private final ChatApi api;
    private final ChatRepository chatRepository;
    private final PromptRepository promptRepository;
    private final Optional<Function<String, ChatPrompt>> preprocessPromptCreator;
    private final Function<List<Message>, ChatPrompt> promptCreator;
    private final ChatSummaryPromptFunction chatSummaryPromptFunction;
    private final Function<CommandType, Optional<String>> commandCreator;
    private final Optional<Function<String, String>> formatResponseFunction;
    private final Function<FunctionCall, Optional<Message>> functionCallHandler;
    private final boolean allowRecursiveFunctionCalls;
    private final AsyncRunner asyncRunner;
    private Chat chatSession;
    private int maxLength = Integer.MAX_VALUE;
    private String chatType;

    private ChatMessageContainer chatMessageContainer;

    public AiChatComponent(
            ChatApi api,
            ChatRepository chatRepository,
            PromptRepository promptRepository,
            Class<? extends Component> viewClass,
            Function<String, ChatPrompt> preprocessPromptCreator,
            Function<List<Message>, ChatPrompt> promptCreator,
            ChatSummaryPromptFunction chatSummaryFunction,
            Function<CommandType, Optional<String>> commandCreator,
            Function<String, String> formatResponseFunction,
            Function<FunctionCall, Optional<Message>> functionCallHandler,
            boolean allowRecursiveFunctionCalls,
            AsyncRunner asyncRunner,
            ChatMessageContainer chatMessageContainer) {
        super(viewClass);
        this.api = api;
        this.chatRepository = chatRepository;
        this.promptRepository = promptRepository;
        this.preprocessPromptCreator = Optional.ofNullable(preprocessPromptCreator);
        this.promptCreator = promptCreator;
        this.chatSummaryPromptFunction = chatSummaryFunction;
        this.commandCreator = commandCreator;
        this.formatResponseFunction = Optional.ofNullable(formatResponseFunction);
        this.functionCallHandler = functionCallHandler;
        this.allowRecursiveFunctionCalls = allowRecursiveFunctionCalls;
        this.asyncRunner = asyncRunner;
        this.chatMessageContainer = chatMessageContainer;

        addClassNames("w-full", "flex", "flex-auto", "overflow-hidden");
        setSpacing(false);
        setSizeFull();

        // Must run after chatMessageContainer is assigned, since reset() uses it. chatType is
        // still null here, so the session's type is the view class name until setChatType is
        // called.
        reset();

        setupChatMessageComponents();
    }

    public AiChatComponent(
            ChatApi api,
            ChatRepository chatRepository,
            PromptRepository promptRepository,
            Class<? extends Component> viewClass,
            Function<String, ChatPrompt> preprocessPromptCreator,
            Function<List<Message>, ChatPrompt> promptCreator,
            ChatSummaryPromptFunction chatSummaryFunction,
            Function<CommandType, Optional<String>> commandCreator,
            Function<String, String> formatResponseFunction,
            AsyncRunner asyncRunner,
            ChatMessageContainer chatMessageContainer) {
        // Passes a null function-call handler and disables recursive function calls.
        this(
                api,
                chatRepository,
                promptRepository,
                viewClass,
                preprocessPromptCreator,
                promptCreator,
                chatSummaryFunction,
                commandCreator,
                formatResponseFunction,
                null,
                false,
                asyncRunner,
                chatMessageContainer);
    }

    public AiChatComponent(
            ChatApi api,
            ChatRepository chatRepository,
            PromptRepository promptRepository,
            Class<? extends Component> viewClass,
            Function<String, ChatPrompt> preprocessPromptCreator,
            Function<List<Message>, ChatPrompt> promptCreator,
            ChatSummaryPromptFunction chatSummaryFunction,
            Function<CommandType, Optional<String>> commandCreator,
            Function<String, String> formatResponseFunction,
            AsyncRunner asyncRunner) {
        // Supplies a new default message container.
        this(
                api,
                chatRepository,
                promptRepository,
                viewClass,
                preprocessPromptCreator,
                promptCreator,
                chatSummaryFunction,
                commandCreator,
                formatResponseFunction,
                asyncRunner,
                new ChatMessageContainer());
    }

    public AiChatComponent(
            ChatApi api,
            ChatRepository chatRepository,
            PromptRepository promptRepository,
            Class<? extends Component> viewClass,
            Function<List<Message>, ChatPrompt> promptCreator,
            ChatSummaryPromptFunction chatSummaryFunction,
            AsyncRunner asyncRunner) {
        // No preprocessing, no command responses and no response formatting.
        this(
                api,
                chatRepository,
                promptRepository,
                viewClass,
                null,
                promptCreator,
                chatSummaryFunction,
                c -> Optional.empty(),
                null,
                asyncRunner);
    }

    public AiChatComponent(
            ChatApi api,
            ChatRepository chatRepository,
            PromptRepository promptRepository,
            Class<? extends Component> viewClass,
            Function<String, ChatPrompt> preprocessPromptCreator,
            Function<List<Message>, ChatPrompt> promptCreator,
            AsyncRunner asyncRunner) {
        // Uses ChatUtils::createSummaryPrompt for the AI-generated chat summary.
        this(
                api,
                chatRepository,
                promptRepository,
                viewClass,
                preprocessPromptCreator,
                promptCreator,
                ChatUtils::createSummaryPrompt,
                c -> Optional.empty(),
                null,
                asyncRunner);
    }

    public AiChatComponent(
            ChatApi api,
            ChatRepository chatRepository,
            PromptRepository promptRepository,
            Class<? extends Component> viewClass,
            Function<List<Message>, ChatPrompt> promptCreator,
            AsyncRunner asyncRunner) {
        this(
                api,
                chatRepository,
                promptRepository,
                viewClass,
                null,
                promptCreator,
                ChatUtils::createSummaryPrompt,
                c -> Optional.empty(),
                null,
                asyncRunner);
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // Scrolls on every attach so restored history opens at the latest message.
        chatMessageContainer.scrollToEnd();
    }

    @Override
    public void startChatWithHistory(String chatId) {
        createChatSession(chatId);
        actionMenu.setEnabled(true);
    }

    @Override
    public void reset() {
        // Starts a new unsaved chat. The action menu stays disabled until a message is sent or
        // history is loaded.
        chatSession = createChat();
        actionMenu.setEnabled(false);
        chatMessages.clear();
        chatMessageContainer.reset();
        chatRating.setValue(null);
    }

    @Override
    protected void onRatingChange(Integer newValue) {
        // The rating is persisted as soon as it changes.
        chatSession.setChatRating(newValue);
        chatRepository.save(chatSession);
    }

    public void setInputEnabled(boolean enabled) {
        chatMessageContainer.setInputEnabled(enabled);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Updates the current session too; sessions created later by createChat pick up the stored
     * type.
     */
    public void setChatType(String chatType) {
        this.chatType = chatType;
        if (chatSession != null) {
            chatSession.setChatType(chatType);
        }
    }

    public Chat getChatSession() {
        return chatSession;
    }

    public void saveMessage(ChatMessageRole role, String message, Prompt prompt, Model<ChatApi> model) {
        // The prompt and model are null for messages saved through the two-argument overload.
        var chatMessage = new ChatMessage(role, message, prompt, model);
        chatSession.addChatMessage(chatMessage);
        // The saved instance returned by the repository replaces the field, so later saves work on
        // that instance.
        chatSession = chatRepository.save(chatSession);
    }

    public void saveMessage(ChatMessageRole role, String message) {
        saveMessage(role, message, null, null);
    }

    /**
     * Method to create and configure components related to chat messages.
     * This method sets up the chat message components including the input and list of messages.
     */
    private void setupChatMessageComponents() {
        // Set up the message input for user to type and send messages.
        chatMessageContainer.addSubmitListener((ComponentEventListener<MessageInput.SubmitEvent> & Serializable) e -> handleChatMessageInput(e));
        // Adding the configured components to the layout.
        add(chatMessageContainer);
    }

    /**
     * Handles the event when a user submits a chat message.
     * This method processes the given message input event, shows the message in the chat,
     * and handles the message either directly or by executing a command based on the message content.
     * It also shows an error notification if the message is too long.
     *
     * @param event The {@link MessageInput.SubmitEvent} object containing the user's message and other event data.
     */
    private void handleChatMessageInput(MessageInput.SubmitEvent event) {
        // chatSession is never null here because the constructor calls reset(). The chat id is
        // attached to logging for the whole handling and restored when the block exits.
        try (TypedAttribute.ValueRestorer<String> restorer = CHAT_ID.setForScope(chatSession.getChatId())) {
            String text = event.getValue();

            // An empty submission is ignored without notification.
            if (text == null || text.isEmpty()) {
                return;
            }

            // Check if the message length exceeds the maximum allowed length.
            if (text.length() > maxLength) {
                // The notification stays visible for 6000 ms.
                Notification.show(getTranslation("common.messageTooLong", maxLength), 6000, Position.MIDDLE);
                return;
            }

            if (!actionMenu.isEnabled()) {
                actionMenu.setEnabled(true);
            }

            // Add the user's message to the message list and configure its appearance.
            showMessage(text, AuthUtils.getUsername());

            // Pushes the user's message to the browser before the blocking API call that follows.
            getUI().ifPresent(UI::push);

            // Check if the message is a command and execute it, otherwise handle it as a regular message.
            Optional<CommandType> command = ChatUtils.parseCommand(text);

            // A recognised command whose creator returns empty is not dropped: the text is then
            // sent to the model as an ordinary message.
            command.
                    flatMap(commandCreator)
                    .ifPresentOrElse(
                            this::displayCommandResponse,
                            () -> handleChatMessage(text));
        }
    }

    private void createChatSession(String chatId) {
        if (chatId == null) {
            return;
        }

        // The lookup is restricted to the current user's email. If nothing is found, a fresh
        // unsaved chat replaces the session.
        chatSession = chatRepository.findChatByChatIdAndUsername(chatId, AuthUtils.getEmail());

        if (chatSession != null) {
            chatSession.getChatMessages().stream()
                    .filter(m -> m.getRole() == ChatMessageRole.ASSISTANT || m.getRole() == ChatMessageRole.USER)
                    .forEach(m -> {
                                chatMessageContainer.addItem(
                                        m.getSendTime(),
                                        m.getMessage(),
                                        ChatUtils.inferUsername(chatSession, m),
                                        false,
                                        m.getRole() == ChatMessageRole.ASSISTANT);

                                // Role.valueOf relies on Message.Role having constants named like
                                // ASSISTANT and USER. The filter above lets only those two roles
                                // through, so SYSTEM and ERROR rows are neither shown nor sent
                                // back as context.
                                chatMessages.add(new Message(Message.Role.valueOf(m.getRole().name()), m.getMessage()));
                            }
                    );

            chatRating.setValue(chatSession.getChatRating());
            getUI().ifPresent(UI::push);
        } else {
            chatSession = createChat();
        }
    }

    /**
     * Handles the processing of a received message in a chat session.
     * This method performs the following actions:
     * 1. Optionally preprocesses the incoming message.
     * 2. Creates and stores the prompt for the message.
     * 3. On the first interaction, stores the system message and an initial summary.
     * 4. Sends the prompt to the chat API and handles the response.
     * 5. On the first interaction, summarizes the chat asynchronously.
     *
     * @param message The incoming message text from the user.
     */
    private void handleChatMessage(final String message) {
        // Start a message chain for the duration of the request.
        try (MessageChain messageChain = MessageChainUtils.startMessageChain()) {
            // Check if this is the first message in the chat session.
            final var isFirstChatMessage = !chatSession.hasMessages();

            // Preprocess the message if a preprocessor is configured.
            final String preprocessedInput = preprocessMessage(message);
            // The preprocessed text goes into the model context, but the raw message is what gets
            // displayed and saved as the USER message.
            chatMessages.add(user(preprocessedInput));

            // Create a chat prompt for processing the user's message.
            final var chatPrompt = promptCreator.apply(chatMessages);
            // Save the prompt to the repository.
            final var prompt = new Prompt(OpenAiRequestGenerator.generate(chatPrompt), chatPrompt.tokenCount());
            // The prompt is saved first so that the user and assistant messages saved afterwards
            // can reference it.
            promptRepository.save(prompt);

            // If it's the first message, persist the system message and set the session summary.
            if (isFirstChatMessage) {
                // This runs before the user message is saved, so a stored system message always
                // precedes the first user message. The summary set next keeps at most 47
                // characters plus "..." when cut: a 60-character message becomes 50 characters,
                // and a 47-character message is kept whole.
                chatPrompt.messages().stream()
                        .filter(m -> Message.Role.SYSTEM == m.getRole())
                        .findFirst()
                        .ifPresent(s ->
                                saveMessage(ChatMessageRole.SYSTEM, s.getContent()));

                // Use the beginning of the message as the initial summary, with an ellipsis if it was cut.
                chatSession.setSummary("%s%s".formatted(
                        message.substring(0, Math.min(message.length(), 47)),
                        message.length() > 47 ? "..." : ""));
            }

            // Save the user's message along with the prompt and model used.
            saveMessage(ChatMessageRole.USER, message, prompt, chatPrompt.model());

            // Send the prompt to the chat API and handle the response.
            final String assistantResponse = handleResponse(chatPrompt, prompt, chatPrompt.model());

            // If it's the first chat message, create a summary of the chat using AI.
            if (isFirstChatMessage) {
                // Runs only when the chat had no stored messages before this call, and uses the
                // captured context. assistantResponse is null if the response failed or had no
                // text; summarizeChat logs any exception instead of throwing.
                final String chatId = chatSession.getChatId();
                asyncRunner.run(() ->
                        summarizeChat(
                                preprocessedInput,
                                assistantResponse,
                                chatPrompt,
                                chatId),
                        ContextUtils.getContext());
            }
        }
    }

    private String preprocessMessage(String message) {
        // With no preprocessor there is no extra API call. A failed response or one without a
        // message falls back to the original text.
        return preprocessPromptCreator.map(c -> api.send(c.apply(message)))
                .filter(ChatResponse::isSuccess)
                .flatMap(ChatResponse::getMessage)
                .map(Message::getContent)
                .orElse(message);
    }

    private String handleResponse(ChatPrompt chatPrompt, Prompt prompt, Model<ChatApi> model) {
        var response = api.send(chatPrompt);

        String assistantResponse = null;
        StringBuilder builder = new StringBuilder();

        response.addSubscriber(new ContentSubscriber() {
            @Override
            public void onContent(String chunk) {
                if (!chunk.isEmpty()) {
                    builder.append(chunk);
                    // The third argument is false only for the first non-empty chunk, because only
                    // then does the buffer hold nothing but that chunk. For chunks "He" then
                    // "llo", the first call compares 2 > 2 (false) and the second compares 5 > 3
                    // (true). Empty chunks are skipped so they are never treated as the first.
                    chatMessageContainer.addItem("%s...".formatted(builder.toString()), "AI", builder.length() > chunk.length(), false);
                    chatMessageContainer.scrollToEnd();
                    getUI().ifPresent(UI::push);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                LOG.error("Error with response: " + throwable.getMessage());
                getUI().ifPresent(ui -> ui.access((Command & Serializable) () ->
                        chatMessageContainer.addItem(getTranslation("component.baseAi.error"), "AI", false, false)));
            }
        });

        if (response.isSuccess()) {
            assistantResponse = response.getMessage()
                    .map(Message::getContent)
                    .orElse(null);

            if (StringUtils.hasText(assistantResponse)) {
                String finalAssistantResponse = assistantResponse;
                // Formatting happens before display, context and storage, so all three hold the
                // same formatted text.
                assistantResponse = formatResponseFunction.map(f -> f.apply(finalAssistantResponse)).orElse(assistantResponse);
                chatMessageContainer.addItem(assistantResponse, "AI", true, true);
                chatMessages.add(Message.assistant(assistantResponse));
                chatMessageContainer.scrollToEnd();
                getUI().ifPresent(UI::push);
                saveMessage(ChatMessageRole.ASSISTANT, assistantResponse, prompt, model);
            }

            // A null handler, which the shorter constructors pass, disables function-call handling
            // entirely.
            if (functionCallHandler != null) {
                List<Message> functionCallResults = response.getFunctionCalls()
                        .stream()
                        .map(functionCallHandler::apply)
                        .filter(Optional::isPresent)
                        .map(Optional::get).toList();

                // Function calls were handled, prompt api again with the results
                if (!functionCallResults.isEmpty()) {
                    chatMessages.addAll(functionCallResults);
                    // When recursion is off, the follow-up is built from a copy that omits the
                    // function definitions. The copy gets only the function results, not the
                    // assistant text from this round, while chatMessages keeps both.
                    var afterFunctionsPromptBuilder = allowRecursiveFunctionCalls ?
                            chatPrompt.builder() : cloneChatPromptWithoutFunctions(chatPrompt);

                    var afterFunctionsPrompt = afterFunctionsPromptBuilder
                            .addAll(functionCallResults)
                            .build();

                    // The follow-up reuses the same stored Prompt and model, so follow-up
                    // assistant messages are saved against the original prompt. Only the last
                    // response's text is returned, and the caller's first-message summary is built
                    // from that.
                    return handleResponse(afterFunctionsPrompt, prompt, model);
                }
            }
        } else {
            // A failed response is stored as an ERROR message with its result state, and the
            // method returns null.
            saveMessage(ChatMessageRole.ERROR, response.getResultState());
        }

        return assistantResponse;
    }

    /**
     * Copies the model, messages, parameters, stop list and logit bias. Nothing else on the
     * original is carried over, so function definitions are left out of the result.
     */
    private static ChatPrompt.Builder cloneChatPromptWithoutFunctions(ChatPrompt original) {
        ChatPrompt.Builder result = ChatPrompt.builder(original.model());

        result.addAll(original.messages());

        for (Map.Entry<String, Object> entry : original.parameters().entrySet()) {
            result.setParameter(entry.getKey(), entry.getValue());
        }

        result.addStopList(original.stopList());
        result.addLogitBias(original.logitBias());

        return result;
    }

    /**
     * Generates a summary for the chat session.
     * This method creates a summary prompt from the first exchange of the chat session and sends it to the chat API.
     * If the API call is successful, it updates the chat session summary and saves the changes to the repository.
     *
     * @param userMessage       The message sent by the user.
     * @param assistantMessage  The response from the AI assistant.
     * @param originalChatPrompt The original chat prompt used in the chat session.
     * @param chatId            The chat the summary is saved to.
     */
    private void summarizeChat(String userMessage, String assistantMessage, final ChatPrompt originalChatPrompt, String chatId) {
        // The original prompt's "provider" property is passed along with its model.
        var summaryChatPrompt = chatSummaryPromptFunction.apply(
                originalChatPrompt.model(),
                originalChatPrompt.getStringProperty("provider"),
                userMessage,
                assistantMessage);

        try {
            var summaryResponse = api.send(summaryChatPrompt);

            if (summaryResponse.isSuccess()) {
                summaryResponse
                        .getMessage()
                        .map(Message::getContent)
                        .ifPresent(summary -> getUI().ifPresent(ui -> ui.access((Command & Serializable) () -> {
                            // The summary belongs to the chat it was made for, even if a reset
                            // has since replaced the current chat.
                            if (!chatId.equals(chatSession.getChatId())) {
                                final Chat chat = chatRepository.findChatByChatId(chatId);
                                chat.setSummary(summary);
                                chatRepository.saveAndFlush(chat);
                                return;
                            }
                            chatSession.setSummary(summary);
                            // Applied under the UI lock and flushed right away rather than
                            // waiting for a later save; the saved instance replaces the field.
                            chatSession = chatRepository.saveAndFlush(chatSession);
                        })));
            }
        } catch (Exception e) {
            LOG.error("Error creating summary: " + e.getMessage());
        }
    }

    /**
     * Adds a command response to the chat and scrolls to it.
     *
     * @param commandResponse The command response to be added to the chat.
     */
    private void displayCommandResponse(String commandResponse) {
        showMessage(commandResponse, "AI");
        getUI().ifPresent(UI::push);
    }

    /**
     * Displays a message in the chat container.
     * This method adds the message to the chat container, associating it with a specific username.
     * After adding the message, it scrolls the chat to the end.
     *
     * @param messageText The text of the message to display.
     * @param username    The username associated with the message.
     */
    private void showMessage(String messageText, String username) {
        chatMessageContainer.addItem(
                messageText,
                username,
                false,
                false);
        chatMessageContainer.scrollToEnd();
    }

    private Chat createChat() {
        // The chat type defaults to the simple name of the view class.
        return new Chat(chatType != null ? chatType : viewClass.getSimpleName());
    }

}
