/*
 * Runs a text chat in which the model can ask for an image through a function call; the generated
 * images are shown in the chat and stored as attachments. handleFunctionCall reads the call's
 * arguments into the configured ImageGenerationTool type. generateImage then builds the prompt
 * through the subclass, shows a loading item and pushes the UI. It calls the image API
 * synchronously, displays the result and saves each image against the current chat session.
 * beforeEnter reloads a stored chat and then re-displays its saved images as a single item.
 */
package fi.valnotia.ai.vaadin.view;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.router.BeforeEnterEvent;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.chat.function.annotation.FunctionName;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.vaadin.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.ChatRepository;
import fi.valnotia.ai.vaadin.PromptRepository;
import fi.valnotia.ai.vaadin.component.AiChatComponent;
import fi.valnotia.ai.vaadin.component.ChatAvatarImageItem;
import fi.valnotia.ai.vaadin.component.ChatAvatarItem;
import fi.valnotia.ai.vaadin.component.ChatAvatarLoadingItem;
import fi.valnotia.ai.vaadin.component.ChatMessageContainer;
import fi.valnotia.ai.vaadin.entity.ChatAttachment;
import fi.valnotia.ai.vaadin.util.ChatUtils;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImageHelperBaseView extends ChatHistoryAwareView {

   private static final long serialVersionUID = 1L;

   protected static final Logger LOG = LoggerFactory.getLogger(ImageHelperBaseView.class);

   protected final AiChatComponent chatComponent;

   protected final ImageApi imageApi;

   protected final ChatAttachmentRepository chatAttachmentRepository;

   protected final Class<? extends ImageGenerationTool> imageGenerationTool;

   public ImageHelperBaseView(ChatApi chatApi, ImageApi imageApi, ChatRepository chatMessageRepository,
                              PromptRepository promptRepository,
                              Function<ChatUtils.CommandType, Optional<String>> commandCreator,
                              ChatAttachmentRepository chatAttachmentRepository,
                              Class<? extends ImageGenerationTool> imageGenerationTool, AsyncRunner asyncRunner) {
      // This runs before any field here is assigned and before the chat component is built,
      // because the constructor below calls getChatContainer(). A subclass field set in preInit
      // must have no initializer in its declaration, since that initializer runs after this
      // constructor returns and would overwrite the value.
      preInit();

      this.imageApi = imageApi;
      this.chatComponent =
         new AiChatComponent(chatApi, chatMessageRepository, promptRepository, this.getClass(), null,
            this::createChatPrompt, ChatUtils::createSummaryPrompt, commandCreator, null, this::handleFunctionCall, true,
            asyncRunner, getChatContainer());
      this.chatAttachmentRepository = chatAttachmentRepository;
      this.imageGenerationTool = imageGenerationTool;
   }

   public ImageHelperBaseView(ChatApi chatApi, ImageApi imageApi, ChatRepository chatMessageRepository,
                              PromptRepository promptRepository, ChatAttachmentRepository chatAttachmentRepository,
                              Class<? extends ImageGenerationTool> imageGenerationTool, AsyncRunner asyncRunner) {
      // Passes a command creator that returns Optional.empty() for every command type.
      this(chatApi, imageApi, chatMessageRepository, promptRepository,
         (c) -> Optional.empty(), chatAttachmentRepository, imageGenerationTool, asyncRunner);
   }

   /**
    * Override to do any initialization before this view's constructor sets up its fields and chat component.
    *
    */
   protected void preInit() {
      // For extension
   }

   protected abstract ChatMessageContainer getChatContainer();

   protected abstract ChatPrompt createChatPrompt(List<Message> chatMessages);

   protected abstract ImageGenerationPrompt createImagePrompt(String prompt);

   @Override
   public HistoryAwareChat<? extends Component> getChatComponent() {
      return chatComponent;
   }

   @Override
   public void beforeEnter(BeforeEnterEvent event) {
      super.startChatIfExists(event);
      // An id of zero or less means no stored chat was loaded, so there are no attachments to look
      // up.
      if (chatComponent.getChatSession()
         .getId() <= 0) {
         // No existing chat instance has been loaded so can ignore
         return;
      }

      final List<ChatAttachment> existingImages =
         chatAttachmentRepository.findChatAttachmentsByChat(chatComponent.getChatSession());
      if (existingImages.size() > 0) {
         // The subtype becomes the file extension. For example, image/png gives image.png, while a
         // type such as application/pdf does not match and keeps the bare name image.
         final Pattern reg = Pattern.compile("^image\\/(\\w+)$");

         List<AiFile> imageFiles = existingImages.stream()
            .map(i -> {
               String filename = "image";
               // Need to generate filename for the image
               final Matcher m = reg.matcher(i.getMimeType());
               if (m.matches() && m.groupCount() == 1) {
                  filename = "image." + m.group(1);
               }

               return new AiFile(i.getData(), i.getMimeType(), filename);
            })
            .toList();

         // All stored images for the chat are grouped into one avatar item, which is added after
         // the restored messages.
         getChatContainer().addItem(new ChatAvatarImageItem(getTranslation("view.baseImageHelper.imageGenerator"), getTranslation("view.baseImageHelper.previousImages"), imageFiles), false);
      }
   }

   protected Optional<Message> handleFunctionCall(FunctionCall call) {
      // The tool class must carry @FunctionName, because getAnnotation returns null otherwise and
      // this comparison would throw. Calls with any other name are ignored.
      if (call.getFunctionName()
         .equals(imageGenerationTool.getAnnotation(FunctionName.class)
            .value())) {
         // Attempt image generation
         final ImageGenerationTool toolCall = call.toResult(FunctionSpec.of(imageGenerationTool));
         generateImage(toolCall.getPrompt());
      }
      // Always empty, so no function-result message is returned to the chat component.
      return Optional.empty();
   }

   protected void generateImage(final String prompt) {
      generateImage(prompt, true);
   }

   protected void generateImage(final String prompt, boolean showPrompt) {
      final ImageGenerationPrompt imagePrompt = createImagePrompt(prompt);

      if (showPrompt) {
         // With showPrompt true, the prompt text appears in the chat under the name AI before the
         // loading item.
         getChatContainer().addItem(prompt, "AI", false, false);
      }
      getChatContainer().addItem(new ChatAvatarLoadingItem(getTranslation("view.baseImageHelper.imageGenerator"), getTranslation("component.aiImage.generating")), false);
      getChatContainer().scrollToEnd();

      // The push sends the loading item to the browser before the blocking image API call below.
      getUI().ifPresent(UI::push);

      try {
         final ImageResponse res = imageApi.send(imagePrompt);

         getChatContainer().addItem(new ChatAvatarImageItem(getTranslation("view.baseImageHelper.imageGenerator"), res.getImages()), true);

         // Each image is saved only after it has been displayed. If a save throws, the catch below
         // still adds the failure message, so the images and the error can appear together.
         for (final AiFile img : res.getImages()) {
            final ChatAttachment chatAttachment =
               new ChatAttachment(img.mimeType(), img.data(), imagePrompt.provider(), chatComponent.getChatSession());
            chatAttachmentRepository.save(chatAttachment);
         }

      } catch (Exception e) {
         String errorMsg = getTranslation("component.aiImage.generationFailed");
         // Only an ApiResponseException whose cause is an InterruptedException gets the timeout
         // message; every other exception gets the generic failure text. In both cases the
         // exception is logged.
         if (e instanceof ApiResponseException apiException && apiException.getCause() instanceof InterruptedException) {
            errorMsg = getTranslation("component.aiImage.generationTimeout");
         }
         LOG.error("Error creating image", e);
         getChatContainer().addItem(new ChatAvatarItem(getTranslation("view.baseImageHelper.imageGenerator"), new Paragraph(errorMsg)), true);
      }

      getChatContainer().scrollToEnd();
   }

   /**
    * The tool class given to the constructor implements this interface; FunctionSpec.of builds the
    * call schema from it, and getPrompt supplies the image prompt text.
    */
   protected interface ImageGenerationTool {

      String getPrompt();

   }
}
