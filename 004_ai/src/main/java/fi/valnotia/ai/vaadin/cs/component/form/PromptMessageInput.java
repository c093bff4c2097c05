/*
 * Edits one chat prompt message. A role picker and a remove button share the top row, with a text
 * area for the content below. getValue and setValue map between these two fields and a Message,
 * and removal is left to whatever handler the owning list registers.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.theme.lumo.LumoUtility.AlignItems;
import com.vaadin.flow.theme.lumo.LumoUtility.JustifyContent;

import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;

import java.io.Serial;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Input for a single prompt message.
 */
public class PromptMessageInput extends VerticalLayout implements HasValueGetterSetter<Message> {

  @Serial
  private static final long serialVersionUID = 1L;

  private final Select<Message.Role> messageRoleInput = new Select<>();

  private final TextArea messageContentInput = new TextArea();

  /**
   * The owner sets this through addRemoveHandler. It is null until then, and while it is null the
   * remove button does nothing.
   */
  private Runnable onRemove;

  public PromptMessageInput() {
    setPadding(false);
    setSpacing(false);
    setWidthFull();

    final HorizontalLayout row = new HorizontalLayout();
    row.setWidthFull();
    // Spreads the role picker and the trash button to opposite ends and aligns them to the bottom,
    // so the button lines up with the picker's input rather than its label.
    row.addClassNames(JustifyContent.BETWEEN, AlignItems.END);
    add(row);

    messageRoleInput.setLabel(getTranslation("component.form.promptMessageInput.role"));
    messageRoleInput.setItems(Message.Role.values());
    // The dropdown shows each role by its code.
    messageRoleInput.setItemLabelGenerator(Message.Role::getCode);
    messageRoleInput.setWidth("80%");
    row.add(messageRoleInput);

    final Button removeBtn = new Button(LineAwesomeIcon.TRASH_ALT.create());
    removeBtn.addClickListener(e -> {
      if (onRemove != null) {
        onRemove.run();
      }
    });
    row.add(removeBtn);

    messageContentInput.setLabel(getTranslation("component.form.promptMessageInput.message"));
    messageContentInput.setWidthFull();
    add(messageContentInput);
  }

  public PromptMessageInput(Message message) {
    this();
    this.setValue(message);
  }

  /**
   * Only one handler is kept, so a later call replaces the earlier one.
   */
  public void addRemoveHandler(Runnable onRemove) {
    this.onRemove = onRemove;
  }

  @Override
  public Message getValue() {
    // A new Message is built from the current field values on each call, so later edits do not
    // change messages already returned.
    return new Message(messageRoleInput.getValue(), messageContentInput.getValue());
  }

  @Override
  public void setValue(Message value) {
    messageRoleInput.setValue(value.getRole());
    messageContentInput.setValue(value.getContent());
  }
}
