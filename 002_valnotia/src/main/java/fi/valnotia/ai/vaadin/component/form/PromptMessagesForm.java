/*
 * Edits an ordered list of prompt messages, keeping one PromptMessageInput per message both in
 * messageInputs and as a child of content. The add button appends an empty input, and each input's
 * remove handler drops it from both places. getValue reads the inputs in list order, so the result
 * follows the on-screen order.
 */
package fi.valnotia.ai.vaadin.component.form;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.vaadin.entity.HasValueGetterSetter;

import java.util.ArrayList;
import java.util.List;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class PromptMessagesForm extends VerticalLayout implements HasValueGetterSetter<List<Message>> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Mirrors content's children in order, and getValue reads from here, so the list and content
	 * must always change together.
	 */
	private final List<PromptMessageInput> messageInputs = new ArrayList<>();
	private Div content = new Div();
	
	public PromptMessagesForm() {
		setWidthFull();
		
		content.setWidthFull();
		add(content);
		
		var addMessageButton = new Button(getTranslation("component.form.promptMessageForm.addMessage"),
				LineAwesomeIcon.PLUS_CIRCLE_SOLID.create());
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
		// The handler captures this input, so its trash button removes exactly this row from both
		// the list and the screen.
		messageInput.addRemoveHandler(() -> {
			messageInputs.remove(messageInput);
			content.remove(messageInput);
		});
	}

	@Override
	public void setValue(List<Message> messages) {
		// Old rows are removed from content before the list is cleared, because afterwards they
		// could no longer be found; a null list leaves the form empty.
		messageInputs.forEach(content::remove);
		messageInputs.clear();
		if (messages != null)
			messages.stream()
			.map(PromptMessageInput::new)
			.forEach(this::addMessageInput);
		
	}

	@Override
	public List<Message> getValue() {
		// Returns an unmodifiable list built from each row's current value.
		return messageInputs.stream().map(PromptMessageInput::getValue).toList();
	}

}
