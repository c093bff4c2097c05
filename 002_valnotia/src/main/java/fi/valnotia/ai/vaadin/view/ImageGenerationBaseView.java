/*
 * Connects an AiImageComponent, built from the image API and the chat, prompt and attachment
 * repositories, to the history-aware view base. The view passes its own class to the component and
 * returns the component through getChatComponent. It also reports itself as not full size.
 */
package fi.valnotia.ai.vaadin.view;

import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.vaadin.ChatAttachmentRepository;
import fi.valnotia.ai.vaadin.ChatRepository;
import fi.valnotia.ai.vaadin.PromptRepository;
import fi.valnotia.ai.vaadin.component.AiImageComponent;

/**
 * View for generating images based on prompts entered by user
 *
 */
public class ImageGenerationBaseView extends ChatHistoryAwareView {

   private static final long serialVersionUID = 1L;

   private final AiImageComponent aiImageComponent;

   public ImageGenerationBaseView(ImageApi imageApi, ChatRepository chatRepository,
                                  PromptRepository promptRepository, ChatAttachmentRepository chatAttachmentRepository) {
      aiImageComponent =
         new AiImageComponent(imageApi, chatRepository, promptRepository, chatAttachmentRepository, this.getClass());
   }

   @Override
   public AiImageComponent getChatComponent() {
      return aiImageComponent;
   }

   /**
    * Always false for this view; subclasses can override it.
    */
   @Override
   public boolean isFullSize() {
      return false;
   }
}
