/*
 * Edits an ordered list of prompt messages as stacked PromptMessageInput rows with an add button
 * below them. messageInputs mirrors the rows in content, and each row's remove handler takes the
 * row out of both, so getValue returns the messages in on-screen order.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;

import java.io.Serial;
import java.util.ArrayList;
import java.util.List;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Form for editing prompt messages.
 */
public class PromptMessagesForm extends VerticalLayout implements HasValueGetterSetter<List<Message>> {

  @Serial
  private static final long serialVersionUID = 1L;

  private final List<PromptMessageInput> messageInputs = new ArrayList<>();

  private Div content = new Div();

  public PromptMessagesForm() {
    setWidthFull();
    content.setWidthFull();
    add(content);

    final Button addMessageButton = new Button(
        getTranslation("component.form.promptMessageForm.addMessage"),
        LineAwesomeIcon.PLUS_CIRCLE_SOLID.create()
    );
    // Each click appends a blank row with no role or content set.
    addMessageButton.addClickListener(e -> addMessageInput(new PromptMessageInput()));
    add(addMessageButton);
  }

  public PromptMessagesForm(List<Message> messages) {
    this();
    setValue(messages);
  }

  private void addMessageInput(PromptMessageInput messageInput) {
    messageInputs.add(messageInput);
    content.add(messageInput);

    // Removal drops the row from both the list and the layout, so it no longer adds a message to
    // getValue.
    messageInput.addRemoveHandler(() -> {
      messageInputs.remove(messageInput);
      content.remove(messageInput);
    });
  }

  @Override
  public void setValue(List<Message> messages) {
    // Clears only the tracked rows. A null list leaves the form empty.
    messageInputs.forEach(content::remove);
    messageInputs.clear();
    if (messages != null) {
      messages.stream()
          .map(PromptMessageInput::new)
          .forEach(this::addMessageInput);
    }
  }

  @Override
  public List<Message> getValue() {
    // Stream.toList returns an unmodifiable list, so callers must copy it before changing it.
    return messageInputs.stream()
        .map(PromptMessageInput::getValue)
        .toList();
  }
}
