/*
 * Base for chat views whose model can ask for images. The constructor builds the AiChatComponent
 * from subclass hooks and routes function calls to handleFunctionCall. On entering, it resumes the
 * chat and shows the chat's stored image attachments. When the model calls the function named on
 * imageGenerationTool, generateImage shows the prompt and a loading item, then sends the
 * subclass-built image prompt to ImageApi. It then shows the returned images and saves each one as
 * a ChatAttachment. UI changes go through ui.access and push, so they work from a thread that does
 * not hold the session lock.
 */
package fi.valnotia.ai.vaadin.cs.view;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.server.Command;

import fi.valnotia.ai.spring.ApiResponseException;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.chat.function.annotation.FunctionName;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImagePrompt;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.image.prompt.ImageVariationPrompt;
import fi.valnotia.ai.vaadin.cs.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.cs.ImageModelConfiguration;
import fi.valnotia.ai.vaadin.cs.component.AiChatComponent;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarImageItem;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarItem;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarLoadingItem;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarTextItem;
import fi.valnotia.ai.vaadin.cs.component.ChatMessageActionButtonFactory;
import fi.valnotia.ai.vaadin.cs.component.ChatMessageContainer;
import fi.valnotia.ai.vaadin.cs.entity.ChatAttachment;
import fi.valnotia.ai.vaadin.cs.util.AiChatComponentFactory;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImageHelperBaseView extends ChatHistoryAwareView {

  @Serial
  private static final long serialVersionUID = 1L;

  protected static final Logger LOG = LoggerFactory.getLogger(ImageHelperBaseView.class);

  protected final AiChatComponent chatComponent;
  protected final ImageApi imageApi;
  protected final ChatAttachmentRepository chatAttachmentRepository;
  protected final Class<? extends ImageGenerationTool> imageGenerationTool;
  /**
   * Null when the four-argument constructor is used.
   */
  protected final ImageModelConfiguration imageModelConfiguration;

  public ImageHelperBaseView(
    AiChatComponentFactory factory,
    ImageApi imageApi,
    ChatAttachmentRepository chatAttachmentRepository,
    Class<? extends ImageGenerationTool> imageGenerationTool
  ) {
    this(factory, imageApi, chatAttachmentRepository, imageGenerationTool, null);
  }

  public ImageHelperBaseView(
    AiChatComponentFactory factory,
    ImageApi imageApi,
    ChatAttachmentRepository chatAttachmentRepository,
    Class<? extends ImageGenerationTool> imageGenerationTool,
    ImageModelConfiguration imageModelConfiguration
  ) {
    // Only this field is set before the hooks run; imageApi, chatAttachmentRepository and
    // imageGenerationTool are assigned after build, so preInit, getChatContainer and
    // addBuilderOptions see them as null.
    this.imageModelConfiguration = imageModelConfiguration;
    // Runs inside this constructor, before a subclass's own field initializers, so subclass state
    // needed by getChatContainer must be set up here.
    preInit();

    // The method references are bound now but called later, when the chat needs a prompt or the
    // model makes a function call.
    AiChatComponent.Builder builder = factory.builder(getClass(), this::createChatPrompt)
      .withChatMessageContainer(getChatContainer())
      .withFunctionCallHandler(this::handleFunctionCall);
    builder = addBuilderOptions(builder);
    this.chatComponent = builder.build();

    this.imageApi = imageApi;
    this.chatAttachmentRepository = chatAttachmentRepository;
    this.imageGenerationTool = imageGenerationTool;
  }

  /**
   * Allows implementations to initialize members before they are used during {@link #getChatContainer()} and {@link #addBuilderOptions(AiChatComponent.Builder)}.
   */
  protected void preInit() {
  }

  /**
   * Allows implementations to add additional options to the {@link AiChatComponent} builder.
   * @param builder The component builder.
   * @return Builder, possibly with options added.
   */
  protected AiChatComponent.Builder addBuilderOptions(AiChatComponent.Builder builder) {
    return builder;
  }

  /**
   * Called during construction and again on every image update, so it has to return a container
   * that already exists by then, and the same one each time.
   */
  protected abstract ChatMessageContainer getChatContainer();

  protected abstract ChatPrompt createChatPrompt(Optional<String> systemMessage, List<Message> chatHistoryMessages);

  /**
   * Must return an ImageGenerationPrompt or an ImageVariationPrompt; any other type ends in the
   * generation-failed message.
   */
  protected abstract ImagePrompt createImagePrompt(String prompt);

  @Override
  public HistoryAwareChat<? extends Component> getChatComponent() {
    return chatComponent;
  }

  @Override
  public void beforeEnter(BeforeEnterEvent event) {
    // History is loaded from the query first, so the chat id checked next is that of the resumed
    // chat.
    super.startChatIfExists(event);

    if(chatComponent.getChat().getId() <= 0) {
      // Starting a new chat, no need to check for previous chat image attachments
      return;
    }

    List<ChatAttachment> existingImages = chatAttachmentRepository.findChatAttachmentsByChat(chatComponent.getChat());
    if(existingImages.size() > 0) {
      // A MIME type of image/png gives "<creation date>_img.png"; image/svg+xml does not match,
      // because "+" is not a word character, and the name keeps no extension.
      Pattern reg = Pattern.compile("^image\\/(\\w+)$");
      List<AiFile> imageFiles = existingImages.stream()
        .map(i -> {
          String filename = i.getCreationTime().toLocalDate().toString() + "_img";
          Matcher m = reg.matcher(i.getMimeType());

          if(m.matches() && m.groupCount() == 1) {
            filename += "." + m.group(1);
          }

          return new AiFile(i.getData(), i.getMimeType(), filename);
        })
        .toList();

      getChatContainer().addItem(
        new ChatAvatarImageItem(
          ChatAvatarItem.Sender.system(getTranslation("view.baseImageHelper.imageGenerator")),
          getTranslation("view.baseImageHelper.previousImages"),
          imageFiles
        ),
        false
      );
    }
  }

  /**
   * Calls for other function names are ignored. The result is always empty, and image generation
   * runs inside this call, so it returns only after the image request ends.
   */
  protected Optional<MessageContent> handleFunctionCall(UI ui, FunctionCall call) {
    if(call.getFunctionName().equals(imageGenerationTool.getAnnotation(FunctionName.class).value())) {
      ImageGenerationTool toolCall = call.toResult(FunctionSpec.of(imageGenerationTool));
      generateImage(ui, toolCall.getPrompt(), toolCall.getFilename());
    }

    return Optional.empty();
  }

  /**
   * Without a file name the images keep the names the API gives them.
   */
  protected void generateImage(UI ui, String prompt, boolean showPrompt) {
    generateImage(ui, prompt, Optional.empty(), showPrompt);
  }

  protected void generateImage(UI ui, String prompt, Optional<String> filename) {
    generateImage(ui, prompt, filename, true);
  }

  protected void generateImage(UI ui, String prompt, Optional<String> filename, boolean showPrompt) {
    // Built outside the try below, so an exception here reaches the caller instead of the error
    // item.
    final ImagePrompt imagePrompt = createImagePrompt(prompt);

    ui.access((Command & Serializable) () -> {
      if(showPrompt) {
        getChatContainer().addItem(new ChatAvatarTextItem(
          prompt,
          ChatAvatarItem.Sender.system(ui.getTranslation("view.baseImageHelper.imageGenerator.prompt")),
          ChatMessageActionButtonFactory.CopyConfig.raw()
        ));
      }
      getChatContainer().addItem(new ChatAvatarLoadingItem(
        ChatAvatarItem.Sender.system(ui.getTranslation("view.baseImageHelper.imageGenerator")),
        ui.getTranslation("component.aiImage.generating")
      ));
      getChatContainer().scrollToEnd();
      // The push makes the loading item visible before the blocking image request starts.
      ui.push();
    });

    try {
      ImageResponse res;
      // ImageApi has a separate send method for each prompt type, hence the dispatch on the
      // concrete type.
      if(imagePrompt instanceof ImageGenerationPrompt imageGenerationPrompt) {
        res = imageApi.send(imageGenerationPrompt);
      }
      else if(imagePrompt instanceof ImageVariationPrompt imageVariationPrompt) {
        res = imageApi.send(imageVariationPrompt);
      }
      else {
        throw new IllegalArgumentException("Unsupported image prompt type: " + imagePrompt.getClass().getName());
      }

      List<AiFile> images = res.getImages().stream()
        .map(i -> new AiFile(i.data(), i.mimeType(), replaceFilename(filename, i.fileName())))
        .toList();

      ui.access((Command & Serializable) () -> {
        getChatContainer().addItem(
          new ChatAvatarImageItem(
            ChatAvatarItem.Sender.system(ui.getTranslation("view.baseImageHelper.imageGenerator")),
            images
          ),
          true
        );
        ui.push();
      });

      // Saving comes after the images are shown, so a save failure adds a failure item below
      // images that were already displayed.
      for(AiFile img : images) {
        ChatAttachment chatAttachment = new ChatAttachment(
          img.mimeType(),
          img.data(),
          imagePrompt.getProvider().orElse(null),
          chatComponent.getChat()
        );
        chatAttachmentRepository.save(chatAttachment);
      }
    }
    catch (Exception e) {
      LOG.error("Error creating image", e);

      ui.access((Command & Serializable) () -> {
        String errorMsg;

        // Only an ApiResponseException caused by an InterruptedException is reported as a timeout;
        // every other error gets the generic failure text.
        if(e instanceof ApiResponseException apiException && apiException.getCause() instanceof InterruptedException) {
          errorMsg = ui.getTranslation("component.aiImage.generationTimeout");
        }
        else {
          errorMsg = ui.getTranslation("component.aiImage.generationFailed");
        }
        getChatContainer().addItem(
          new ChatAvatarItem(
            ChatAvatarItem.Sender.system(ui.getTranslation("view.baseImageHelper.imageGenerator")),
            new Paragraph(errorMsg)
          ),
          true
        );
        ui.push();
      });
    }
  }

  /**
   * Prefixes today's date. With a new name "cat" and API name "x.png" the result is
   * "<today>_cat.png"; with no new name it is "<today>_x.png".
   */
  private static String replaceFilename(Optional<String> newFilename, String filename) {
    String extension = FilenameUtils.getExtension(filename);

    return LocalDate.now().toString() + "_" + newFilename
      .map(s -> s + "." + extension)
      .orElse(filename);
  }

  /**
   * Implemented by the function-argument class; getFilename lets the model name the output, and
   * the API's name is used when it is empty.
   */
  protected interface ImageGenerationTool {

    String getPrompt();

    default Optional<String> getFilename() {
      return Optional.empty();
    }
  }
}
