/*
 * Turns one text prompt into one generated image, showing the exchange in a message list, saving
 * it as a chat and offering download and regeneration. The constructor calls reset before the
 * selects, message area and recreate button exist, so the helpers that reset calls check for null
 * fields. A submit is checked for length and locks the inputs. handleImageRequest then builds a
 * DALL_E_3 prompt from the three selects, saves the user turn and sends it. handleResponse adds
 * the image and saves the assistant turn, and the returned bytes become a stored attachment.
 * startChatWithHistory rebuilds the list and image from a stored chat and leaves the inputs
 * locked.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ScrollIntoViewOption;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.messages.MessageInput;
import com.vaadin.flow.component.messages.MessageList;
import com.vaadin.flow.component.messages.MessageListItem;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.event.ConversationEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.ChatTurn;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.model.OpenAi;
import fi.valnotia.ai.vaadin.cs.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.cs.ChatLoadingService;
import fi.valnotia.ai.vaadin.cs.ChatPropertyUtils;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.i18n.MessageInputI18nFactory;
import fi.valnotia.ai.vaadin.cs.entity.ChatAttachment;
import fi.valnotia.ai.vaadin.cs.util.ChatUtils;
import fi.valnotia.ai.vaadin.cs.util.DownloadUtils;
import fi.valnotia.ai.vaadin.cs.view.HistoryAwareChat;
import fi.valnotia.utils.attribute.TypedAttribute;

import java.io.ByteArrayInputStream;
import java.io.Serial;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class AiImageComponent extends BaseChatComponent implements HistoryAwareChat<Component> {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * The first entry of each option list is the default that setDefaultSelectValues applies; the
	 * chosen values go unchanged into the "style", "size" and "quality" prompt parameters.
	 */
	private static final List<String> STYLES = List.of("natural", "vivid");
	private static final List<String> SIZES = List.of("1024x1024", "1024x1792", "1792x1024");
	private static final List<String> QUALITIES = List.of("standard", "hd");
	/**
	 * A prompt of 1000 characters is accepted; 1001 is rejected with a notification shown for 6000
	 * ms.
	 */
	private static final int MAX_LENGTH = 1_000;

	private final MessageInput chatMessageInput = new MessageInput();
	private final MessageList chatMessageList = new MessageList();
	/**
	 * Mirrors the conversation as prompt messages: filled from history in createChatSession,
	 * appended in handleImageRequest and handleResponse, and cleared by reset.
	 */
	private final List<Message> chatMessages = new ArrayList<>();
	private final Button downloadImageButton = new Button();
	private final Button recreateImageButton = new Button();
	private final ImageApi api;
	private final ChatRepository chatRepository;
	private final ChatLoadingService chatLoadingService;
	private final ChatAttachmentRepository chatAttachmentRepository;


	/**
	 * Null until the first image; handleDownloadingImage replaces it each time and removes the
	 * previous one from the layout.
	 */
	private Anchor downloadAnchor;
	private Select<String> qualitySelect;
	private Select<String> sizeSelect;
	private Select<String> styleSelect;
	/**
	 * Holds the last submitted prompt, or the first user message of a loaded chat; reset does not
	 * clear it, so the recreate button can reuse it.
	 */
	private String promptText;
	/**
	 * reset removes this component when it is attached but keeps the reference.
	 */
	private Image image;


	/**
	 * Replaced by the instance the repository returns after every save, so later changes go onto
	 * the saved copy.
	 */
	private Chat chat;


	public AiImageComponent(ImageApi api, ChatRepository chatRepository, ChatLoadingService chatLoadingService, ChatAttachmentRepository chatAttachmentRepository, UserProfileService userProfileService, Class<? extends Component> viewClass){
		super(viewClass, userProfileService.fetchUserIdentity());

		this.api = api;
		this.chatRepository = chatRepository;
		this.chatLoadingService = chatLoadingService;
		this.chatAttachmentRepository = chatAttachmentRepository;

		addClassNames("w-full", "flex", "flex-auto");
		setSpacing(false);
		setSizeFull();

		// Runs before the setup methods, so the selects and the anchor are still null here and are
		// skipped; setupImageRequestOptions applies the defaults itself.
		reset();

		setupImageRequestOptions();
		setupChatMessageComponents();
		setupRecreateImageButton();
	}

	@Override
	public void startChatWithHistory(String chatId, boolean isRedirected) {
		// A null id leaves the fresh chat from reset in place, yet the menu below is enabled
		// either way.
		createChatSession(chatId);
		actionMenu.setEnabled(true);

		chatMessageInput.scrollIntoView(ScrollIntoViewOption.Behavior.SMOOTH);
	}


	@Override
	public void reset(){
		// The new chat is only persisted once a rating or a message is saved.
		this.chat = new Chat(userIdentity, viewClass.getSimpleName(), Map.of());

		actionMenu.setEnabled(false);

		recreateImageButton.setVisible(false);


		chatMessages.clear();
		// Calling setItems with no arguments empties the list.
		chatMessageList.setItems();
		chatRating.setValue(null);

		if(this.image != null && this.image.isAttached()){
			remove(image);
		}

		toggleSelectInputs(true);
		setDefaultSelectValues();

		displayChatMessageInput(true);
		displayDownload(false);
	}

	@Override
	protected void onRatingChange(Integer newValue){
		// The rating is stored as chat metadata and the chat is replaced by the saved copy.
		chat.setMetadata(ChatPropertyUtils.PROPERTY_RATING, newValue);
		chat = chatRepository.save(chat);
	}

	//----------------------
	// UI
	//----------------------

	private void disableImageGenerationInputs(){
		displayChatMessageInput(false);
		toggleSelectInputs(false);
	}
	private void displayChatMessageInput(boolean isVisible){
		chatMessageInput.setVisible(isVisible);
	}

	private void displayDownload(boolean isVisible){
		downloadImageButton.setVisible(isVisible);

		if(downloadAnchor != null) {
			downloadAnchor.setVisible(isVisible);
		}
	}

	/**
	 * Every call adds and persists one finished turn. The role "USER" becomes a SimpleUserEvent and any
	 * other role an AssistantEvent. A null model leaves the turn without a model.
	 */
	private void saveMessage(String role, String message, Model<?> model) {

		// Events must be added before finish, and the chat is saved only after the turn is
		// finished.
		ChatTurn.ChatTurnBuilder turn = chat.newTurn();
		if(model != null) {
			// Copies only the name and provider; a missing provider is stored as null.
			turn.setModel(new Model<>(model.name(), model.provider().orElse(null)));
		}

		if("USER".equals(role)){
			turn.addEvent(
				new SimpleUserEvent(
					message
				)
			);
		}

		else {
			turn.addEvent(
				new AssistantEvent(
					message,
					null
				)
			);
		}
		turn.finish();
		this.chat = chatRepository.save(chat);
	}

	private void createChatSession(String requestedChatId) {

		if(requestedChatId == null){
			return;
		}

		// Loading is scoped to the current user, so an id owned by someone else ends in the else
		// branch.
		Optional<Chat> chatOpt = chatLoadingService.findChatWithEvents(requestedChatId, userIdentity);
		if(chatOpt.isPresent()) {
			chat = chatOpt.get();

			List<MessageListItem> existingMessages = new ArrayList<>();
			List<ChatEventWrapper> eventWrappers = chat.listEventWrappers(ChatUtils.IS_USER_OR_ASSISTANT);
			for (ChatEventWrapper wrapper : eventWrappers) {
				// The cast relies on IS_USER_OR_ASSISTANT passing only conversation events.
				// Anything that is not a SimpleUserEvent is shown as the assistant.
				ConversationEvent event = (ConversationEvent) wrapper.event();
				// The role string is also passed to Message.Role.valueOf, so it must match an enum
				// constant name.
				String role = event instanceof SimpleUserEvent ? "USER" : "ASSISTANT";
				String message = event.message();

				existingMessages.add(new MessageListItem(
					message,
					wrapper.timestamp().toInstant(),
					role.equals("USER") ? ChatUtils.getDisplayName(userIdentity) : "AI"
				));

				chatMessages.add(new Message(Message.Role.valueOf(role), message));
			}

			// The first user event becomes the prompt for regeneration, even if the chat holds
			// more than one.
			eventWrappers.stream()
				.filter(e -> e.event() instanceof SimpleUserEvent)
				.findFirst()
				.ifPresent(e -> promptText = ((SimpleUserEvent) e.event()).message());

			chatMessageList.setItems(existingMessages);

			// A loaded chat cannot generate again; startChatWithHistory re-enables the menu after
			// this disable.
			disableImageGenerationInputs();
			actionMenu.setEnabled(false);

			// A null attachment means no image was stored, as after a failed generation, so no
			// image, download or recreate button is shown.
			ChatAttachment chatAttachment = chatAttachmentRepository.findChatAttachmentByChat(chat);
			if(chatAttachment != null){
				byte[] imageData = chatAttachment.getData();

				// Each request gets a new stream over the same byte array; the file name is always
				// "image.png" and the MIME type comes from the attachment.
				DownloadHandler imageHandler = DownloadHandler.fromInputStream(event -> new DownloadResponse(
					new ByteArrayInputStream(imageData),
					"image.png",
					chatAttachment.getMimeType(),
					imageData.length
				));

				this.image = new Image(
					imageHandler,
					"image"
				);


				add(
					image
				);

				handleDownloadingImage(imageData);
				recreateImageButton.setVisible(true);
			}

			// Pushes the rebuilt list and image to the browser; does nothing when the component
			// has no UI.
			getUI().ifPresent(UI::push);
		}

		else {
			// An unknown or foreign id gives a fresh unsaved chat without clearing what is shown.
			chat = new Chat(userIdentity, viewClass.getSimpleName(), Map.of());
		}
	}

	private void setupChatMessageComponents(){
		chatMessageInput.setI18n(MessageInputI18nFactory.getI18nForImageComponent(this::getTranslation));
		chatMessageInput.addSubmitListener(this::handleChatMessageInput);
		chatMessageInput.setWidthFull();
		chatMessageList.setSizeFull();

		var chatContainer = new VerticalLayout();
		chatContainer.addClassNames("flex-auto", "overflow-hidden");
		chatContainer.add(chatMessageList, chatMessageInput);
		add(chatContainer);

		// Lets the message list take the free height of the container.
		expand(chatMessageList);
	}

	private void setupImageRequestOptions(){
		sizeSelect = createSelect(getTranslation("component.aiImage.sizeSelect"), SIZES);
		qualitySelect = createSelect(getTranslation("component.aiImage.qualitySelect"), QUALITIES);
		styleSelect = createSelect(getTranslation("component.aiImage.styleSelect"), STYLES);
		// Defaults are applied here because reset ran before these selects existed.
		setDefaultSelectValues();

		var selectContainer = new HorizontalLayout();
		selectContainer.setDefaultVerticalComponentAlignment(Alignment.AUTO);
		selectContainer.add(sizeSelect, qualitySelect, styleSelect);
		selectContainer.setSpacing(true);
		add(selectContainer);
	}

	private static Select<String> createSelect(String label, List<String> items){
		var select = new Select<String>();
		select.setLabel(label);
		select.setItems(items);
		select.setWidthFull();

		return select;
	}

	private void setDefaultSelectValues(){
		if(sizeSelect != null) {
			sizeSelect.setValue(SIZES.getFirst());
		}
		if(qualitySelect != null) {
			qualitySelect.setValue(QUALITIES.getFirst());
		}
		if(styleSelect != null) {
			styleSelect.setValue(STYLES.getFirst());
		}
	}

	private void toggleSelectInputs(boolean isEnabled){
		if(sizeSelect != null) {
			sizeSelect.setEnabled(isEnabled);
		}
		if(qualitySelect != null) {
			qualitySelect.setEnabled(isEnabled);
		}
		if(styleSelect != null) {
			styleSelect.setEnabled(isEnabled);
		}
	}

	private void handleChatMessageInput(MessageInput.SubmitEvent event){

		// CHAT_ID holds this chat's id only for the try block and is restored on every exit,
		// including the early returns.
		try (TypedAttribute.ValueRestorer<String> scope = AiChatComponent.CHAT_ID.setForScope(chat.getChatId())) {

			promptText = event.getValue();

			// Empty or null submissions are ignored silently and the inputs stay open.
			if (promptText == null || promptText.isEmpty()) {
				return;
			}

			if (promptText.length() > MAX_LENGTH) {
				Notification.show(getTranslation("common.messageTooLong", MAX_LENGTH), 6_000, Notification.Position.MIDDLE);
				return;
			}

			if (!actionMenu.isEnabled()) {
				actionMenu.setEnabled(true);
			}

			// Locks input before the request, so each chat produces at most one image; only reset
			// opens the inputs again.
			disableImageGenerationInputs();

			showMessage(promptText, ChatUtils.getSender(userIdentity));

			// Pushes the user's message to the browser before the blocking image request starts.
			getUI().ifPresent(UI::push);

			handleImageRequest(promptText);
		}
	}

	private void handleImageRequest(String userMessage) {
		chatMessages.add(Message.user(userMessage));

		// Parameters are read from the selects now; a recreate first runs reset, so it uses
		// 1024x1024, standard and natural, not the earlier choices.
		ImageGenerationPrompt imagePrompt = ImageGenerationPrompt.builder(OpenAi.DALL_E_3)
			.setPrompt(userMessage)
			.setParameter("quality", qualitySelect.getValue())
			.setParameter("size", sizeSelect.getValue())
			.setParameter("style", styleSelect.getValue())
			.build();

		// The user turn is saved before sending, so it stays stored even when the call fails.
		saveMessage("USER", userMessage, imagePrompt.model());

		try {
			// Null bytes mean the response had no image: no attachment, no download and no
			// assistant turn follow.
			byte[] imageResponseBytes = handleResponse(api.send(imagePrompt), imagePrompt.model());
			if(imageResponseBytes != null) {
				// The attachment is always typed "image/png" and linked to the current chat; the
				// provider is taken from the prompt.
				ChatAttachment chatAttachment = new ChatAttachment("image/png", imageResponseBytes, imagePrompt.getProvider().orElse(null), chat);
				handleDownloadingImage(imageResponseBytes);

				chatAttachmentRepository.save(chatAttachment);
				// The recreate button is shown only if this component itself is visible.
				recreateImageButton.setVisible(isVisible());
			}
		}
		catch (ApiResponseException e) {
			// On an API failure the user sees the failure text and the chat is saved with that
			// summary and an "ERROR" turn that has no model.
			showMessage(getTranslation("component.aiImage.generationFailed"), ChatAvatarItem.Sender.ai());

			chat.setMetadata(ChatPropertyUtils.PROPERTY_SUMMARY, getTranslation("component.aiImage.generationFailed"));

			saveMessage("ASSISTANT", "ERROR", null);
		}

		// Re-enabled after success, an empty response or an ApiResponseException; other exceptions
		// skip this line.
		actionMenu.setEnabled(true);
	}

	private byte[] handleResponse(ImageResponse response, Model<?> model) {

		if (response.getImage() == null) {
			return null;
		}

		chatMessages.add(Message.assistant(getTranslation("component.aiImage.generationSuccess")));

		showMessage(getTranslation("component.aiImage.generationSuccess"), ChatAvatarItem.Sender.ai());

		// The bytes are read once; the MIME type is read from the response each time the image is
		// served.
		byte[] imageBytes = response.getImage().data();
		DownloadHandler imageHandler = DownloadHandler.fromInputStream(event -> new DownloadResponse(
			new ByteArrayInputStream(imageBytes),
			"image.png",
			response.getImage().mimeType(),
			imageBytes.length
		));

		this.image = new Image(
			imageHandler,
			"image"
		);

		// Appended at the end of the layout, below the recreate button; the download anchor is
		// added after it.
		add(image);

		getUI().ifPresent(UI::push);

		// The summary is set before saveMessage, so it is stored in the same save as the assistant
		// turn.
		chat.setMetadata(ChatPropertyUtils.PROPERTY_SUMMARY, getTranslation("component.aiImage.generationSuccess"));

		saveMessage("ASSISTANT", getTranslation("component.aiImage.generationSuccess"), model);

		return imageBytes;
	}

	private void handleDownloadingImage(byte[] imageBytes) {
		displayDownload(true);

		downloadImageButton.setText(getTranslation("component.aiImage.downloadImage"));
		downloadImageButton.getStyle().setMarginTop("15px");

		// Keeps a single download anchor when an image is shown again.
		if(this.downloadAnchor != null && this.downloadAnchor.isAttached()) {
			remove(this.downloadAnchor);
		}
		// The anchor wraps the download button and always offers the bytes as "image.png" with
		// type "image/png".
		this.downloadAnchor = DownloadUtils.createDownloadAnchor(() -> new AiFile(imageBytes, "image/png",  "image.png"), this.downloadImageButton);
		downloadAnchor.setVisible(true);

		add(downloadAnchor);
	}

	private void setupRecreateImageButton(){
		recreateImageButton.setText(getTranslation("component.aiImage.recreateImage"));
		recreateImageButton.addClickListener(
		event -> {
			// reset starts a new chat, so the regenerated image is saved as a separate chat while
			// promptText survives to be resent.
			reset();
			disableImageGenerationInputs();
			showMessage(getTranslation("component.aiImage.generating"), ChatAvatarItem.Sender.ai());

			// The push shows the "generating" text before the blocking request; the click listener
			// runs with a current UI.
			UI.getCurrent().push();

			handleImageRequest(promptText);
		}
		);
		recreateImageButton.getStyle().setMarginBottom("15px");
		// At construction the image is still null, so the button starts hidden.
		recreateImageButton.setVisible(image != null && image.isAttached());

		add(recreateImageButton);
	}

	/**
	 * Only changes what is shown; nothing here is persisted. A null sender shows as "-", and the
	 * time comes from ChatUtils.currentTimeHelsinki.
	 */
	private void showMessage(String messageText, ChatAvatarItem.Sender sender) {
		MessageListItem message = new MessageListItem(
			messageText,
			ChatUtils.currentTimeHelsinki(),
			sender != null ? sender.name() : "-"
		);

		// The list is rebuilt from its current items plus the new one, since items are replaced as
		// a whole.
		chatMessageList.setItems(
			Stream.concat(
				chatMessageList.getItems().stream(),
				Stream.of(message)
			)
			.toList()
		);
	}
}
