/*
 * Chat view component in which a user uploads files to an AI assistant and asks questions about
 * them, with replies streamed into a message container and every turn saved to a chat repository.
 * Uploads go through the Upload widget to the assistant, which returns file ids that are kept in
 * uploadedFiles and appended to each question. A submitted message is handed to the AsyncRunner,
 * and that background thread changes the UI only through ui.access followed by ui.push, which
 * needs the UI stored by onAttach. The chatSession field is shared by that thread, the request
 * thread and the summary task, so its replacements and saves run inside synchronized blocks on
 * this component. The first exchange of a chat also starts a second background task that asks a
 * separate chat model for a summary and stores it as chat metadata.
 */
package fi.valnotia.ai.vaadin.cs.component;

import static fi.valnotia.ai.vaadin.cs.ChatPropertyUtils.PROPERTY_RATING;
import static fi.valnotia.ai.vaadin.cs.ChatPropertyUtils.PROPERTY_SUMMARY;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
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
import com.vaadin.flow.component.upload.FileRejectedEvent;
import com.vaadin.flow.component.upload.FileRemovedEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.streams.UploadEvent;
import com.vaadin.flow.server.streams.UploadHandler;

import fi.valnotia.ai.spring.AssistantContentSubscriber;
import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.assistant.Assistant;
import fi.valnotia.ai.spring.assistant.AssistantApi;
import fi.valnotia.ai.spring.assistant.AssistantPrompt;
import fi.valnotia.ai.spring.assistant.AssistantResponse;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.ConversationEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.ChatTurn;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.provider.openai.OpenAiAssistantResponse;
import fi.valnotia.ai.vaadin.cs.ChatLoadingService;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.i18n.UploadI18nFactory;
import fi.valnotia.ai.vaadin.cs.util.ChatUtils;
import fi.valnotia.ai.vaadin.cs.util.ExcelParser;
import fi.valnotia.ai.vaadin.cs.view.HistoryAwareChat;
import fi.valnotia.basics.spring.util.MessageChainUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built through the Builder returned by builder(...); the simple name of the view class labels
 * every chat it creates.
 */
public class AiAssistantComponent extends BaseChatComponent implements HistoryAwareChat<Component> {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(AiAssistantComponent.class);

	private static final int MAX_LENGTH = Integer.MAX_VALUE;

	/**
	 * Extensions, with leading dot, for which getTools requests the code_interpreter tool.
	 */
	private static final Set<String> CODE_INTERPRETER_SUPPORTED_FILE_TYPES = Set.of(
	  ".c",
	  ".cpp",
	  ".cs",
	  ".css",
	  ".csv",
	  ".doc",
	  ".docx",
	  ".gif",
	  ".html",
	  ".java",
	  ".jpeg",
	  ".jpg",
	  ".js",
	  ".json",
	  ".md",
	  ".pdf",
	  ".php",
	  ".pkl",
	  ".png",
	  ".pptx",
	  ".py",
	  ".rb",
	  ".sh",
	  ".tar",
	  ".tex",
	  ".ts",
	  ".txt",
	  ".xlsx",
	  ".xml",
	  ".zip"
	);

	/**
	 * Extensions for which getTools requests file_search; spreadsheets and csv are absent, which
	 * is why handleFileUpload adds a plain-text copy of those files for search.
	 */
	private static final Set<String> FILE_SEARCH_SUPPORTED_FILETYPES = Set.of(
	  ".c",
	  ".cpp",
	  ".cs",
	  ".css",
	  ".doc",
	  ".docx",
	  ".go",
	  ".html",
	  ".java",
	  ".js",
	  ".json",
	  ".md",
	  ".pdf",
	  ".php",
	  ".pptx",
	  ".py",
	  ".rb",
	  ".sh",
	  ".tex",
	  ".ts",
	  ".txt"
	);

	/**
	 * Union of both sets with duplicates removed and sorted, so '.c' appears once; used both as
	 * the Upload widget's accepted types and as the list shown in the file info dialog.
	 */
	private static final List<String> ALL_SUPPORTED_FILE_TYPES = Stream.concat(CODE_INTERPRETER_SUPPORTED_FILE_TYPES.stream(), FILE_SEARCH_SUPPORTED_FILETYPES.stream())
	                                                                   .distinct()
	                                                                   .sorted()
	                                                                   .collect(Collectors.toList());

	private final Dialog fileInfoDialog;

	private final ChatApi chatApi;
	private final AssistantApi assistantApi;
	private final AssistantPrompt assistantPrompt;

	private final Model<ChatApi> summaryModel;
	private final ChatSummaryPromptFunction chatSummaryPromptFunction;

	private final ChatRepository chatRepository;
	private final ChatLoadingService chatLoadingService;

	private final AsyncRunner asyncRunner;

	/**
	 * Display names per model for message avatars; a model with no entry falls back to the generic
	 * AI sender in getAiSender.
	 */
	private final Map<Model<ChatApi>, String> modelDisplayNames;

	/**
	 * Limits handed to the Upload widget, which rejects oversized or surplus files and reports
	 * them through the rejection listener.
	 */
	private final int maxFileSizeBytes;
	private final int maxFiles;
	private final ChatMessageActionButtonFactory.CopyConfig copyConfig;
	private final ChatMessageActionButtonFactory.DownloadConfig downloadConfig;

	/**
	 * Captured in onAttach so background threads can reach the UI; it stays null until the
	 * component is attached.
	 */
	private UI ui;

	/**
	 * Current persisted chat; replaced by reset, createChatSession and every repository save, and
	 * read under the component lock by summarizeChat.
	 */
	private Chat chatSession;

	private ChatMessageContainer chatMessageContainer;

	/**
	 * Assistant session that owns the uploaded files; each reset closes the old one and creates a
	 * new one.
	 */
	private Assistant assistant;

	/**
	 * One entry per file accepted in this session, holding the id returned by the assistant plus
	 * any derived text copies; read to build questions, to find files on removal and to name cited
	 * files.
	 */
	private List<UploadedFile> uploadedFiles = new ArrayList<>();
	/**
	 * Created by createFileUploadComponent during construction; reset clears its list so the
	 * widget matches uploadedFiles.
	 */
	private Upload upload;

	public AiAssistantComponent(Builder builder) {
		// The user identity is fetched once here and used for every chat and sender created later.
		super(builder.viewClass, builder.userProfileService.fetchUserIdentity());
		this.chatApi = builder.chatApi;
		this.assistantApi = builder.assistantApi;
		this.assistantPrompt = builder.assistantPrompt;
		this.summaryModel = builder.summaryModel;
		this.chatSummaryPromptFunction = builder.chatSummaryFunction;
		this.chatRepository = builder.chatRepository;
		this.chatLoadingService = builder.chatLoadingService;
		this.asyncRunner = builder.asyncRunner;
		this.modelDisplayNames = builder.modelDisplayNames;
		this.maxFileSizeBytes = builder.maxFileSizeBytes;
		this.maxFiles = builder.maxFiles;
		this.copyConfig = builder.copyConfig;
		this.downloadConfig = builder.downloadConfig;
		this.fileInfoDialog = FileInfoDialogUtils.createFileInfoDialog(this::getTranslation, ALL_SUPPORTED_FILE_TYPES);
		// The upload widget is built before the container that shows it, and
		// createFileUploadComponent also sets the upload field that reset uses.
		this.chatMessageContainer = new FileChatMessageContainer(createFileUploadComponent());

		addClassNames("w-full", "flex", "flex-auto");
		setSpacing(false);
		setSizeFull();

		// reset needs the container created above; it creates the first assistant and an empty
		// chat, and since no assistant exists yet its cleanup step does nothing.
		reset();
		setupChatMessageComponents();
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Background reply threads use this reference for ui.access and ui.push.
		ui = getUI().orElseThrow(() -> new RuntimeException("Could not get Vaadin UI. Something is very wrong"));
		chatMessageContainer.scrollToEnd();
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// Closing the assistant ends its session when the component leaves the UI; a later reset
		// creates a fresh one.
		assistantCleanUp();
	}

	@Override
	public void startChatWithHistory(String chatId, boolean isRedirected) {
		// A redirected start leaves the current session untouched.
		if (isRedirected) {
			return;
		}
		createChatSession(chatId);
		chatMessageContainer.scrollToEnd();
		// The action menu acts on an existing chat, so it is enabled as soon as history is loaded.
		actionMenu.setEnabled(true);
		// Loaded history does not restore uploaded files, and input is enabled only by a
		// successful upload, so it stays off here.
		chatMessageContainer.setInputEnabled(false);
	}

	@Override
	public void reset() {
		assistantCleanUp();
		// Each reset gets its own assistant, so files uploaded earlier are not carried into the
		// new chat.
		assistant = assistantApi.createAssistant(assistantPrompt);
		// The new Chat is assigned under the lock because summarizeChat compares and saves
		// chatSession from another thread in a block on the same monitor.
		synchronized (this) {
			chatSession = new Chat(userIdentity, viewClass.getSimpleName(), Map.of());
		}
		actionMenu.setEnabled(false);
		chatMessageContainer.reset();
		// Both lists are cleared so the widget and uploadedFiles stay in step; input stays
		// disabled until the next upload.
		uploadedFiles.clear();
		if (upload != null) {
			upload.clearFileList();
		}
		chatMessageContainer.setInputEnabled(false);
		chatRating.setValue(null);
	}

	@Override
	protected void onRatingChange(Integer newValue) {
		chatSession.setMetadata(PROPERTY_RATING, newValue);
		// The entity returned by the repository replaces the field so later saves work on that
		// instance.
		chatSession = chatRepository.save(chatSession);
	}

	public void setInputEnabled(boolean enabled) {
		chatMessageContainer.setInputEnabled(enabled);
	}

	private void assistantCleanUp() {
		if (assistant != null) {
			assistant.close();
		}
	}

	/**
	 * Every call adds one finished turn: the role "USER" becomes a user event, any other role an
	 * assistant event.
	 */
	private void saveMessage(String role, String message) {
		synchronized (this) {
			ChatTurn.ChatTurnBuilder turn = chatSession.newTurn();
			// Each turn records the assistant prompt's model name and provider, with null when the
			// provider is absent, even for the user's own message.
			turn.setModel(new Model<>(assistantPrompt.model().name(), assistantPrompt.model().provider().orElse(null)));
			turn.addEvent("USER".equals(role) ? new SimpleUserEvent(message) : new AssistantEvent(message, null));
			turn.finish();
			chatSession = chatRepository.save(chatSession);
		}
	}

	private void setupChatMessageComponents() {
		// The intersection cast makes the lambda Serializable, like the other listeners here, so
		// it can be serialized with the component.
		chatMessageContainer.addSubmitListener((ComponentEventListener<MessageInput.SubmitEvent> & Serializable) event -> handleChatMessageInput(event));
		add(chatMessageContainer);
	}

	private Component createFileUploadComponent() {
		var uploadLayout = new HorizontalLayout();

		// Each upload is received by handleFileUpload, which runs without the session lock.
		upload = new Upload((UploadHandler & Serializable) this::handleFileUpload);
		upload.getStyle().set("overflow", "auto");
		upload.setMaxHeight("220px");
		upload.setMaxFiles(maxFiles);
		upload.setAcceptedFileTypes(ALL_SUPPORTED_FILE_TYPES.toArray(new String[ALL_SUPPORTED_FILE_TYPES.size()]));
		upload.setMaxFileSize(maxFileSizeBytes);

		// The limit shown in the texts is whole megabytes by integer division: the default
		// 20971520 bytes gives 20MB, while 5000000 bytes would show 4MB.
		final var i18n = UploadI18nFactory.getI18n(this::getTranslation, "%sMB".formatted(maxFileSizeBytes / 1024 / 1024));
		upload.setI18n(i18n);

		// Rejected files are not handed to the upload handler; the widget's error message is shown
		// for five seconds.
		upload.addFileRejectedListener((ComponentEventListener<FileRejectedEvent> & Serializable) event -> {
			var notification = Notification.show(event.getErrorMessage(), 5000, Notification.Position.MIDDLE);
			notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
		});

		// Removing a file from the widget also deletes it from the assistant.
		upload.addFileRemovedListener((ComponentEventListener<FileRemovedEvent> & Serializable) event -> handleFileRemoved(event));

		final var infoButton = new Button(new Icon(VaadinIcon.INFO_CIRCLE));
		infoButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE, ButtonVariant.LUMO_ICON);
		infoButton.addClickListener((ComponentEventListener & Serializable) event -> fileInfoDialog.open());

		uploadLayout.add(upload, infoButton);
		return uploadLayout;
	}

	private void handleFileUpload(UploadEvent event) {
		try {
			final var filename = event.getFileName();
			final var fileExtension = FilenameUtils.getExtension(filename);
			// The whole file is read into memory; the widget's size limit bounds how much.
			final var fileBytes = event.getInputStream().readAllBytes();
			var contentType = event.getContentType();
			// When no content type is sent, one is chosen from the extension.
			if (contentType == null || contentType.isBlank()) {
				contentType = guessContentType(fileExtension);
			}

			AiFile originalFile = new AiFile(fileBytes, contentType, filename);
			// The assistant receives the file with the tools its extension allows, and the
			// returned id is what questions and citations refer to.
			var uploadedFile = new UploadedFile(originalFile.fileName(), assistant.addFile(originalFile, getTools(fileExtension)));

			// Spreadsheets get only code_interpreter from getTools, so a plain-text rendering is
			// added as a related file for file_search, 'book.xlsx' yielding 'book.txt'. The check
			// ignores case and matches any extension starting with 'xls'.
			if (fileExtension.toLowerCase().startsWith("xls")) {
				AiFile formattedFile = new AiFile(ExcelParser.parseExcelToText(fileBytes).getBytes(), "text/plain", replaceFileExtension(filename, "txt"));
				uploadedFile.addRelatedFile(new SimpleFile(formattedFile.fileName(), assistant.addFile(formattedFile, List.of("file_search"))));
			} else if (fileExtension.equalsIgnoreCase("csv")) {
				AiFile formattedFile = new AiFile(fileBytes, "text/plain", replaceFileExtension(filename, "txt"));
				uploadedFile.addRelatedFile(new SimpleFile(formattedFile.fileName(), assistant.addFile(formattedFile, List.of("file_search"))));
			}
			// The upload handler does not hold the session lock, so the changes go through ui.access.
			event.getUI().access((Command & Serializable) () -> {
				// The file becomes part of later questions only once this queued task runs, and
				// enabling input lets the user ask about it.
				uploadedFiles.add(uploadedFile);

				chatMessageContainer.addItem(new ChatAvatarTextItem(getTranslation("component.aiAssistant.fileAdded", filename), ChatAvatarItem.Sender.ai()));
				chatMessageContainer.setInputEnabled(true);
			});
		} catch (IOException e) {
			// Only read failures are caught here; the user sees a failure message and the file is
			// not recorded.
			LOG.error("Failed handling file: {}", event.getFileName(), e);
			event.getUI().access((Command & Serializable) () -> chatMessageContainer.addItem(new ChatAvatarTextItem(getTranslation("component.aiAssistant.fileUploadFailed"), ChatAvatarItem.Sender.ai())));
		}
	}

	/**
	 * For a file whose upload failed nothing matches below, and only the removal message is shown.
	 */
	private void handleFileRemoved(FileRemovedEvent event) {
		final var filename = event.getFileName();
		// With duplicate names only the first matching entry is removed.
		uploadedFiles.stream()
		             .filter(f -> filename.equals(f.getFilename()))
		             .findFirst()
		             .ifPresent(file -> {
			             // Related text copies are deleted first, then the entry is dropped from
			             // the list and its main file deleted from the assistant.
			             file.getRelatedFiles().forEach(rf -> assistant.deleteFile(rf.getFileId()));
			             uploadedFiles.remove(file);
			             assistant.deleteFile(file.getFileId());
		             });
		// Input is tied to having at least one file, so it turns off when the last one is removed.
		if (uploadedFiles.isEmpty()) {
			chatMessageContainer.setInputEnabled(false);
		}

		chatMessageContainer.addItem(new ChatAvatarTextItem(getTranslation("component.aiAssistant.fileRemoved", filename), ChatAvatarItem.Sender.ai()));
		chatMessageContainer.scrollToEnd();
	}

	/**
	 * The extension is lower-cased and prefixed with a dot before lookup: 'PY' gives '.py' and
	 * both tools, 'xlsx' only code_interpreter, 'go' only file_search, and an extension in neither
	 * set an empty list.
	 */
	private static List<String> getTools(String fileExtension) {
		List<String> tools = new ArrayList<>();
		var extension = ".%s".formatted(fileExtension.toLowerCase());
		if (CODE_INTERPRETER_SUPPORTED_FILE_TYPES.contains(extension)) {
			tools.add("code_interpreter");
		}
		if (FILE_SEARCH_SUPPORTED_FILETYPES.contains(extension)) {
			tools.add("file_search");
		}
		return tools;
	}

	/**
	 * Only the text after the last dot is replaced: 'a.b.csv' becomes 'a.b.txt', and a name with
	 * no dot is returned unchanged.
	 */
	private static String replaceFileExtension(String filename, String newExtension) {
		int extensionIndex = filename.lastIndexOf('.');
		if (extensionIndex == -1) {
			return filename;
		}
		return "%s.%s".formatted(filename.substring(0, extensionIndex), newExtension);
	}

	private void handleChatMessageInput(MessageInput.SubmitEvent event) {
		String userMessage = event.getValue();
		// Null or empty input is ignored without any message.
		if (userMessage == null || userMessage.isEmpty()) {
			return;
		}

		if (userMessage.length() > MAX_LENGTH) {
			Notification.show(getTranslation("common.messageTooLong", MAX_LENGTH), 6000, Notification.Position.MIDDLE);
			return;
		}

		// The reply is produced on a background thread so the request that submitted the message
		// returns at once.
		asyncRunner.run(() -> handleUserMessage(userMessage));
	}

	@SuppressWarnings("resource")
	private void handleUserMessage(String userMessage) {
		// Input is disabled and pushed first so the user cannot submit again while the reply is
		// pending.
		ui.access((Command & Serializable) (() -> {
			setInputEnabled(false);
			ui.push();
		}));

		// The chat id is set for the scope of the whole exchange and cleared by try-with-resources
		// when it ends.
		try (var ignored = AiChatComponent.CHAT_ID.setForScope(chatSession.getChatId())) {
			ui.access((Command & Serializable) (() -> {
				// The menu is enabled on the first message of a fresh chat, where reset left it
				// disabled.
				if (!actionMenu.isEnabled()) {
					actionMenu.setEnabled(true);
				}
				chatMessageContainer.addItem(new ChatAvatarTextItem(userMessage, ChatUtils.getSender(userIdentity), copyConfig, downloadConfig));
				ui.push();
			}));

			handleChatMessage(userMessage);
		} finally {
			// The finally block re-enables input even if handling the message throws.
			ui.access((Command & Serializable) (() -> {
				setInputEnabled(true);
				ui.push();
			}));
		}
	}

	private void createChatSession(String chatId) {
		// A null id keeps the current session and shows nothing.
		if (chatId == null) {
			return;
		}

		// Only a chat found for this id and user is loaded; otherwise a new empty chat replaces
		// the field.
		chatSession = chatLoadingService.findChatWithEvents(chatId, userIdentity).orElse(null);
		if (chatSession != null) {
			// User and assistant events are replayed in the list's order with their own
			// timestamps; assistant messages use the avatar of the configured model.
			chatSession.listEventWrappers(ChatUtils.IS_USER_OR_ASSISTANT)
			           .forEach(m -> {
				           String message = ((ConversationEvent) m.event()).message();
				           if (m.event() instanceof AssistantEvent) {
					           this.chatMessageContainer.addItem(new ChatAvatarTextItem(m.timestamp().toLocalDateTime(), getAiSender(assistantPrompt.model()), message, true, copyConfig, downloadConfig));
				           } else {
					           this.chatMessageContainer.addItem(new ChatAvatarTextItem(m.timestamp().toLocalDateTime(), ChatUtils.getSender(userIdentity), message, false, copyConfig, downloadConfig));
				           }
			           });

			// getUI is used because this can run before onAttach sets the ui field; when detached
			// nothing is pushed.
			getUI().ifPresent(UI::push);
		} else {
			chatSession = new Chat(userIdentity, viewClass.getSimpleName(), Map.of());
		}
	}

	@SuppressWarnings("resource")
	private void handleChatMessage(String userMessage) {
		try (var ignored = MessageChainUtils.startMessageChain()) {
			// The chat counts as new when it has no turns before the user's message is saved, so
			// this check must come first.
			boolean isFirstChatMessage = chatSession.getChatTurns().isEmpty();
			if (isFirstChatMessage) {
				// Provisional summary from the first 47 characters: a 60-character message becomes
				// those 47 plus '...', while a 47-character one is kept whole.
				chatSession.setMetadata(PROPERTY_SUMMARY, "%s%s".formatted(userMessage.substring(0, Math.min(userMessage.length(), 47)), userMessage.length() > 47 ? "..." : ""));
			}
			saveMessage("USER", userMessage);
			var assistantResponse = handleResponse(userMessage);
			if (isFirstChatMessage) {
				String chatId = chatSession.getChatId();
				// The chat id is captured now, so the summary goes to this chat even if reset
				// replaces chatSession before the task runs.
				asyncRunner.run(() -> summarizeChat(chatId, userMessage, assistantResponse));
			}

		}
	}

	/**
	 * With no files the question ends with the label and an empty list.
	 */
	private String createAssistantQuestion(String text) {
		// For example 'Hi' with report.pdf as f1 and data.xlsx as f2 with a text copy f3 becomes
		// 'Hi', a blank line, then 'Uploaded files: report.pdf = f1,data.xlsx = [f2,f3]'.
		return "%s\n\nUploaded files: %s".formatted(text,
			uploadedFiles.stream()
			             .map(f -> {
				             StringBuilder builder = new StringBuilder();
				             if (f.getRelatedFiles().isEmpty()) {
					             builder.append("%s = %s".formatted(f.getFilename(), f.getFileId()));
				             } else {
					             builder.append("%s = [%s]".formatted(f.getFilename(), getJoinedFileIds(f)));
				             }
				             return builder.toString();
			             })
			             .collect(Collectors.joining(","))
		);
	}

	private static String getJoinedFileIds(UploadedFile file) {
		// Main id first, then related ids in the order they were added, joined by commas.
		return Stream.concat(
			              Stream.of(file.getFileId()),
			              file.getRelatedFiles()
			                  .stream()
			                  .map(SimpleFile::getFileId)
		              )
		              .collect(Collectors.joining(","));
	}

	private String handleResponse(String userMessage) {
		// The sender is computed once so the loading item, the streamed text and the final reply
		// share one avatar.
		final var modelSender = getAiSender(assistantPrompt.model());
		try (var ignored = AiChatComponent.MODEL.setForScope(assistantPrompt.model().name())) {
			ui.access((Command & Serializable) (() -> {
				// A loading item is shown until content arrives.
				chatMessageContainer.addItem(new ChatAvatarLoadingItem(modelSender));
				chatMessageContainer.scrollToEnd();
				ui.push();
			}));

			AssistantResponse response = assistant.ask(createAssistantQuestion(userMessage));

			String assistantResponse = null;

			final var builder = new StringBuilder();
			final List<OpenAiAssistantResponse.AssistantContent> contentList = new ArrayList<>();
			// Every chunk is kept for its annotations and its text appended; the UI then shows the
			// text so far followed by '...'.
			response.addSubscriber(new AssistantContentSubscriber() {
				@Override
				public void onContent(OpenAiAssistantResponse.AssistantContent content) {
					contentList.add(content);
					// Chunks without text are still kept in contentList, because their annotations
					// are used after the stream.
					if (content.content() != null) {
						builder.append(content.content());
						ui.access((Command & Serializable) (() -> {
							chatMessageContainer.addItem(new ChatAvatarTextItem("%s...".formatted(builder.toString()), modelSender), true);
							chatMessageContainer.scrollToEnd();
							ui.push();
						}));
					}
				}

				@Override
				public void onError(Throwable throwable) {
					LOG.error("Error with response: {}", throwable.getMessage(), throwable);
					ui.access((Command & Serializable) (() -> {
						chatMessageContainer.addItem(new ChatAvatarTextItem(getTranslation("component.baseAi.error"), modelSender), true);
						ui.push();
					}));
				}
			});

			// A failed response is stored as an assistant turn carrying the result state, since
			// any role other than USER is saved as an assistant event, and the throw passes
			// control to the catch block below.
			if (!response.isSuccess()) {
				saveMessage("ERROR", response.getResultState());
				throw new IllegalStateException(response.getResultState());
			}

			// The last item, the loading item or partial text, is removed before the final reply
			// is added.
			ui.access((Command & Serializable) chatMessageContainer::removeLastItem);

			// When no text arrived nothing is shown or saved and null is returned; summarizeChat
			// then uses '-' in its place.
			if (!builder.isEmpty()) {
				// Annotations from all chunks are flattened in arrival order before their markers
				// are rewritten.
				assistantResponse = handleAnnotations(assistant.getProvider(), builder.toString(), contentList.stream().flatMap(c -> c.annotations().stream()).toList());

				// A final copy is needed because the lambda below cannot capture the reassigned
				// local.
				final var _formattedAssistantResponse = assistantResponse;

				ui.access((Command & Serializable) (() -> {
					chatMessageContainer.addItem(new ChatAvatarTextItem(_formattedAssistantResponse, modelSender, true, copyConfig, downloadConfig));
					chatMessageContainer.scrollToEnd();
					ui.push();
				}));

				saveMessage("ASSISTANT", assistantResponse);
			}
			return assistantResponse;
		} catch (Exception e) {
			LOG.error("Assistant request failed!", e);
			ui.access((Command & Serializable) (() -> {
				chatMessageContainer.addItem(new ChatAvatarTextItem(ui.getTranslation("component.baseAi.error"), modelSender), true);
				ui.push();
			}));
			return "";
		}
	}

	/**
	 * Returns the message with file-annotation markers turned into download links and citation
	 * markers turned into numbered references, followed by a footnote mapping numbers to file
	 * names.
	 */
	private String handleAnnotations(String provider, String message, List<OpenAiAssistantResponse.Annotation> annotations) {
		final var handledCitations = new HashSet<String>();
		// Next footnote number, held in an array so the lambda below can increment it
		final var citationIndex = new int[] {1};
		final var indexByFilename = new LinkedHashMap<String, Integer>();
		for (final var annotation : annotations) {
			// Annotations lacking marker text or a reference are skipped.
			if (annotation.getText() == null || annotation.getExternalReference() == null) {
				continue;
			}

			if (annotation instanceof OpenAiAssistantResponse.FileAnnotation fileAnnotation) {
				// The filename parameter is the text after the last slash of the marker.
				final var downloadLink = "/api/oai/file/%s?provider=%s&filename=%s".formatted(fileAnnotation.getExternalReference(), provider, parseFilename(fileAnnotation.getText()));
				// A markdown link whose target is exactly the marker keeps its label and gets the
				// download link; any other occurrence is then replaced by the bare link.
				// Pattern.quote makes the marker match literally.
				message = message.replaceAll("\\[(.*?)\\]\\((%s)\\)".formatted(Pattern.quote(fileAnnotation.getText())), "[$1](%s)".formatted(downloadLink));
				message = message.replaceAll(Pattern.quote(fileAnnotation.getText()), downloadLink);
			} else if (annotation instanceof OpenAiAssistantResponse.CitationAnnotation citationAnnotation && !handledCitations.contains(annotation.getText())) {
				handledCitations.add(annotation.getText());
				// Only the uploaded file's own id is matched, not the ids of its related files,
				// and an unmatched citation leaves its marker in the text.
				var filename = uploadedFiles.stream()
				                            .filter(f -> citationAnnotation.getExternalReference().equals(f.getFileId()))
				                            .findFirst()
				                            .map(SimpleFile::getFilename);
				if (filename.isPresent()) {
					// Numbers are given per file in order of first citation: citations of a.pdf,
					// b.pdf and a.pdf become [1], [2] and [1].
					final var currentIndex = indexByFilename.computeIfAbsent(filename.get(), k -> citationIndex[0]++);
					message = message.replaceAll(Pattern.quote(annotation.getText()), " [%s]".formatted(currentIndex));
				}
			}
		}

		if (!indexByFilename.isEmpty()) {
			// The footnote follows after a blank line only when some citation matched a file.
			message = "%s\n\n%s".formatted(message, formatCitationFootnote(indexByFilename));
		}

		return message;
	}

	/**
	 * One line per entry in the map's insertion order, such as '1: a.pdf' then '2: b.pdf';
	 * removing the final newline relies on the map being non-empty, as handleAnnotations ensures.
	 */
	private static String formatCitationFootnote(Map<String, Integer> citations) {
		StringBuilder builder = new StringBuilder();
		citations.entrySet()
		         .forEach(e -> builder.append(e.getValue()).append(": ").append(e.getKey()).append('\n'));
		builder.setLength(builder.length() - 1);
		return builder.toString();
	}

	/**
	 * Text after the last slash: 'a/b/report.csv' gives 'report.csv', a string without a slash is
	 * returned whole, and one ending in a slash gives an empty string.
	 */
	private static String parseFilename(String anchor) {
		int startIndex = anchor.lastIndexOf('/');
		if (startIndex == -1) {
			return anchor;
		}
		if (startIndex == anchor.length() - 1) {
			return "";
		}
		return anchor.substring(startIndex + 1);
	}

	private void summarizeChat(String chatId, String userMessage, String assistantResponse) {
		// A null reply is passed as '-' so the prompt has an answer part.
		var summaryPrompt = chatSummaryPromptFunction.apply(summaryModel, userMessage, Optional.ofNullable(assistantResponse).orElse("-"));

		// Model and action are set for the request's scope and cleared when it ends.
		try (var ignored1 = AiChatComponent.MODEL.setForScope(summaryPrompt.model().name());
		     var ignored2 = AiChatComponent.ACTION.setForScope("Summarize")
		) {
			final var response = chatApi.send(summaryPrompt);
			if (response.isSuccess()) {
				response.getTextContent().ifPresent(summary -> {
					// The summary belongs to the chat it was made for, even if a reset has since
					// replaced the current chat.
					synchronized (this) {
						// Same monitor as reset and saveMessage, so chatSession cannot be swapped
						// between this check and the save.
						if (this.chatSession.getChatId().equals(chatId)) {
							this.chatSession.setMetadata(PROPERTY_SUMMARY, summary);
							this.chatSession = this.chatRepository.saveAndFlush(chatSession);
						} else {
							// A chat that is no longer current is loaded by id and updated; if it
							// is not found the summary is dropped.
							this.chatRepository.findByChatId(chatId).ifPresent(chat -> {
								chat.setMetadata(PROPERTY_SUMMARY, summary);
								this.chatRepository.saveAndFlush(chat);
							});
						}
					}
				});
			}
		} catch (Exception e) {
			// Errors are only logged; the provisional summary set by handleChatMessage stays.
			LOG.error("Error creating summary: {}", e.getMessage(), e);
		}
	}

	/**
	 * A null model or one without a display name falls back to the generic AI sender.
	 */
	private ChatAvatarItem.Sender getAiSender(Model<AssistantApi> model) {
		return Optional.ofNullable(model)
		               .map(modelDisplayNames::get)
		               .map(ChatAvatarItem.Sender::model)
		               .orElseGet(ChatAvatarItem.Sender::ai);
	}

	/**
	 * Called with the raw extension, so matching is case-sensitive: 'pdf' gives application/pdf,
	 * but 'PDF', an unlisted extension or the empty one of a name without a dot gives
	 * application/octet-stream.
	 */
	private static String guessContentType(String ext) {
		return switch (ext) {
			case "c", "cpp", "cs", "css", "java", "js", "json", "md", "php", "py", "rb", "sh", "tex", "ts", "txt" -> "text/plain";
			case "csv" -> "text/csv";
			case "doc" -> "application/msword";
			case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			case "gif" -> "image/gif";
			case "html" -> "text/html";
			case "jpeg", "jpg" -> "image/jpeg";
			case "pdf" -> "application/pdf";
			case "png" -> "image/png";
			case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
			case "tar" -> "application/x-tar";
			case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			case "xml" -> "application/xml";
			case "zip" -> "application/zip";
			default -> "application/octet-stream";
		};
	}

	/**
	 * All nine arguments are required; optional settings come from the Builder's with-methods.
	 */
	public static Builder builder(ChatApi chatApi,
	                              AssistantApi assistantApi,
	                              AssistantPrompt assistantPrompt,
	                              Model<ChatApi> summaryModel,
	                              ChatRepository chatRepository,
	                              ChatLoadingService chatLoadingService,
	                              UserProfileService userProfileService,
	                              Class<? extends Component> viewClass,
	                              AsyncRunner asyncRunner) {
		return new Builder(
		  chatApi,
		  assistantApi,
		  assistantPrompt,
		  summaryModel,
		  chatRepository,
		  chatLoadingService,
		  userProfileService,
		  viewClass,
		  asyncRunner
		);
	}

	/**
	 * A file name paired with the id the assistant returned for it.
	 */
	private static class SimpleFile {
		private String filename;
		private String fileId;

		public SimpleFile(String filename, String fileId) {
			this.filename = filename;
			this.fileId = fileId;
		}

		public String getFileId() {
			return fileId;
		}

		public String getFilename() {
			return filename;
		}
	}

	/**
	 * An uploaded file plus derived copies, such as a spreadsheet's text rendering, that are
	 * deleted along with it.
	 */
	private static class UploadedFile extends SimpleFile {
		private List<SimpleFile> relatedFiles = new ArrayList<>();

		public UploadedFile(String filename, String fileId) {
			super(filename, fileId);
		}

		public void addRelatedFile(SimpleFile file) {
			this.relatedFiles.add(file);
		}

		public List<SimpleFile> getRelatedFiles() {
			return relatedFiles;
		}
	}

	public static class Builder {
		protected ChatApi chatApi;
		protected AssistantApi assistantApi;
		protected AssistantPrompt assistantPrompt;
		protected Model<ChatApi> summaryModel;
		protected ChatRepository chatRepository;
		protected ChatLoadingService chatLoadingService;
		protected UserProfileService userProfileService;
		protected Class<? extends Component> viewClass;
		protected AsyncRunner asyncRunner;
		protected ChatSummaryPromptFunction chatSummaryFunction = ChatUtils::createSummaryPrompt;
		protected Map<Model<ChatApi>, String> modelDisplayNames = new HashMap<>();
		/**
		 * Defaults are 20 MB per file and 10 files, and copy and download buttons start disabled.
		 */
		protected int maxFileSizeBytes = 1024 * 1024 * 20;
		protected int maxFiles = 10;
		protected ChatMessageActionButtonFactory.CopyConfig copyConfig = ChatMessageActionButtonFactory.CopyConfig.disabled();
		protected ChatMessageActionButtonFactory.DownloadConfig downloadConfig = ChatMessageActionButtonFactory.DownloadConfig.disabled();

		private Builder(ChatApi chatApi,
		                AssistantApi assistantApi,
		                AssistantPrompt assistantPrompt,
		                Model<ChatApi> summaryModel,
		                ChatRepository chatRepository,
		                ChatLoadingService chatLoadingService,
		                UserProfileService userProfileService,
		                Class<? extends Component> viewClass,
		                AsyncRunner asyncRunner) {
			this.chatApi = chatApi;
			this.assistantApi = assistantApi;
			this.assistantPrompt = assistantPrompt;
			this.summaryModel = summaryModel;
			this.chatRepository = chatRepository;
			this.chatLoadingService = chatLoadingService;
			this.userProfileService = userProfileService;
			this.viewClass = viewClass;
			this.asyncRunner = asyncRunner;
		}

		public Builder withSummaryFunction(ChatSummaryPromptFunction chatSummaryFunction) {
			this.chatSummaryFunction = chatSummaryFunction;
			return this;
		}

		public Builder withModelNames(Map<Model<ChatApi>, String> modelToDisplayName) {
			// The given map is stored as is.
			this.modelDisplayNames = modelToDisplayName;
			return this;
		}

		public Builder withMaxFileSizeBytes(int maxFileSizeBytes) {
			this.maxFileSizeBytes = maxFileSizeBytes;
			return this;
		}

		public Builder withMaxFiles(int fileCount) {
			this.maxFiles = fileCount;
			return this;
		}

		public Builder withCopyConfig(ChatMessageActionButtonFactory.CopyConfig copyConfig) {
			this.copyConfig = copyConfig;
			return this;
		}

		public Builder withDownloadConfig(ChatMessageActionButtonFactory.DownloadConfig downloadConfig) {
			this.downloadConfig = downloadConfig;
			return this;
		}

		/**
		 * Each call creates a new component from the current settings.
		 */
		public AiAssistantComponent build() {
			return new AiAssistantComponent(this);
		}
	}
}
