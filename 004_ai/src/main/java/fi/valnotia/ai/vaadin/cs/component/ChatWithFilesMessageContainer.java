/*
 * Extends the model-selecting chat container with a file upload above the message input and, below
 * them, a line stating how many files are uploaded and what the limits are. The upload turns each
 * file into message contents through the conversion service, and getUploadedContents returns them.
 * addInputs does nothing while conversionService is unset, so the constructor assigns its fields
 * first and then rebuilds every child through refreshInputs. On detach the upload is closed and
 * dropped, and on the next attach a fresh one is put in its slot.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.vaadin.cs.component.i18n.MessageInputI18nFactory;
import fi.valnotia.ai.vaadin.cs.component.i18n.UploadI18nFactory;
import fi.valnotia.ai.vaadin.cs.convert.ConversionOption;
import fi.valnotia.ai.vaadin.cs.convert.MessageContentConversionService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

public class ChatWithFilesMessageContainer extends ModelSelectChatMessageContainer {
	
	private static final int MAX_FILES = 10;
	private static final int MAX_FILE_SIZE_MB = 50;
	
	private final MessageContentConversionService conversionService;
	private final String[] acceptedFileTypes;
	private final int maxFiles;
	private final int maxFileSizeMb;
	private final List<ConversionOption> conversionOptions;
	
	private MessageContentConvertingUpload upload;
	private VerticalLayout inputContainer;
	private Paragraph optionsText;
	
	public ChatWithFilesMessageContainer(final MessageContentConversionService conversionService, final Map<Model<ChatApi>, String> modelsWithDisplayNames, final int maxFiles, final int maxFileSizeMb, final ConversionOption... conversionOptions) {
		super(modelsWithDisplayNames);
		
		this.conversionService = conversionService;

		// Each supported extension gets a leading dot, so "pdf" becomes ".pdf".
		this.acceptedFileTypes = conversionService.getAllSupportedExtensions().stream().map(extension -> ".%s".formatted(extension)).toArray(String[]::new);
		this.maxFiles = maxFiles;
		this.maxFileSizeMb = maxFileSizeMb;
		this.conversionOptions = List.of(conversionOptions);
		
		setPadding(false);

		refreshInputs();
	}
	
	public ChatWithFilesMessageContainer(final MessageContentConversionService conversionService, final Map<Model<ChatApi>, String> modelsWithDisplayNames) {
		// Defaults: 10 files, 50 MB per file, and the PDF file content conversion option.
		this(conversionService, modelsWithDisplayNames, MAX_FILES, MAX_FILE_SIZE_MB, ConversionOption.StandardConversionOptions.ALLOW_PDF_FILE_CONTENT);
	}
	
	public ChatWithFilesMessageContainer(final MessageContentConversionService conversionService, final Map<Model<ChatApi>, String> modelsWithDisplayNames, ConversionOption... conversionOptions) {
		this(conversionService, modelsWithDisplayNames, MAX_FILES, MAX_FILE_SIZE_MB, conversionOptions);
	}
	
	private void refreshInputs() {
		// Clears any existing children, then builds them all again now that the fields are set.
		removeAll();
		
		addComponents();
	}
	
	public List<MessageContent> getUploadedContents() {
		return this.upload != null ? this.upload.getMessageContents() : List.of();
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		
		// The upload is closed on detach, so a new one takes its place when attached anew.
		if (this.upload == null && this.inputContainer != null) {
			// The upload is always the first child of inputContainer because addInputs adds it
			// before the input; the closed one is replaced by a new, empty upload and the info
			// text is reset to match.
			inputContainer.replace(inputContainer.getComponentAt(0), createUpload());
			updateInfoText();
		}
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		try {
			// Clearing the field makes onAttach build a new upload and makes getUploadedContents
			// return an empty list meanwhile. An IOException from close is rethrown unchecked, and
			// then super.onDetach is not reached.
			if (this.upload != null) {
				upload.close();
				upload = null;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		super.onDetach(detachEvent);
	}

	@Override
	protected void addInputs() {
		if (conversionService == null) {
			return;
		}
		
		super.addInputs();
		
		// super.addInputs configures the input and adds it directly to this layout; it is taken
		// out again so it can sit under the upload inside inputContainer.
		remove(chatMessageInput);

		chatMessageInput.setI18n(MessageInputI18nFactory.getI18n(this::getTranslation));
		chatMessageInput.setWidthFull();
		chatMessageInput.getStyle().setMarginTop("10px");

		inputContainer = new VerticalLayout();
		inputContainer.setWidthFull();
		inputContainer.setPadding(false);
		inputContainer.setSpacing(false);
		inputContainer.add(createUpload());
		inputContainer.addAndExpand(chatMessageInput); 

		final VerticalLayout messageInputContainer = new VerticalLayout();
		messageInputContainer.setPadding(true);
		messageInputContainer.setSpacing(false);
		messageInputContainer.addClassName("chat-with-files-input-container");
		// createOptionsText has to run after createUpload, since updateInfoText reads the upload's
		// file count.
		messageInputContainer.add(inputContainer, createOptionsText());

		add(messageInputContainer);
	}
	
	private MessageContentConvertingUpload createUpload() {
		try {
			// Each call replaces this.upload, so updateInfoText and getUploadedContents see the
			// newest upload.
			this.upload = new MessageContentConvertingUpload(this.conversionService, this.conversionOptions.toArray(ConversionOption[]::new));
			upload.getUpload().setI18n(UploadI18nFactory.getI18n(this::getTranslation, "%s MB".formatted(this.maxFileSizeMb)));
			upload.getUpload().setAcceptedFileTypes(acceptedFileTypes);
			upload.getUpload().setMaxFiles(this.maxFiles);
			// Converts megabytes to bytes: the default 50 gives 52,428,800. The int product stays
			// in range for values up to 2047.
			upload.getUpload().setMaxFileSize(this.maxFileSizeMb * 1024 * 1024);

			upload.addSucceededListener((event, details) -> {
				updateInfoText();
			});
			
			upload.addRemovedListener(event -> {
				updateInfoText();
			});
			
			// Shows the error message of a rejected file for 5 seconds in the middle of the
			// screen.
			upload.addFileRejectedListener((fileName, errorMessage) -> {
				Notification notification = Notification.show(errorMessage, 5000, Notification.Position.MIDDLE);
				notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
			});

			return upload;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	private Paragraph createOptionsText() {
		this.optionsText = new Paragraph();

		optionsText.addClassNames("m-0", "px-s", "text-s");

		updateInfoText();
		
		return optionsText;
	}
	
	private void updateInfoText() {
		// The text has three parts joined by " - ": an empty-state message or the uploaded file
		// count, then the file limit, then the size limit. With 3 files and the defaults, the
		// parts carry 3, 10 and 50.
		if (upload.getMessageContentsByFile().isEmpty()) {
			optionsText.setText("%s - %s - %s".formatted(
					getTranslation("component.ChatWithFilesMessageContainer.uploaded-files.empty"),
					getTranslation("component.ChatWithFilesMessageContainer.uploaded-files.max", this.maxFiles),
					getTranslation("component.ChatWithFilesMessageContainer.uploaded-files.size-limit", this.maxFileSizeMb)));
		} else {
			optionsText.setText("%s - %s - %s".formatted(
					getTranslation("component.ChatWithFilesMessageContainer.uploaded-files", upload.getMessageContentsByFile().size()),
					getTranslation("component.ChatWithFilesMessageContainer.uploaded-files.max", this.maxFiles),
					getTranslation("component.ChatWithFilesMessageContainer.uploaded-files.size-limit", this.maxFileSizeMb)));
		}
	}

}
