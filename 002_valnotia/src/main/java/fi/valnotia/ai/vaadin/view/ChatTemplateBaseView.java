package fi.valnotia.ai.vaadin.view;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.ChatPromptTemplateParser;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.vaadin.ChatRepository;
import fi.valnotia.ai.vaadin.PromptRepository;
import fi.valnotia.ai.vaadin.component.AiChatComponent;
import fi.valnotia.ai.vaadin.component.ChatSummaryPromptFunction;
import fi.valnotia.ai.vaadin.component.form.FormDialog;
import fi.valnotia.ai.vaadin.component.form.TextAreaForm;
import fi.valnotia.ai.vaadin.entity.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.util.ChatUtils;
import fi.valnotia.ai.vaadin.util.FormUtils;

import java.util.List;
import java.util.Map;

/**
 * Should be used by views which are using an exact prompt template which includes a prompt edit button.
 */
public abstract class ChatTemplateBaseView extends ChatHistoryAwareView {

   private static final long serialVersionUID = 1L;

   private final AiChatComponent aiChatComponent;

   private final FormDialog<TextAreaForm, String> templateEditFormDialog;

   public ChatTemplateBaseView(ChatApi chatApi, ChatRepository chatRepository, PromptRepository promptRepository,
                               AsyncRunner asyncRunner, ChatSummaryPromptFunction chatSummaryPromptFunction) {
      // The dialog must exist before the chat component, whose prompt-edit command handler uses
      // it. getResourceStore is called here during construction, so implementations cannot rely on
      // subclass fields.
      this.templateEditFormDialog = FormUtils.createTemplateFormDialog(getResourceStore());
      // adminOnyPromptEdit is also read during construction, so an override should return a value
      // that does not depend on subclass fields.
      this.aiChatComponent =
         new AiChatComponent(chatApi, chatRepository, promptRepository, this.getClass(), null,
            this::createChatPrompt, chatSummaryPromptFunction,
            FormUtils.createPromptEditChatCommandHandler(templateEditFormDialog, adminOnyPromptEdit()), null, asyncRunner);
   }

   public ChatTemplateBaseView(ChatApi chatApi, ChatRepository chatRepository, PromptRepository promptRepository,
                               AsyncRunner asyncRunner) {
      // Uses the default summary prompt from ChatUtils.
      this(chatApi, chatRepository, promptRepository, asyncRunner, ChatUtils::createSummaryPrompt);
   }

   /**
    * Can override to add any additional variables which can be used in the parsed prompt-template.
    *
    * @return map of variable names to their values
    */
   protected Map<String, Object> getTemplateVariables() {
      // The default is empty, so the template sees only the chat messages.
      return Map.of();
   }

   /**
    * Override and return false to allow all users to edit the prompt template
    *
    * @return true if only admin is allowed to use prompt edit by default
    */
   protected boolean adminOnyPromptEdit() {
      return true;
   }

   protected abstract HasValueGetterSetter<String> getResourceStore();

   @Override
   public AiChatComponent getChatComponent() {
      return aiChatComponent;
   }

   protected FormDialog<TextAreaForm, String> getTemplateEditFormDialog() {
      return templateEditFormDialog;
   }

   /**
    * The template is read from the resource store on every call, so saved edits apply to the next
    * prompt.
    */
   protected ChatPrompt createChatPrompt(List<Message> chatMessages) {
      return ChatPromptTemplateParser.parse(getResourceStore().getValue(), getTemplateVariables(),
         chatMessages);
   }

}
