package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.entity.SystemMessage;
import fi.valnotia.ai.vaadin.cs.entity.ToolConfiguration;
import fi.valnotia.ai.vaadin.cs.entity.ToolQuestion;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Edits one ToolQuestion: a system message select, an enabled checkbox, a remove button, a header
 * field and a content area. setValue fills the inputs and keeps the question's tool configuration.
 * getValue builds a new ToolQuestion from the inputs and that configuration on every call. The
 * remove button only runs the handler set by addRemoveHandler, so the owner decides what removal
 * does. setSystemMessageOptions swaps the available messages and tries to keep the current pick.
 */
public class ToolQuestionInput extends VerticalLayout implements HasValueGetterSetter<ToolQuestion> {
   private static final long serialVersionUID = 1L;

   private final Select<Long> systemMessageSelect = new Select<>();
   private final Checkbox enabledCheckbox = new Checkbox();
   private final TextField headerInput = new TextField();
   private final TextArea contentInput = new TextArea();

   /**
    * Set only by setValue, so a question built from a fresh input has a null configuration.
    */
   private ToolConfiguration toolConfiguration;
   /**
    * Holds a single handler, so a later addRemoveHandler replaces it. While it is null, the remove
    * button does nothing.
    */
   private Runnable onRemove;
   private Map<Long, SystemMessage> systemMessages = new HashMap<>();

   public ToolQuestionInput(Collection<SystemMessage> systemMessages) {
      // Collectors.toMap throws IllegalStateException if two given messages share an id.
      this.systemMessages = systemMessages.stream()
            .collect(Collectors.toMap(SystemMessage::getId, Function.identity()));
      setPadding(false);
      setSpacing(false);
      setWidthFull();

      HorizontalLayout row = new HorizontalLayout();
      row.setPadding(false);
      row.setWidthFull();
      row.addClassName("items-end");
      add(row);

      systemMessageSelect.setLabel(getTranslation("component.form.toolQuestionInput.systemMessage"));
      systemMessageSelect.setWidth("80%");
      systemMessageSelect.setItems(this.systemMessages.keySet());
      systemMessageSelect.setEmptySelectionAllowed(true);
      systemMessageSelect.setEmptySelectionCaption(getTranslation("component.form.toolQuestionInput.systemMessage.empty"));
      // Items are ids; the label is the message title, or the empty caption for null or an unknown
      // id.
      systemMessageSelect.setItemLabelGenerator(m -> {
         if (m != null && this.systemMessages.containsKey(m))
            return this.systemMessages.get(m).getTitle();

         return getTranslation("component.form.toolQuestionInput.systemMessage.empty");
      });
      row.add(systemMessageSelect);
      row.expand(systemMessageSelect);

      enabledCheckbox.setLabel(getTranslation("component.form.toolQuestionInput.enabled"));
      // A new question defaults to enabled.
      enabledCheckbox.setValue(true);
      row.add(enabledCheckbox);

      Button removeBtn = new Button(LineAwesomeIcon.TRASH_ALT.create());
      removeBtn.addClickListener(e -> {
         if (onRemove != null)
            onRemove.run();
      });
      row.add(removeBtn);

      headerInput.setLabel(getTranslation("component.form.toolQuestionInput.header"));
      headerInput.setWidthFull();
      add(headerInput);

      contentInput.setLabel(getTranslation("component.form.toolQuestionInput.content"));
      contentInput.setWidthFull();
      add(contentInput);
   }

   public ToolQuestionInput(Collection<SystemMessage> systemMessages, ToolQuestion question) {
      this(systemMessages);
      setValue(question);
   }

   public void addRemoveHandler(Runnable onRemove) {
      this.onRemove = onRemove;
   }

   public void setSystemMessageOptions(Collection<SystemMessage> systemMessages) {
      // The selected id is captured before the items are replaced and set back afterwards, so the
      // pick survives a reload of the options.
      Long val = systemMessageSelect.getValue();
      this.systemMessages = systemMessages.stream()
            .collect(Collectors.toMap(SystemMessage::getId, Function.identity()));
      systemMessageSelect.setItems(this.systemMessages.keySet());
      systemMessageSelect.setValue(val);
   }

   @Override
   public ToolQuestion getValue() {
      SystemMessage sysMsg = null;
      // An id no longer in the map resolves to a null system message.
      if (systemMessageSelect.getValue() != null)
         sysMsg = systemMessages.getOrDefault(systemMessageSelect.getValue(), null);

      // Apart from the tool configuration, nothing is taken from the question passed to setValue.
      // Every other field comes from the current inputs.
      return new ToolQuestion(toolConfiguration, headerInput.getValue(), contentInput.getValue(), sysMsg, enabledCheckbox.getValue());
   }

   @Override
   public void setValue(ToolQuestion question) {
      // The question must not be null, because it is dereferenced at once.
      toolConfiguration = question.getToolConfiguration();
      headerInput.setValue(question.getHeader());
      contentInput.setValue(question.getContent());
      // The select holds ids, so the message is matched by id and its title comes from the label
      // generator.
      systemMessageSelect.setValue(question.getSystemMessage() == null ? null : question.getSystemMessage().getId());
      enabledCheckbox.setValue(question.isEnabled());
   }
}
