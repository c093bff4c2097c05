/*
 * Edits one chat prompt message as a role select and a content text area, with a trash button
 * beside the role. setValue copies a message's role and content into the two fields, and getValue
 * builds a fresh Message from whatever they hold at call time. The trash button does nothing
 * itself: it only runs the handler given to addRemoveHandler, so the owning container decides what
 * removal means.
 */
package fi.valnotia.ai.vaadin.component.form;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.vaadin.entity.HasValueGetterSetter;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class PromptMessageInput extends VerticalLayout implements HasValueGetterSetter<Message>{

	private static final long serialVersionUID = 1L;
	
	private final Select<Message.Role> messageRoleInput = new Select<>();
	private final TextArea messageContentInput = new TextArea();
	/**
	 * Holds at most one handler, since a later addRemoveHandler call replaces the earlier one; it
	 * stays null until set, which the click listener checks.
	 */
	private Runnable onRemove;
	
	public PromptMessageInput() {
		setPadding(false);
		setSpacing(false);
		setWidthFull();
		
		var row = new HorizontalLayout();
		row.setWidthFull();
		row.addClassNames("justify-between", "items-end");
		add(row);
		
		messageRoleInput.setLabel(getTranslation("component.form.promptMessageInput.role"));
		messageRoleInput.setItems(Message.Role.values());
		// Roles are shown by their code.
		messageRoleInput.setItemLabelGenerator(role -> role.getCode());
		messageRoleInput.setWidth("80%");
		row.add(messageRoleInput);
		
		var removeBtn = new Button(LineAwesomeIcon.TRASH_ALT.create());
		removeBtn.addClickListener(e -> {
			if (onRemove != null)
				onRemove.run();
		});
		row.add(removeBtn);
		
		messageContentInput.setLabel(getTranslation("component.form.promptMessageInput.message"));
		messageContentInput.setWidthFull();
		add(messageContentInput);
		
	}
	
	public PromptMessageInput(Message message) {
		this();
		setValue(message);
	}
	
	public void addRemoveHandler(Runnable onRemove) {
		this.onRemove = onRemove;
	}

	@Override
	public Message getValue() {
		// Builds a new Message on every call, so edits made afterwards are not reflected in a
		// message already returned; an unselected role yields a null role.
		return new Message(messageRoleInput.getValue(),
				messageContentInput.getValue());
	}

	@Override
	public void setValue(Message value) {
		// Expects a non-null message, since its role and content are read directly.
		messageRoleInput.setValue(value.getRole());
		messageContentInput.setValue(value.getContent());
		
	}

}
