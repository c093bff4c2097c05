/*
 * Edits a list of tool questions as a vertical layout: a content area with one collapsible wrapper
 * per ToolQuestionInput, followed by a button that appends a new input shown opened. The
 * questionInputs list mirrors the order of the wrappers in the content area, and getValue reads
 * each wrapper in that order. setValue discards every wrapper and rebuilds them collapsed. Each
 * input's remove handler drops its wrapper from both the list and the content area. The current
 * system message options are kept in a field, so inputs added later and setSystemMessageOptions
 * share them.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.entity.SystemMessage;
import fi.valnotia.ai.vaadin.cs.entity.ToolQuestion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class ToolQuestionsForm extends VerticalLayout implements HasValueGetterSetter<Collection<ToolQuestion>> {

	private static final long serialVersionUID = 1L;

	private final List<CollapsibleForm<ToolQuestionInput, ToolQuestion>> questionInputs = new ArrayList<>();
	private Div content = new Div();

	private Collection<SystemMessage> systemMessages;

	public ToolQuestionsForm(Collection<SystemMessage> systemMessages) {
		this.systemMessages = systemMessages;

		setWidthFull();
		content.setWidthFull();

		add(content);

		Button addMessageButton = new Button(getTranslation("component.form.toolQuestionsForm.addQuestion"),
				LineAwesomeIcon.PLUS_CIRCLE_SOLID.create());
		// The intersection cast makes the listener lambda serializable. It reads
		// this.systemMessages at click time, so options set later through setSystemMessageOptions
		// also reach newly added inputs.
		addMessageButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			addQuestionInput(new ToolQuestionInput(this.systemMessages), true);
		});

		add(addMessageButton);
	}

	public ToolQuestionsForm(Collection<SystemMessage> systemMessages, List<ToolQuestion> messages) {
		this(systemMessages);
		// This runs after the delegated constructor, so the content area and the button already
		// exist; a null list leaves the form empty.
		setValue(messages);
	}

	private void addQuestionInput(ToolQuestionInput input, boolean setOpen) {
		CollapsibleForm<ToolQuestionInput, ToolQuestion> newItem = new CollapsibleForm<>(input,
				ToolQuestion::getHeader);
		questionInputs.add(newItem);
		content.add(newItem);
		input.addRemoveHandler(() -> {
			questionInputs.remove(newItem);
			content.remove(newItem);
		});

		if (setOpen) {
			newItem.setOpened(true);
		}
	}

	private void addQuestionInput(ToolQuestionInput input) {
		addQuestionInput(input, false);
	}

	public void setSystemMessageOptions(Collection<SystemMessage> systemMessages) {
		this.systemMessages = systemMessages;
		questionInputs.forEach(q -> q.getForm().setSystemMessageOptions(this.systemMessages));
	}

	@Override
	public void setValue(Collection<ToolQuestion> questions) {
		questionInputs.forEach(content::remove);
		questionInputs.clear();

		if (questions != null) {
			questions.stream().map(q -> new ToolQuestionInput(systemMessages, q)).forEach(this::addQuestionInput);
		}
	}

	@Override
	public List<ToolQuestion> getValue() {
		return questionInputs.stream().map(CollapsibleForm::getValue).toList();
	}
}
