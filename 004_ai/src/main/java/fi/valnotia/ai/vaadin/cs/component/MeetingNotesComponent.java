/*
 * Turns a meeting transcript plus optional context fields into AI-generated meeting notes shown in
 * a dialog with a downloadable document. The transcript is either typed or uploaded as a docx,
 * plain-text or markdown file, which handleUpload parses into the transcript area; a preset select
 * fills the language-and-form area. The start button runs createNotes in the background. It builds
 * a section map from the text areas, creates a fresh Chat, stores each section as chat metadata,
 * turns the map into a prompt and sends it, recording the reply or the error as an assistant turn.
 * startChatWithHistory rebuilds the inputs and the last assistant reply from a stored chat, and
 * the chat field is shared state replaced by reset, history loading, generation and every
 * repository save.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.dom.Style;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.UploadEvent;
import com.vaadin.flow.server.streams.UploadHandler;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.property.StringProperty;
import fi.valnotia.ai.vaadin.cs.ChatLoadingService;
import fi.valnotia.ai.vaadin.cs.ChatPropertyUtils;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.i18n.UploadI18nFactory;
import fi.valnotia.ai.vaadin.cs.convert.PandocClient;
import fi.valnotia.ai.vaadin.cs.util.ChatUtils;
import fi.valnotia.ai.vaadin.cs.util.DocxUtils;
import fi.valnotia.ai.vaadin.cs.view.HistoryAwareChat;
import fi.valnotia.utils.DateUtils;
import fi.valnotia.utils.string.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MeetingNotesComponent extends BaseChatComponent implements HistoryAwareChat<Component> {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(MeetingNotesComponent.class);

    /**
     * Accepted upload types are the DocxUtils list plus plain text and markdown. parseInput
     * extracts text only for the DocxUtils types and decodes every other type as UTF-8.
     */
    private static final String[] MIME_TYPES =
            Stream.of(
                            DocxUtils.MIME_TYPES,
                            List.of("text/plain", "text/markdown"))
                    .flatMap(List::stream)
                    .toArray(String[]::new);

    private final ProgressBar progressBar = new ProgressBar();
    private final Select<Model<ChatApi>> modelSelect = new Select<>();

    /**
     * The handler and the other listener lambdas are cast to an intersection with Serializable so
     * that they can be serialized along with the component.
     */
    private final Upload upload = new Upload((UploadHandler & Serializable) this::handleUpload);

    private final Select<Map.Entry<String, String>> languageAndFormSelect = new Select<>();

    private final TextArea transcriptTextArea = new TextArea(getTranslation("component.meetingNotes.transcript"));
    private final TextArea internalNotesTextArea = new TextArea(getTranslation("component.meetingNotes.internalNotes"));
    private final TextArea personsTextArea = new TextArea(getTranslation("component.meetingNotes.persons"));
    private final TextArea calendarEventTextArea = new TextArea(getTranslation("component.meetingNotes.calendarEvent"));
    private final TextArea languageAndFormTextArea = new TextArea(getTranslation("component.meetingNotes.languageAndForm"));

    private final Button startButton = new Button(getTranslation("component.meetingNotes.run"));
    private final Button showResultButton = new Button(getTranslation("component.meetingNotes.results"));

    private final ChatApi chatApi;
    private final ChatRepository chatRepository;
    private final ChatLoadingService chatLoadingService;
    private final AsyncRunner asyncRunner;
    /**
     * Maps the filled-in sections to a ChatPrompt. The model carried by that prompt is what send
     * records on each turn and puts into the MODEL scope.
     */
    private final Function<Map<PromptSection, String>, ChatPrompt> promptCreator;
    /**
     * Its key set fills the model select, and the constructor selects the first key. An empty map
     * therefore makes construction fail on iterator().next().
     */
    private final Map<Model<ChatApi>, String> modelsWithDisplayNames;
    /**
     * When this has text and Pandoc is available, the reply is converted to docx through Pandoc
     * with this template; otherwise ChatUtils does the conversion.
     */
    private final String templatePath;

    /**
     * Stays null until a reply is displayed. updateResultButtons uses its null state to enable or
     * disable the result button and the action menu.
     */
    private Dialog resultDialog = null;
    /**
     * The current chat. reset, startChatWithHistory and createNotes replace it, and it is
     * reassigned after every save because the repository returns the saved instance.
     */
    private Chat chat = null;

    // Initialised on attach
    private UI ui;

    @Autowired
    public MeetingNotesComponent(
            ChatApi chatApi,
            ChatRepository chatRepository,
            ChatLoadingService chatLoadingService,
            UserProfileService userProfileService,
            AsyncRunner asyncRunner,
            Class<? extends Component> viewClass,
            Function<Map<PromptSection, String>, ChatPrompt> promptCreator,
            List<Map.Entry<String,String>> languageDetailPresets,
            Map<Model<ChatApi>, String> modelsWithDisplayNames,
            String templatePath) {
        // The view class's simple name is used later as the chat type and as the TOOL scope value.
        super(viewClass, userProfileService.fetchUserIdentity());

        this.chatApi = chatApi;
        this.chatRepository = chatRepository;
        this.chatLoadingService = chatLoadingService;
        this.asyncRunner = asyncRunner;
        this.promptCreator = promptCreator;
        this.modelsWithDisplayNames = modelsWithDisplayNames;
        this.templatePath = templatePath;

        // Selecting the first preset here fires the listener and fills the language-and-form area.
        // reset at the end of the constructor clears both again.
        initLanguageSelect(languageDetailPresets);

        initButtons();
        initTextAreas();
        initModelSelection();
        // The default model is the first key in the map's iteration order.
        setSelectedModel(modelsWithDisplayNames.keySet().iterator().next());

        progressBar.setWidthFull();
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);

        initUpload();

        initLayout();
        // reset clears every input, including the preset chosen above, and creates the initial
        // Chat. The component therefore starts with empty fields and with the start and result
        // buttons disabled.
        reset();
    }

    /**
     * Each preset's key is the label shown in the select, and its value is the text copied into
     * the language-and-form area. get(0) needs at least one preset; an empty list throws
     * IndexOutOfBoundsException.
     */
    private void initLanguageSelect(List<Map.Entry<String,String>> languageDetailPresets) {
        languageAndFormSelect.setWidthFull();
        languageAndFormSelect.setLabel(getTranslation("component.meetingNotes.languageAndForm"));
        languageAndFormSelect.setItems(languageDetailPresets);
        languageAndFormSelect.setValue(languageDetailPresets.get(0));
        languageAndFormSelect.addValueChangeListener(
                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<Map.Entry<String, String>>, Map.Entry<String, String>>> & Serializable) event -> {
                    // A null value arrives when the select is cleared, for example by reset, so
                    // the text area is emptied to match.
                    if (event.getValue() != null) {
                        languageAndFormTextArea.setValue(event.getValue().getValue());
                    } else {
                        languageAndFormTextArea.clear();
                    }
                });
        languageAndFormSelect.setItemLabelGenerator(Map.Entry::getKey);
    }

    private void initButtons() {
        startButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> handleStartButtonClick(event));
        startButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // Reopens the most recent result dialog. The null check covers the state before any reply
        // exists, when updateResultButtons also keeps this button disabled.
        showResultButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (resultDialog != null) {
                resultDialog.open();
            }
        });
        showResultButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    }

    private void initTextAreas() {
        transcriptTextArea.setMinHeight(10, Unit.REM);
        languageAndFormTextArea.setMinHeight(10, Unit.REM);
        personsTextArea.setMinHeight(10, Unit.REM);
        internalNotesTextArea.setMinHeight(10, Unit.REM);
        calendarEventTextArea.setMinHeight(10, Unit.REM);

        // Only these two areas re-evaluate the start button, because they are the two inputs
        // updateSendButton requires.
        transcriptTextArea.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextArea, String>> & Serializable) event -> updateSendButton());
        languageAndFormTextArea.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextArea, String>> & Serializable) event -> updateSendButton());
    }

    private void initModelSelection() {
        modelSelect.setItems(modelsWithDisplayNames.keySet());
        modelSelect.setEmptySelectionAllowed(false);
        // Models missing from the display-name map fall back to model.name().
        modelSelect.setItemLabelGenerator((ItemLabelGenerator<Model<ChatApi>> & Serializable) this::getModelDisplayName);
    }

    private String getModelDisplayName(Model<ChatApi> model) {
        return modelsWithDisplayNames.getOrDefault(model, model.name());
    }

    private void initUpload() {
        final var i18n = UploadI18nFactory.getI18n(this::getTranslation);
        i18n.getAddFiles().setOne(getTranslation("component.meetingNotes.transcript.upload"));
        i18n.getDropFiles().setOne(getTranslation("component.meetingNotes.transcript.drop"));
        i18n.getError().setIncorrectFileType(getTranslation("component.meetingNotes.transcript.incorrectType"));
        upload.setI18n(i18n);
        upload.setAcceptedFileTypes(MIME_TYPES);
        // One file at a time; a new upload replaces the transcript text rather than appending to
        // it.
        upload.setMaxFiles(1);
        upload.getStyle().setOverflow(Style.Overflow.VISIBLE);
    }

    private void initLayout() {
        getStyle().set("overflow", "scroll");
        setAlignItems(FlexComponent.Alignment.CENTER);

        final var uploadContainer = new VerticalLayout(upload);
        uploadContainer.setWidthFull();
        uploadContainer.setPadding(false);
        uploadContainer.setAlignItems(FlexComponent.Alignment.CENTER);

        final var buttonsContainer = new HorizontalLayout(startButton, showResultButton);
        buttonsContainer.expand(startButton, showResultButton);
        buttonsContainer.setWidthFull();
        buttonsContainer.setPadding(false);
        buttonsContainer.setAlignItems(FlexComponent.Alignment.CENTER);

        final var languageSelectContainer = new VerticalLayout(languageAndFormSelect, buttonsContainer);
        languageSelectContainer.setWidthFull();
        languageSelectContainer.setPadding(false);
        languageSelectContainer.setAlignItems(FlexComponent.Alignment.CENTER);

        final var mainInputLayout = new FormLayout(uploadContainer, languageSelectContainer);
        mainInputLayout.setWidthFull();
        // Below 600px the upload and the language controls stack in one column; at 600px and wider
        // they sit side by side.
        mainInputLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("600px", 2));

        final var transcriptDetails = new Details(getTranslation("component.meetingNotes.transcript"), transcriptTextArea);
        transcriptTextArea.setWidthFull();
        transcriptDetails.setWidthFull();

        final var extraInputLayout = new FormLayout(
                languageAndFormTextArea,
                personsTextArea,
                internalNotesTextArea,
                calendarEventTextArea
        );
        extraInputLayout.setWidthFull();
        // The four optional context areas take 1, 2, 3 or 4 columns at widths from 0, 600px,
        // 1200px and 1800px respectively.
        extraInputLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("600px", 2),
                new FormLayout.ResponsiveStep("1200px", 3),
                new FormLayout.ResponsiveStep("1800px", 4)
        );
        final var details = new Details(getTranslation("component.meetingNotes.details"), extraInputLayout);
        details.setWidthFull();

        add(progressBar, mainInputLayout, transcriptDetails, details);
    }


    /**
     * The result button and the inherited action menu are enabled only while a result dialog
     * exists, so the menu actions always have a reply to act on.
     */
    private void updateResultButtons() {
        boolean isEnabled = resultDialog != null;
        showResultButton.setEnabled(isEnabled);
        actionMenu.setEnabled(isEnabled);
    }

    private void updateSendButton() {
        // Both areas must contain text. For example, a filled transcript with an empty
        // language-and-form area leaves the button disabled.
        startButton.setEnabled(StringUtils.hasText(transcriptTextArea.getValue()) && StringUtils.hasText(languageAndFormTextArea.getValue()));
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // The UI is captured here because handleStartButtonClick schedules its access() calls on
        // it from the async runner's thread. Attaching without a UI throws.
        this.ui = getUI().orElseThrow(() -> new RuntimeException("Failed to retrieve Vaadin UI instance during component attachment."));
        super.onAttach(attachEvent);
    }

    @Override
    protected void onRatingChange(Integer newValue) {
        // The rating is only set on the in-memory chat here. The repository save happens in the
        // send listener of the feedback dialog that follows.
        this.chat.setMetadata(ChatPropertyUtils.PROPERTY_RATING, newValue);
        showFeedbackDialog();
    }

    @Override
    public void reset() {
        languageAndFormSelect.clear();
        upload.clearFileList();
        transcriptTextArea.clear();
        internalNotesTextArea.clear();
        personsTextArea.clear();
        calendarEventTextArea.clear();
        languageAndFormTextArea.clear();
        resultDialog = null;
        // Each reset starts a new Chat, so the next generation is not written into the previous
        // history entry.
        this.chat = chatRepository.createChat(viewClass.getSimpleName(), userIdentity);
        updateSendButton();
        updateResultButtons();
    }

    @Override
    public void startChatWithHistory(String chatId, boolean isRedirect) {
        // A null id leaves the current inputs and chat untouched.
        if (chatId == null) {
            return;
        }
        // The lookup uses the user identity as well as the id. If no chat is found, a new chat is
        // created and the current inputs are kept.
        final Optional<Chat> chatOpt = chatLoadingService.findChatWithEvents(chatId, userIdentity);
        if (chatOpt.isPresent()) {
            this.chat = chatOpt.get();
            // Restoring the transcript and language values fires their listeners, and
            // updateSendButton runs again below after the result buttons are refreshed.
            setInputsFromHistory(this.chat);
            loadResultFromHistory(chatId);
            chat.getMetadata(ChatPropertyUtils.PROPERTY_RATING).ifPresent(chatRating::setValue);
            updateResultButtons();
            updateSendButton();
        } else {
            this.chat = chatRepository.createChat(viewClass.getSimpleName(), userIdentity);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        languageAndFormSelect.setEnabled(enabled);
        transcriptTextArea.setEnabled(enabled);
        internalNotesTextArea.setEnabled(enabled);
        personsTextArea.setEnabled(enabled);
        calendarEventTextArea.setEnabled(enabled);
        languageAndFormTextArea.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public List<? extends Component> getExtraMenuItems() {
        // The model select is placed in the inherited extra menu rather than in this component's
        // own layout.
        return List.of(modelSelect);
    }

    public Model<ChatApi> getSelectedModel() {
        return modelSelect.getValue();
    }

    public void setSelectedModel(Model<ChatApi> model) {
        modelSelect.setValue(model);
    }

    /**
     * Reads the "section_<NAME>" metadata keys that persistVariables writes; for example, the
     * transcript comes from "section_TRANSCRIPT". A section with no stored value leaves its field
     * as it is.
     */
    private void setInputsFromHistory(Chat chat) {
        for (final PromptSection section : PromptSection.values()) {
            chat.getMetadata(new StringProperty("section_" + section.name())).ifPresent(value -> {
                switch (section) {
                    case TRANSCRIPT -> transcriptTextArea.setValue(value);
                    case LANGUAGE_AND_FORM -> languageAndFormTextArea.setValue(value);
                    case CALENDAR_EVENT -> calendarEventTextArea.setValue(value);
                    case INTERNAL_NOTES -> internalNotesTextArea.setValue(value);
                    case PERSONS -> personsTextArea.setValue(value);
                }
            });
        }
    }

    /**
     * reduce keeps the last assistant event. Because send also records failures as assistant
     * events, the shown text can be an error message.
     */
    private void loadResultFromHistory(String chatId) {
        chat.listEvents(AssistantEvent.class)
                .stream()
                .reduce((first, second) -> second)
                .ifPresent(e -> displayResponse(e.message()));
    }

    /**
     * The whole file is read into memory. The UI changes go through ui.access because this handler
     * may run outside the UI lock. A read or parse IOException is logged and reported with the
     * incorrect-type message.
     */
    private void handleUpload(UploadEvent event) {
        try {
            final var data = event.getInputStream().readAllBytes();
            final var parsedContent = parseInput(data, event.getContentType());
            getUI().ifPresent(ui -> ui.access((Command & Serializable) () -> {
                transcriptTextArea.setValue(parsedContent);
                updateSendButton();
            }));
        } catch (IOException exception) {
            LOG.error("Failed to read input file", exception);
            getUI().ifPresent(ui -> ui.access((Command & Serializable) () ->
                    Notification.show(getTranslation("component.meetingNotes.transcript.incorrectType"))));
        }
    }

    /**
     * The type comes from the upload event. Any type outside the DocxUtils list is decoded as
     * UTF-8 without further checks.
     */
    private static String parseInput(byte[] data, String mimeType) throws IOException {
        if (DocxUtils.MIME_TYPES.contains(mimeType)) {
            return DocxUtils.extractText(data);
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Runs on the async runner. The first access shows the progress bar, disables the inputs and
     * pushes the change to the browser. createNotes then blocks this thread, not the UI. On
     * success the reply dialog opens; on a RuntimeException the message is shown, and
     * String.valueOf turns a null message into "null".
     */
    private void handleStartButtonClick(ClickEvent<Button> event) {
        asyncRunner.run(() -> {
            this.ui.access((Command & Serializable) () -> {
                progressBar.setVisible(true);
                setEnabled(false);
                ui.push();
            });
            try {
                String response = createNotes(this.ui);
                this.ui.access((Command & Serializable) () -> {
                    displayResponse(response);
                    updateResultButtons();
                });
            } catch (RuntimeException e) {
                LOG.error("Note generation failed", e);
                this.ui.access((Command & Serializable) () -> Notification.show(String.valueOf(e.getMessage())));
                return;
            } finally {
                this.ui.access((Command & Serializable) () -> {
                    progressBar.setVisible(false);
                    setEnabled(true);
                    ui.push();
                });
            }
        });
    }

    /**
     * A new dialog is built on every rating change. Sending appends the feedback text as a user
     * event in a new turn and saves the chat, which also persists the rating set just before.
     */
    private void showFeedbackDialog() {
        final var feedbackText = new Paragraph(getTranslation("component.meetingNotes.feedback"));
        feedbackText.setWidthFull();
        final var feedbackTextArea = new TextArea();
        feedbackTextArea.setWidthFull();
        feedbackTextArea.getStyle().set("min-height", "10rem");
        final var sendFeedbackButton = new Button(getTranslation("component.meetingNotes.feedback.send"));
        final var feedbackDialog = new Dialog();
        feedbackDialog.add(feedbackText, feedbackTextArea, sendFeedbackButton);
        feedbackDialog.open();

        sendFeedbackButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            final var turn = chat.newTurn();
            turn.addEvent(new SimpleUserEvent(feedbackTextArea.getValue()));
            turn.finish();
            this.chat = chatRepository.save(chat);
            feedbackDialog.close();
        });
    }

    /**
     * Each call replaces resultDialog with a new dialog and opens it, so the result button always
     * reopens the latest reply.
     */
    private void displayResponse(String response) {
        final var responseContent = parseDownloadableContent(response);
        responseContent.setHeightFull();
        resultDialog = new Dialog(responseContent);
        resultDialog.setMaxWidth(80, Unit.PERCENTAGE);
        resultDialog.setMaxHeight(90, Unit.PERCENTAGE);
        resultDialog.open();
    }

    /**
     * A docx download is tried first. If the conversion throws IOException, the raw reply is
     * offered as UTF-8 bytes with an .md file name. The copy button is hidden in both cases.
     */
    private TextWithDownload parseDownloadableContent(String response) {
        try {
            return new TextWithDownload(
                    response,
                    TextWithDownload.CopyButton.HIDDEN,
                    new TextWithDownload.DownloadButton(
                            convertResponseToDocx(response),
                            createFilename("meeting-notes", "docx"),
                            "component.meetingNotes.download"));
        } catch (IOException e) {
            LOG.error("Failed to convert response to docx, defaulting to markdown", e);
            return new TextWithDownload(
                    response,
                    TextWithDownload.CopyButton.HIDDEN,
                    new TextWithDownload.DownloadButton(
                            response.getBytes(StandardCharsets.UTF_8),
                            createFilename("meeting-notes", "md"),
                            "component.meetingNotes.download"));
        }
    }

    private byte[] convertResponseToDocx(String response) throws IOException {
        if (StringUtils.hasText(templatePath) && PandocClient.isAvailable()) {
            return new PandocClient().convertMdToDocx(response, templatePath);
        } else {
            return ChatUtils.convertToDocx(response);
        }
    }

    /**
     * Produces names such as "meeting-notes-<timestamp>.docx", with the timestamp formatted by
     * DateUtils.FORMAT_DATE_TIME_FI at call time.
     */
    private static String createFilename(String fileBaseName, String extension) {
        return "%s-%s.%s".formatted(fileBaseName, LocalDateTime.now().format(DateUtils.FORMAT_DATE_TIME_FI), extension);
    }

    /**
     * Main generation method, returns a response from the AI API, persisted to a chat in repository
     */
    private String createNotes(UI ui) {
        // The section map is built before the new chat exists, so it reflects the field values at
        // the moment the button was clicked.
        final var variables = buildSectionsMap();
        // Runs on a background thread, so clearing the rating has to go through ui.access.
        ui.access((Command & Serializable) () -> chatRating.setValue(null));
        // Every run creates its own chat, so repeated generations become separate history entries.
        this.chat = chatRepository.createChat(viewClass.getSimpleName(), userIdentity);
        // The summary starts as the transcript prefix, and send overwrites it with the reply
        // prefix on success.
        updateSummary(transcriptTextArea.getValue());
        persistVariables(variables);
        final var prompt = promptCreator.apply(variables);
        return send(prompt);
    }

    private String send(ChatPrompt prompt) {
        // try-with-resources sets the chat id, tool and model scopes for the API call and restores
        // their earlier values when it leaves, including on exceptions.
        try (final var chatIdRestorer = AiChatComponent.CHAT_ID.setForScope(chat.getChatId());
             final var toolRestorer = AiChatComponent.TOOL.setForScope(viewClass.getSimpleName());
             final var modelRestorer = AiChatComponent.MODEL.setForScope(prompt.model().name())) {
            final var response = chatApi.send(prompt);
            if (response.getTextContent().isEmpty()) {
                // This exception is caught by the handler below, so an empty reply is also
                // recorded as an error turn before it propagates.
                throw new ApiResponseException("No response from chat API");
            }
            final var responseText = response.getTextContent().get();
            final var turn = chat.newTurn();
            turn.setModel(prompt.model());
            turn.addEvent(new AssistantEvent(responseText, null));
            turn.finish();
            this.chat = chatRepository.save(chat);
            updateSummary(responseText);
            return responseText;
        } catch (RuntimeException e) {
            // A failure is stored as an assistant event holding the exception message, and the
            // chat is saved before the exception is rethrown. This is why reloading history can
            // show the error text.
            final var turn = chat.newTurn();
            turn.setModel(prompt.model());
            turn.addEvent(new AssistantEvent(e.getMessage(), null));
            turn.finish();
            this.chat = chatRepository.save(chat);
            throw e;
        }
    }

    private void updateSummary(String summary) {
        // Keeps at most 47 characters and adds "..." only when the text was longer. For example, a
        // 100-character reply becomes its first 47 characters plus "...", 50 characters in all,
        // while a 30-character text is kept whole.
        final var truncated = "%s%s".formatted(summary.substring(0, Math.min(summary.length(), 47)), summary.length() > 47 ? "..." : "");
        chat.setMetadata(ChatPropertyUtils.PROPERTY_SUMMARY, truncated);
    }

    private Map<PromptSection, String> buildSectionsMap() {
        // The transcript is always included. The other sections are added only when they have
        // text, so promptCreator sees blank fields as missing keys rather than empty strings.
        final var variables = new HashMap<PromptSection, String>();
        variables.put(PromptSection.TRANSCRIPT, transcriptTextArea.getValue());
        if (StringUtils.hasText(languageAndFormTextArea.getValue())) {
            variables.put(PromptSection.LANGUAGE_AND_FORM, languageAndFormTextArea.getValue());
        }
        if (StringUtils.hasText(calendarEventTextArea.getValue())) {
            variables.put(PromptSection.CALENDAR_EVENT, calendarEventTextArea.getValue());
        }
        if (StringUtils.hasText(internalNotesTextArea.getValue())) {
            variables.put(PromptSection.INTERNAL_NOTES, internalNotesTextArea.getValue());
        }
        if (StringUtils.hasText(personsTextArea.getValue())) {
            variables.put(PromptSection.PERSONS, personsTextArea.getValue());
        }
        return variables;
    }

    private void persistVariables(Map<PromptSection, String> variables) {
        // The sections are written in enum order under "section_" + name, the same keys
        // setInputsFromHistory reads back.
        for (final PromptSection section : PromptSection.values()) {
            if (variables.containsKey(section)) {
                chat.setMetadata(new StringProperty("section_" + section.name()), variables.get(section));
            }
        }
    }

    /**
     * The constant names form the metadata keys of stored chats, so renaming a constant stops
     * older chats from restoring that field.
     */
    public enum PromptSection {
        TRANSCRIPT,
        LANGUAGE_AND_FORM,
        CALENDAR_EVENT,
        INTERNAL_NOTES,
        PERSONS
    }

}
