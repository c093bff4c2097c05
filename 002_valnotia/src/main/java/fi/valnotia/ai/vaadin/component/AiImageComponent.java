/*
 * Turns one text prompt into one generated image inside a chat-style layout, recording the
 * exchange on a Chat entity. A submitted message is checked, shown in the message list and sent
 * through the ImageApi as a DALL_E_3 prompt built from the three select values. A returned image
 * is added to the layout, offered for download and stored as a ChatAttachment; an
 * ApiResponseException instead records an error message and summary. startChatWithHistory rebuilds
 * a stored chat's messages, first user prompt and image, and reset returns to a new unsaved Chat
 * with the inputs enabled again. The recreate button sends the remembered prompt through the same
 * request path.
 */
package fi.valnotia.ai.vaadin.component;

import static fi.valnotia.ai.vaadin.entity.ChatMessage.ChatMessageRole.ASSISTANT;
import static fi.valnotia.ai.vaadin.entity.ChatMessage.ChatMessageRole.ERROR;
import static fi.valnotia.ai.vaadin.entity.ChatMessage.ChatMessageRole.USER;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ScrollOptions;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.messages.MessageInput;
import com.vaadin.flow.component.messages.MessageList;
import com.vaadin.flow.component.messages.MessageListItem;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.Model;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.provider.openai.OpenAiRequestGenerator;
import fi.valnotia.ai.spring.provider.openai.OpenAiService;
import fi.valnotia.ai.vaadin.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.ChatRepository;
import fi.valnotia.ai.vaadin.PromptRepository;
import fi.valnotia.ai.vaadin.component.i18n.MessageInputI18nFactory;
import fi.valnotia.ai.vaadin.entity.Chat;
import fi.valnotia.ai.vaadin.entity.ChatAttachment;
import fi.valnotia.ai.vaadin.entity.ChatMessage;
import fi.valnotia.ai.vaadin.entity.ChatMessage.ChatMessageRole;
import fi.valnotia.ai.vaadin.entity.Prompt;
import fi.valnotia.ai.vaadin.util.AuthUtils;
import fi.valnotia.ai.vaadin.util.ChatUtils;
import fi.valnotia.ai.vaadin.view.HistoryAwareChat;
import fi.valnotia.utils.NullSafetyUtils;
import fi.valnotia.utils.attribute.TypedAttribute;

import java.io.ByteArrayInputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.vaadin.olli.FileDownloadWrapper;

/**
 * Gets the fixed action menu, the star rating and the resize handling from BaseChatComponent, and
 * supplies reset and onRatingChange for them.
 */
public class AiImageComponent extends BaseChatComponent implements HistoryAwareChat<Component> {

    @Serial
    private static final long serialVersionUID = 1L;
    /**
     * Each option list is passed as-is as the "style", "size" or "quality" request parameter, and
     * its first entry is the default that setDefaultSelectValues applies.
     */
    private static final List<String> STYLES = List.of("natural", "vivid");
    private static final List<String> SIZES = List.of("1024x1024", "1024x1792", "1792x1024");
    private static final List<String> QUALITIES = List.of("standard", "hd");
    /**
     * A prompt of exactly 1000 characters is accepted, and one of 1001 is rejected with a
     * notification.
     */
    private static final int MAX_LENGTH = 1000;
    private final MessageInput chatMessageInput = new MessageInput();
    private final MessageList chatMessageList = new MessageList();
    /**
     * Role and text history built from stored USER and ASSISTANT messages when a chat is loaded,
     * extended on each request, and cleared by reset.
     */
    private final List<Message> chatMessages = new ArrayList<>();
    private final Button downloadImageButton = new Button();
    private final Button recreateImageButton = new Button();
    private final ImageApi api;
    private final ChatRepository chatRepository;
    private final PromptRepository promptRepository;
    private final ChatAttachmentRepository chatAttachmentRepository;
    /**
     * Created on the first image and reused afterwards, with only its resource swapped.
     */
    private FileDownloadWrapper buttonWrapper;
    private Select<String> qualitySelect;
    private Select<String> sizeSelect;
    private Select<String> styleSelect;
    /**
     * Last submitted text, or the first user message of a loaded chat; reset does not clear it, so
     * the recreate button can still send it after resetting.
     */
    private String promptText;
    private Image image;
    /**
     * Messages are only appended here by saveMessage; they are written out when
     * chatRepository.save is called in onRatingChange, handleResponse or the failure branch.
     */
    private Chat chatSession;
    private String chatType;

    public AiImageComponent(ImageApi api,
                            ChatRepository chatRepository,
                            PromptRepository promptRepository,
                            ChatAttachmentRepository chatAttachmentRepository,
                            Class<? extends Component> viewClass)
    {
        super(viewClass);
        this.api = api;
        this.chatRepository = chatRepository;
        this.promptRepository = promptRepository;
        this.chatAttachmentRepository = chatAttachmentRepository;

        addClassNames("w-full", "flex", "flex-auto");
        setSpacing(false);
        setSizeFull();
        // reset runs before the selects and the download wrapper exist, which is why
        // setDefaultSelectValues, toggleSelectInputs and displayDownload check for null.
        reset();
        // Layout order is the select row, then the chat container, then the recreate button; the
        // image and the download wrapper are appended after these when they are added later.
        setupImageRequestOptions();
        setupChatMessageComponents();
        setupRecreateImageButton();
    }

    @Override
    public void startChatWithHistory(String chatId) {
        // Does nothing for a null id; an id that is not found for the current user gives a new
        // empty Chat.
        createChatSession(chatId);
        // createChatSession disables the menu when a stored chat is found, so this call is what
        // leaves it enabled in the end.
        actionMenu.setEnabled(true);
        chatMessageInput.scrollIntoView(new ScrollOptions(ScrollOptions.Behavior.SMOOTH));
    }

    @Override
    public void reset() {
        // A new Chat that is not saved until a rating is given or a generation result is stored.
        chatSession = createChat();

        actionMenu.setEnabled(false);

        recreateImageButton.setVisible(false);
        chatMessages.clear();
        // setItems with no arguments empties the message list.
        chatMessageList.setItems();
        chatRating.setValue(null);

        // The image is removed only when it is attached; the download wrapper is hidden below
        // instead of being removed.
        if (image != null && image.isAttached()) {
            remove(image);
        }

        toggleSelectInputs(true);
        setDefaultSelectValues();
        displayChatMessageInput(true);
        displayDownload(false);
    }

    @Override
    protected void onRatingChange(Integer newValue) {
        // Saves the chat right away, so rating a chat that has not been generated yet also
        // persists it.
        chatSession.setChatRating(newValue);
        chatRepository.save(chatSession);
    }

    /**
     * Used once a prompt is in progress or a stored chat is shown, because each chat holds a
     * single generation.
     */
    private void disableImageGenerationInputs() {
        displayChatMessageInput(false);
        toggleSelectInputs(false);
    }

    private void displayChatMessageInput(boolean isVisible) {
        chatMessageInput.setVisible(isVisible);
    }

    private void displayDownload(boolean isVisible) {
        downloadImageButton.setVisible(isVisible);
        // Null until the first image has been shown.
        if (buttonWrapper != null) {
            buttonWrapper.setVisible(isVisible);
        }
    }

    private void saveMessage(ChatMessage.ChatMessageRole role, String message, Prompt prompt, Model<?> model) {
        ChatMessage chatMessage = new ChatMessage(role, message, prompt, model);
        // Image messages carry no token count.
        chatMessage.setTokenCount(null);

        chatSession.addChatMessage(chatMessage);
    }

    private void saveMessage(ChatMessageRole role, String message) {
        saveMessage(role, message, null, null);
    }

    /**
     * Looks the chat up by id and the current user's email, so a chat owned by someone else is not
     * found and falls through to a new Chat.
     */
    private void createChatSession(String chatId) {
        if (chatId == null) {
            return;
        }

        chatSession = chatRepository.findChatByChatIdAndUsername(chatId, AuthUtils.getEmail());

        if (chatSession != null) {
            List<MessageListItem> existingMessages = new ArrayList<>();

            // ERROR entries are left out of both the displayed list and chatMessages.
            chatSession.getChatMessages().stream()
                    .filter(m -> m.getRole() == ASSISTANT || m.getRole() == USER)
                    .forEach(m -> {
                        existingMessages.add(new MessageListItem(m.getMessage(), ChatUtils.convertToInstantFi(m.getSendTime()), inferUsername(chatSession, m)));
                        // Maps the entity role to Message.Role by constant name, so valueOf throws
                        // IllegalArgumentException if no constant of that name exists.
                        chatMessages.add(new Message(Message.Role.valueOf(m.getRole()
                                .name()), m.getMessage()));
                    });

            // The first user message is the prompt used for recreating the image
            chatSession.getChatMessages().stream()
                    .filter(cm -> cm.getRole() == USER)
                    .findFirst()
                    .ifPresent(cm -> promptText = cm.getMessage()
                    );

            // The image inputs and the action menu are turned off for a loaded chat;
            // startChatWithHistory enables the menu again afterwards.
            chatMessageList.setItems(existingMessages);
            disableImageGenerationInputs();
            actionMenu.setEnabled(false);

            // Load image if it has been generated
            ChatAttachment chatAttachment = chatAttachmentRepository.findChatAttachmentByChat(chatSession);
            if (chatAttachment != null) {
                byte[] imageData = chatAttachment.getData();

                // The factory captures the byte array, so every request for the resource reads
                // from a new stream over the same bytes.
                StreamResource resource = new StreamResource("image.png", (InputStreamFactory & Serializable) () -> new ByteArrayInputStream(imageData));
                image = new Image(resource, "image");
                add(image);

                handleDownloadingImage(imageData);
                recreateImageButton.setVisible(true);
            }

            // Pushes the rebuilt view to the browser; this does nothing when the component is not
            // attached to a UI.
            getUI().ifPresent(UI::push);
        }
        else {
            chatSession = createChat();
        }
    }

    private void setupChatMessageComponents() {
        chatMessageInput.setI18n(MessageInputI18nFactory.getI18nForImageComponent(this::getTranslation));
        // The listener is cast to also be Serializable so it can be stored with the session.
        chatMessageInput.addSubmitListener((ComponentEventListener<MessageInput.SubmitEvent> & Serializable) event -> handleChatMessageInput(event));
        chatMessageInput.setWidthFull();

        chatMessageList.setSizeFull();

        VerticalLayout chatContainer = new VerticalLayout();
        chatContainer.addClassNames("flex-auto", "overflow-hidden");
        chatContainer.add(chatMessageList, chatMessageInput);
        add(chatContainer);
        // Gives the message list the remaining height, which keeps the input at the bottom.
        expand(chatMessageList);
    }

    private void setupImageRequestOptions() {
        sizeSelect = createSelect(getTranslation("component.aiImage.sizeSelect"), SIZES);
        qualitySelect = createSelect(getTranslation("component.aiImage.qualitySelect"), QUALITIES);
        styleSelect = createSelect(getTranslation("component.aiImage.styleSelect"), STYLES);

        // Needed here because reset ran in the constructor before these selects existed.
        setDefaultSelectValues();

        HorizontalLayout selectContainer = new HorizontalLayout();
        selectContainer.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.AUTO);
        selectContainer.add(sizeSelect, qualitySelect, styleSelect);
        selectContainer.setSpacing(true);
        add(selectContainer);
    }

    private static Select<String> createSelect(String label, List<String> items) {
        Select<String> select = new Select<>();
        select.setLabel(label);
        select.setItems(items);
        select.setWidthFull();

        return select;
    }

    /**
     * With the current lists the defaults are 1024x1024, standard and natural.
     */
    private void setDefaultSelectValues() {
        if (sizeSelect != null) {
            sizeSelect.setValue(SIZES.get(0));
        }

        if (qualitySelect != null) {
            qualitySelect.setValue(QUALITIES.get(0));
        }

        if (styleSelect != null) {
            styleSelect.setValue(STYLES.get(0));
        }
    }

    private void toggleSelectInputs(boolean isEnabled) {
        if (sizeSelect != null) {
            sizeSelect.setEnabled(isEnabled);
        }

        if (qualitySelect != null) {
            qualitySelect.setEnabled(isEnabled);
        }

        if (styleSelect != null) {
            styleSelect.setEnabled(isEnabled);
        }
    }

    private void handleChatMessageInput(MessageInput.SubmitEvent event) {
        // Binds this chat's id to AiChatComponent.CHAT_ID while the block runs; the restorer puts
        // the previous value back on every exit, including the early returns.
        try (TypedAttribute.ValueRestorer<String> _ = AiChatComponent.CHAT_ID.setForScope(chatSession.getChatId())) {
            promptText = event.getValue();

            // An empty submission is ignored without any message, and the inputs stay enabled.
            if (promptText == null || promptText.isEmpty()) {
                return;
            }

            // An overlong prompt shows a six-second notification and returns before the inputs are
            // disabled, so the user can shorten it and submit again.
            if (promptText.length() > MAX_LENGTH) {
                Notification.show(getTranslation("common.messageTooLong", MAX_LENGTH), 6000, Notification.Position.MIDDLE);
                return;
            }

            // The first accepted prompt makes rating and "new chat" available.
            if (!actionMenu.isEnabled()) {
                actionMenu.setEnabled(true);
            }

            disableImageGenerationInputs();

            // Show new message
            showMessage(promptText, AuthUtils.getUsername());
            // Pushes the user's message before the blocking image call, so it appears while the
            // image is being generated.
            getUI().ifPresent(UI::push);
            handleImageRequest(promptText);
        }
    }

    private void handleImageRequest(String userMessage) {
        // Builds the prompt from the current select values and saves the Prompt record before
        // sending, so the user message refers to it even if the call fails.
        chatMessages.add(Message.user(userMessage));

        ImageGenerationPrompt imagePrompt = ImageGenerationPrompt.builder(OpenAiService.DALL_E_3)
                .setPrompt(userMessage)
                .setParameter("quality", qualitySelect.getValue())
                .setParameter("size", sizeSelect.getValue())
                .setParameter("style", styleSelect.getValue())
                .build();

        // The stored Prompt holds the request produced by OpenAiRequestGenerator for this image
        // prompt.
        Prompt prompt = new Prompt(OpenAiRequestGenerator.generate(imagePrompt), null);
        promptRepository.save(prompt);

        saveMessage(ChatMessageRole.USER, userMessage, prompt, imagePrompt.model());

        try {
            // api.send blocks the request thread; a null result from handleResponse means there
            // was no image, so no attachment or download is created and the recreate button stays
            // hidden.
            byte[] imageResponseBytes = handleResponse(api.send(imagePrompt), prompt, imagePrompt.model());
            if (imageResponseBytes != null) {
                // The chat was already saved inside handleResponse, so the attachment refers to a
                // stored chat.
                ChatAttachment chatAttachment = new ChatAttachment("image/png", imageResponseBytes, imagePrompt.provider(), chatSession);

                handleDownloadingImage(imageResponseBytes);
                chatAttachmentRepository.save(chatAttachment);
                // The recreate button is shown only when this component itself is visible.
                recreateImageButton.setVisible(isVisible());
            }
        }
        catch (ApiResponseException e) {
            showMessage(getTranslation("component.aiImage.generationFailed"), "AI");
            saveMessage(ERROR, "ERROR");

            chatSession.setSummary(getTranslation("component.aiImage.generationFailed"));
            chatRepository.save(chatSession);
        }
        // Runs after both success and failure, so the user can rate or start a new chat.
        actionMenu.setEnabled(true);
    }

    private byte[] handleResponse(ImageResponse response, Prompt prompt, Model<?> model) {
        // Do nothing if image has not been created
        if (response.getImage() == null) {
            return null;
        }

        chatMessages.add(Message.assistant(getTranslation("component.aiImage.generationSuccess")));
        showMessage(getTranslation("component.aiImage.generationSuccess"), "AI");

        // Show generated image
        byte[] imageBytes = response.getImage().data();
        // Same capture pattern as in createChatSession: each read of the resource gets a new
        // stream over imageBytes.
        StreamResource resource = new StreamResource("image.png", (InputStreamFactory & Serializable) () -> new ByteArrayInputStream(imageBytes));
        image = new Image(resource, "image");
        add(image);
        getUI().ifPresent(UI::push);

        // The assistant entry refers to the same Prompt and model as the user entry, which links
        // the request to its result.
        saveMessage(ASSISTANT, getTranslation("component.aiImage.generationSuccess"), prompt, model);

        chatSession.setSummary(getTranslation("component.aiImage.generationSuccess"));
        chatRepository.save(chatSession);

        return imageBytes;
    }

    /**
     * Points the download wrapper at the given bytes, creating the wrapper on first use and
     * reusing it afterwards, then shows it with the button.
     */
    private void handleDownloadingImage(byte[] imageBytes) {
        displayDownload(true);
        downloadImageButton.setText(getTranslation("component.aiImage.downloadImage"));
        downloadImageButton.getStyle().setMarginTop("15px");

        if (buttonWrapper == null) {
            buttonWrapper = new FileDownloadWrapper(new StreamResource("image.png", (InputStreamFactory & Serializable) () -> new ByteArrayInputStream(imageBytes)));
        }
        else {
            buttonWrapper.setResource(new StreamResource("image.png", (InputStreamFactory & Serializable) () -> new ByteArrayInputStream(imageBytes)));
        }

        buttonWrapper.wrapComponent(downloadImageButton);
        buttonWrapper.setVisible(true);

        add(buttonWrapper);
    }

    /**
     * A click calls reset, which starts a new Chat and clears the list and the image, and then
     * sends the remembered promptText in that new chat; only the "generating" notice is shown, but
     * the user message is still recorded.
     */
    private void setupRecreateImageButton() {
        recreateImageButton.setText(getTranslation("component.aiImage.recreateImage"));
        recreateImageButton.addClickListener((ComponentEventListener & Serializable) event -> {
            reset();
            disableImageGenerationInputs();

            showMessage(getTranslation("component.aiImage.generating"), "AI");
            UI.getCurrent().push();

            handleImageRequest(promptText);
        });
        recreateImageButton.getStyle().setMarginBottom("15px");
        // The image is null while the constructor runs, so the button starts hidden, and later it
        // is shown only after an image has been loaded or generated.
        recreateImageButton.setVisible(image != null && image.isAttached());
        add(recreateImageButton);
    }

    private void showMessage(String messageText, String sender) {
        MessageListItem message = new MessageListItem(messageText, ChatUtils.currentTimeHelsinki(), sender);
        // The list is replaced with a new list holding the old items plus one, because MessageList
        // takes its items as a whole.
        chatMessageList.setItems(Stream.concat(chatMessageList.getItems().stream(), Stream.of(message)).toList());
    }

    private Chat createChat() {
        // Uses chatType when it is set, otherwise the simple name of the view class as the chat
        // type.
        return new Chat(chatType != null ? chatType : viewClass.getSimpleName());
    }

    private static String inferUsername(Chat chat, ChatMessage message) {
        // USER shows the chat's display name, falling back to "User"; ASSISTANT shows "AI"; any
        // other role shows "Unknown".
        return switch(message.getRole()) {
            case USER -> NullSafetyUtils.denull(chat.getDisplayName(), "User");
            case ASSISTANT -> "AI";
            default -> "Unknown";
        };
    }
}
