/*
 * Runs an assistant chat where the user uploads files, asks questions about them and sees streamed
 * replies, with each message saved into a Chat entity. The constructor places the upload area
 * inside the message container, then reset creates a fresh assistant and chat;
 * startChatWithHistory loads the stored messages of a given chat instead. Each upload is
 * registered with the assistant, and its id is kept under its file name. A submitted question is
 * saved, then sent together with the list of those ids. The streamed answer is shown piece by
 * piece, rewritten with download links and saved. After the first answer, a summary is generated
 * on another thread, so the swap and saves of chatSession in reset, saveMessage and summarizeChat
 * share the component's monitor.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.messages.MessageInput;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.component.upload.UploadI18N;
import com.vaadin.flow.component.upload.receivers.MultiFileMemoryBuffer;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.Model;
import fi.valnotia.ai.spring.assistant.Assistant;
import fi.valnotia.ai.spring.assistant.AssistantApi;
import fi.valnotia.ai.spring.assistant.AssistantPrompt;
import fi.valnotia.ai.spring.assistant.AssistantResponse;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.provider.openai.OpenAiAssistantResponse.AssistantContent;
import fi.valnotia.ai.spring.provider.openai.OpenAiAssistantResponse.Attachment;
import fi.valnotia.ai.spring.provider.openai.OpenAiAssistantResponse.AttachmentType;
import fi.valnotia.ai.vaadin.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.ChatRepository;
import fi.valnotia.ai.vaadin.component.i18n.UploadI18nFactory;
import fi.valnotia.ai.vaadin.entity.Chat;
import fi.valnotia.ai.vaadin.entity.ChatMessage;
import fi.valnotia.ai.vaadin.entity.ChatMessage.ChatMessageRole;
import fi.valnotia.ai.vaadin.util.AuthUtils;
import fi.valnotia.ai.vaadin.util.ChatUtils;
import fi.valnotia.ai.vaadin.view.HistoryAwareChat;
import fi.valnotia.basics.spring.log.LogMetadataAttribute;
import fi.valnotia.basics.spring.util.MessageChainUtils;
import fi.valnotia.utils.ContextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vaadin component to wrap chat view with file upload component
 */
public class AiAssistantComponent extends BaseChatComponent implements HistoryAwareChat<Component> {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(AiAssistantComponent.class);
    /**
     * Log metadata attribute that holds the current chat id while handleChatMessageInput processes
     * one submitted message.
     */
    private static final LogMetadataAttribute CHAT_ID = new LogMetadataAttribute("ChatId");

    private final Dialog fileInfoDialog;

    private final ChatApi chatApi;
    private final AssistantApi assistantApi;
    private final AssistantPrompt assistantPrompt;
    private final Model<ChatApi> summaryModel;
    private final ChatRepository chatRepository;
    private final ChatAttachmentRepository chatAttachmentRepository;
    private final AsyncRunner asyncRunner;
    /**
     * Chat entity that messages are saved into; it is replaced by reset, by createChatSession and
     * by the instance returned from each save.
     */
    private Chat chatSession;
    /**
     * Upper bound on the length of submitted text; while it stays at Integer.MAX_VALUE the length
     * check never rejects anything.
     */
    private int maxLength = Integer.MAX_VALUE;
    /**
     * When null, createChat names the chat type after the view class's simple name.
     */
    private String chatType;
    private ChatMessageContainer chatMessageContainer;
    private Assistant assistant;

    /**
     * Maps an uploaded file name to the id returned by assistant.addFile. Every entry is listed in
     * each question, and an empty map keeps message input disabled.
     */
    private Map<String, String> fileIdByName = new HashMap<>();

    private Upload upload;

    public AiAssistantComponent(ChatApi chatApi, AssistantApi assistantApi, AssistantPrompt assistantPrompt, Model<ChatApi> summaryModel,
     ChatRepository chatRepository, ChatAttachmentRepository chatAttachmentRepository, Class<? extends Component> viewClass, AsyncRunner asyncRunner) {
        super(viewClass);

        this.chatApi = chatApi;
        this.assistantApi = assistantApi;
        this.assistantPrompt = assistantPrompt;
        this.summaryModel = summaryModel;
        this.chatRepository = chatRepository;
        this.chatAttachmentRepository = chatAttachmentRepository;
        this.fileInfoDialog = FileInfoDialogUtils.createFileInfoDialog(this::getTranslation);
        this.asyncRunner = asyncRunner;

        // createFileUploadComponent also assigns the upload field, so reset below finds it set and
        // clears its file list.
        chatMessageContainer = new FileChatMessageContainer(createFileUploadComponent());

        addClassNames("w-full", "flex", "flex-auto");

        setSpacing(false);
        setSizeFull();

        // reset creates the first assistant and chat before the container is wired to the submit
        // listener and added to the layout.
        reset();
        setupChatMessageComponents();
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // Releases the assistant when the component leaves the UI.
        assistantCleanUp();
    }

    @Override
    public void startChatWithHistory(String chatId) {
        // A null id keeps the current session; an id with no stored chat for the current user's
        // email gets a new empty chat.
        createChatSession(chatId);

        chatMessageContainer.scrollToEnd();
        actionMenu.setEnabled(true);
        // A loaded chat starts with an empty fileIdByName, so input stays off until a file is
        // uploaded.
        chatMessageContainer.setInputEnabled(false);
    }

    @Override
    public void reset() {
        // The old assistant is closed before a new one is created, because uploaded file ids
        // belong to the old one.
        assistantCleanUp();

        assistant = assistantApi.createAssistant(assistantPrompt);
        // The swap is guarded by the same monitor as saveMessage and summarizeChat, so a
        // background summary never saves a half-replaced session.
        synchronized (this) {
            chatSession = createChat();
        }
        actionMenu.setEnabled(false);
        chatMessageContainer.reset();
        // Stored ids refer to the closed assistant, so the map and the upload's file list are
        // cleared together.
        fileIdByName.clear();
        if (upload != null) {
            upload.clearFileList();
        }
        chatMessageContainer.setInputEnabled(false);

        chatRating.setValue(null);
    }

    @Override
    protected void onRatingChange(Integer newValue) {
        chatSession.setChatRating(newValue);
        chatRepository.save(chatSession);
    }

    private void assistantCleanUp() {
        if (assistant != null) {
            assistant.close();
        }
    }

    /**
     * The repository's returned instance replaces chatSession, so later changes apply to the saved
     * entity.
     */
    private void saveMessage(ChatMessage.ChatMessageRole role, String message, Model<AssistantApi> model) {
        final var chatMessage = new ChatMessage(role, message, null, model);
        synchronized (this) {
            chatSession.addChatMessage(chatMessage);
            chatSession = (Chat) chatRepository.save(chatSession);
        }
    }

    private void setupChatMessageComponents() {
        chatMessageContainer.addSubmitListener(this::handleChatMessageInput);
        add(chatMessageContainer);
    }

    private Component createFileUploadComponent() {
        var uploadLayout = new HorizontalLayout();

        // Keeps each received file in memory, looked up by file name in the succeeded listener.
        MultiFileMemoryBuffer buffer = new MultiFileMemoryBuffer();
        upload = new Upload(buffer);
        upload.getStyle().set("overflow", "unset");

        // Allows at most 10 files of 20 * 1024 * 1024 = 20,971,520 bytes each. The "20MB" label
        // given to the i18n factory is separate text and must match this limit.
        upload.setMaxFiles(10);
        final int maxFileSizeInBytes = 20 * 1024 * 1024;
        upload.setMaxFileSize(maxFileSizeInBytes);

        UploadI18N i18n = UploadI18nFactory.getI18n(this::getTranslation, "20MB");
        upload.setI18n(i18n);

        // Upload rejects files over these limits and reports each one in an error notification
        // shown for 5 seconds.
        upload.addFileRejectedListener(event -> {
            Notification notification = Notification.show(event.getErrorMessage(), 5000, Notification.Position.MIDDLE);
            notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
        });

        upload.addSucceededListener(event -> {
            try {
                String filename = event.getFileName();
                InputStream inputStream = buffer.getInputStream(filename);
                // The whole file is read into a byte array before it is handed to the assistant.
                AiFile aiFile = new AiFile(inputStream.readAllBytes(), event.getMIMEType(), event.getFileName());
                // The map is keyed by file name. Uploading a second file with the same name
                // replaces the stored id, and the earlier file is deleted from the assistant.
                var previousFileId = fileIdByName.put(filename, assistant.addFile(aiFile));
                if (previousFileId != null) {
                    assistant.deleteFile(previousFileId);
                }

                addChatMessage(getTranslation("component.aiAssistant.fileAdded", filename), "AI");

                // Once any file is registered, input is enabled; the file-remove listener turns it
                // off again when the map becomes empty.
                chatMessageContainer.setInputEnabled(true);
            } catch (IOException e) {
                LOG.error("Failed handling file: {}", event.getFileName(), e);
                addChatMessage(getTranslation("component.aiAssistant.fileUploadFailed"), "AI");
            }
        });

        // The browser's file-remove event carries the file name through addEventData. A name with
        // no stored id, such as a failed upload, deletes nothing but still posts the removal
        // message.
        upload.getElement().addEventListener("file-remove", event -> {
            var eventData = event.getEventData();
            String filename = eventData.getString("event.detail.file.name");
            var fileId = fileIdByName.remove(filename);
            if (fileId != null) {
                assistant.deleteFile(fileId);
            }
            if (fileIdByName.isEmpty()) {
                chatMessageContainer.setInputEnabled(false);
            }
            chatMessageContainer.addItem(getTranslation("component.aiAssistant.fileRemoved", filename), "AI", false, false);
            chatMessageContainer.scrollToEnd();
        }).addEventData("event.detail.file.name");

        var infoButton = new Button(new Icon(VaadinIcon.INFO_CIRCLE));
        infoButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_ICON);
        infoButton.addClickListener(clickEvent -> fileInfoDialog.open());

        uploadLayout.add(upload, infoButton);
        return uploadLayout;
    }

    private void handleChatMessageInput(MessageInput.SubmitEvent event) {
        // The chat id is set in log metadata for the try block and removed when the scope closes.
        try (var ignored = CHAT_ID.setForScope(chatSession.getChatId())) {
            String text = event.getValue();
            // Empty or missing text is ignored silently; text over maxLength only shows a 6-second
            // notification and nothing is saved.
            if ((text == null) || (text.isEmpty())) {
                return;
            }
            if (text.length() > maxLength) {
                Notification.show(getTranslation("common.messageTooLong", maxLength), 6_000, Notification.Position.MIDDLE);
                return;
            }
            // The first message after a reset enables the action menu.
            if (!actionMenu.isEnabled()) {
                actionMenu.setEnabled(true);
            }

            addChatMessage(text, AuthUtils.getUsername());
            // The push shows the user's message in the browser before the blocking assistant call
            // starts.
            getUI().ifPresent(UI::push);

            handleChatMessage(text);
        }
    }

    private void createChatSession(String chatId) {
        if (chatId == null) {
            return;
        }

        // The lookup is limited to the current user's email, so another user's chat id yields null
        // and a new chat.
        chatSession = chatRepository.findChatByChatIdAndUsername(chatId, AuthUtils.getEmail());
        if (chatSession != null) {
            // Only assistant and user messages are shown, so ERROR entries saved by handleResponse
            // stay hidden. Each one is added as a new item, and only assistant messages are
            // converted to HTML.
            chatSession.getChatMessages()
                .stream().filter(m -> (m.getRole() == ChatMessageRole.ASSISTANT) || (m.getRole() == ChatMessageRole.USER))
                .forEach(m -> chatMessageContainer.addItem(m.getSendTime(), m.getMessage(), ChatUtils.inferUsername(chatSession, m), false, m.getRole() == ChatMessageRole.ASSISTANT));
            getUI().ifPresent(UI::push);
        }
        else {
            chatSession = createChat();
        }
    }

    private void handleChatMessage(String text) {
        try (var messageChain = MessageChainUtils.startMessageChain()) {
            // This is checked before the user message is saved, so it is true only for a chat with
            // no stored messages.
            boolean isFirstChatMessage = chatSession.getChatMessages().isEmpty();

            if (isFirstChatMessage) {
                // Set initial summary based on the query
                // It will be overwritten with the generated summary after a successful assistant response
                chatSession.setSummary(text.substring(0, Math.min(text.length(), 47)));
            }

            saveMessage(ChatMessage.ChatMessageRole.USER, text, assistantPrompt.model());

            // ask returns a response whose content is streamed to the subscriber registered in
            // handleResponse.
            final var response = assistant.ask(createAssistantQuestion(text));

            handleResponse(response, assistantPrompt.model(), text, isFirstChatMessage);
        }
    }

    private String createAssistantQuestion(String text) {
        // For example, "What is this?" with report.pdf mapped to f1 yields "What is
        // this?\n\nUploaded files: report.pdf = f1". Entries are joined by commas in HashMap
        // order, and nothing follows the colon when there are no files.
        return "%s\n\nUploaded files: %s".formatted(
            text,
            fileIdByName.entrySet().stream().map(e -> "%s = %s".formatted(e.getKey(), e.getValue())).collect(Collectors.joining(","))
        );
    }

    private void handleResponse(AssistantResponse response, Model<AssistantApi> model, String text, boolean isFirstChatMessage) {
        final var builder = new StringBuilder();
        List<AssistantContent> contentList = new ArrayList<>();
        // Each chunk is kept for its attachments and appended to builder, and the partial text is
        // shown with a trailing "...". The first non-empty chunk makes builder exactly as long as
        // that chunk, so it adds a new item; later chunks make builder longer than the chunk and
        // replace that item.
        response.addSubscriber(r -> {
            contentList.add(r);
            if (r.content() != null) {
                builder.append(r.content());
                addChatMessage("%s...".formatted(builder.toString()), "AI", (builder.length() > r.content().length()), false);
                getUI().ifPresent(UI::push);
            }
        });

        // A successful response with no text is treated like a failure, and its result state is
        // saved as an ERROR message.
        if (response.isSuccess() && !builder.isEmpty()) {
            final String formattedMessage = handleAttachments(assistant.getProvider(), builder.toString(), contentList.stream().flatMap(c -> c.attachments().stream()).toList());
            // The final text replaces the last partial item and is rendered as HTML.
            addChatMessage(formattedMessage, "AI", true, true);
            getUI().ifPresent(UI::push);

            saveMessage(ChatMessage.ChatMessageRole.ASSISTANT, formattedMessage, model);

            if (isFirstChatMessage) {
                // The id is captured now so the summary reaches this chat even if a reset replaces
                // chatSession first.
                final String chatId = chatSession.getChatId();
                // The summary task gets the raw answer without rewritten links, together with the
                // current context from ContextUtils.
                asyncRunner.run(() -> summarizeChat(chatId, text, builder.toString()), ContextUtils.getContext());
            }
        }
        else {
            saveMessage(ChatMessage.ChatMessageRole.ERROR, response.getResultState(), null);
        }
    }

    /**
     * Replaces markdown links pointing to a file attachment anchor, e.g. [12345](sandbox:/mnt/data/essay.pdf),
     * with links to the attachment download endpoint, and then replaces any remaining occurrences of the anchor
     * with the download link.
     */
    private static String handleAttachments(String provider, String message, List<Attachment> attachments) {
        for (var attachment : attachments) {
            // Only FILE attachments that have both an anchor and an external reference are
            // rewritten.
            if (AttachmentType.FILE.equals(attachment.type())
                && (attachment.anchor() != null)
                && (attachment.externalReference() != null)) {

                // The filename parameter is the anchor's last path segment, URL-encoded as UTF-8.
                final var downloadLink = "/api/oai/file/%s?provider=%s&filename=%s".formatted(attachment.externalReference(), provider, URLEncoder.encode(parseFilename(attachment.anchor()), StandardCharsets.UTF_8));

                // The first pass keeps the link text captured as $1 and swaps only the target.
                // Pattern.quote and quoteReplacement make characters such as '.' or '$' in the
                // anchor and link literal.
                message = message.replaceAll("\\[(.*?)\\]\\((%s)\\)".formatted(java.util.regex.Pattern.quote(attachment.anchor())), "[$1](%s)".formatted(java.util.regex.Matcher.quoteReplacement(downloadLink)));
                // The second pass replaces bare occurrences of the anchor left outside markdown
                // links.
                message = message.replaceAll(java.util.regex.Pattern.quote(attachment.anchor()), java.util.regex.Matcher.quoteReplacement(downloadLink));
            }
        }

        return message;
    }

    /**
     * "a/b/report.pdf" gives "report.pdf", "report.pdf" with no slash comes back whole, and "a/b/"
     * gives an empty string.
     */
    private static String parseFilename(String anchor) {
        final var startIndex = anchor.lastIndexOf('/');
        if (startIndex == -1) {
            return anchor;
        }
        if (startIndex == (anchor.length() - 1)) {
            return "";
        }

        return anchor.substring(startIndex + 1);
    }

    private void summarizeChat(String chatId, String userMessage, String assistantResponse) {
        var builder = ChatPrompt.builder(summaryModel)
            .add(Message.system("Summarize the following conversation in less than 15 words. Ensure carefully that you understand the language of the question words the user is writing! This is the main language in which you MUST write the summary. The summary MUST be shorter than 15 words!"))
            .add(Message.user(userMessage))
            .add(Message.assistant(assistantResponse));
        // The prompt's provider, if it defines one, is passed on as a request parameter.
        assistantPrompt.getStringProperty("provider").ifPresent(p -> builder.setParameter("provider", p));

        var response = chatApi.send(builder.build());
        if (response.isSuccess()) {
            // A failed call or a reply without content saves nothing, so the preliminary
            // 47-character summary stays.
            String summary = response.getMessage().map(Message::getContent).orElse(null);
            if (summary != null) {
                // The summary belongs to the chat it was made for, even if a reset has since
                // replaced the current chat. Saves of the current chat are serialized with saveMessage.
                synchronized (this) {
                    if (chatId.equals(chatSession.getChatId())) {
                        chatSession.setSummary(summary);
                        chatSession = chatRepository.saveAndFlush(chatSession);
                    }
                    else {
                        // A chat that is no longer current is reloaded by id and saved on its own.
                        final Chat chat = chatRepository.findChatByChatId(chatId);
                        chat.setSummary(summary);
                        chatRepository.saveAndFlush(chat);
                    }
                }
            }
        }
    }

    private void addChatMessage(String messageText, String sender, boolean isReplacement, boolean convertToHtml) {
        // Every added item scrolls the container to its end.
        chatMessageContainer.addItem(messageText, sender, isReplacement, convertToHtml);
        chatMessageContainer.scrollToEnd();
    }

    private void addChatMessage(String messageText, String sender) {
        addChatMessage(messageText, sender, false, false);
    }

    private Chat createChat() {
        return new Chat((chatType != null) ? chatType : viewClass.getSimpleName());
    }
}
